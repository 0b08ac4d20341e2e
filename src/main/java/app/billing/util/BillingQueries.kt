package app.billing.util

import android.util.Log
import billing.BillingLog
import billing.BillingNotReadyException
import catalog.ProductDetailsCache
import events.QueueCallback
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import listeners.DetailsResultHandler
import manager.BillingManager
import product.ProductEntryBuilder
import query.ProductDetailsQuery
import queue.BillingQueue
import queue.NoOpCallback
import request.DetailsParamsBuilder
import tasks.TimeoutTask

object BillingQueries {

    /**
     * Creates a [BillingQueue] that runs on an IO scope with a supervisor job.
     *
     * @param name     queue name.
     * @param manager  manager to bind to, or `null`.
     * @param callback callback handed to the queue.
     * @return the configured [BillingQueue].
     */
    fun createQuery(
        name: String,
        manager: BillingManager? = null,
        callback: QueueCallback = NoOpCallback,
    ): BillingQueue = BillingQueue(
        name,
        manager,
        callback,
        CoroutineScope(Dispatchers.IO + SupervisorJob()),
    )

    /**
     * Returns product details for [productIds]. Complete entries come from [cache]; only ids that are
     * missing or have incomplete data for [type] are sent to [billingClient].
     *
     * @throws BillingNotReadyException if [billingClient] is null or not ready.
     */
    suspend fun queryProductDetails(
        billingClient: PlayBillingClient?,
        cache: ProductDetailsCache,
        productIds: List<String>,
        type: String,
    ): List<ProductInfo> {
        // A null client and a client that is not ready both raise the same exception, and this
        // check comes before the empty-list return, so an empty request still throws when there is
        // no usable client.
        if (billingClient == null) throw BillingNotReadyException
        if (!billingClient.isReady()) throw BillingNotReadyException

        // Fast-path — if no ids are requested we can return immediately without a vacuous query.
        if (productIds.isEmpty()) return emptyList()

        // --- Check cache, collect only the ids that need a network query ---
        val netIds = mutableListOf<String>()
        val cached = mutableListOf<ProductInfo>()

        // Duplicate ids are inspected only once here, so each id is sent to the network at most
        // once.
        for (pid in productIds.toSet()) {
            val detail = cache.myDetails[pid]
            if (detail == null) {
                netIds.add(pid)
            } else {
                // Any type other than "inapp" or "subs" treats a cached entry as complete, so it
                // is never re-queried.
                val hasNoPriceData = when (type) {
                    "inapp" -> detail.oneTimeOffer() == null
                    "subs"  -> detail.subscriptionOffers.isNullOrEmpty()
                    else    -> false
                }
                if (hasNoPriceData) {
                    BillingLog.write("Cached ProductDetails for '$pid' has incomplete data, will re-query",
                        "ProductManager")
                    // The incomplete entry is evicted before the query, so the cache never keeps
                    // serving it while the new request is running.
                    cache.myDetails.remove(pid)
                    netIds.add(pid)
                } else {
                    cached.add(detail)
                }
            }
        }

        // If all ids are cached, skip the network call entirely
        if (netIds.isEmpty()) {
            // This maps over the original productIds rather than the deduplicated set, so the result
            // keeps the caller's order and repeats duplicates.
            return productIds.mapNotNull { cache.myDetails[it] }
        }

        // Every product in one request gets the same type, so mixed types need separate calls.
        val products = netIds.map { pid ->
            val product = ProductEntryBuilder()
            product.productId = pid
            product.productType = type
            product.build()
        }

        val paramsBuilder = DetailsParamsBuilder()
        paramsBuilder.setProductList(products)
        if (paramsBuilder.productList == null) {
            throw IllegalArgumentException("Product list must be set to a non empty list.")
        }
        val detailsQuery = ProductDetailsQuery(paramsBuilder)

        // The handler gets the full productIds list, not just netIds, together with the cache. The
        // coroutine stays suspended until the handler resumes it.
        return suspendCancellableCoroutine { cont ->
            billingClient.queryProductDetails(detailsQuery, DetailsResultHandler(cont, cache, productIds, 8))
        }
    }

