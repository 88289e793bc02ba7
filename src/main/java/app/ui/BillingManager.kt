/*
 * Handles Google Play Billing for the single in-app product whose id is sku and reports each
 * outcome to a BillingCallback. connect() builds the client with this object as its purchase
 * listener; once setup succeeds, it queries existing in-app purchases so that an earlier purchase
 * unlocks premium again. startPurchase() fetches the product details and launches the billing flow
 * for the matching product, and the result comes back through onPurchasesUpdated. Both paths pass
 * each purchase to handlePurchase2, which acknowledges it if needed before calling
 * onPremiumPurchased. Failures are logged and reported through onBillingError, and the shared
 * connected flag gates both queries.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

class BillingManager (val callback: BillingCallback,
                      private val context: Context,
                      private val sku: String) : PurchasesUpdatedListener
{

    // Assigned only in connect(), so disconnect() cannot run before connect() because the property
    // is not yet initialized.
    private lateinit var billingClient: BillingClient
    // Set true only after a successful setup, and set false on a failed setup or a lost service
    // connection.
    private var connected: Boolean = false

    // Shows a modal dialog with a single OK button; because it cannot be cancelled, the user must
    // tap OK to close it.
    private fun showMessage(s1: String)
    {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(s1)
        builder.setNeutralButton("OK", null)
        builder.setCancelable(false)
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun handlePurchase2(purchase: Purchase)
    {
        // Any state other than PURCHASED, pending included, takes the error branch, so such a
        // purchase reports onBillingError and does not unlock premium.
        if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
        {
            // Acknowledgement is asynchronous, so for a new purchase the thank-you message and the
            // unlock wait for onAcknowledged; a purchase that is already acknowledged unlocks at
            // once.
            if(!purchase.isAcknowledged)
            {

                val params = AcknowledgePurchaseParams.newBuilder()
                  .setPurchaseToken(purchase.purchaseToken)
                  .build()

                billingClient.acknowledgePurchase(params) {
                    billingResult -> onAcknowledged(billingResult)
                }
            } else {
                showMessage("Thank you for upgrading to Premium Version!")
                callback.onPremiumPurchased()
            }
        } else {
            Log.e("BILLING_LIBRARY_FAILED",
              "handlePurchase(PurchaseState):" + purchase.purchaseState)
            callback.onBillingError()
        }
    }

    private fun onAcknowledged(billingResult: BillingResult)
    {
        val code = billingResult.responseCode
        // 0 is BillingResponseCode.OK; any other code counts as a failed acknowledgement.
        if(code == 0) {
            showMessage("Thank you for upgrading to Premium Version!")
            callback.onPremiumPurchased()
        } else {
            Log.e("BILLING_LIBRARY_FAILED",
              "acknowledgePurchase(ResponseCode):" + billingResult.responseCode)
            callback.onBillingError()
        }
    }

    private fun onSkuDetails(
      billingResult: BillingResult,
      skuDetailsList: MutableList<ProductDetails>
    )
    {
        // The code must be OK and the list must be non-empty; an OK result with an empty list is
        // reported as an error.
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK
          && skuDetailsList.isNotEmpty())
        {
            for (details in skuDetailsList) {
                // Only details whose productId equals sku start a flow; if none match, nothing is
                // launched and no callback is made.
                if(details.productId == sku) {

                    val productDetailsParamsList = listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                          .setProductDetails(details)
                          .build()
                    )

                    val params = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build()

                    // launchBillingFlow needs an Activity, so context must be one here; the
                    // purchase result arrives later through onPurchasesUpdated.
                    billingClient.launchBillingFlow(context as Activity, params)
                }
            }
        } else {
            Log.e("BILLING_LIBRARY_FAILED",
              "startPurchase-querySkuDetailsAsync-onSkuDetailsResponse(ResponseCode):" +
                billingResult.responseCode)
            callback.onBillingError()
        }
    }

    // Re-check earlier in-app purchases: unacknowledged ones get acknowledged,
    // acknowledged ones unlock the premium version
    private fun onSetupComplete()
    {
        if(!connected) return
        val params = QueryPurchasesParams.newBuilder().setProductType(
          BillingClient.ProductType.INAPP).build()

        // Only INAPP purchases are queried, and the results are handled in onPurchasesQueried.
        billingClient.queryPurchasesAsync(params) {
            purchases, list -> onPurchasesQueried(purchases, list)
        }
    }

    private fun onPurchasesQueried(
      billingResult: BillingResult,
      purchases: MutableList<Purchase>)
    {
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
        {
            // Each owned purchase goes through handlePurchase2; an empty list reports nothing,
            // either success or error.
            for(purchase in purchases) { handlePurchase2(purchase) }
        } else {
            Log.e("BILLING_LIBRARY_FAILED",
              "verifyPreviousPurchased-queryPurchases(ResponseCode):" +
                billingResult.responseCode)
            callback.onBillingError()
        }
    }

    override fun onPurchasesUpdated(
      billingResult: BillingResult,
      list: List<Purchase>?
    ) {
        // An OK code with a null list falls through to the error branch.
        if((billingResult.responseCode == BillingClient.BillingResponseCode.OK)
          && (list != null)) {
            for(purchase in list) { handlePurchase2(purchase) }
        } else if(billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            showMessage("Application upgraded to premium version!")
            callback.onPremiumPurchased()
        } else {
            Log.e("BILLING_LIBRARY_FAILED",
              "onPurchasesUpdated(ResponseCode):" + billingResult.responseCode)
            callback.onBillingError()
        }
    }

    fun disconnect() {
        // endConnection is called only when the client reports that it is ready.
        if(billingClient.isReady()) {
            billingClient.endConnection()
        }
    }

    fun connect()
    {
        // Each call builds a new client; enablePendingPurchases is required by the billing library
        // before build.
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        billingClient.startConnection(object: BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The flag must be set before onSetupComplete, because onSetupComplete returns
                    // early while connected is false.
                    setConnected(true)
                    onSetupComplete()
                } else {
                    setConnected(false)
                    callback.onBillingError()
                    Log.e("BILLING_LIBRARY_FAILED",
                      "onBillingSetupFinished(ResponseCode):" + billingResult.responseCode)
                }
            }

            override fun onBillingServiceDisconnected() {
                // After a disconnect, startPurchase shows the unsupported toast until a later
                // connect() succeeds.
                setConnected(false)
                callback.onBillingError()
                Log.e("BILLING_LIBRARY_FAILED", "onBillingServiceDisconnected")
            }
        })
    }

    fun setConnected(isConnected: Boolean) {
        connected = isConnected
    }

    fun startPurchase()
    {
        // Covers a failed setup, a lost connection, and the time before setup has finished.
        if(!connected)   {
            val s = "Looks like Google Billing is not supported on your device."
            Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
            return
        }

        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        billingClient.queryProductDetailsAsync(params)
        { billingResult, list ->
            onSkuDetails(billingResult, list)
        }

    }

}//end BillingManager
