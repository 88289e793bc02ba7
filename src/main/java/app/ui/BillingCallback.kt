package app.ui

/** What a BillingManager reports to its caller. */
interface BillingCallback {
    fun onPremiumPurchased()
    fun onBillingError()
}
