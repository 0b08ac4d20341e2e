/*
 * Goes through java.util.concurrent.TimeUnit, so 2 SECONDS to MILLISECONDS gives 2000, and
 * fractions are truncated, e.g. 1500 ms to seconds gives 1.
 */
package app.billing.util

import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

/** Converts amounts between [DurationUnit]s, saturating at Long's bounds as TimeUnit.convert does. */
object DurationConversions {
    fun convert(value: Long, from: DurationUnit, to: DurationUnit): Long =
        to.toTimeUnit().convert(value, from.toTimeUnit())
}
