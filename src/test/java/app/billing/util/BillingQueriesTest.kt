/*
 * Tests the BillingQueries entry points under Robolectric against an in-memory BillingStore
 * holding one inapp product, coins at 0.99, and one shared ProductDetailsCache. The helpers block
 * on the suspend queries and let a test pass another client, including null. The tests cover queue
 * creation, cache-and-store merging, readiness errors, purchase filtering, timeouts, a shut-down
 * executor and the text helpers.
 */
package app.billing.util

import android.os.Looper
import billing.BillingNotReadyException
import catalog.ProductDetailsCache
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import manager.BillingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import queue.NoOpCallback
import store.BillingStore
import store.BillingStore.Product
import store.BillingStore.Purchase

@RunWith(RobolectricTestRunner::class)
class BillingQueriesTest {
    private val store = BillingStore().apply {
        products += Product("coins", "inapp", price = "0.99")
    }
    private val client = PlayBillingClient(store)
    private val cache = ProductDetailsCache()

    private fun details(ids: List<String>, type: String, client: PlayBillingClient? = this.client) =
        runBlocking { BillingQueries.queryProductDetails(client, cache, ids, type) }

    private fun purchases(type: String, stillActive: Boolean, client: PlayBillingClient? = this.client) =
        runBlocking { BillingQueries.queryPurchases(client, type, stillActive) }

    @Test
    fun createQueryHoldsItsPartsOnAnIoSupervisorScope() = runBlocking {
        val manager = BillingManager()
        val queue = BillingQueries.createQuery("main", manager)
        assertEquals("main", queue.name)
        assertSame(manager, queue.manager)
        assertSame(NoOpCallback, queue.callback)
        assertSame(Dispatchers.IO, queue.scope.coroutineContext[ContinuationInterceptor])
        // A failing child leaves a supervisor scope running.
        queue.scope.async { throw IllegalStateException("child") }.join()
        assertTrue(queue.scope.isActive)
    }

    @Test
    fun productDetailsComeFromCacheAndStoreInCallersOrder() {
        cache.myDetails["old"] = ProductInfo("old", "1.00", null)
        // Three ids with a repeat: old comes from the cache and coins from the store, the answer
        // keeps the order and the repeat, and the cache gains one key per product.
        val got = details(listOf("coins", "old", "coins"), "inapp")
        assertEquals(listOf("coins", "old", "coins"), got.map { it.productId })
        assertEquals("0.99", got[0].oneTimeOffer())
        assertEquals(setOf("coins", "old"), cache.myDetails.keys)
    }

    @Test
    fun productDetailsRules() {
        // A null client and a disconnected one both fail with the single BillingNotReadyException
        // object, even for an empty id list, so readiness is checked before emptiness.
        for (bad in listOf(null, PlayBillingClient(BillingStore().apply { connected = false }))) {
            val thrown = runCatching { details(emptyList(), "inapp", bad) }.exceptionOrNull()
            assertSame(BillingNotReadyException, thrown)
        }
        assertEquals(emptyList<ProductInfo>(), details(emptyList(), "inapp"))

        // Complete cached entries ask the store nothing.
        store.products.clear()
        cache.myDetails["coins"] = ProductInfo("coins", "2.00", null)
        assertEquals("2.00", details(listOf("coins"), "inapp").single().oneTimeOffer())

        // An entry incomplete for the type is evicted and asked again.
        store.products += Product("gold", "subs", offers = listOf("P1Y"))
        cache.myDetails["gold"] = ProductInfo("gold", null, emptyList())
        // The cached gold has no one-time price and no offers, which counts as incomplete for
        // subs, so the answer carries the store's P1Y offer.
        assertEquals(listOf("P1Y"), details(listOf("gold"), "subs").single().subscriptionOffers)
    }

    @Test
    fun purchasesOfATypeWithSuspendedOnlyWhenStillActive() {
        store.purchases += Purchase("coins", "inapp")
        store.purchases += Purchase("gold", "subs", suspended = true)
        assertEquals(listOf("coins"), purchases("inapp", true).map { (it as Purchase).productId })
        // With stillActive true, the suspended gold subscription is included; with false, subs is
        // empty, and a null client gives an empty list rather than throwing.
        assertEquals(listOf("gold"), purchases("subs", true).map { (it as Purchase).productId })
        assertEquals(emptyList<Any?>(), purchases("subs", false))
        assertEquals(emptyList<Any?>(), purchases("subs", true, client = null))
    }

    @Test
    fun allPurchasesAreInappThenSubs() {
        store.purchases += Purchase("gold", "subs")
        store.purchases += Purchase("coins", "inapp")
        val all = runBlocking { BillingQueries.queryAllPurchases(client, false) }
        // The store lists gold before coins, yet inapp purchases come first; a null client again
        // gives an empty list.
        assertEquals(listOf("coins", "gold"), all.map { (it as Purchase).productId })
        assertEquals(emptyList<Any?>(), runBlocking { BillingQueries.queryAllPurchases(null, true) })
    }

    @Test
    fun purchasesThatCannotStartOrFinishGiveTheTimeoutResultEmpty() = runBlocking {
        store.purchases += Purchase("coins", "inapp")
        val gate = CountDownLatch(1)
        // Occupies the single billing thread until the gate opens, so the purchases task queued
        // behind it cannot start.
        client.backgroundExecutor().execute { gate.await() }
        val late = async(Dispatchers.Default) { BillingQueries.queryPurchases(client, "inapp", false) }
        val looper = shadowOf(Looper.getMainLooper())
        var waits = 0
        // The query starts on another thread, so this polls every 5 ms, for up to about 5 seconds,
        // until its delayed timeout check is posted on the main looper; idling earlier would run
        // nothing.
        while (looper.nextScheduledTaskTime == Duration.ZERO && waits++ < 1000) Thread.sleep(5)
        // Advancing the main looper's clock 31 seconds runs the pending timeout check; the task
        // never ran, so the answer is empty.
        looper.idleFor(Duration.ofSeconds(31))
        assertEquals(emptyList<Any?>(), late.await())
        gate.countDown()

        client.backgroundExecutor().shutdown()
        assertEquals(emptyList<Any?>(), BillingQueries.queryPurchases(client, "inapp", false))
    }

    @Test
    fun describeThrowableGivesTextNameAndCause() {
        val lines = BillingQueries.describeThrowable(IllegalStateException("boom", RuntimeException("root")))
        assertEquals("java.lang.IllegalStateException: boom", lines[0])
        assertEquals("IllegalStateException", lines[1])
        // Entry 0 is the throwable's toString and entry 1 its simple name; entry 2 gives the
        // cause's text, then the stack trace, which starts with the outer exception.
        assertTrue(lines[2].startsWith("Cause: java.lang.RuntimeException: root, Stacktrace: java.lang.IllegalStateException: boom"))
    }

    @Test
    fun lenientFormatFillsPlaceholdersAndSurvivesThrowingToString() {
        assertEquals("a 1 b %s", BillingQueries.lenientFormat("a %s b %s", 1))
        // One argument fills the first %s and leaves the second as written; extra arguments are
        // appended in brackets, with null printed as null.
        assertEquals("x 1 [2, null]", BillingQueries.lenientFormat("x %s", 1, 2, null))
        val bad = object { override fun toString(): String = throw IllegalArgumentException() }
        val text = BillingQueries.lenientToString(bad)
        // A throwing toString is not rethrown: the text starts with the class name and @ and ends
        // by naming the exception thrown.
        assertTrue(text, text.startsWith("<${bad.javaClass.name}@") && text.endsWith(" threw java.lang.IllegalArgumentException>"))
    }
}
