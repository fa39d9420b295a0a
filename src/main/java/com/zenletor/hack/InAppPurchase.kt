package com.zenletor.hack

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.util.Log
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.common.api.Status
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity
import kotlinx.coroutines.launch
import unnamed.AcknowledgeListener
import unnamed.AcknowledgeParams
import unnamed.ApiException
import unnamed.BaseActivity
import unnamed.BillingClient
import unnamed.BillingClientBuilder
import unnamed.BillingClientImpl
import unnamed.BillingClientImplAlt
import unnamed.BillingClientStateListener
import unnamed.BillingFlowParams
import unnamed.BillingResult
import unnamed.CircleShape
import unnamed.ClientRunnable
import unnamed.EmitterTimer
import unnamed.Errors
import unnamed.ImmutableListImpl
import unnamed.ImmutableLists
import unnamed.JsonParser
import unnamed.Logger
import unnamed.ParsedPurchase
import unnamed.ParticleSize
import unnamed.ParticleSystem
import unnamed.ParticleSystemListener
import unnamed.ParticleView
import unnamed.PendingPurchasesSupport
import unnamed.Product
import unnamed.ProductDetailsParams
import unnamed.ProductDetailsParamsBuilder
import unnamed.ProductDetailsResponseListener
import unnamed.ProductDetailsResult
import unnamed.Purchase
import unnamed.PurchasesListener
import unnamed.PurchasesResponseListener
import unnamed.QueryProductDetailsParams
import unnamed.QueryProductDetailsParamsBuilder
import unnamed.QueryPurchasesTask
import unnamed.RenderSystem
import unnamed.ReviewErrorCodes
import unnamed.ReviewInfo
import unnamed.ReviewInfoCallback
import unnamed.ReviewInfoImpl
import unnamed.ReviewManager
import unnamed.ReviewManagerImpl
import unnamed.ReviewRequestRunnable
import unnamed.ReviewResultReceiver
import unnamed.ReviewServiceImpl
import unnamed.Shape
import unnamed.SquareShape
import unnamed.TaskCompletionSource
import unnamed.TaskResult
import unnamed.TaskUtils
import java.util.Locale

var billingClient: BillingClient? = null
const val iapProductId = "hack_pro"
const val buyMessagePrefix = "Buy Pro / Restore Purchases"
const val buyProMessage =
    "$buyMessagePrefix: single one time only in app purchase to get reply notifications, unlock themes, fonts, settings customization and support future app update development. No subscriptions, No ads."
const val buyProMessageFull = "$buyProMessage\n\n" +
        "If you have already purchased it before, your past purchase will be restored and you won't be charged.\n\n"+
        "Email me at support@mail.example if you face issues."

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

fun Purchase.acknowledgePurchaseIfNeeded(fragment: GodFragment, msg: String) {
    if (!originalJson.optBoolean("acknowledged", true)) {
        val client = billingClient ?: return

        val token = purchaseToken
        if (token == null) {
            Errors.illegalArgument("Purchase token must be set")
            return
        }
        val aParams = AcknowledgeParams()
        aParams.purchaseToken = token
        val listener = AcknowledgeListener { billingResult ->
            onAcknowledgeResponse(this, fragment, msg, billingResult)
        }
        client.acknowledgePurchase(aParams, listener)
    } else {
        this.parseStuff(fragment, msg)
    }
}

private fun Purchase.parseStuff(fragment: GodFragment, msg: String) {
    parsePurchase(JsonParser.parse(this.jsonText).asParsedPurchase(), fragment, msg)
}

var reviewManager: ReviewManager? = null
var reviewInfo: ReviewInfo? = null

private fun onReviewFlowFinished (qz: TaskResult) {
    println("Review flow completed: $qz")
}

private fun onReviewInfoLoaded (qz: TaskResult) {
    if (qz.isSuccessful()) {
        reviewInfo = qz.result as ReviewInfo?
    }
}

fun checkIfPro (): Boolean {
    val saved = preferences.getString("developer", null)
    return saved == MyApplication.appContext.packageName
}

