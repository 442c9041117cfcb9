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
        /**
         * Same as reading allowed. A vendor built without an answer is not allowed.
         */
        fun isAllowed(): Boolean = allowed
    }

    /** The purpose set assumed for a vendor that the consent holds no answer for. */
    enum class Defaults(private val purposes: List<Int>) {
        /** The ten IAB TCF v2 purposes. */
        DEFAULT((1..10).toList());

        /**
         * Purposes 1 to 10 in order, ten entries.
         */
        fun allPurposes(): List<Int> = purposes
    }
}
