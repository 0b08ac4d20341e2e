/*
 * Gives null when the key is absent or maps to a value that is not a ParcelItem.
 */
package compat

import android.os.Bundle
import parcel.ParcelItem

/** The typed Bundle lookup of API 34 and later. */
object BundleApi34 {
    fun getParcelable(name: String, bundle: Bundle): ParcelItem? =
        bundle.getParcelable(name, ParcelItem::class.java)
}