    /**
     * Returns the purchases of [productType]. For "subs" with [stillActive] set, suspended
     * subscriptions are requested as well.
     *
     * If [billingClient] is null, returns an empty [List].
     */
    suspend fun queryPurchases(
        billingClient: PlayBillingClient?,
        productType: String,
        stillActive: Boolean,
    ): List<Any?> {
        return suspendCancellableCoroutine { cont ->
            if (billingClient == null) {
                // A missing client completes at once with an empty list, so no query is attempted.
                cont.resume(emptyList())
            } else {
                val params = PurchasesParamsBuilder(0)

                params.productType = productType

                // Suspended subscriptions are only ever requested for "subs", and only when
                // stillActive is true.
                if (productType == "subs" && stillActive) {
                    // Set reflectively; any failure is ignored.
                    runCatching {
                        // If this method cannot be found or invoked, the query still runs without
                        // suspended subscriptions.
                        PurchasesParamsBuilder::class.java
                            .getMethod("setIncludeSuspended", java.lang.Boolean.TYPE)
                            .invoke(params, true)
                    }
                }

                val queryListener = PurchasesCallback(18, cont, productType)

                // Runs the query with a 30 s timeout; if it cannot be started, report a timeout result.
                if (PlayBillingClient.runWithTimeout(
                        PurchasesQueryTask(billingClient, queryListener, params),
                        30000L,
                        TimeoutTask(10, billingClient, queryListener),
                        billingClient.mainHandler(),
                        billingClient.backgroundExecutor(),
                    ) == null
                ) {
                    // When the task cannot be started, the timeout result is logged and passed to
                    // the same listener. That listener is what resumes the coroutine, so the
                    // caller still gets a response.
                    val result = billingClient.timeoutResult()
                    billingClient.logResult(25, 9, result)
                    queryListener.onResponse(result, emptyList())
                }
            }
        }
    }

    /**
     * Queries all purchases (both IN-APP and SUBS).
     *
     * @param billingClient the billing client.
     * @param stillActive whether to include suspended subscriptions.
     * @return combined [List] of purchases.
     */
    suspend fun queryAllPurchases(billingClient: PlayBillingClient?, stillActive: Boolean): List<Any?> {
        // This early return makes no queries at all.
        if (billingClient == null) return emptyList()
        val purchases = mutableListOf<Any?>()
        // The two queries run one after the other, in-app first. In-app purchases never include
        // suspended ones.
        purchases.addAll(queryPurchases(billingClient, "inapp", false))
        purchases.addAll(queryPurchases(billingClient, "subs", stillActive))
        return purchases
    }

    /**
     * Describes a Throwable as three lines: its toString, its simple class name, and its cause
     * with the stack trace.
     */
    fun describeThrowable(x: Throwable) =
        ArrayList<String>(3).apply {
            add(x.toString())
            add(x.javaClass.simpleName)
            add("Cause: ${x.cause}, Stacktrace: ${Log.getStackTraceString(x)}")
        }

    /** Fills `%s` placeholders in [template] with [args]; extra args are appended in brackets. */
    fun lenientFormat(template: String, vararg args: Any?): String {
        // start substituting the arguments into the '%s' placeholders
        val builder = StringBuilder(template.length + 16 * args.size)
        // Given "a %s b %s" and one argument 1, the result is "a 1 b %s". Given "x %s" and the
        // arguments 1, 2, 3, the result is "x 1 [2, 3]".
        var templateStart = 0
        var i = 0
        while (i < args.size) {
            val placeholderStart: Int = template.indexOf("%s", templateStart)
            if (placeholderStart == -1) {
                break
            }
            builder.append(template, templateStart, placeholderStart)
            builder.append(lenientToString(args[i++]))
            // The cursor skips the two characters of "%s".
            templateStart = placeholderStart + 2
        }
        builder.append(template, templateStart, template.length)

        // if we run out of placeholders, append the extra args in square braces
        if (i < args.size) {
            builder.append(" [")
            builder.append(lenientToString(args[i++]))
            while (i < args.size) {
                builder.append(", ")
                builder.append(lenientToString(args[i++]))
            }
            builder.append(']')
        }
        return builder.toString()
    }

    /**
     * This never fails because of a throwing toString. A caught Exception turns into a
     * "<Class@hash threw ExceptionClass>" marker and is logged.
     */
    fun lenientToString(o: Any?): String {
        if (o == null) {
            return "null"
        }
        return try {
            o.toString()
        } catch (e: Exception) {
            // Default toString() behavior
            val objectToString = o.javaClass.name + '@' + Integer.toHexString(System.identityHashCode(o))
            Logger.getLogger("com.google.common.base.Strings")
                .logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                    "Exception during lenientFormat for $objectToString", e)
            "<$objectToString threw ${e.javaClass.name}>"
        }
    }
}
