/*
 * Logs the client's SERVICE_TIMEOUT result as step 0, then answers the PurchasesCallback with it
 * and no purchases; if the query answered first, the callback ignores this.
 */
package tasks

import app.billing.util.PlayBillingClient
import app.billing.util.PurchasesCallback

/** Runs when a purchases query times out: logs the client's timeout result and hands it on. */
class TimeoutTask(
    private val code: Int,
    private val client: PlayBillingClient,
    private val listener: PurchasesCallback,
) : Runnable {
    override fun run() {
        val result = client.timeoutResult()
        client.logResult(code, 0, result)
        listener.onResponse(result, emptyList())
    }
}
