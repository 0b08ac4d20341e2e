package queue

import events.QueueCallback
import kotlinx.coroutines.CoroutineScope
import manager.BillingManager

/** A named queue of billing work, bound to a manager and a callback, running on [scope]. */
class BillingQueue(
    val name: String,
    val manager: BillingManager?,
    val callback: QueueCallback,
    val scope: CoroutineScope,
)
