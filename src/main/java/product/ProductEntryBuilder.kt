/*
 * Both properties must be set before build, which otherwise throws
 * UninitializedPropertyAccessException; Entry is the immutable result.
 */
package product

/** Builds one product entry of a details request. */
class ProductEntryBuilder {
    lateinit var productId: String
    lateinit var productType: String

    fun build() = Entry(productId, productType)

    data class Entry(val productId: String, val productType: String)
}
