/*
 * Shows a non-cancelable AlertDialog either as an exit confirmation or with a caller-supplied
 * message, with an optional medium rectangle ad placed in its custom layout. The ad view is
 * created once, loaded at construction only when showAds is true, and reused by every showDialog
 * call, which moves it into the new dialog's ll_ads container. Button clicks are routed by
 * msgType: for "EXIT" the positive button confirms the exit and the negative one cancels; for any
 * other type they mean play again and dismiss. pauseAd, resumeAd and destroyAd let the owner tie
 * the ad to its own lifecycle.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
import com.belveren.kidsmathpuzzle.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class ExitDialog(private val callback: DialogListener,
    private val context: Context,
    isMainView: Boolean,
    private val showAds: Boolean)
{
    private val adView: AdView = AdView(context)

    private fun getAdSize(): AdSize = AdSize.MEDIUM_RECTANGLE

    init {
        // The main unit id is used when isMainView is true, and the exit-specific id otherwise.
        adView.adUnitId = if(isMainView)
          context.getString(R.string.banner_ad_unit_id_main) else
          context.getString(R.string.banner_ad_unit_id_exit)

        attachAdListener()
        // With showAds false, no ad is requested, and showDialog never adds the ad view to the
        // layout.
        if(showAds)loadAd()
    }

    private fun getAdView(): AdView = adView

    private fun loadAd()
    {
        // Create an ad request.
        val adRequest = AdRequest.Builder().build()
        // Set the medium rectangle ad size on the ad view.
        adView.adSize = getAdSize()
        adView.loadAd(adRequest)
    }

    // Attach a listener that sets the layout params once the ad has loaded
    private fun attachAdListener()
    {
        adView.adListener = object : AdListener()
        {
            override fun onAdLoaded()
            {
                // onAdLoaded can fire again when the ad refreshes; the flag makes showAd apply the
                // layout params only once.
                if (!adLoaded)
                    showAd()
            }

            override fun onAdClicked() {}
            override fun onAdOpened() {}
            override fun onAdClosed() {}
        }
    }

    fun pauseAd() = adView.pause()

    fun resumeAd() = adView.resume()

    fun destroyAd() = adView.destroy()

    private var adLoaded: Boolean = false

    private fun showAd()
    {
        // Sets the layout parameters of banner
        val params = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT)
        adView.layoutParams = params
        adLoaded = true
    }

    /**
     * For "EXIT", the negative button cancels the exit; for any other type it dismisses the
     * message.
     */
    private fun onNegativeClick(msgType: String, di: DialogInterface, i: Int)
    {
        if(msgType == "EXIT") {
            callback.onDialogCancelled()
        } else {
            callback.onDialogDismissed()
        }
    }

    /**
     * For "EXIT", the positive button confirms the exit; for any other type it starts another
     * game.
     */
    private fun onPositiveClick(msgType: String, di: DialogInterface, i: Int)
    {
        if(msgType == "EXIT") {
            callback.onExitConfirmed()
        } else {
            callback.onPlayAgain()
        }
    }

    fun showDialog(
      title: String,
      message: String,
      btnFirst: String?,
      btnSecond: String,
      strMsg: String,
      msgType: String)
    {
        val builder = AlertDialog.Builder(context)
        // An empty title or message is skipped, so no title or built-in message area is shown; the
        // custom view's message text is filled separately below.
        if(title.isNotEmpty())builder.setTitle(title)
        if(message.isNotEmpty())builder.setMessage(message)
        builder.setCancelable(false)

        builder.setPositiveButton(btnFirst) { di, i ->
            onPositiveClick(msgType, di, i) }
        // An empty second label gives a dialog with only the positive button.
        if(btnSecond.isNotEmpty()) {
            builder.setNegativeButton(btnSecond) { di, i ->
                onNegativeClick(msgType, di, i) }
        }
        val inflater = context.getSystemService(
          Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.bannerads_exit_app, null)
        builder.setView(dialogView)
        val messageText = dialogView.findViewById<TextView>(R.id.message)

        // For "EXIT", strMsg is ignored and the fixed exit string resource is shown; for other
        // types strMsg is the text.
        if(msgType == "EXIT") {
            messageText.text = context.resources.getString(R.string.exit_app_message)
        } else {
            messageText.text = strMsg
        }

        // Uniform auto-size scales the message text to fit the bounds of the TextView.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(messageText, AUTO_SIZE_TEXT_TYPE_UNIFORM)
        if(showAds) {
            val llAds = dialogView.findViewById<LinearLayout>(R.id.ll_ads)
            // The ad view may still be attached to a previously shown dialog
            if (getAdView().parent != null) {
                (getAdView().parent as ViewGroup).removeAllViews()
            }
            llAds.removeAllViews()
            // A view can have only one parent, so the shared ad view has to be detached from the
            // previous dialog first, or addView throws.
            llAds.addView(getAdView())
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

}//end ExitDialog
