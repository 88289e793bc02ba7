package app.ui

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import com.belveren.kidsmathpuzzle.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class AdBanner(private val context: Context, isMainView: Boolean)
{
    private val adView: AdView = AdView(context)
    private var screenHeight: Float = 0f
    private val activity: Activity = context as Activity

    init
    {
        adView.adUnitId = if(isMainView)
          context.getString(R.string.banner_ad_unit_id_main) else
          context.getString(R.string.banner_ad_unit_id_alt)
        attachAdListener()
        loadAd()
    }

    private fun computeAdSize(): AdSize
    {
        // Determine the screen width to use for the ad width.
        val windowManager = activity.resources.displayMetrics
        val widthPixels = windowManager.widthPixels.toFloat()
        screenHeight = windowManager.heightPixels.toFloat()

        // Calculate the ad banner width in dp
        val adWidth = (widthPixels / windowManager.density).toInt()

        // Get Adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
    }

    private fun loadAd()
    {
        // Create an ad request.
        val adRequest = AdRequest.Builder().build()

        // Set the adaptive ad size on the ad view.
        adView.adSize = computeAdSize()
        adView.loadAd(adRequest)
    }

    // Attach a listener that sets the layout params once the ad has loaded
    private fun attachAdListener()
    {
        adView.adListener = object : AdListener()
        {
            override fun onAdLoaded()
            {
                if (!adLoaded)
                    showAd()
            }

            override fun onAdClicked() {  }
            override fun onAdOpened() {  }
            override fun onAdClosed() {  }
        }
    }

    fun getAdView(): AdView = adView

    fun pauseAd() = adView.pause()

    fun resumeAd() = adView.resume()

    fun destroyAd() = adView.destroy()

    private var adLoaded: Boolean = false

    private fun showAd()
    {
        // Sets the layout parameters of bannerView
        val params = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT)
        adView.layoutParams = params
        adLoaded = true
    }
}//end AdBanner
