package tv.accedo.one.core.model.components.complex

import kotlinx.serialization.Serializable

/** A code for signing in on another device: entered at [secondScreen]'s address or reached by its QR image. */
@Serializable
data class SecondScreenCode(val codeEntry: CodeEntry = CodeEntry(), val secondScreen: SecondScreen = SecondScreen()) {
    /**
     * code is empty when omitted.
     */
    @Serializable
    data class CodeEntry(val code: String = "")

    /**
     * url is where the code is entered; qrCodeUrl points to the QR image.
     */
    @Serializable
    data class SecondScreen(val url: String = "", val qrCodeUrl: String = "")
}
