package lj

/** App-store licensing settings. */
object LicensingConfig {
    /** The licence is always verified: no build skips the check. */
    const val APP_LICENSING_BYPASS = false
}
