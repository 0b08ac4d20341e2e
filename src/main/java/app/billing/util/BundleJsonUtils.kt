package app.billing.util

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import compat.BundleApi34
import java.lang.reflect.Method
import kotlin.reflect.KClass
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit
import org.json.JSONArray
import org.json.JSONObject
import parcel.ParcelItem

object BundleJsonUtils {

    /**
     * Get a [ParcelItem] from a [Bundle].
     *
     * @param name the key under which the Parcelable was stored.
     * @param bundle the bundle to read from.
     * @return the value stored under `name`, or `null` if absent or of a different type.
     */
    fun getParcelableCompat(name: String, bundle: Bundle): Any? {
        // Below API 34, the value is read untyped and then cast, so a Parcelable of any other
        // class gives null.
        return if (Build.VERSION.SDK_INT >= 34)    // API 34+ has the typed lookup.
            BundleApi34.getParcelable(name, bundle)
        else
            bundle.getParcelable<Parcelable>(name) as? ParcelItem
    }

    /** Returns true if the [method]'s return type is [type]. */
    fun hasReturnType(method: Method, type: KClass<*>): Boolean =
        method.returnType == type.java

    fun decodeZigZagInt(encoded: Int): Int {
        // Zigzag decoding maps 0 to 0, 1 to -1, 2 to 1 and 3 to -2. The low bit carries the sign.
        return encoded ushr 1 xor -(encoded and 1)
    }

    fun decodeZigZagLong(encoded: Long): Long {
        return encoded ushr 1 xor -(encoded and 1L)
    }

    /**
     * The low bit tags the unit, so 5 ns packs to 10. The value must already be within the range
     * that durationOfLong checks, or the shift overflows.
     */
    fun packDuration(duration: Long): Long {
        // even values hold nanoseconds
        return duration shl 1
    }

    /**
     * The low bit tags milliseconds here, so 5 ms packs to 11.
     */
    fun packDurationPlusOne(durationMillis: Long): Long {
        // odd values hold milliseconds
        return (durationMillis shl 1) + 1
    }

    /**
     * Runs [check]; logs [errorMessage] under "ReflectionGuard" when it returns false, and returns
     * false when a class or method is missing.
     */
    fun guardReflection(errorMessage: String?, check: () -> Boolean): Boolean =
        try {
            // Only a missing class or method is caught; any other exception from check propagates.
            // Nothing is logged when errorMessage is null.
            val value = check()
            if (!value && errorMessage != null) Log.e("ReflectionGuard",
                errorMessage)
            value
        } catch (e: java.lang.ClassNotFoundException) {
            Log.e(
                "ReflectionGuard",
                "ClassNotFound: ${errorMessage.orEmpty()}"
            ); false
        } catch (e: java.lang.NoSuchMethodException) {
            Log.e(
                "ReflectionGuard",
                "NoSuchMethod: ${errorMessage.orEmpty()}"
            ); false
        }
    /**
     * Recursively converts any value to a JSON-safe form.
     * Null becomes [JSONObject.NULL]. Collections, arrays and maps become their JSON
     * representation; boxed primitives and strings stay as-is; other `java.*` values become
     * their string form. Anything else, or a failed conversion, gives null.
     */
    fun toJsonValue(value: Any?): Any? {
        // Null becomes JSONObject.NULL at every nesting level, because elements and map values
        // recurse through here.
        if (value == null) return JSONObject.NULL
        return when (value) {
            is JSONArray, is JSONObject, JSONObject.NULL -> value
            else -> try {
                if (value is Collection<*>) {
                    val arr = JSONArray()
                    value.forEach { arr.put(toJsonValue(it)) }
                    arr
                } else if (value.javaClass.isArray) {
                    val arr = JSONArray()
                    val len = java.lang.reflect.Array.getLength(value)
                    for (i in 0 until len) {
                        arr.put(toJsonValue(java.lang.reflect.Array.get(value, i)))
                    }
                    arr
                } else if (value is Map<*, *>) {
                    val obj = JSONObject()
                    // A key that is not a String throws here, and the catch below then turns the
                    // whole map into null.
                    value.forEach { (k, v) -> obj.put(k as String, toJsonValue(v)) }
                    obj
                } else if (value is Boolean || value is Byte || value is Char || value is Double
                    || value is Float || value is Int || value is Long || value is Short) {
                    value
                } else if (value is String) {
                    value
                } else if (value.javaClass.`package`.name.startsWith("java.")) {
                    value.toString()
                } else null
            } catch (e: Exception) {
                null
            }
        }
    }

    fun durationOfInt(value: Int, unit: DurationUnit): Long =
        if (unit <= DurationUnit.SECONDS) {
            // An Int in units up to seconds always fits in nanoseconds.
            packDuration(DurationConversions.convert(value.toLong(), unit, DurationUnit.NANOSECONDS))
        } else durationOfLong(value.toLong(), unit)

    fun durationOfLong(value: Long, unit: DurationUnit): Long {
        // The bound is converted into the caller's unit, so the range test happens before any
        // multiplication into nanoseconds can overflow.
        val maxInUnit = DurationConversions.convert(4611686018426999999L, DurationUnit.NANOSECONDS, unit)
        return if (value in -maxInUnit..maxInUnit) {
            // Values that fit are stored as nanoseconds.
            packDuration(DurationConversions.convert(value, unit, DurationUnit.NANOSECONDS))
        } else {
            // Out-of-range values fall back to milliseconds. They are clamped so the shift and the
            // +1 below stay within a Long.
            val converted = DurationUnit.MILLISECONDS.toTimeUnit().convert(value, unit.toTimeUnit())
            packDurationPlusOne(
                when {
                    converted < -4611686018427387903L -> -4611686018427387903L
                    converted > 4611686018427387903L -> 4611686018427387903L
                    else -> converted
                }
            )
        }
    }
}
