/*
 * Tests RatingDialog on an ActivityMathPuzzle by tapping its stars and buttons through rate. It
 * then checks the OPENCOUNT preference, the latest toast and any activity started. An OPENCOUNT of
 * 99999 marks a finished rating, and openCount gives -1 while the key is absent.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.view.View
import com.belveren.kidsmathpuzzle.ActivityMathPuzzle
import com.belveren.kidsmathpuzzle.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RatingDialogTest {
    private val activity = Robolectric.buildActivity(ActivityMathPuzzle::class.java).setup().get()

    private fun openCount() =
        activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE).getInt("OPENCOUNT", -1)

    /** Shows the dialog, taps the given star (0 for none), then the given button. */
    private fun rate(star: Int, button: Int = R.id.btnExit) = ShadowDialog.getLatestDialog().also {
        // Star views are looked up by name, so rate(4) clicks the view with the id ivStar4.
        if (star > 0) it.findViewById<View>(activity.resources.getIdentifier("ivStar$star", "id", activity.packageName)).performClick()
        it.findViewById<View>(button).performClick()
    }

    @Test
    fun fourStarsAreStoredAndOpenTheStorePage() {
        RatingDialog().show(activity)
        // Four stars and Exit close the dialog, store 99999 and open this package's store page.
        assertFalse(rate(4).isShowing)
        assertEquals(99999, openCount())
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.belveren.kidsmathpuzzle", store.dataString)
    }

    @Test
    fun lowRatingNoStarAndCancel() {
        RatingDialog().show(activity)
        // Two stars store 99999 as well but start no activity.
        rate(2)
        assertEquals(99999, openCount())
        assertNull(shadowOf(activity).nextStartedActivity)

        RatingDialog().show(activity)
        // Exit with no star selected leaves the dialog open and only shows a toast.
        assertTrue(rate(0).isShowing)
        assertEquals("Please select stars to rate!", ShadowToast.getTextOfLatestToast())

        // Cancel closes the dialog even with five stars selected, sets OPENCOUNT to 0 rather than
        // 99999, and starts nothing.
        assertFalse(rate(5, R.id.btnCancel).isShowing)
        assertEquals(0, openCount())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
