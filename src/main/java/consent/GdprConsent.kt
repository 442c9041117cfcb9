package consent

/** A GDPR (IAB TCF) answer: the consented purposes and the vendors with their own answers. */
data class GdprConsent @JvmOverloads constructor(
    val tcString: String? = null,
    val gdprApplies: Boolean? = null,
    val consentedPurposes: List<Int> = emptyList(),
    val legitimateInterestPurposes: List<Int> = emptyList(),
    val vendors: Map<String, Vendor> = emptyMap(),
) {
    /** One vendor's answer: allowed or not, and its purpose consents by IAB purpose id. */
    data class Vendor(val allowed: Boolean = false, val purposeConsents: Map<Int, Boolean> = emptyMap()) {
        fun isAllowed(): Boolean = allowed
    }
}
