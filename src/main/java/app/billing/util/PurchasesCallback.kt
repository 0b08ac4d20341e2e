/*
 * Several answers may arrive for one query, from the query task and from the timeout task, and
 * they can race on different threads.
 */
package app.billing.util

import billing.BillingLog
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes [cont] with the purchases of [productType], or with an empty list on an error result.
 * Only the first response counts, so a late answer after a timeout is dropped.
 */
class PurchasesCallback(
    private val code: Int,
    private val cont: CancellableContinuation<List<Any?>>,
    private val productType: String,
) {
    private val answered = AtomicBoolean()

    fun onResponse(result: BillingResult, purchases: List<Any?>) {
        // compareAndSet lets exactly one caller through even across threads, and resuming a
        // continuation a second time would throw IllegalStateException.
        if (!answered.compareAndSet(false, true)) return
        if (result.responseCode == BillingResult.OK) {
            cont.resume(purchases)
        } else {
            BillingLog.write("[$code] $productType purchases failed: $result", "PurchasesCallback")
            cont.resume(emptyList())
        }
    }
}
