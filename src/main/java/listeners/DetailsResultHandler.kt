/*
 * Runs on the billing thread: the store's answer is merged into the shared cache first, and the
 * coroutine is then resumed from the cache alone, so an error result still yields whatever was
 * cached.
 */
package listeners

import app.billing.util.BillingResult
import app.billing.util.ProductInfo
import billing.BillingLog
import catalog.ProductDetailsCache
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Takes the store's answer to a details query: caches each returned detail, then resumes [cont] with
 * the cached entries for [productIds], in the caller's order with duplicates. An error result is logged.
 */
class DetailsResultHandler(
    private val cont: CancellableContinuation<List<ProductInfo>>,
    private val cache: ProductDetailsCache,
    private val productIds: List<String>,
    private val code: Int,
) {
    fun onResult(result: BillingResult, details: List<ProductInfo>) {
        if (result.responseCode != BillingResult.OK) {
            BillingLog.write("[$code] product details failed: $result", "DetailsResultHandler")
        }
        details.forEach { cache.myDetails[it.productId] = it }
        // For ids coins, old, coins, with old cached and coins returned, the result is coins, old,
        // coins; an id found in neither is dropped.
        cont.resume(productIds.mapNotNull { cache.myDetails[it] })
    }
}
