/*
 * Tests BundleJsonUtils under Robolectric: Parcelable lookup in a Bundle, reflection helpers,
 * ZigZag decoding, packed durations and conversion to org.json values. Inputs are chosen at the
 * edges: missing keys, extreme ints and longs, and values with no JSON form.
 */
package app.billing.util

import android.os.Bundle
import java.math.BigDecimal
import kotlin.time.DurationUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import parcel.ParcelItem

@RunWith(RobolectricTestRunner::class)
class BundleJsonUtilsTest {
    @Test
    fun getParcelableCompatReadsOnlyParcelItems() {
        val item = ParcelItem()
        val bundle = Bundle().apply {
            putParcelable("item", item)
            putParcelable("other", Bundle())
        }
        assertSame(item, BundleJsonUtils.getParcelableCompat("item", bundle))
        // The Bundle stored under other is a Parcelable but not a ParcelItem, so the lookup gives
        // null, as for a missing key.
        assertNull(BundleJsonUtils.getParcelableCompat("other", bundle))
        assertNull(BundleJsonUtils.getParcelableCompat("absent", bundle))
    }

    @Test
    fun hasReturnTypeComparesTheMethodsReturnType() {
        val method = String::class.java.getMethod("length")
        assertTrue(BundleJsonUtils.hasReturnType(method, Int::class))
        assertFalse(BundleJsonUtils.hasReturnType(method, Long::class))
    }

    @Test
    fun zigZagDecoding() {
        // ZigZag maps even codes to non-negative numbers and odd codes to negative ones: 3 decodes
        // to -2, and -2, whose bits are all set but the lowest, decodes to Int.MAX_VALUE.
        assertEquals(listOf(0, -1, 1, -2, Int.MAX_VALUE, Int.MIN_VALUE),
            listOf(0, 1, 2, 3, -2, -1).map(BundleJsonUtils::decodeZigZagInt))
        assertEquals(listOf(0L, -1L, 1L, Long.MIN_VALUE),
            listOf(0L, 1L, 2L, -1L).map(BundleJsonUtils::decodeZigZagLong))
    }

    @Test
    fun durationsPackNanosEvenAndOutOfRangeMillisOdd() {
        // In range, the result is nanoseconds shifted left one bit, leaving it even: 5 ns gives
        // 10, and 3 seconds gives 6,000,000,000.
        assertEquals(10L, BundleJsonUtils.durationOfInt(5, DurationUnit.NANOSECONDS))
        assertEquals(6_000_000_000L, BundleJsonUtils.durationOfInt(3, DurationUnit.SECONDS))
        assertEquals(7_200_000_000_000L, BundleJsonUtils.durationOfLong(1, DurationUnit.HOURS))
        // Out of range: milliseconds, and clamped so the shift stays within a Long.
        assertEquals(2_000_000_000_000_001L, BundleJsonUtils.durationOfLong(1_000_000_000_000L, DurationUnit.SECONDS))
        assertEquals(Long.MAX_VALUE, BundleJsonUtils.durationOfLong(Long.MAX_VALUE, DurationUnit.DAYS))
    }

    @Test
    fun guardReflectionLogsFalseAndMissingClassesOrMethods() {
        assertTrue(BundleJsonUtils.guardReflection("unused") { true })
        assertFalse(BundleJsonUtils.guardReflection("check failed") { false })
        assertFalse(BundleJsonUtils.guardReflection("no class") { Class.forName("no.such.Type") != null })
        assertFalse(BundleJsonUtils.guardReflection(null) { String::class.java.getMethod("noSuch") != null })
        // Only failures are logged, under ReflectionGuard: a false result logs the message, a
        // missing class or method logs it with a prefix, and a null message logs as empty text.
        assertEquals(listOf("check failed", "ClassNotFound: no class", "NoSuchMethod: "),
            ShadowLog.getLogsForTag("ReflectionGuard").map { it.msg })
        val thrown = runCatching { BundleJsonUtils.guardReflection("x") { error("other") } }.exceptionOrNull()
        assertTrue(thrown is IllegalStateException)
    }

    @Test
    fun toJsonValueConvertsNestedValues() {
        val json = BundleJsonUtils.toJsonValue(mapOf(
            "list" to listOf(1, null, "s"),
            "array" to intArrayOf(2, 3),
            "decimal" to BigDecimal("1.5"),
            "other" to ParcelItem(),
        )) as JSONObject
        // Lists and int arrays become JSONArrays with null kept, a BigDecimal becomes its string,
        // and a value with no JSON form is left out of the object.
        assertEquals("""[1,null,"s"]""", json.getJSONArray("list").toString())
        assertEquals("[2,3]", json.getJSONArray("array").toString())
        assertEquals("1.5", json.get("decimal"))
        assertFalse(json.has("other"))
        // null maps to JSONObject.NULL, an existing JSONArray is returned as is, and a map with
        // non-string keys gives null.
        assertSame(JSONObject.NULL, BundleJsonUtils.toJsonValue(null))
        val array = JSONArray()
        assertSame(array, BundleJsonUtils.toJsonValue(array))
        assertNull(BundleJsonUtils.toJsonValue(mapOf(1 to "a")))
    }
}
