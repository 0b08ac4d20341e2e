// Stand-in for the store's billing service, which is not part of this library: a plain in-memory
// catalogue and purchase list that PlayBillingClient talks to. It answers unpaid: it starts with no
// purchases, and only test code adds one.
package store

class BillingStore {
    /** A catalogue entry: "inapp" with a one-time [price], or "subs" with its [offers]. */
    class Product(val id: String, val type: String, val price: String? = null, val offers: List<String> = emptyList())

    class Purchase(val productId: String, val type: String, val suspended: Boolean = false)

    var connected = true
    val products = mutableListOf<Product>()
    val purchases = mutableListOf<Purchase>()

    fun productDetails(ids: List<String>, type: String) = products.filter { it.type == type && it.id in ids }

    fun purchases(type: String, includeSuspended: Boolean) =
        purchases.filter { it.type == type && (includeSuspended || !it.suspended) }
}
