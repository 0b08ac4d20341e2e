package manager

/** The manager that a [queue.BillingQueue] is bound to. */
class BillingManager
