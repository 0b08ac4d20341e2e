/*
 * Makes one store call per run: ask checks the connection, so a disconnected store answers
 * SERVICE_DISCONNECTED with no purchases, which PurchasesCallback turns into an empty list.
 */
package app.billing.util

/** Asks the store for the purchases that [params] describe and hands the answer to [listener]. */
class PurchasesQueryTask(
    private val client: PlayBillingClient,
    private val listener: PurchasesCallback,
    private val params: PurchasesParamsBuilder,
) : Runnable {
    override fun run() {
        val (result, purchases) = client.ask { purchases(params.productType, params.includeSuspended) }
        listener.onResponse(result, purchases)
    }
}
