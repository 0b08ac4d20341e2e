package app.billing.util

/** A product's details as the store gives them. */
data class ProductInfo(
    val productId: String,
    private val price: String?,
    val subscriptionOffers: List<String>?,
) {
    /** The one-time price, or null when the product has none. */
    fun oneTimeOffer() = price
}
