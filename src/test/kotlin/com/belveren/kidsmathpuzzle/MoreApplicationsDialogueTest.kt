/*
 * Tests MoreApplicationsDialogue. The offline list has two entries with bundled icons, and
 * starting with the OFFLINE extra false ends in an empty grid. Taps open a store link or warn when
 * there is no network, exit and cancel finish with their own result codes, and decrypt is checked
 * on its own. launch pumps the main looper while the background load runs to its end.
 */
package com.belveren.kidsmathpuzzle

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MoreApplicationsDialogueTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val storePage = "https://play.google.com/store/apps/details?id=com.belveren.kidsmathpuzzle"

    /** Starts the screen and lets its background load run to the end. */
    private fun launch(intent: Intent = Intent(app, MoreApplicationsDialogue::class.java)): MoreApplicationsDialogue {
        val activity = Robolectric.buildActivity(MoreApplicationsDialogue::class.java, intent).setup().get()
        // 50 rounds of idle plus a 10 ms sleep, about half a second, give the background load time
        // to post its result; nothing signals that it has finished.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return activity
    }

    private fun grid(activity: MoreApplicationsDialogue) = activity.findViewById<GridView>(R.id.gvMoreApps)

    @Test
    fun listsTheOfflineEntriesWithTheirIcons() {
        val grid = grid(launch())
        assertEquals(2, grid.adapter.count)
        // The adapter builds the row view directly, with no need for a layout pass.
        val item = grid.adapter.getView(0, null, grid)
        assertEquals("Kids Math Puzzle", item.findViewById<TextView>(R.id.title).text)
        val icon = item.findViewById<ImageView>(R.id.icon).drawable
        // Offline entries name a bundled drawable, so the icon is the moreapp_puzzle resource.
        assertEquals(R.drawable.moreapp_puzzle, shadowOf(icon).createdFromResId)
    }

    @Test
    fun onlineListEndsInAnEmptyGrid() {
        val intent = Intent(app, MoreApplicationsDialogue::class.java).putExtra("OFFLINE", false)
        // The online path is expected to leave the adapter empty.
        assertEquals(0, grid(launch(intent)).adapter.count)
    }

    @Test
    fun tappingAnEntryOpensItsStoreLinkOrWarnsWithoutNetwork() {
        val activity = launch()
        val grid = grid(activity)
        // The second entry links to this app's store page, opened as ACTION_VIEW.
        grid.performItemClick(grid.adapter.getView(1, null, grid), 1, 1)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(storePage, opened.dataString)

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the tap is expected to start nothing and show a dialog titled No
        // Internet!.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("No Internet!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun exitAndCancelFinishWithTheirResultsAndBackIsIgnored() {
        // Exit finishes with 555 and cancel with 556; back leaves the screen open in both cases.
        for ((button, result) in listOf(R.id.btnExit to 555, R.id.btnCancel to 556)) {
            val activity = launch()
            activity.onBackPressedDispatcher.onBackPressed()
            assertFalse(activity.isFinishing)
            activity.findViewById<View>(button).performClick()
            assertTrue(activity.isFinishing)
            assertEquals(result, shadowOf(activity).resultCode)
        }
    }

    @Test
    fun decryptReadsDataEncryptedWithTheKeyAndGivesNullOtherwise() {
        // Sixteen bytes make an AES-128 key, and plain "AES" gives the provider's default mode and
        // padding, which decrypt must match.
        val key = "0123456789abcdef"
        val cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
        // Base64.DEFAULT text, the form decrypt takes.
        val data = Base64.encodeToString(cipher.doFinal("more apps".toByteArray()), Base64.DEFAULT)

        assertEquals("more apps", MoreApplicationsDialogue.decrypt(key, data))
        // A wrong key of the right length and a key too short for AES are both expected to give
        // null rather than throw.
        assertNull(MoreApplicationsDialogue.decrypt("fedcba9876543210", data))
        assertNull(MoreApplicationsDialogue.decrypt("short key", data))
    }
}
