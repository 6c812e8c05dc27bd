/*
 * Stand-in for Google Mobile Ads' native ads (com.google.android.gms.ads.nativead), which are not
 * served here: only the members that the app calls. No NativeAd is ever made, so a NativeAdView
 * stays an empty frame around the views of its layout.
 */
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

abstract class NativeAd {
    abstract val headline: String?
    abstract val body: String?
    abstract val callToAction: String?
    abstract val icon: Image?
    abstract fun destroy()

    abstract class Image {
        abstract val drawable: Drawable?
    }
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun setHeadlineView(view: View?) {}
    fun setBodyView(view: View?) {}
    fun setCallToActionView(view: View?) {}
    fun setIconView(view: View?) {}
    fun setNativeAd(nativeAd: NativeAd) {}
}
