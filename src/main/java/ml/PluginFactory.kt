package ml

import android.app.Application
import logging.Logger
import nl.PermissionListener
import tv.accedo.one.core.model.config.AnalyticsConfig
import tv.accedo.one.core.model.config.GenericFeatureConfig
import tv.accedo.one.core.plugins.interfaces.AnalyticsPlugin

/**
 * Creates the plugins that the config's features name, by their keys.
 */
class PluginFactory(private val application: Application) {

    /** The v1 analytics plugins of this build, by config key. */
    private val analyticsFactories: Map<String, AnalyticsPlugin.Factory> = emptyMap()

    /** The listener of the configured push-notification plugin; this build has no push plugin. */
    fun createPermissionListener(feature: GenericFeatureConfig): PermissionListener? {
        Logger.debug("No push-notification plugin for <${feature.key}>.")
        return null
    }

    /** Registers the configured voice-command plugin; this build has no voice plugin. */
    fun registerVoiceCommand(feature: GenericFeatureConfig) {
        Logger.debug("No voice-command plugin for <${feature.key}>.")
    }

    fun createPlugin(config: AnalyticsConfig): AnalyticsPlugin? =
        analyticsFactories[config.key]?.create(application, config)
}
