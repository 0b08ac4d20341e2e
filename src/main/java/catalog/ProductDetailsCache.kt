/*
 * A plain mutable map filled by DetailsResultHandler; later details for an id replace earlier
 * ones.
 */
package catalog

import app.billing.util.ProductInfo

/** Product details already fetched from the store, by product id. */
class ProductDetailsCache {
    val myDetails = mutableMapOf<String, ProductInfo>()
}
