/*
 * Codes are compared by value: OK is zero, and each failure is a distinct negative number.
 */
package app.billing.util

/** The billing service's answer to a call: a response code and a message for the log. */
data class BillingResult(val responseCode: Int, val debugMessage: String) {
    companion object {
        const val OK = 0
        const val SERVICE_DISCONNECTED = -1
        const val SERVICE_TIMEOUT = -3
    }
}