fun parsePurchase (purchase: ParsedPurchase, fragment: GodFragment, msg: String) {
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

fun buyIAP(fragment: GodFragment) {
    billingClient?.endConnection()

    fun onProductDetailsReceived(
        fragment: GodFragment,
        billingResult: BillingResult,
        productDetailsResult: ProductDetailsResult
    ) {
            val productDetail = productDetailsResult.productDetailsList.firstOrNull { it.productId == iapProductId }

            if (productDetail != null) {
                val paramsBuilder = ProductDetailsParamsBuilder(8, false)
                paramsBuilder.productDetails = productDetail
                productDetail.oneTimePurchaseOfferDetails?.formattedPrice?.let { paramsBuilder.offerToken = it }
                val productDetailsParamsList = ArrayList(listOf(ProductDetailsParams(paramsBuilder)))
                if (productDetailsParamsList.isEmpty()) {
                    Errors.illegalArgument("Details of the products must be provided.")
                    return
                }
                for (params in productDetailsParamsList) {
                    if (params == null) {
                        Errors.illegalArgument("ProductDetailsParams cannot be null.")
                        return
                    }
                }

                val flowParams = BillingFlowParams()
                flowParams.isOfferPersonalized = productDetailsParamsList[0].productDetails.originalJson.optString("packageName").isNotEmpty()
                val oldProductPurchaseToken = null
                val oldProductPurchaseId = null
                val oldProductPurchaseExternalTxnId = null

                val rId = !oldProductPurchaseToken.isNullOrEmpty() || !oldProductPurchaseId.isNullOrEmpty()
                val eId = oldProductPurchaseExternalTxnId.isNullOrEmpty()
                if (rId && !eId) {
                    Errors.illegalArgument("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.")
                    return
                }

                flowParams.pendingPurchases = PendingPurchasesSupport()
                flowParams.productList = ArrayList()
                flowParams.productDetailsParamsList = ImmutableLists.copyOf(productDetailsParamsList)
                billingClient?.launchBillingFlow(fragment.requireActivity(), flowParams)
            }
    }

    fun onPurchasesUpdated(fragment: GodFragment, update: BillingResult, purchases: List<Purchase>?) {
        fun purchasesUpdatedListener(fragment: GodFragment, billingResult: BillingResult, purchases: List<Purchase>?) {
            try {
                if(purchases != null) {
                    // state 4 is pending, anything else counts as purchased (1)
                    val pm = purchases.firstOrNull {
                        (if (it.originalJson.optInt("purchaseState", 1) != 4) 1 else 2) == 1 &&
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

    fun buyInstead(fragment: GodFragment) {
        val paramsBuilder = QueryProductDetailsParamsBuilder()
        val productList = listOf(Product())
        if (productList.isEmpty()) {
            Errors.illegalArgument("Product list cannot be empty.")
            return
        }
        // every product is queried as an in-app product
        val productTypes = HashSet<String>()
        for (product in productList) {
            productTypes.add("inapp")
        }
        if (productTypes.size > 1) {
            Errors.illegalArgument("All products should be of the same product type.")
            return
        }
        paramsBuilder.productList = ImmutableLists.copyOf(productList)
        if (paramsBuilder.productList == null) {
            Errors.illegalArgument("Product list must be set to a non empty list.")
            return
        }
        val queryProductDetailsParams = QueryProductDetailsParams(paramsBuilder)

        billingClient?.queryProductDetailsAsync(queryProductDetailsParams, ProductDetailsResponseListener {
                billingResult, productDetailsResult ->
            // Process the result
            onProductDetailsReceived(fragment, billingResult, productDetailsResult)
        })
    }

    fun initIAP(): BillingClientImpl? {
        val appContext = MyApplication.appContext
        val builder = BillingClientBuilder(appContext)
        builder.listener = PurchasesListener { billingResult, purchases ->
            onPurchasesUpdated(fragment, billingResult, purchases)
        }
        builder.pendingPurchases = PendingPurchasesSupport()
        if (appContext == null) {
            Errors.illegalArgument("Please provide a valid Context.")
            return null
        }
        if (builder.listener == null) {
            Errors.illegalArgument("Please provide a valid listener for purchases updates.")
            return null
        }
        if (builder.pendingPurchases == null) {
            Errors.illegalArgument("Pending purchases for one-time products must be supported.")
            return null
        }
        val listener = builder.listener
        val pendingPurchases = builder.pendingPurchases
        val client: BillingClientImpl = if (listener != null) {
            if (builder.usesAlternativeImpl()) {
                BillingClientImplAlt(pendingPurchases, appContext, builder.listener, builder)
            } else {
                BillingClientImpl(pendingPurchases, appContext, builder.listener, builder)
            }
        } else if (builder.usesAlternativeImpl()) {
            BillingClientImplAlt(pendingPurchases, appContext, builder)
        } else {
            BillingClientImpl(pendingPurchases, appContext, builder)
        }

        fun onExistingPurchasesChecked (fragment: GodFragment, billingResult: BillingResult, purchases : List<Purchase>) {
            try {
                val pm =  purchases.firstOrNull { it.products.contains(iapProductId) && it.purchaseToken.isNotBlank()} ?: return buyInstead(fragment)
                pm.acknowledgePurchaseIfNeeded(fragment, "Purchase Restored!")
            } catch (e: Exception) {
                println("parsePurchase Exception: $e")
                presentAlert(fragment, null, "Error", e.localizedMessage, "OK", null)
            }
        }

        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == 0) {
                    val purchasesListener = PurchasesResponseListener { result, purchases ->
                        onExistingPurchasesChecked(fragment, result, purchases)
                    }
                    // query existing in-app purchases, reporting an error result if the request could not be submitted
                    if (BillingClientImpl.submitWithTimeout(
                            QueryPurchasesTask(client, purchasesListener),
                            30000L,
                            ClientRunnable(client, 18, purchasesListener),
                            client.mainHandler(),
                            client.executor()
                        ) == null
                    ) {
                        val errorResult = client.connectionErrorResult()
                        client.logFailure(25, 9, errorResult)
                        purchasesListener.onQueryPurchasesResponse(errorResult, ImmutableListImpl.EMPTY)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
        return client
    }

   billingClient = initIAP() ?: return
}

fun showConfetti(fragment: GodFragment, msg: String) {
    if (fragment.confettiView == null) {
        val context = fragment.context ?: return
        val confettiView = ParticleView(context)
        fragment.confettiView = confettiView
        confettiView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        fragment.contentView.addView(confettiView)
        confettiView.post {
            confettiView.setOnParticleSystemUpdateListener(object : ParticleSystemListener {
                override fun onParticleSystemEnded(view: ParticleView, system: ParticleSystem, activeSystems: Int) {
                    if (activeSystems == 0) {
                        view.removeSelf()
                        fragment.confettiView = null
                    }
                }

                override fun onParticleSystemStarted(view: ParticleView, system: ParticleSystem, activeSystems: Int) {
                    toast(msg)
                }
            })

            val particleSystem = ParticleSystem(confettiView)
            particleSystem.colors = MyApplication.darkThemeColors.map { Color.parseColor(it.first()) }.toIntArray()
            val velocity = particleSystem.velocity
            velocity.minAngle = Math.toRadians(0.0)
            velocity.maxAngle = Math.toRadians(359.0)
            velocity.minSpeed = 1.0f
            velocity.maxSpeed = 5.0f
            particleSystem.config.fadeOut = true
            particleSystem.shapes = arrayOf<Shape?>(SquareShape.instance, CircleShape.instance).filterNotNull().toTypedArray()
            particleSystem.sizes = arrayOf<ParticleSize?>(ParticleSize(12)).filterNotNull().toTypedArray()

            // emit from just above the top edge, across the full width
            val location = particleSystem.location
            location.minX = -50.0f
            location.maxX = confettiView.measuredWidth + 50.0f
            location.minY = -50.0f
            location.maxY = -50.0f

            val emitter = EmitterTimer()
            emitter.emitRate = 0.0033333334f
            particleSystem.renderSystem = RenderSystem(
                location,
                particleSystem.velocity,
                particleSystem.gravity,
                particleSystem.sizes,
                particleSystem.shapes,
                particleSystem.colors,
                particleSystem.config,
                emitter
            )

            val view = particleSystem.view
            val systems = view.systems
            systems.add(particleSystem)
            view.updateListener?.onParticleSystemStarted(view, particleSystem, systems.size)
            view.invalidate()
        }
    }
}

fun showReviewPromptIfNeeded(v: BaseActivity) {
    if (reviewInfo != null) {
        if (reviewManager != null) {
            val mgr = reviewManager ?: return
            val pg: ReviewInfoImpl = reviewInfo as ReviewInfoImpl
            val task = if (pg.isNoDialogRequired) TaskUtils.forResult(null)
            else {
                val mgrImpl = mgr as ReviewManagerImpl
                val info = pg as ReviewInfoImpl
                val pgIntent = Intent(v, PlayCoreDialogWrapperActivity::class.java)
                pgIntent.putExtra("confirmation_intent", info.confirmationIntent)
                pgIntent.putExtra("window_flags", v.window.decorView.windowSystemUiVisibility)
                val taskCompletionSource = TaskCompletionSource()
                pgIntent.putExtra(
                    "result_receiver",
                    ReviewResultReceiver(mgrImpl.handler as Handler, taskCompletionSource)
                )
                v.startActivity(pgIntent)
                taskCompletionSource.task
            }
            task?.addOnCompleteListener { onReviewFlowFinished(it) }
        }
    }
}

fun cacheReviewPrompt() {
    val ctxt = MyApplication.appContext
    val context = ctxt.applicationContext ?: ctxt

    reviewManager = ReviewManagerImpl(ReviewServiceImpl(context))

    val request = run {
        val mgrImpl = reviewManager!! as ReviewManagerImpl
        val svcImpl = mgrImpl.reviewService as ReviewServiceImpl
        val logger = ReviewServiceImpl.logger
        logger.log("requestInAppReview (%s)", *arrayOf<Any?>(svcImpl.packageName))
        val binder = svcImpl.binder
        if (binder == null) {
            if (Log.isLoggable("PlayCore", Log.ERROR)) {
                Log.e(
                    "PlayCore",
                    Logger.format(logger.prefix, "Play Store app is either not installed or not the official version", *arrayOf<Any?>())
                )
            }
            val errorMessages = ReviewErrorCodes.messages
            val message = String.format(
                Locale.getDefault(),
                "Review Error(%d): %s",
                -1,
                if (!errorMessages.containsKey(-1)) ""
                else "${errorMessages[-1]} (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#${ReviewErrorCodes.names[-1]})"
            )
            TaskUtils.forException(ApiException(Status(-1, message, null, null)))
        } else {
            val taskCompletionSource = TaskCompletionSource()
            val statusListener = ReviewInfoCallback(svcImpl, taskCompletionSource, taskCompletionSource)
            val sendRequestParams = ReviewRequestRunnable(binder, taskCompletionSource, taskCompletionSource, statusListener)
            binder.handler().post(sendRequestParams)
            taskCompletionSource.task
        }
    }

    request?.addOnCompleteListener { onReviewInfoLoaded(it) }
}
