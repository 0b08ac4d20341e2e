/*
 * Has no state, so writeToParcel writes nothing and describeContents reports no special objects.
 */
package parcel

import android.os.Parcel
import android.os.Parcelable

/** The Parcelable that the library stores in and reads back from a Bundle. */
class ParcelItem : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}
}
