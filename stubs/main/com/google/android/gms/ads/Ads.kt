/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here: only the
 * members that the app calls. It never fills: an AdView stays an empty view, AdLoader delivers no
 * native ad, and InterstitialAd.load reports that no ad was loaded.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd

object MobileAds {
    /** There is no ad service to start, so the listener is told at once. */
    fun initialize(context: Context, listener: () -> Unit) = listener()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** A banner that never receives an ad: an empty view. */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {}
    fun pause() {}
    fun resume() {}
    fun destroy() {}
}

class AdError(val code: Int, val message: String)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

class AdLoader private constructor() {
    class Builder(context: Context, adUnitId: String) {
        /** Kept by no one: no native ad is ever delivered. */
        fun forNativeAd(listener: (NativeAd) -> Unit) = this
        fun build() = AdLoader()
    }

    fun loadAd(request: AdRequest) {}
}
