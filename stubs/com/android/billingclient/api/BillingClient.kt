// Stand-in for Google Play Billing, which no registry here serves. It asks no store: it connects,
// finds each product it is asked for and answers unpaid. No purchase exists and a billing flow ends
// without one, unless a test's own call adds a purchase to BillingClient.purchases.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {
    private var ready = false

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener!!)
    }

    fun startConnection(listener: BillingClientStateListener) {
        ready = true
        // Reports OK synchronously, before startConnection returns, whereas the real client
        // answers asynchronously once it has bound to the Play service; this stub never calls
        // onBillingServiceDisconnected.
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun isReady() = ready

    fun endConnection() {
        ready = false
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        // Returns every purchase in the shared list, whatever product type the params ask for,
        // whereas the real client returns only purchases of the requested type.
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases.toMutableList())
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // Makes details for every requested id, even one the store would not know, whereas the
        // real client returns only products set up for the app.
        val details = params.productList.map { ProductDetails(it.productId) }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), details.toMutableList())
    }

    /** The flow ends unpaid: the user leaves it without buying. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = purchases.find { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        val code = if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        listener.onAcknowledgePurchaseResponse(BillingResult(code))
    }

    companion object {
        /** The purchases the store holds for this user: none, unless a test adds one. */
        val purchases = mutableListOf<Purchase>()

        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

class Purchase(val purchaseToken: String, val purchaseState: Int, var isAcknowledged: Boolean) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class ProductDetails(val productId: String)

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String) {
        class Builder {
            private var productId = ""

            fun setProductId(productId: String) = apply { this.productId = productId }

            fun setProductType(productType: String) = this

            fun build() = Product(productId)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = listOf<Product>()

        fun setProductList(productList: List<Product>) = apply { this.productList = productList }

        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor() {
    class Builder {
        fun setProductType(productType: String) = this

        fun build() = QueryPurchasesParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor() {
    class ProductDetailsParams private constructor() {
        class Builder {
            fun setProductDetails(productDetails: ProductDetails) = this

            fun build() = ProductDetailsParams()
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = this

        fun build() = BillingFlowParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
