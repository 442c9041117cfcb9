package tv.accedo.one.core.consentmanagement.models

/** A CCPA answer: whether the user opted out of the sale of their data. */
data class CCPA @JvmOverloads constructor(
    val version: Int = 1,
    val option: Option = Option.NOT_APPLICABLE,
    val noticeGiven: Boolean? = null,
    val lspaCovered: Boolean? = null,
) {
    /** YES means the user opted out. */
    enum class Option { YES, NO, NOT_APPLICABLE }
}
