// Stand-in for the Google Mobile Ads SDK's banner classes, which no registry here serves: it asks
// no ad service; a load puts an empty view in as the ad's content and tells its listener it loaded,
// and destroy removes that content.
package com.google.android.gms.ads

import android.content.Context
import android.view.View
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adSize: AdSize? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        if (childCount == 0) addView(View(context), 0, 0)
        adListener?.onAdLoaded()
    }

    fun pause() {}

    fun resume() {}

    fun destroy() = removeAllViews()
}

class AdSize private constructor() {
    companion object {
        @JvmField
        val MEDIUM_RECTANGLE = AdSize()

        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClicked() {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
}
