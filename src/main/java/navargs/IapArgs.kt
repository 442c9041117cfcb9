package navargs

import android.os.Bundle
import androidx.navigation.NavArgs

/** The arguments of the plans screen: the entitlements whose plans it offers (null: all plans), and the item that led there. */
data class IapArgs(val entitlementTags: Array<String>? = null, val itemId: String? = null) : NavArgs {
    companion object {
        /**
         * Missing keys read as null: all plans are offered and no item is named.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): IapArgs = IapArgs(bundle.getStringArray("entitlementTags"), bundle.getString("itemId"))
    }
}
