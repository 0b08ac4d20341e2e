package events

/** Receives the events of a [queue.BillingQueue]. */
interface QueueCallback
