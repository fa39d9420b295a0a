/*
 * Runs a one-time Google Play Billing purchase of a single in-app product and records ownership in
 * shared preferences. buyIAP rebuilds the shared billingClient, connects, queries owned in-app
 * purchases, and either restores a matching one or queries product details and launches the
 * billing flow; new purchases return through the client's PurchasesUpdatedListener. Both paths go
 * through acknowledgePurchaseIfNeeded, which acknowledges when needed before parsePurchase writes
 * the "developer" flag, posts a notification and shows confetti with a message. checkIfPro reads
 * that flag and removePro clears it. cacheReviewPrompt must run before showReviewPromptIfNeeded,
 * which does nothing until reviewInfo is loaded.
 */
package com.zenletor.hack

import android.graphics.Color
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.launch
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.ParticleSystem
import nl.dionsegijn.konfetti.listeners.OnParticleSystemUpdateListener
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

/**
 * Shared by every billing function and replaced on each buyIAP call; while it is null,
 * unacknowledged purchases are not acknowledged or granted.
 */
var billingClient: BillingClient? = null
/**
 * Used both to query product details and to pick the matching entry out of purchase lists.
 */
const val iapProductId = "hack_pro"
/**
 * Also serves as the alert title; buyProAlert strips "prefix: " from buyProMessageFull to build
 * the alert body.
 */
const val buyMessagePrefix = "Buy Pro / Restore Purchases"
const val buyProMessage =
    "$buyMessagePrefix: single one time only in app purchase to get reply notifications, unlock themes, fonts, settings customization and support future app update development. No subscriptions, No ads."
const val buyProMessageFull = "$buyProMessage\n\n" +
        "If you have already purchased it before, your past purchase will be restored and you won't be charged.\n\n"+
        "Email me at support@mail.example if you face issues."

/**
 * Any non-zero response code (0 is BillingClient OK) returns here with no feedback, so an
 * unacknowledged purchase is granted only after acknowledgement succeeds.
 */
private fun onAcknowledgeResponse(
    pm: Purchase,
    fragment: GodFragment,
    successMsg: String,
    billingResult: BillingResult
) {
    if (billingResult.responseCode != 0) {
        return
    }
    println("Purchase acknowledged")
    pm.parseStuff(fragment, successMsg)
}

/**
 * Unacknowledged purchases are acknowledged first and granted from the callback; already
 * acknowledged ones are granted at once.
 */
fun Purchase.acknowledgePurchaseIfNeeded(fragment: GodFragment, msg: String) {
    if (!isAcknowledged) {
        val client = billingClient ?: return

        val token = purchaseToken
        val aParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
        val listener = AcknowledgePurchaseResponseListener { billingResult ->
            onAcknowledgeResponse(this, fragment, msg, billingResult)
        }
        client.acknowledgePurchase(aParams, listener)
    } else {
        this.parseStuff(fragment, msg)
    }
}

private fun Purchase.parseStuff(fragment: GodFragment, msg: String) {
    parsePurchase(this, fragment, msg)
}

/**
 * Set by cacheReviewPrompt; reviewInfo stays null if the review-flow request fails.
 */
var reviewManager: ReviewManager? = null
var reviewInfo: ReviewInfo? = null

private fun onReviewFlowFinished (task: Task<Void>) {
    println("Review flow completed: $task")
}

private fun onReviewInfoLoaded (task: Task<ReviewInfo>) {
    if (task.isSuccessful()) {
        reviewInfo = task.result
    }
}

/**
 * True only when the stored "developer" value equals this app's package name; a missing value
 * (null) gives false.
 */
fun checkIfPro (): Boolean {
    val saved = preferences.getString("developer", null)
    return saved == MyApplication.appContext.packageName
}

/**
 * commit writes synchronously, so checkIfPro sees the flag before the coroutine runs. The purchase
 * argument is not read. The launch is scoped to the fragment's lifecycle, so the notification and
 * confetti do not run once that lifecycle is destroyed.
 */
fun parsePurchase (purchase: Purchase, fragment: GodFragment, msg: String) {
    val editor = preferences.edit()
    editor.putString("developer", MyApplication.appContext.packageName)
    editor.commit()

    fragment.lifecycleScope.launch {
        postNotification("notify_SettingsFragment")

        showConfetti(fragment, msg)
    }
}

