package com.belveren.kidsmathpuzzle

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import app.ui.R
import java.util.Date

public class InterstitialAdManager(myCtx: Context) {

    private var ad: AppOpenAd? = null

    private var isLoading = false

    private var isShowing = false

    private var loadTime: Long = 0

    private val context: Context
    private val app: MainTTSApplication

    init {
        this.context = myCtx
        this.app = context.applicationContext as MainTTSApplication
    }

    private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
        // loadTime starts at 0, so before any load the difference is the full epoch time and the
        // check is false.
        val dateDifference: Long = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        // For numHours = 1 the limit is 3,600,000 ms.
        return dateDifference < numMilliSecondsPerHour * numHours
    }


    private val isAdAvailable: Boolean
        /** Check if ad exists and can be shown. */
        get() {
            // A loaded ad counts as usable for one hour; after that loadAd may replace it.
            return ad != null && wasLoadTimeLessThanNHoursAgo(1)
        }

    /** Load an ad. */
    fun loadAd(context: Context) {
        // Do not load ad if there is an unused ad or one is already loading.
        if (isLoading || isAdAvailable) {
            return
        }
        // Cleared in both callbacks, so a failed load never blocks later attempts.
        isLoading = true
        val request = AdRequest.Builder().build()

        AppOpenAd.load(
            context,
            this.context.resources.getString(R.string.ad_unit_id),
            request,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(appOpenAd: AppOpenAd) {
                    ad = appOpenAd
                    isLoading = false

                    loadTime = Date().time
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // The previous ad, if any, is kept; only the loading flag is reset.
                    isLoading = false
                }
            },
        )
    }

    fun setShowing(e: Boolean) {
        isShowing = e
    }

    /** Show the ad if one isn't already showing. */
    fun showAdIfAvailable(activity: Activity) {
        showAdIfAvailable(activity,
            object : MainTTSApplication.OnShowAdCompleteListener {
                override fun onAdComplete() {
                }
            },
        )
    }

    /**
     * Show the ad if one isn't already showing.
     *
     * @param onShowAdCompleteListener the listener to be executed once the ad screen is dismissed.
     */
    fun showAdIfAvailable(
        activity: Activity,
        onShowAdCompleteListener: MainTTSApplication.OnShowAdCompleteListener,
    ) {
        // If ads are disabled, we won't show any ads.
        if (!app.isAdsEnabled) {
            onShowAdCompleteListener.onAdComplete()
            return
        }

        // While an ad is on screen the listener is not called, so callers must not wait on it
        // here.
        if (isShowing) {
            // If the ad is already showing, we won't show another one.
            return
        } else if (!isAdAvailable) {
            // If the ad is not yet loaded, we won't show one.
            onShowAdCompleteListener.onAdComplete()
            // The caller proceeds at once; the load only prepares an ad for the next call.
            loadAd(activity)
            return
        }

        // The callback must be set before show so dismissal or failure is always reported.
        ad!!.fullScreenContentCallback = object : FullScreenContentCallback() {

            override fun onAdDismissedFullScreenContent() {
                // Ad has been dismissed. Run callback.
                ad = null
                setShowing(false)
                // Run the callback that was passed in by the user.
                onShowAdCompleteListener.onAdComplete()
                loadAd(activity)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Ad failed to show for some reason, run callback.
                ad = null
                setShowing(false)
                onShowAdCompleteListener.onAdComplete()
                loadAd(activity)
            }

            override fun onAdShowedFullScreenContent() {}
        }
        // Set before show so a re-entrant call returns early instead of showing a second ad.
        isShowing = true
        ad!!.show(activity)
    }
}
