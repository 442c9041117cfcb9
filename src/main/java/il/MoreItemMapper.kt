package il

import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.MoreItem
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin

/** Picks the More items that show, and gives the consent values that their conditions read. */
object MoreItemMapper {
    /** The consent state as `consent` values: its type, opt-out, CCPA option and whether GDPR applies. */
    fun toConsentContext(state: ConsentManagementPlugin.ConsentState): BindingContext = BindingContext().extend(
        "consent" to mapOf("type" to state.type, "optOut" to state.optOut, "ccpa" to state.ccpa.option, "gdprApplies" to state.gdpr.gdprApplies),
    )

    /**
     * The [items] that show, each with its sub-items that show and its place in the config as
     * internalId ("1", "1.0"). An item with `authenticated` shows in that sign-in state only; one
     * whose condition renders "false" in [context] is hidden, and one whose condition renders
     * empty (a value that the context lacks) shows only if [allowUndefinedValue].
     */
    fun filter(items: List<MoreItem>, context: BindingContext, allowUndefinedValue: Boolean, authenticated: Boolean): List<MoreItem> =
        filter(items, null) { item ->
            val condition = item.condition?.let { context.resolve(it).trim() }
            (item.authenticated == null || item.authenticated == authenticated) &&
                (condition == null || if (condition.isEmpty()) allowUndefinedValue else condition != "false")
        }

    /**
     * Indexes are taken before filtering, so ids count hidden siblings too: with item 0 hidden,
     * the first shown item is still "1". Sub-items of a hidden item are never visited.
     */
    private fun filter(items: List<MoreItem>, parentId: String?, shows: (MoreItem) -> Boolean): List<MoreItem> =
        items.withIndex().filter { shows(it.value) }.map { (index, item) ->
            val id = parentId?.let { "$it.$index" } ?: "$index"
            // Sub-items get ids under their parent's, so "1.0" is the first sub-item of item 1.
            // copy leaves the given items unchanged.
            item.copy(internalId = id, items = filter(item.items, id, shows))
        }

    /** The items of [more] and all their sub-items, each item before its sub-items. */
    fun toList(more: List<MoreItem>): List<MoreItem> = more.flatMap { listOf(it) + toList(it.items) }
}

/** Whether a consent feature is enabled: consent values that item conditions read may then be unknown yet. */
fun isConsentEnabled(config: S3Config): Boolean = config.features.consentManagement.any { it.enabled }
