/*
 * Wraps a BillingStore so its queries run off the caller's thread on one daemon executor and
 * answer through callback objects rather than return values. ask is the shared gate that checks
 * the connection before touching the store. runWithTimeout pairs a submitted task with a delayed
 * check posted to a Handler, which cancels a task still unfinished and runs the timeout action.
 */
package app.billing.util

import android.os.Handler
import android.os.Looper
import billing.BillingLog
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import listeners.DetailsResultHandler
import query.ProductDetailsQuery
import store.BillingStore

/** The library's client of the store's billing service; its calls run on a background executor. */
class PlayBillingClient(private val store: BillingStore) {
    /**
     * A single thread runs tasks in submission order, so one stuck task delays every later one.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "billing").apply { isDaemon = true } }

    fun isReady() = store.connected

    fun mainHandler() = Handler(Looper.getMainLooper())

    fun backgroundExecutor(): ExecutorService = executor

    fun timeoutResult() = BillingResult(BillingResult.SERVICE_TIMEOUT, "Timed out waiting for the billing service")

    fun logResult(code: Int, step: Int, result: BillingResult) =
        BillingLog.write("[$code/$step] $result", "PlayBillingClient")

    /** Asks the store; a disconnected store gives SERVICE_DISCONNECTED and nothing. */
    internal fun <T> ask(query: BillingStore.() -> List<T>): Pair<BillingResult, List<T>> =
        if (store.connected) BillingResult(BillingResult.OK, "") to store.query()
        else BillingResult(BillingResult.SERVICE_DISCONNECTED, "Billing service is disconnected") to emptyList()

    /** Asks the store for the details of the query's products and hands the answer to [handler]. */
    fun queryProductDetails(query: ProductDetailsQuery, handler: DetailsResultHandler) {
        executor.execute {
            val entries = query.productList
            // Every id is asked under the first entry's type, so the entries should share one
            // type, and first() needs a non-empty list.
            val (result, products) = ask { productDetails(entries.map { it.productId }, entries.first().productType) }
            handler.onResult(result, products.map { ProductInfo(it.id, it.price, it.offers) })
        }
    }

    companion object {
        /**
         * Submits [task] to [executor]; if it has not finished after [timeoutMillis], [handler] cancels it
         * and runs [onTimeout]. Returns the task's Future, or null when the executor refuses the task.
         */
        fun runWithTimeout(
            task: Runnable,
            timeoutMillis: Long,
            onTimeout: Runnable,
            handler: Handler,
            executor: ExecutorService,
        ): Future<*>? {
            val future = try {
                executor.submit(task)
            } catch (e: RejectedExecutionException) {
                return null
            }
            handler.postDelayed({
                // A task still queued is cancelled before it ever starts; a running one is only
                // interrupted and may still finish and answer.
                if (!future.isDone) {
                    future.cancel(true)
                    onTimeout.run()
                }
            }, timeoutMillis)
            return future
        }
    }
}
