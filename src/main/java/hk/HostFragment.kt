package hk

import androidx.fragment.app.Fragment

/** A fragment shown inside another one (the player's) that tells its host when it closes. */
open class HostFragment : Fragment() {
    /**
     * Null when no host listens. The host sets it.
     */
    var onCloseListener: (() -> Unit)? = null
}
