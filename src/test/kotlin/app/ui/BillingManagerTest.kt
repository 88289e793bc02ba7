/*
 * Drives BillingManager against a BillingClient whose purchase list the tests fill, and records
 * each callback in events so that a test can compare the exact order. The list is reached through
 * the class rather than an instance, so it is cleared before every test.
 */
package app.ui

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.belveren.kidsmathpuzzle.ActivityMathPuzzle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    private val events = mutableListOf<String>()
    private val manager = BillingManager(object : BillingCallback {
        override fun onPremiumPurchased() { events += "premium" }
        override fun onBillingError() { events += "error" }
    }, Robolectric.buildActivity(ActivityMathPuzzle::class.java).setup().get(), "premium")

    @Before
    fun noPurchases() = BillingClient.purchases.clear()

    @Test
    fun purchaseFlowEndsUnpaid() {
        // Before connect, startPurchase only shows the not-supported toast and reports nothing.
        manager.startPurchase()
        assertEquals("Looks like Google Billing is not supported on your device.", ShadowToast.getTextOfLatestToast())
        manager.connect()
        assertEquals(listOf<String>(), events)
        // Once connected with no purchases, a purchase attempt is expected to end in a single
        // onBillingError.
        manager.startPurchase()
        assertEquals(listOf("error"), events)
    }

    @Test
    fun earlierPurchasesAreAcknowledgedOrRefused() {
        val bought = Purchase("bought", Purchase.PurchaseState.PURCHASED, false)
        // Events follow the list order: the unacknowledged purchase gets acknowledged and counts
        // as premium, the acknowledged one counts as premium as it is, and state 2 reports an
        // error.
        BillingClient.purchases += listOf(bought, Purchase("acknowledged", Purchase.PurchaseState.PURCHASED, true),
            Purchase("pending", 2, false))
        manager.connect()
        assertTrue(bought.isAcknowledged)
        assertEquals(listOf("premium", "premium", "error"), events)

        // ITEM_ALREADY_OWNED grants premium even with a null list, and an OK update carrying the
        // bought purchase grants it once more.
        manager.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null)
        manager.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), listOf(bought))
        assertEquals(listOf("premium", "premium", "error", "premium", "premium"), events)
    }
}
