/*
 * Gives typed access to one native ad item: bind casts the root to NativeAdView and resolves the
 * icon, headline, body and call-to-action views by id. Unlike the activity bindings, inflate takes
 * a parent, so the item gets layout params from the group it will live in.
 */
package com.jallevel.textscanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.jallevel.textscanner.R;

/** Hand-written in the shape that the view binding generator gives for item_ad_native.xml. */
public final class ItemAdNativeBinding implements ViewBinding {
  @NonNull private final NativeAdView rootView;
  @NonNull public final ImageView adAppIcon;
  @NonNull public final TextView adBody;
  @NonNull public final TextView adCallToAction;
  @NonNull public final TextView adHeadline;

  private ItemAdNativeBinding(@NonNull NativeAdView rootView, @NonNull ImageView adAppIcon, @NonNull TextView adBody, @NonNull TextView adCallToAction, @NonNull TextView adHeadline) {
    this.rootView = rootView;
    this.adAppIcon = adAppIcon;
    this.adBody = adBody;
    this.adCallToAction = adCallToAction;
    this.adHeadline = adHeadline;
  }

  @Override @NonNull public NativeAdView getRoot() { return rootView; }

  @NonNull public static ItemAdNativeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent but false lets the inflater build layout params from it without
    // attaching; attaching is left to the flag below.
    View root = inflater.inflate(R.layout.item_ad_native, parent, false);
    // With attachToParent true, parent must not be null, or this throws NullPointerException.
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull public static ItemAdNativeBinding bind(@NonNull View root) {
    return new ItemAdNativeBinding((NativeAdView) root, root.findViewById(R.id.adAppIcon), root.findViewById(R.id.adBody), root.findViewById(R.id.adCallToAction), root.findViewById(R.id.adHeadline));
  }
}
