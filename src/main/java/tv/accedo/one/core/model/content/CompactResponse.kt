package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable

/** The compact profile of the current user. */
@Serializable
data class CompactResponse(
    val userId: String = "",
    val name: String = "",
    val entitlements: List<String> = emptyList(),
)
