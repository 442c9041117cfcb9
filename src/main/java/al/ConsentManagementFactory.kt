package al

import android.app.Application
import ol.ConfigRepository
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin

/**
 * Creates the consent-management plugin of the enabled consent feature, by its key.
 */
class ConsentManagementFactory(
    private val application: Application,
    private val configRepository: ConfigRepository,
    private val factories: Map<String, ConsentManagementPlugin.Factory>,
) {
    /** The configured plugin, or null when no consent feature is enabled or none serves its key. */
    fun create(): ConsentManagementPlugin? =
        configRepository.config.features.consentManagement.firstOrNull { it.enabled }
            ?.let { feature -> factories[feature.key]?.create(application, configRepository, feature) }
}
