package billing

/** Raised when a query needs a billing client that is missing or not connected. */
object BillingNotReadyException : IllegalStateException("Billing client is not ready")
