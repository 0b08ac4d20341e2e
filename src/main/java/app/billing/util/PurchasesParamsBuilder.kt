/*
 * productType must be set before it is read; suspended purchases are left out by default.
 */
package app.billing.util

/** The parameters of a purchases query; [includeSuspended] asks for suspended subscriptions too. */
class PurchasesParamsBuilder(val code: Int) {
    lateinit var productType: String
    var includeSuspended = false
}
