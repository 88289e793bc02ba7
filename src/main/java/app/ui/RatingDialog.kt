/*
 * Shows a five-star rating dialog and reacts to the chosen rating. show builds a dialog that
 * cannot be cancelled and wires each star to a handler that lights that star and every star before
 * it. The handlers record the count in one Ref.IntRef shared by all listeners. Submitting with at
 * least one star stores OPENCOUNT as 99999 and, for three stars or more, opens the app's Play
 * Store page; cancelling stores OPENCOUNT as 0 instead.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import com.belveren.kidsmathpuzzle.MainTTSApplication
import com.belveren.kidsmathpuzzle.R
import kotlin.jvm.internal.Ref

class RatingDialog {

    /**
     * The five star handlers differ only in how many leading stars they switch to star_on. Each
     * sets the rest to star_off and overwrites iRate, so tapping star 2 after star 4 leaves two
     * stars lit and a rating of 2.
     */
    private fun onStar1Clicked(ivStar1: ImageView, ivStar2: ImageView, ivStar3: ImageView, ivStar4: ImageView, ivStar5: ImageView, iRate:Ref.IntRef, it: View) {
        ivStar1.setImageResource(R.drawable.star_on)
        ivStar2.setImageResource(R.drawable.star_off)
        ivStar3.setImageResource(R.drawable.star_off)
        ivStar4.setImageResource(R.drawable.star_off)
        ivStar5.setImageResource(R.drawable.star_off)
        iRate.element = 1
    }

    private fun onStar2Clicked(ivStar1: ImageView, ivStar2: ImageView, ivStar3: ImageView, ivStar4: ImageView, ivStar5: ImageView, iRate:Ref.IntRef, it: View) {
        ivStar1.setImageResource(R.drawable.star_on)
        ivStar2.setImageResource(R.drawable.star_on)
        ivStar3.setImageResource(R.drawable.star_off)
        ivStar4.setImageResource(R.drawable.star_off)
        ivStar5.setImageResource(R.drawable.star_off)
        iRate.element = 2
    }

    private fun onStar3Clicked(ivStar1: ImageView, ivStar2: ImageView, ivStar3: ImageView, ivStar4: ImageView, ivStar5: ImageView, iRate:Ref.IntRef, it: View) {
        ivStar1.setImageResource(R.drawable.star_on)
        ivStar2.setImageResource(R.drawable.star_on)
        ivStar3.setImageResource(R.drawable.star_on)
        ivStar4.setImageResource(R.drawable.star_off)
        ivStar5.setImageResource(R.drawable.star_off)
        iRate.element = 3
    }

    private fun onStar4Clicked(ivStar1: ImageView, ivStar2: ImageView, ivStar3: ImageView, ivStar4: ImageView, ivStar5: ImageView, iRate:Ref.IntRef, it: View) {
        ivStar1.setImageResource(R.drawable.star_on)
        ivStar2.setImageResource(R.drawable.star_on)
        ivStar3.setImageResource(R.drawable.star_on)
        ivStar4.setImageResource(R.drawable.star_on)
        ivStar5.setImageResource(R.drawable.star_off)
        iRate.element = 4
    }

    private fun onStar5Clicked(ivStar1: ImageView, ivStar2: ImageView, ivStar3: ImageView, ivStar4: ImageView, ivStar5: ImageView, iRate:Ref.IntRef, it: View) {
        ivStar1.setImageResource(R.drawable.star_on)
        ivStar2.setImageResource(R.drawable.star_on)
        ivStar3.setImageResource(R.drawable.star_on)
        ivStar4.setImageResource(R.drawable.star_on)
        ivStar5.setImageResource(R.drawable.star_on)
        iRate.element = 5
    }

    /**
     * A rating of 0 means no star was tapped yet, so the dialog stays open and only a toast is
     * shown. Ratings 1 and 2 just dismiss and save, while 3 to 5 also launch the store page.
     */
    private fun onSubmitRating(iRate:Ref.IntRef, dlgComplete: Dialog, ctx: Context, view: View) {
        if (iRate.element > 0) {
            dlgComplete.dismiss()

            val application: MainTTSApplication = ctx.getApplicationContext() as MainTTSApplication
            application.getSharedPreferencesEditor().putInt("OPENCOUNT", 99999).apply()

            if (iRate.element >= 3) {
                // The URL is built from this context's package name, so the page shown is the
                // listing of whichever package runs the dialog; ACTION_VIEW lets the system pick
                // the handler.
                val launchBrowser = Intent(Intent.ACTION_VIEW)
                launchBrowser.data =
                    Uri.parse("https://play.google.com/store/apps/details?id=" + ctx.getPackageName())
                ctx.startActivity(launchBrowser)
            }
        }
        else {
            Toast.makeText(ctx, "Please select stars to rate!", Toast.LENGTH_SHORT).show()
        }

    }

    private fun onCancelClicked(dlgComplete: Dialog, ctx: Context, view: View) {
        dlgComplete.dismiss()

        val application: MainTTSApplication = ctx.getApplicationContext() as MainTTSApplication
        // Cancelling resets OPENCOUNT to 0 rather than the 99999 stored on submit.
        application.getSharedPreferencesEditor().putInt("OPENCOUNT", 0).apply()

    }

    fun show(ctx: Context) {
        // Starts at 0 and is captured by every star listener and the submit listener, which is how
        // the chosen rating reaches onSubmitRating.
        val iRate = Ref.IntRef()
        val dlgComplete = Dialog(ctx, R.style.RatingDialog)
        dlgComplete.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Neither touches outside nor the back key can close the dialog, so only the submit button
        // (with a rating) or the cancel button dismisses it.
        dlgComplete.setCanceledOnTouchOutside(false)
        dlgComplete.setCancelable(false)

        dlgComplete.setContentView(R.layout.dialog_rating)
        val window = dlgComplete.window
        // Both dimensions use the screen width, giving a square window; on a 1080-pixel-wide
        // screen it is 972 by 972 pixels.
        window?.setLayout(
            (ctx.resources.displayMetrics.widthPixels * 0.9).toInt(),
            (ctx.resources.displayMetrics.widthPixels * 0.9).toInt()
        )

        val ivStar1 = dlgComplete.findViewById<ImageView>(R.id.ivStar1)
        val ivStar2 = dlgComplete.findViewById<ImageView>(R.id.ivStar2)
        val ivStar3 = dlgComplete.findViewById<ImageView>(R.id.ivStar3)
        val ivStar4 = dlgComplete.findViewById<ImageView>(R.id.ivStar4)
        val ivStar5 = dlgComplete.findViewById<ImageView>(R.id.ivStar5)

        ivStar1.setOnClickListener {
            onStar1Clicked(ivStar1, ivStar2, ivStar3, ivStar4, ivStar5, iRate, it);
        }

        ivStar2.setOnClickListener {
            onStar2Clicked(ivStar1, ivStar2, ivStar3, ivStar4, ivStar5, iRate, it);
        }

        ivStar3.setOnClickListener {
            onStar3Clicked(ivStar1, ivStar2, ivStar3, ivStar4, ivStar5, iRate, it);
        }

        ivStar4.setOnClickListener {
            onStar4Clicked(ivStar1, ivStar2, ivStar3, ivStar4, ivStar5, iRate, it);
        }

        ivStar5.setOnClickListener {
            onStar5Clicked(ivStar1, ivStar2, ivStar3, ivStar4, ivStar5, iRate, it);
        }

        val btnExit = dlgComplete.findViewById<Button>(R.id.btnExit)
        btnExit.setOnClickListener {
            onSubmitRating(iRate, dlgComplete, ctx, it);
        }

        val btnCancel = dlgComplete.findViewById<Button>(R.id.btnCancel)
        btnCancel.setOnClickListener {
            onCancelClicked(dlgComplete, ctx, it);
        }

        dlgComplete.show()

    }
}
