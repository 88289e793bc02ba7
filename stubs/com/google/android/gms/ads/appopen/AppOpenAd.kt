// Stand-in for the Google Mobile Ads SDK's app-open ad, which no registry here serves: a load
// hands a blank ad to the callback; show reports it shown, then dismissed.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class AppOpenAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        val callback = fullScreenContentCallback
        callback?.onAdShowedFullScreenContent()
        callback?.onAdDismissedFullScreenContent()
    }

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(appOpenAd: AppOpenAd) {}
        open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            callback.onAdLoaded(AppOpenAd())
        }
    }
}
