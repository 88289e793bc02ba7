package app.ui

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import com.belveren.kidsmathpuzzle.R
import o1.f_2

class AdBanner(private val context: Context, isMainView: Boolean)
{
    private val adView: o1.h_2 = o1.h_2(context)
    private var screenHeight: Float = 0.toFloat()
    private val activity: Activity = context as Activity

    init
    {
        adView.adUnitId = if(isMainView)
          context.getString(R.string.banner_ad_unit_id_main) else
          context.getString(R.string.banner_ad_unit_id_alt)
        attachAdListener()
        loadAd()
    }

    private fun computeAdSize(): o1.g_2
    {
        // Determine the screen width to use for the ad width.
        val windowManager = activity.resources.displayMetrics
        val widthPixels = windowManager.widthPixels.toFloat()
        screenHeight = windowManager.heightPixels.toFloat()

        // Calculate the ad banner width in dp
        val adWidth = (widthPixels / windowManager.density).toInt()

        // Get Adaptive ad size and return for setting on the ad view.
        return o1.g_2.a(context, adWidth)
    }

    private fun loadAd()
    {
        // Create an ad request.
        val adRequest = f_2.a_2().c()

        // Set the adaptive ad size on the ad view.
        adView.adSize = computeAdSize()
        adView.b(adRequest)
    }

    // Attach a listener that sets the layout params once the ad has loaded
    private fun attachAdListener()
    {
        adView.adListener = object : o1.c_2()
        {
            override fun g()
            {
                if (!adLoaded)
                    showAd()
            }

            override fun P() {  }
            override fun o() {  }
            override fun d() {  }
        }
    }

    fun getAdView(): o1.h_2 = adView

    fun pauseAd() = adView.a()

    fun resumeAd() = adView.c()

    fun destroyAd() = adView.d()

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
