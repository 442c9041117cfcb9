package ml

import android.app.Application
import android.content.Context
import controls.PlayerControls
import el.PreferencesDataStore
import iap.StoreIapPlugin
import logging.Logger
import nl.PermissionListener
import ol.PlaybackRepository
import repository.ContentRepository
import tv.accedo.one.analytics.firebase.FirebaseAnalyticsPlugin
import tv.accedo.one.analytics.v2.google.GoogleAnalytics4Plugin
import tv.accedo.one.core.model.config.AnalyticsConfig
import tv.accedo.one.core.model.config.EventDefinition
import tv.accedo.one.core.model.config.Features
import tv.accedo.one.core.model.config.GenericFeatureConfig
import tv.accedo.one.core.model.config.Integration
import tv.accedo.one.core.plugins.interfaces.AnalyticsPlugin
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import tv.accedo.one.core.plugins.interfaces.VideoAds
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import tv.accedo.one.player.brightcove.OneBrightcovePlayerView
import tv.accedo.one.player.brightcove.offline.OneBrightcoveDownloadManager

/**
 * Creates the plugins that the config's features name, by their keys.
 */
class PluginFactory(private val application: Application) {

    /** The v1 analytics plugins of this build, by config key. */
    private val analyticsFactories: Map<String, AnalyticsPlugin.Factory> = mapOf(
        "com.google.firebase" to FirebaseAnalyticsPlugin.FACTORY,
    )

    /** The v2 analytics plugins of this build, by integration key. */
    private val analyticsV2Factories: Map<String, analytics.AnalyticsPlugin.Factory> = mapOf(
        "com.google.analytics4" to GoogleAnalytics4Plugin.FACTORY,
    )

    /** The listener of the configured push-notification plugin; this build has no push plugin. */
    fun createPermissionListener(feature: GenericFeatureConfig): PermissionListener? {
        // Always null, so no plugin hears the user's answer to the permission prompt.
        Logger.debug("No push-notification plugin for <${feature.key}>.")
        return null
    }

    /** Registers the configured voice-command plugin; this build has no voice plugin. */
    fun registerVoiceCommand(feature: GenericFeatureConfig) {
        Logger.debug("No voice-command plugin for <${feature.key}>.")
    }

    /** The player plugins of this build, by config key. */
    private val playerFactories: Map<String, VideoPlayer.PlayerFactory> = mapOf(
        "com.brightcove.player" to OneBrightcovePlayerView.Companion.FACTORY,
    )

    /**
     * The player of the enabled player feature, set up with its configuration; null when none is
     * enabled or none serves its key. Controls that are themselves a player are used as both.
     */
    fun createPlayer(context: Context, features: Features, consentState: ConsentManagementPlugin.ConsentState?): Player? {
        // Only the first enabled player feature counts; any later ones are ignored.
        val feature = features.player.firstOrNull { it.enabled } ?: return null
        val factory = playerFactories[feature.key] ?: return null
        // A factory that also makes controls has them made first, so the controls can serve as the
        // player themselves.
        val controls = (factory as? PlayerControls.ControlsFactory)?.createControls(context)
        // Otherwise a separate player is made and handed to the controls, when there are any.
        val videoPlayer = controls as? VideoPlayer ?: factory.createPlayer(context).also { controls?.setVideoPlayer(it) }
        // The player gets the feature's configuration as its text.
        videoPlayer.setPlayerConfiguration(feature.configuration.toString())
        // This build runs no ads plugins, so the list is always empty.
        return Player(videoPlayer, controls, emptyList())
    }

    /** The download-manager plugins of this build, by config key. */
    private val downloadManagerFactories: Map<String, DownloadManager.DownloadManagerFactory> = mapOf(
        "com.brightcove.player" to OneBrightcoveDownloadManager.FACTORY,
    )

    /**
     * Kept so that every caller shares one manager; only the synchronized createDownloadManager
     * reads or sets it.
     */
    private var downloadManager: DownloadManager? = null

    /**
     * The app's one download manager, made on first call for the first enabled offline feature
     * that a plugin serves; null while there is none. Its time is the device clock's, in seconds.
     */
    @Synchronized
    fun createDownloadManager(
        features: Features,
        contentRepository: ContentRepository,
        playbackRepository: PlaybackRepository,
        preferencesDataStore: PreferencesDataStore,
    ): DownloadManager? {
        // Once made, the kept manager is returned whatever features are passed later.
        downloadManager?.let { return it }
        val feature = features.offline.firstOrNull { it.enabled } ?: return null
        val factory = downloadManagerFactories[feature.key] ?: return null
        // The clock is in whole seconds, truncated: 12345 ms gives 12.
        return factory.create(application, feature, contentRepository, playbackRepository, preferencesDataStore) { System.currentTimeMillis() / 1000 }
            .also { downloadManager = it }
    }

    /** The in-app purchase plugins of this build, by config key: the store stand-in. */
    private val iapFactories: Map<String, IapPlugin.Factory> = mapOf(
        "com.android.billingclient" to StoreIapPlugin.FACTORY,
    )

    /** The store plugin of the enabled IAP feature; null when none is enabled or none serves its key. */
    fun createIapPlugin(features: Features): IapPlugin? {
        val feature = features.iap.firstOrNull { it.enabled } ?: return null
        // A disabled feature, or one whose key no plugin serves, gives null.
        return iapFactories[feature.key]?.create(application, feature)
    }

    /** A player plugin with its controls and the ads plugins that run with it. */
    class Player(val videoPlayer: VideoPlayer, val controls: PlayerControls?, val ads: List<VideoAds>)

    /**
     * Null when no v1 plugin of this build serves the config's key.
     */
    fun createPlugin(config: AnalyticsConfig): AnalyticsPlugin? =
        analyticsFactories[config.key]?.create(application, config)

    /**
     * Null when no v2 plugin of this build serves [key]; the integration and event map go to the
     * plugin as given.
     */
    fun createV2Plugin(
        key: String,
        integration: Integration,
        eventMap: Map<String, List<EventDefinition>>,
    ): analytics.AnalyticsPlugin? = analyticsV2Factories[key]?.create(application, integration, eventMap)
}
