/*
 * Gives typed access to the result screen's views: inflate builds activity_result detached, and
 * bind casts the root to LinearLayout and resolves the twelve children by id in one pass.
 * ResultActivityTest drives the screen through most of these fields: two tab buttons with their
 * underline views, a pager, a language tag, and the copy, export, share, speak and translate
 * buttons, alongside a banner ad view.
 */
package com.jallevel.textscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.gms.ads.AdView;
import com.jallevel.textscanner.R;

/** Hand-written in the shape that the view binding generator gives for activity_result.xml. */
public final class ActivityResultBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final AdView adViewResult;
  @NonNull public final Button btnCopyResult;
  @NonNull public final Button btnExportPdf;
  @NonNull public final Button btnShare;
  @NonNull public final Button btnSpeak;
  @NonNull public final Button btnTabImage;
  @NonNull public final Button btnTabText;
  @NonNull public final Button btnTranslate;
  /**
   * Paired with lineTabText: ResultActivityTest expects the selected tab's line VISIBLE and the
   * other INVISIBLE, so each line keeps its space in the layout either way.
   */
  @NonNull public final View lineTabImage;
  @NonNull public final View lineTabText;
  /**
   * Shows the detected_lang extra as given, for example 한국어.
   */
  @NonNull public final TextView tvLanguageTag;
  /**
   * Page 0 holds the scan's image and page 1 an EditText with its text; the screen opens by
   * sliding to page 1.
   */
  @NonNull public final ViewPager2 viewPager;

  private ActivityResultBinding(@NonNull LinearLayout rootView, @NonNull AdView adViewResult, @NonNull Button btnCopyResult, @NonNull Button btnExportPdf, @NonNull Button btnShare, @NonNull Button btnSpeak, @NonNull Button btnTabImage, @NonNull Button btnTabText, @NonNull Button btnTranslate, @NonNull View lineTabImage, @NonNull View lineTabText, @NonNull TextView tvLanguageTag, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.adViewResult = adViewResult;
    this.btnCopyResult = btnCopyResult;
    this.btnExportPdf = btnExportPdf;
    this.btnShare = btnShare;
    this.btnSpeak = btnSpeak;
    this.btnTabImage = btnTabImage;
    this.btnTabText = btnTabText;
    this.btnTranslate = btnTranslate;
    this.lineTabImage = lineTabImage;
    this.lineTabText = lineTabText;
    this.tvLanguageTag = tvLanguageTag;
    this.viewPager = viewPager;
  }

  @Override @NonNull public LinearLayout getRoot() { return rootView; }

  @NonNull public static ActivityResultBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_result, null, false));
  }

  @NonNull public static ActivityResultBinding bind(@NonNull View root) {
    return new ActivityResultBinding((LinearLayout) root, root.findViewById(R.id.adViewResult), root.findViewById(R.id.btnCopyResult), root.findViewById(R.id.btnExportPdf), root.findViewById(R.id.btnShare), root.findViewById(R.id.btnSpeak), root.findViewById(R.id.btnTabImage), root.findViewById(R.id.btnTabText), root.findViewById(R.id.btnTranslate), root.findViewById(R.id.lineTabImage), root.findViewById(R.id.lineTabText), root.findViewById(R.id.tvLanguageTag), root.findViewById(R.id.viewPager));
  }
}
