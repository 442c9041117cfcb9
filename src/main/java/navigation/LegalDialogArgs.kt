package navigation

import android.os.Bundle
import androidx.navigation.NavArgs

/** The arguments of the legal dialog: its mode, "DISPLAY" or "CONFIRM". */
data class LegalDialogArgs(val mode: String) : NavArgs {
    /**
     * Only "mode" is written, the one key fromBundle reads.
     */
    fun toBundle(): Bundle = Bundle().apply { putString("mode", mode) }

    companion object {
        /**
         * A bundle without "mode" throws IllegalArgumentException; there is no default mode.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): LegalDialogArgs =
            LegalDialogArgs(requireNotNull(bundle.getString("mode")) { "Argument \"mode\" is missing" })
    }
}