fun removePro () {
    val editor = preferences.edit()
    editor.remove("developer")
    editor.commit()
}

/**
 * The body is the full message minus "Buy Pro / Restore Purchases: ", so it starts with "single
 * one time only..."; the confirm action calls buyIAP.
 */
fun buyProAlert(fragment: GodFragment) {
    val msg = buyProMessageFull.removePrefix("$buyMessagePrefix: ")
    presentAlert(
        fragment,
        { buyIAP(fragment) },
        buyMessagePrefix,
        msg.trim(),
        "CHECK PRICE"
    )
}

/**
 * Ends any earlier connection before a new client is built, so only the latest call's listeners
 * receive updates.
 */
fun buyIAP(fragment: GodFragment) {
    billingClient?.endConnection()

    fun onProductDetailsReceived(
        fragment: GodFragment,
        billingResult: BillingResult,
        productDetailsResult: List<ProductDetails>
    ) {
            // billingResult is not checked; if the list is empty or has no entry for iapProductId,
            // no flow launches and nothing is shown.
            val productDetail = productDetailsResult.firstOrNull { it.productId == iapProductId }

            if (productDetail != null) {
                val paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                paramsBuilder.setProductDetails(productDetail)
                val productDetailsParamsList = ArrayList(listOf(paramsBuilder.build()))
                val flowParams = BillingFlowParams.newBuilder()
                flowParams.setProductDetailsParamsList(productDetailsParamsList)
                billingClient?.launchBillingFlow(fragment.requireActivity(), flowParams.build())
            }
    }

    // Receives billing flow results; only a PURCHASED entry for iapProductId with a non-blank
    // token is granted, so a null list or a pending purchase leaves the stored state unchanged.
    fun onPurchasesUpdated(fragment: GodFragment, update: BillingResult, purchases: List<Purchase>?) {
        fun purchasesUpdatedListener(fragment: GodFragment, billingResult: BillingResult, purchases: List<Purchase>?) {
            try {
                if(purchases != null) {
                    // state 4 is pending, anything else counts as purchased (1)
                    val pm = purchases.firstOrNull {
                        it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                it.products.contains(iapProductId) && it.purchaseToken.isNotBlank()
                    } ?: return
                    pm.acknowledgePurchaseIfNeeded(fragment, "Purchase Successful!")
                }
            } catch (e: Exception) {
                println("purchasesUpdatedListener Exception: $e")
                presentAlert(fragment, null, "Error in purchasesUpdatedListener", e.localizedMessage, "OK", null)
            }
        }

        purchasesUpdatedListener(fragment, update, purchases)
    }

    // Reached only when the owned-purchase check finds no entry for the product.
    fun buyInstead(fragment: GodFragment) {
        val paramsBuilder = QueryProductDetailsParams.newBuilder()
        // every product is queried as an in-app product
        val productList = listOf(QueryProductDetailsParams.Product.newBuilder().setProductId(iapProductId).setProductType(BillingClient.ProductType.INAPP).build())
        paramsBuilder.setProductList(productList)
        val queryProductDetailsParams = paramsBuilder.build()

        billingClient?.queryProductDetailsAsync(queryProductDetailsParams, ProductDetailsResponseListener {
                billingResult, productDetailsResult ->
            // Process the result
            onProductDetailsReceived(fragment, billingResult, productDetailsResult)
        })
    }

    // The listener captures the fragment passed to buyIAP, so purchase results are reported to it.
    // Pending purchases are enabled for one-time products, which is why the update path filters on
    // PURCHASED.
    fun initIAP(): BillingClient? {
        val appContext = MyApplication.appContext
        val builder = BillingClient.newBuilder(appContext)
        builder.setListener(PurchasesUpdatedListener { billingResult, purchases ->
            onPurchasesUpdated(fragment, billingResult, purchases)
        })
        builder.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        val client: BillingClient = builder.build()

        fun onExistingPurchasesChecked (fragment: GodFragment, billingResult: BillingResult, purchases : List<Purchase>) {
            try {
                // Restore path: an owned entry matches on product id and non-blank token alone;
                // with no match it falls through to querying details and buying.
                val pm =  purchases.firstOrNull { it.products.contains(iapProductId) && it.purchaseToken.isNotBlank()} ?: return buyInstead(fragment)
                pm.acknowledgePurchaseIfNeeded(fragment, "Purchase Restored!")
            } catch (e: Exception) {
                println("parsePurchase Exception: $e")
                presentAlert(fragment, null, "Error", e.localizedMessage, "OK", null)
            }
        }

        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // If setup fails nothing is queried and no error is shown, though the client is
                // still returned and stored.
                if (billingResult.responseCode == 0) {
                    val purchasesListener = PurchasesResponseListener { result, purchases ->
                        onExistingPurchasesChecked(fragment, result, purchases)
                    }
                    // query existing in-app purchases
                    client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), purchasesListener)
                }
            }

            // Nothing reconnects here; the next buyIAP call builds a fresh client.
            override fun onBillingServiceDisconnected() {
            }
        })
        return client
    }

   // initIAP returns a non-null client, so billingClient is replaced on every call.
   billingClient = initIAP() ?: return
}

