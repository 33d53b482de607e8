/*
 * Sells and tracks a one-time "remove_ads" in-app product through Play Billing, publishing
 * ownership, price, busy, pending and message flags as a StateFlow of PurchaseState. refresh
 * connects the client and then calls query, which fetches both existing purchases and product
 * details; buy launches the purchase flow, whose result returns through the client listener to
 * onPurchases. Both paths hand a verified purchase to grant, which caches the receipt in shared
 * preferences, marks the state owned and acknowledges the purchase in the background. Billing
 * callbacks are re-launched on a main-dispatcher scope, so their updates to the mutable fields
 * below run on the main thread.
 */
package pl.telnenex.monetization

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine
import pl.telnenex.R

class RemoveAdsBilling(private val context: Context) {
    /**
     * SupervisorJob keeps one failed coroutine, such as an acknowledgement loop, from cancelling
     * the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs = context.getSharedPreferences("play-purchase", Context.MODE_PRIVATE)
    private var product: ProductDetails? = null
    private var offerToken: String? = null
    /**
     * Stops a second refresh from starting another connection while one is still being set up.
     */
    private var connecting = false
    /**
     * Bumped by each query; a purchases answer is applied only if no newer query has started
     * since.
     */
    private var querySequence = 0
    /**
     * Bumped by each grant, so a purchases query started before the grant cannot overwrite the
     * newly owned state.
     */
    private var entitlementRevision = 0
    /**
     * Purchase tokens with an acknowledgement loop already running, so the same token is never
     * acknowledged by two loops at once.
     */
    private val acknowledging = mutableSetOf<String>()

    /**
     * Ownership starts from the cached receipt, so the app can show ads removed before the client
     * has connected.
     */
    private val _state = MutableStateFlow(
        PurchaseState(owned = cachedPurchase()?.let(::isVerified) == true)
    )
    val state: StateFlow<PurchaseState> = _state.asStateFlow()
    /**
     * Built lazily on first use; listener results are moved onto the scope before they reach
     * onPurchases.
     */
    private val client: BillingClient by lazy {
        BillingClient.newBuilder(context)
            .setListener { result, purchases ->
                scope.launch { onPurchases(result, purchases.orEmpty()) }
            }
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .enableAutoServiceReconnection()
            .build()
    }

    // The billing public key is empty, so the shop stays unconfigured.
    private val configured get() = "".isNotBlank()

    /**
     * Any exception while building the Purchase, such as an unreadable stored receipt, yields
     * null, so the initial state is not owned.
     */
    private fun cachedPurchase() = runCatching {
        Purchase(
            prefs.getString("receipt", "")!!,
            prefs.getString("signature", "")!!
        )
    }.getOrNull()

    /**
     * Accepts only a completed purchase of remove_ads for this app, with a token, that also passes
     * PurchaseSignature.verify on its JSON and signature.
     */
    private fun isVerified(purchase: Purchase) = purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
            purchase.packageName == context.packageName &&
            "remove_ads" in purchase.products &&
            purchase.purchaseToken.isNotBlank() &&
            PurchaseSignature.verify(
                "",
                purchase.originalJson,
                purchase.signature
            )

    fun refresh() {
        if (!configured) {
            _state.update {
                it.copy(message = R.string.shop_unavailable)
            }
            return
        }
        // If a connection is already being set up, nothing is done here, because a successful
        // setup calls query itself.
        if (client.isReady) query() else if (!connecting) {
            connecting = true
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    scope.launch {
                        connecting = false
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                            query()
                        } else _state.update {
                            it.copy(busy = false, message = R.string.shop_unavailable)
                        }
                    }
                }

