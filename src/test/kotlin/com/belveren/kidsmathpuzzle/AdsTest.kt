/*
 * Checks the ads around ActivityMathPuzzle: a banner in ll_ads, a medium rectangle in the exit
 * dialog, interstitials driven by adCounter, and the app-open ad held by the application's
 * appOpenAdManager. The last test sets isAdsEnabled to false and expects none of them. Private ad
 * fields are read with field from ActivityMathPuzzleTest.kt.
 */
package com.belveren.kidsmathpuzzle

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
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
class AdsTest {
    private val app get() = RuntimeEnvironment.getApplication() as MainTTSApplication

    /**
     * Returns the controller rather than the activity, so tests can drive the lifecycle
     * afterwards.
     */
    private fun launch() = Robolectric.buildActivity(ActivityMathPuzzle::class.java).setup().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    private fun exitDialogAds(activity: ActivityMathPuzzle): LinearLayout {
        activity.onBackPressedDispatcher.onBackPressed()
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_ads)
    }

    /**
     * Reaches the ad field of the InterstitialAdManager that MainTTSApplication creates in
     * onCreate.
     */
    private fun appOpenAd() = field(field(app, "appOpenAdManager")!!, "ad")

    @Test
    fun bannerSitsInTheScreensAdSlot() {
        val activity = launch().get()
        val banner = activity.findViewById<LinearLayout>(R.id.ll_ads).getChildAt(0) as AdView
        assertEquals(activity.getString(R.string.banner_ad_unit_id_alt), banner.adUnitId)
    }

    @Test
    fun exitDialogCarriesAMediumRectangle() {
        val ad = exitDialogAds(launch().get()).getChildAt(0) as AdView
        assertEquals(AdSize.MEDIUM_RECTANGLE, ad.adSize)
        // The one child is the ad loaded at launch.
        assertEquals("the ad loaded at the start is still there, not destroyed", 1, ad.childCount)
    }

    @Test
    fun everyFifthPuzzleShowsOrLoadsAnInterstitial() {
        val activity = launch().get()
        val ranges = listOf(R.id.iv_medium, R.id.iv_hard, R.id.iv_expert, R.id.iv_easy)
        // Launch already counts one puzzle, so three range changes bring adCounter to 4 and no
        // interstitial has been loaded yet; the fifth puzzle resets the counter to 0 and loads
        // one.
        for (i in 0 until 3) activity.findViewById<View>(ranges[i]).performClick()
        assertEquals(4, app.adCounter)
        assertNull(field(app.adManager!!, "interstitialAd"))
        activity.findViewById<View>(ranges[3]).performClick()
        assertEquals(0, app.adCounter)
        val loaded = field(app.adManager!!, "interstitialAd")
        assertNotNull(loaded)
        // Each icon differs from the current range, so all five clicks make new puzzles and the
        // fifth one comes round to the loaded ad.
        for (i in 0 until 5) activity.findViewById<View>(ranges[i % 4]).performClick()
        // The loaded ad was shown, and its dismissal loaded the next one.
        assertNotEquals(loaded, field(app.adManager!!, "interstitialAd"))
        assertNotNull(field(app.adManager!!, "interstitialAd"))
    }

    @Test
    fun appOpenAdShowsWhenTheAppComesBack() {
        val controller = launch()
        val loaded = appOpenAd()
        assertNotNull(loaded)
        // MainTTSApplication calls showAdIfAvailable in onActivityStarted, so restarting shows the
        // loaded ad and another one takes its place.
        controller.pause().stop().restart().start().resume()
        assertNotEquals(loaded, appOpenAd())
        assertNotNull(appOpenAd())
    }

    @Test
    fun noAdsWhileAdsAreDisabled() {
        // Set before launch, so no ad is ever requested.
        app.isAdsEnabled = false
        val controller = launch()
        val activity = controller.get()
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.ll_ads).childCount)
        assertEquals(0, exitDialogAds(activity).childCount)
        // Six level switches each make a new puzzle, yet the counter stays at 0.
        for (i in 0 until 6) activity.findViewById<View>(if (i % 2 == 0) R.id.iv_second else R.id.iv_first).performClick()
        assertEquals(0, app.adCounter)
        assertNull(field(app.adManager!!, "interstitialAd"))
        controller.pause().stop().restart().start()
        assertNull(appOpenAd())
        // The puzzle is still filled in with ads turned off.
        assertTrue(activity.findViewById<MyTextView>(R.id.tv_col1_n1).text.isNotEmpty())
    }
}
