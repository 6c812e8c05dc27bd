/*
 * Gives typed access to the camera screen's views: inflate builds activity_main detached, and bind
 * casts the root to RelativeLayout and resolves each of the nine child views by id once. The
 * fields cover a preview surface, a scan guide, a loading bar, a banner ad view and the buttons
 * for capture, flash, gallery, history and language, and the tests reach these same views by id.
 */
package com.jallevel.textscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import com.google.android.gms.ads.AdView;
import com.jallevel.textscanner.R;

/** Hand-written in the shape that the view binding generator gives for activity_main.xml. */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull private final RelativeLayout rootView;
  @NonNull public final AdView adViewMain;
  @NonNull public final Button btnCapture;
  @NonNull public final ImageButton btnFlash;
  @NonNull public final Button btnGallery;
  @NonNull public final Button btnHistory;
  @NonNull public final Button btnLanguage;
  @NonNull public final ProgressBar loadingBar;
  /**
   * Held only as a plain View; CameraTest expects a captured JPEG to have this view's width and
   * height.
   */
  @NonNull public final View scanGuide;
  /**
   * CameraTest treats a touch listener on this view as the sign that the preview is bound to the
   * camera.
   */
  @NonNull public final PreviewView viewFinder;

  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull AdView adViewMain, @NonNull Button btnCapture, @NonNull ImageButton btnFlash, @NonNull Button btnGallery, @NonNull Button btnHistory, @NonNull Button btnLanguage, @NonNull ProgressBar loadingBar, @NonNull View scanGuide, @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.adViewMain = adViewMain;
    this.btnCapture = btnCapture;
    this.btnFlash = btnFlash;
    this.btnGallery = btnGallery;
    this.btnHistory = btnHistory;
    this.btnLanguage = btnLanguage;
    this.loadingBar = loadingBar;
    this.scanGuide = scanGuide;
    this.viewFinder = viewFinder;
  }

  @Override @NonNull public RelativeLayout getRoot() { return rootView; }

  @NonNull public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.activity_main, null, false));
  }

  @NonNull public static ActivityMainBinding bind(@NonNull View root) {
    // A root of another type fails the RelativeLayout cast with ClassCastException.
    return new ActivityMainBinding((RelativeLayout) root, root.findViewById(R.id.adViewMain), root.findViewById(R.id.btnCapture), root.findViewById(R.id.btnFlash), root.findViewById(R.id.btnGallery), root.findViewById(R.id.btnHistory), root.findViewById(R.id.btnLanguage), root.findViewById(R.id.loadingBar), root.findViewById(R.id.scanGuide), root.findViewById(R.id.viewFinder));
  }
}
