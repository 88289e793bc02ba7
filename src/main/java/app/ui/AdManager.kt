/*
 * Shows full-screen interstitial ads through the Google Mobile Ads SDK, gated by the application's
 * isAdsEnabled flag. loadAd fills the single cached interstitialAd slot. showAd and
 * recordActionAndShow show that cached ad if one is ready, or start a load instead so a later call
 * can show it. The load callbacks keep the slot in step with the ad's life: it is cleared once the
 * ad is shown or a load fails, and a fresh load starts when the shown ad is dismissed.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.util.Log
import com.belveren.kidsmathpuzzle.MainTTSApplication
import com.belveren.kidsmathpuzzle.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class AdManager(myCtx : Context) {


    private val context:Context = myCtx
    /**
     * The cast fails with ClassCastException unless the application object is MainTTSApplication,
     * which supplies isAdsEnabled and the shared adCounter.
     */
    private var application: MainTTSApplication = myCtx.applicationContext as MainTTSApplication

    companion object {
    }

    private var interstitialAd: InterstitialAd? = null


    fun showAd(myActivity:Context) {
        if(!application.isAdsEnabled)
            return
        interstitialAd?.apply {
            this.show(myActivity as Activity)
        }?: loadAd()
    }

    fun recordActionAndShow(myActivity: Context) {

        if(!application.isAdsEnabled)
            return

        // The counter lives on the application, so every AdManager shares it. With a threshold of
        // 5, the fifth recorded action shows or loads an ad, and the count returns to 0 even if no
        // ad was ready.
        application.adCounter++

        //show if condiontion matches
        if(application.adCounter >= 5) {
            interstitialAd?.apply {
                this.show(myActivity as Activity)
            }?: loadAd()

            //reset and save
            application.adCounter = 0

        }

    }


    fun loadAd() {

        if(!application.isAdsEnabled)
            return

        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            context,
            context.resources.getString(R.string.interstitial_ad_unit_id),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("FullScreenAdsTAG", adError.message)
                    interstitialAd = null
                }

                override fun onAdLoaded(interstitialAdPara: InterstitialAd) {
                    interstitialAd = interstitialAdPara
                    interstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.

                            loadAd() //preload for the next time

                        }

                        override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                            // Called when fullscreen content failed to show.
                        }

                        override fun onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.
                            interstitialAd = null
                        }
                    }
                }
            }
        )
    }
}
