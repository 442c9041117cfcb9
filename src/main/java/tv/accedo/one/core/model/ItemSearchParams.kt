package tv.accedo.one.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/** Where an item was found: the [feed] (a backend path) that listed it, whose next item is its up-next. */
@Serializable
data class ItemSearchParams(val feed: String = "") : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Writes the one field. createFromParcel must read fields in the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(feed)

    /**
     * The companion is named CREATOR, so Parcelable finds it as the class's static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<ItemSearchParams> {
        // A null string read back becomes an empty feed.
        override fun createFromParcel(source: Parcel): ItemSearchParams = ItemSearchParams(source.readString().orEmpty())

        override fun newArray(size: Int): Array<ItemSearchParams?> = arrayOfNulls(size)
    }
}
