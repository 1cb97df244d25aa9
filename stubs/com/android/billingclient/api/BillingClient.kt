// Stand-in for Google Play Billing (a store service, not served here). It connects at once and
// answers unpaid: no products, no purchases, and a billing flow that the user cancels. Only a
// test's own call changes that, through PlayStore.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

/** What the stand-in store holds; empty unless a test fills it. */
object PlayStore {
    val products = mutableListOf<ProductDetails>()
    val purchases = mutableListOf<Purchase>()
    /** What the next billing flow buys; null: the user cancels. */
    var purchaseOnLaunch: Purchase? = null
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class PricingPhase(val billingPeriod: String, val formattedPrice: String, val priceCurrencyCode: String, val priceAmountMicros: Long)

class PricingPhases(val pricingPhaseList: List<PricingPhase>)

class SubscriptionOfferDetails(val basePlanId: String, val offerToken: String, val pricingPhases: PricingPhases)

class ProductDetails(val productId: String, val name: String, val title: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?)

class Purchase(
    val products: List<String>,
    val purchaseToken: String,
    val purchaseState: Int,
    var isAcknowledged: Boolean,
    val isAutoRenewing: Boolean,
    val purchaseTime: Long
) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class PurchaseHistoryRecord(val products: List<String>, val purchaseTime: Long)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: List<PurchaseHistoryRecord>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        override fun toString() = "Product($productId, $productType)"

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

/** Both purchase queries take just a product type. */
typealias QueryPurchaseHistoryParams = QueryPurchasesParams

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails?, val offerToken: String) {
        class Builder {
            private var productDetails: ProductDetails? = null
            private var offerToken = ""
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build() = ProductDetailsParams(productDetails, offerToken)
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
        const val OK = 0
    }

    object ProductType {
        const val SUBS = "subs"
    }

    var isReady = false
        private set

    /**
     * Play Billing connects to the store service and reports back later. This stub instead sets
     * isReady and calls onBillingSetupFinished with OK at once, on the caller's thread.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val ids = params.productList.map { it.productId }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), PlayStore.products.filter { it.productId in ids })
    }

    /**
     * The params' product type is ignored and every stored purchase is returned, here and in
     * queryPurchasesAsync. Play Billing filters by type.
     */
    fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) {
        listener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK), PlayStore.purchases.map { PurchaseHistoryRecord(it.products, it.purchaseTime) })
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), PlayStore.purchases.toList())
    }

    /** The flow ends at once: with PlayStore.purchaseOnLaunch bought, or cancelled. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchase = PlayStore.purchaseOnLaunch
        PlayStore.purchaseOnLaunch = null
        if (purchase == null) {
            listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "cancelled"), null)
        } else {
            PlayStore.purchases.add(purchase)
            listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = PlayStore.purchases.find { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(BillingResult(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_UNAVAILABLE))
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Returns the builder unchanged; in Play Billing this call enables pending purchases.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    companion object {
        @JvmStatic fun newBuilder(context: Context) = Builder(context)
    }
}
