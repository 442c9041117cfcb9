package zk

import analytics.AnalyticsPlugin
import tv.accedo.one.core.model.config.EventDefinition
import tv.accedo.one.core.model.config.Integration

/** A v2 plugin with its integration config and its part of the event map (app event → plugin events). */
data class PluginV2Setup(
    val analyticsPlugin: AnalyticsPlugin,
    val config: Integration,
    val eventMap: Map<String, List<EventDefinition>>,
)
