package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

/** A schedule feature: the program guide is the one keyed "programList". */
@Serializable
data class Schedule(
    val key: String = "",
    val enabled: Boolean = false,
    val properties: Properties? = null,
) {
    /**
     * The guide's day tabs: [tabBarDays] of them, dated with the Liquid template
     * [tabBarDateFormatLiquid] (the day as `tab.date`, in seconds) or, without one, with the
     * SimpleDateFormat pattern [tabBarDateFormat].
     */
    @Serializable
    data class Properties(
        val tabBarDays: Int = 7,
        val tabBarDateFormat: String = "EEE d MMM",
        val tabBarDateFormatLiquid: String = "",
    )
}
