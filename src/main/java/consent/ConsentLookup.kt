package consent

/** Lookups in a GDPR consent. */
object ConsentLookup {
    /** The vendor's own answer in [gdpr], or null when it holds none for [vendorId]. */
    fun findVendor(gdpr: GdprConsent, vendorId: String): GdprConsent.Vendor? = gdpr.vendors[vendorId]
}