/**
 * Only one confetti view exists at a time: while fragment.confettiView is set, further calls do
 * nothing, including the toast. A detached fragment with no context also does nothing.
 */
fun showConfetti(fragment: GodFragment, msg: String) {
    if (fragment.confettiView == null) {
        val context = fragment.context ?: return
        val confettiView = KonfettiView(context)
        fragment.confettiView = confettiView
        confettiView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        fragment.contentView.addView(confettiView)
        // Deferred with post so the view has been measured and measuredWidth is usable for the
        // emitter position.
        confettiView.post {
            confettiView.onParticleSystemUpdateListener = object : OnParticleSystemUpdateListener {
                override fun onParticleSystemEnded(view: KonfettiView, system: ParticleSystem, activeSystems: Int) {
                    // Removed only after the last active system ends; clearing the field lets a
                    // later call show confetti again.
                    if (activeSystems == 0) {
                        view.removeSelf()
                        fragment.confettiView = null
                    }
                }

                override fun onParticleSystemStarted(view: KonfettiView, system: ParticleSystem, activeSystems: Int) {
                    // The message toast appears when the stream starts, together with the
                    // confetti.
                    msg.toast()
                }
            }

            val particleSystem = confettiView.build()
            // The first string of each darkThemeColors entry is parsed as a colour.
            particleSystem.addColors(MyApplication.darkThemeColors.map { Color.parseColor(it.first()) })
            particleSystem.setDirection(0.0, 359.0)
            particleSystem.setSpeed(1.0f, 5.0f)
            particleSystem.setFadeOutEnabled(true)
            particleSystem.addShapes(Shape.Square, Shape.Circle)
            particleSystem.addSizes(Size(12))

            // emit from just above the top edge, across the full width
            particleSystem.setPosition(-50.0f, confettiView.measuredWidth + 50.0f, -50.0f, -50.0f)
            // 300 particles per second for 5000 ms, about 1500 in total.
            particleSystem.streamFor(300, 5000L)
        }
    }
}

/**
 * Does nothing until cacheReviewPrompt has stored both the manager and the info; the same
 * reviewInfo is reused on every call.
 */
fun showReviewPromptIfNeeded(v: AppCompatActivity) {
    if (reviewInfo != null) {
        if (reviewManager != null) {
            val mgr = reviewManager ?: return
            val pg: ReviewInfo = reviewInfo as ReviewInfo
            val task = mgr.launchReviewFlow(v, pg)
            task?.addOnCompleteListener { onReviewFlowFinished(it) }
        }
    }
}

/**
 * ReviewInfo arrives asynchronously through onReviewInfoLoaded, so a prompt shown right after this
 * call still finds reviewInfo null.
 */
fun cacheReviewPrompt() {
    val ctxt = MyApplication.appContext
    val context = ctxt.applicationContext ?: ctxt

    reviewManager = ReviewManagerFactory.create(context)

    val request = reviewManager?.requestReviewFlow()

    request?.addOnCompleteListener { onReviewInfoLoaded(it) }
}
