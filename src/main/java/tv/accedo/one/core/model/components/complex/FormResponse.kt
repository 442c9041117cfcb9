package tv.accedo.one.core.model.components.complex

import kotlinx.serialization.Serializable

/**
 * A step of a backend-driven form (sign-in, registration): [metadata] `type` "input" asks for the
 * [display]'s inputs, "success" ends the form (with the [session] that a sign-in gave),
 * "notification" only informs.
 */
@Serializable
data class FormResponse(
    val metadata: Metadata = Metadata(),
    val display: Display = Display(),
    val session: Session? = null,
) {
    /**
     * type is empty when omitted, so it matches none of "input", "success" or "notification".
     */
    @Serializable
    data class Metadata(val type: String = "")

    /**
     * inputs is an empty list when the step asks for nothing.
     */
    @Serializable
    data class Display(val inputs: List<Input> = emptyList())

    /** A field of the form: its value is sent under [key]; [type] "password" or "email" picks the keyboard. */
    @Serializable
    data class Input(val key: String = "", val type: String = "text", val label: String = "", val required: Boolean = false)

    /**
     * Both values are empty strings when omitted, so an empty token means none was sent.
     */
    @Serializable
    data class Session(val token: String = "", val userId: String = "")
}
