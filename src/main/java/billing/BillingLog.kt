/*
 * Logs every message at info level; the tag is the second argument.
 */
package billing

import android.util.Log

/** The library's log: every line goes to Android's log under the caller's tag. */
object BillingLog {
    fun write(message: String, tag: String) {
        Log.i(tag, message)
    }
}