                // A lost connection clears the shown price; busy is reset so the UI is not left
                // waiting.
                override fun onBillingServiceDisconnected() {
                    scope.launch {
                        connecting = false
                        _state.update { it.copy(price = null, busy = false) }
                    }
                }
            })
        }
    }

    private fun query() {
        // For example, two quick refreshes give sequences 1 and 2, and a late answer to 1 is
        // dropped.
        val sequence = ++querySequence
        val revision = entitlementRevision
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        ) { result, purchases ->
            scope.launch {
                // Ignore answers from older queries or ones overtaken by a grant.
                if (sequence != querySequence || revision != entitlementRevision) return@launch
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    _state.update {
                        it.copy(
                            busy = false,
                            message = R.string.shop_unavailable
                        )
                    }
                    return@launch
                }
                // The order below matters: any verified purchase wins, and unverified purchases
                // that claim to be completed block ownership only when nothing verifies.
                val relevant = purchases.filter { "remove_ads" in it.products }
                val verified = relevant.firstOrNull(::isVerified)
                val suspicious = relevant.any {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED && !isVerified(it)
                }
                if (suspicious && verified == null) {
                    _state.update {
                        it.copy(
                            ownershipChecked = false,
                            busy = false,
                            message = R.string.purchase_check_failed
                        )
                    }
                } else if (verified != null) {
                    grant(verified)
                } else {
                    // With no verified purchase the cached receipt is removed, so the next start
                    // also shows not owned.
                    prefs.edit().remove("receipt").remove("signature").apply()
                    // A purchase that is still pending is reported as pending but not owned, and
                    // buy refuses while pending is set.
                    val pending = relevant.any {
                        it.purchaseState == Purchase.PurchaseState.PENDING
                    }
                    _state.update {
                        it.copy(
                            owned = false,
                            ownershipChecked = true,
                            busy = false,
                            pending = pending,
                            message = if (pending) R.string.purchase_pending else null
                        )
                    }
                }
            }
        }
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("remove_ads")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            ).build()
        ) { result, details ->
            scope.launch {
                // A failed details query clears product and offer token, so buy refuses until a
                // later query succeeds.
                product = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    details.productDetailsList.firstOrNull { it.productId == "remove_ads" }
                } else {
                    null
                }
                // The first one-time offer supplies both the token used by buy and the price shown
                // in the state.
                val offer = product?.oneTimePurchaseOfferDetailsList?.firstOrNull()
                offerToken = offer?.offerToken
                _state.update {
                    it.copy(price = offer?.formattedPrice)
                }
            }
        }
    }

    fun buy(activity: Activity) {
        // Owned, busy or pending all make a tap do nothing without any message.
        if (state.value.owned || state.value.busy || state.value.pending) return
        val details = product
        val offer = offerToken
        // When any prerequisite is missing the user sees shop_unavailable and refresh is started,
        // so a later tap can succeed.
        if (!configured || !client.isReady || !state.value.ownershipChecked || details == null || offer == null) {
            _state.update { it.copy(message = R.string.shop_unavailable) }
            refresh()
            return
        }
        // Setting busy before launching blocks a second tap while the flow is open.
        _state.update { it.copy(busy = true, message = null) }
        val result = client.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(offer)
                        .build()
                )
            ).build()
        )
        // A launch that fails at once never reaches the listener, so the result is passed to
        // onPurchases here to clear busy and show a message.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            onPurchases(result, emptyList())
        }
    }

    private fun onPurchases(result: BillingResult, purchases: List<Purchase>) {
        // Busy is cleared first for every response code, including cancellation.
        _state.update { it.copy(busy = false) }
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> purchases
                .filter { "remove_ads" in it.products }
                .forEach { purchase ->
                    when {
                        // Pending is checked before verification because a pending purchase is not
                        // PURCHASED and would otherwise be reported as a failed check.
                        purchase.purchaseState == Purchase.PurchaseState.PENDING -> _state.update {
                            it.copy(
                                pending = true,
                                message = R.string.purchase_pending
                            )
                        }
                        isVerified(purchase) -> grant(purchase)
                        else -> _state.update {
                            it.copy(message = R.string.purchase_check_failed)
                        }
                    }
                }
            // Cancelling leaves the state as it is, with no message.
            BillingClient.BillingResponseCode.USER_CANCELED -> Unit
            // An existing purchase is picked up by querying again, which then grants it through
            // query.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> refresh()
            else -> _state.update {
                it.copy(message = R.string.shop_unavailable)
            }
        }
    }

    private fun grant(purchase: Purchase) {
        // The revision bump comes before the state update so any query already in flight discards
        // its answer.
        entitlementRevision++
        prefs.edit()
            .putString("receipt", purchase.originalJson)
            .putString("signature", purchase.signature)
            .apply()
        _state.update {
            it.copy(
                owned = true,
                ownershipChecked = true,
                busy = false,
                pending = false,
                message = null
            )
        }
        // Only unacknowledged purchases start a loop, and add returns false when a loop for this
        // token is already running.
        if (!purchase.isAcknowledged && acknowledging.add(purchase.purchaseToken)) {
            scope.launch {
                try {
                    // Retry the acknowledgement with growing pauses until it succeeds.
                    for (delay in listOf(0L, 2_000L, 10_000L, 30_000L)) {
                        // The loop variable is named delay, which shadows the suspend function, so
                        // the function is called by its full name; the attempts run at 0, 2, 10
                        // and 30 seconds, four in all.
                        kotlinx.coroutines.delay(delay)
                        val result = suspendCancellableCoroutine { continuation ->
                            client.acknowledgePurchase(
                                AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken).build()
                            ) { if (continuation.isActive) continuation.resume(it) { _, _, _ -> } }
                        }
                        // After four failed attempts the loop just ends, and a later grant of the
                        // same purchase can start a new one.
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) break
                    }
                } finally {
                    // Removing the token in finally lets a later grant retry even if the coroutine
                    // was cancelled.
                    acknowledging.remove(purchase.purchaseToken)
                }
            }
        }
    }
}
