/*
 * Copies the builder's list once at construction; a list that was never set becomes empty.
 */
package query

import request.DetailsParamsBuilder

/** A details request: the products that [builder] was given. */
class ProductDetailsQuery(builder: DetailsParamsBuilder) {
    val productList = builder.productList.orEmpty()
}
