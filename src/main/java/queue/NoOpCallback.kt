package queue

import events.QueueCallback

/** A [QueueCallback] that does nothing. */
object NoOpCallback : QueueCallback
