package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams

class BillingManager (val callback: BillingCallback,
                      private val context: Context,
                      private val sku: String) : z0.g_2
{

    private lateinit var billingClient: BillingClient
    private var connected: Boolean = false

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
        if(purchase.b() == Purchase.PurchaseState.PURCHASED)
        {
            if(!purchase.e())
            {

                val params = z0.a_2.b()
                  .b(purchase.c())
                  .a()

                billingClient.a(params) {
                    billingResult -> onAcknowledged(billingResult)
                }
            } else {
                showMessage("Thank you for upgrading to Premium Version!")
                callback.onPremiumPurchased()
            }
        } else {
            Log.e("BILLING_LIBRARY_FAILED",
              "handlePurchase(PurchaseState):" + purchase.b())
            callback.onBillingError()
        }
    }

    private fun onAcknowledged(billingResult: BillingResult)
    {
        val code = billingResult.responseCode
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
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK
          && skuDetailsList.isNotEmpty())
        {
            for (details in skuDetailsList) {
                if(details.b() == sku) {

                    val productDetailsParamsList = listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                          .setProductDetails(details)
                          .build()
                    )

                    val params = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build()

                    billingClient.d(context as Activity, params)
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
        val params = z0.h_2.a().b(
          BillingClient.ProductType.INAPP).a()

        billingClient.g(params) {
            purchases, list -> onPurchasesQueried(purchases, list)
        }
    }

    private fun onPurchasesQueried(
      billingResult: BillingResult,
      purchases: MutableList<Purchase>)
    {
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
        {
            for(purchase in purchases) { handlePurchase2(purchase) }
        } else {
            Log.e("BILLING_LIBRARY_FAILED",
              "verifyPreviousPurchased-queryPurchases(ResponseCode):" +
                billingResult.responseCode)
            callback.onBillingError()
        }
    }

    override fun a(
      billingResult: BillingResult,
      list: List<Purchase>?
    ) {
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
        if(billingClient.c()) {
            billingClient.b()
        }
    }

    fun connect()
    {
        billingClient = BillingClient.newBuilder(context)
            .b()
            .setListener(this)
            .build()

        billingClient.h(object: z0.d_2 {
            override fun a(billingResult: BillingResult) {
                if(billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    setConnected(true)
                    onSetupComplete()
                } else {
                    setConnected(false)
                    callback.onBillingError()
                    Log.e("BILLING_LIBRARY_FAILED",
                      "onBillingSetupFinished(ResponseCode):" + billingResult.responseCode)
                }
            }

            override fun b() {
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

        billingClient.f(params)
        { billingResult, list ->
            onSkuDetails(billingResult, list)
        }

    }

}//end BillingManager
