/*
 * Runs the library end to end against an in-memory store. Details for an inapp and a subs product
 * are fetched and cached, then read back from the cache once the store's catalogue is emptied.
 * Finally, all purchases are listed.
 */
package app.billing.util

import catalog.ProductDetailsCache
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.BillingStore

/** The README's example, run under Robolectric: `mvn -q test -Dtest=BillingExample`. */
@RunWith(RobolectricTestRunner::class)
class BillingExample {
    @Test
    fun run() = runBlocking {
        val store = BillingStore()
        store.products += BillingStore.Product("coins_100", "inapp", price = "0.99 EUR")
        store.products += BillingStore.Product("premium", "subs", offers = listOf("P1M 4.99 EUR", "P1Y 49.99 EUR"))
        val client = PlayBillingClient(store)
        val cache = ProductDetailsCache()

        println("inapp details: " + BillingQueries.queryProductDetails(client, cache, listOf("coins_100"), "inapp"))
        println("subs details:  " + BillingQueries.queryProductDetails(client, cache, listOf("premium"), "subs"))
        store.products.clear() // the store forgets them: what follows comes from the cache
        println("from the cache: " + (BillingQueries.queryProductDetails(client, cache, listOf("coins_100"), "inapp") +
            BillingQueries.queryProductDetails(client, cache, listOf("premium"), "subs")))
        // No purchase was ever added to the store, so neither type has any to return.
        println("all purchases: " + BillingQueries.queryAllPurchases(client, stillActive = true))
    }
}
