package userassets

import android.os.Bundle
import androidx.navigation.NavArgs
import tv.accedo.one.app.user.UserAssetsType

/** The arguments of the user's lists screen: which list it shows. */
data class UserAssetsArgs(val type: UserAssetsType) : NavArgs {
    companion object {
        /**
         * Throws when the bundle has no "type" entry or holds another kind of value there.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): UserAssetsArgs = UserAssetsArgs(bundle.getSerializable("type") as UserAssetsType)
    }
}
