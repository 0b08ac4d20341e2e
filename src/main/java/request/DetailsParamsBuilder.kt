/*
 * Holds the chosen entries: each setProductList replaces the previous list, and
 * ProductDetailsQuery turns a never-set null into an empty list.
 */
package request

import product.ProductEntryBuilder

/** Collects the products of a details request; [productList] stays null until it is set. */
class DetailsParamsBuilder {
    private var products: List<ProductEntryBuilder.Entry>? = null

    val productList get() = products

    fun setProductList(list: List<ProductEntryBuilder.Entry>) {
        products = list
    }
}
