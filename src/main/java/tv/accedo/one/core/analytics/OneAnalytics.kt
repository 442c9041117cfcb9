/*
 * Sends app and playback events to analytics plugins of two kinds: v1 plugins paired with their
 * AnalyticsConfig, and v2 plugins set up from the config's integrations and event map. track drops
 * events no plugin wants, then hands each one through a rendezvous channel to a single consumer
 * coroutine, which calls trackInternal to reach the plugins. As a player and ad listener, it turns
 * player state changes, ad callbacks and a 30-second heartbeat into playback events.
 * setVideoPlayer must be called for each new player, so that listeners, helpers and per-video
 * state are swapped and reset together.
 */
package tv.accedo.one.core.analytics

import android.app.Activity
import bindings.GlobalBindingContext
import cl.ContextData
import com.google.android.exoplayer2.Player
import el.PreferencesDataStore
import il.PlayerContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import ml.PluginFactory
import ol.ConfigRepository
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.AnalyticsConfig
import tv.accedo.one.core.model.config.EventDefinition
import tv.accedo.one.core.model.config.Integration
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.config.getAnalytics
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.player.VideoCompletionHelper
import tv.accedo.one.core.player.VideoSeekHelper
import tv.accedo.one.core.plugins.interfaces.AnalyticsPlugin
import tv.accedo.one.core.plugins.interfaces.ConsentAwarePlugin
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin
import tv.accedo.one.core.plugins.interfaces.VideoAds
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import zk.CommonProperties
import zk.PluginV2Setup
import zk.PropertyBinder

class OneAnalytics(
    val preferencesDataStore: PreferencesDataStore,
    val pluginFactory: PluginFactory,
    val configRepository: ConfigRepository,
) : VideoPlayer.Listener, VideoAds.AdListener {
    /**
     * v1 plugins, each kept with the config it was created from; the config decides which events
     * reach that plugin and how names and values are overridden.
     */
    val plugins: MutableList<Pair<AnalyticsPlugin, AnalyticsConfig>> = ArrayList()
    /**
     * v2 plugins, each holding its own map from app event to plugin event definitions.
     */
    val pluginsV2: MutableList<PluginV2Setup> = ArrayList()
    var videoPlayer: VideoPlayer? = null
    /**
     * Context that every playback event extends; until setVideoPlayer runs it is the bare global
     * context.
     */
    var videoBindingContext: BindingContext = GlobalBindingContext.instance
    /**
     * Set on entering buffering and cleared on the next READY state, so each buffer period yields
     * one bufferStart/bufferComplete pair.
     */
    var isVideoBuffering = false
    /**
     * False until READY is reached with playWhenReady set, which decides between "playback.play"
     * and "playback.resume"; IDLE and a new player reset it.
     */
    var isVideoStarted = false
    var playWhenReady: Boolean = false

    // -1 means no player state has been reported yet
    var playbackState: Int = -1
    var videoSeekHelper: VideoSeekHelper? = null
    var videoCompletionHelper: VideoCompletionHelper? = null
    var videoAds: List<VideoAds>? = null
    var heartbeatJob: Job? = null
    /**
     * Rendezvous channel: each send suspends until the consumer loop takes it, so events reach the
     * plugins one at a time. Each track call sends from its own coroutine, so events from separate
     * calls may arrive in a different order than the calls were made.
     */
    val eventChannel = Channel<Pair<String, BindingContext>>(capacity = Channel.RENDEZVOUS)
    /**
     * Set by track before it sends and recomputed by the consumer after each event; awaitForIdle
     * polls it. Heartbeat events are sent without setting it.
     */
    var eventChannelBusy = false

    init {
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Every uncaught exception on any thread first goes to each v1 plugin's crash method, then
        // to the handler that was installed before. If there was none, the throwable is rethrown
        // from inside the handler.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            crash(throwable)
            (defaultExceptionHandler ?: throw throwable).uncaughtException(thread, throwable)
        }

        // Single consumer for the object's lifetime; the loop stops only once the channel is
        // closed for receive.
        GlobalScope.launch(Dispatchers.IO) {
            while (!eventChannel.isClosedForReceive) {
                val (event, bindingContext) = eventChannel.receive()
                trackInternal(event, bindingContext)
                // Stays true only while the channel reports more events waiting, so awaitForIdle
                // returns once the backlog is drained.
                eventChannelBusy = !eventChannel.isEmpty
            }
        }
    }

    private fun addV2Plugin(
        pluginKey: String,
        pluginConfiguration: Integration,
        eventMap: Map<String, List<EventDefinition>>,
    ) {
        // Matches plugins by key, so calling setupV2Plugins again does not create a second
        // instance of a plugin.
        if (pluginsV2.any { pluginKey == it.analyticsPlugin.getKey() }) {
            logging.Logger.debug("The <$pluginKey> v2 plugin is already added.")
            return
        }

        // A null result from the factory adds nothing, and the key stays free for a later attempt.
        pluginFactory.createV2Plugin(pluginKey, pluginConfiguration, eventMap)
            ?.let {
                pluginsV2 += PluginV2Setup(
                    analyticsPlugin = it,
                    config = pluginConfiguration,
                    eventMap = eventMap,
                )
            }
    }

    private fun crash(throwable: Throwable) {
        plugins.forEach { (plugin, config) ->
            try {
                plugin.crash(throwable)
            } catch (error: Throwable) {
                logging.Logger.error(error, "Uncaught exception in analytics plugin '${config.key}' crash method, logging and ignoring.")
            }
        }
    }

    /**
     * Keeps each key and replaces its value with the string the binding context resolves it to; an
     * empty map gives an empty map.
     */
    private fun getBoundPropertyMap(
        properties: Map<String, String>,
        bindingContext: BindingContext,
    ): Map<String, String> {
        val boundValueOverrides = mutableMapOf<String, String>()
        properties.forEach { (key, value) ->
            boundValueOverrides[key] = bindingContext.resolve(value)
        }
        return boundValueOverrides
    }

    /**
     * Read again from the repository on every access, so setup, filtering and player contexts
     * always use the current config.
     */
    val s3Config: S3Config
        get() = configRepository.config

    /**
     * Checks v1 plugins for a mandatory or configured event, and otherwise the config's analytics
     * event map, which is where v2 plugins get their events. An event found in neither place is
     * dropped before it reaches the channel.
     */
    private fun isEventTracked(event: String): Boolean {
        return plugins.any { (plugin, config) -> plugin.mandatoryEvents.contains(event) || config.events.containsKey(event) } ||
            s3Config.analyticsEventsMap.containsKey(event)
    }

    fun setVideoPlayer(
        context: Activity?,
        videoPlayer: VideoPlayer?,
        videoAds: List<VideoAds>?,
        contentItem: ContentItem? = null,
    ) {
        // The old player, completion helper and ad sources are detached before the fields are
        // replaced; otherwise they would keep calling this listener for the previous video.
        this.videoPlayer?.removeListener(this)
        this.videoCompletionHelper?.stopReporting()
        this.videoAds?.forEach { it.removeAdListener(this) }

        this.videoPlayer = videoPlayer
        videoSeekHelper = videoPlayer?.let(::VideoSeekHelper)
        videoCompletionHelper = videoPlayer?.let {
            VideoCompletionHelper(
                it,
                s3Config.general.analytics.playbackPercentages,
            ).apply {
                // Completion percentages from this player come back through CompletionListener as
                // "playback.percentages" events.
                setListener(CompletionListener(it, this@OneAnalytics))
            }
        }
        this.videoAds = videoAds
        videoBindingContext = GlobalBindingContext.instance.extend(contentItem)
        isVideoBuffering = false
        isVideoStarted = false
        playWhenReady = false
        // -1 matches no real state, so the first callback from the new player always gets past the
        // duplicate check in onPlayerStateChanged.
        playbackState = -1

        this.videoPlayer?.addListener(this)
        this.videoAds?.forEach { it.addAdListener(this) }
        // v1 plugins get the raw player, ads and item on every call, including a null player that
        // ends tracking.
        plugins.forEach { (plugin, _) -> plugin.track(context, videoPlayer, videoAds, contentItem, s3Config) }

        // The previous heartbeat is cancelled first, so a null player or an untracked heartbeat
        // event leaves no heartbeat running.
        heartbeatJob?.cancel()
        if (videoPlayer != null && isEventTracked(event = "playback.heartbeat")) {
            heartbeatJob = GlobalScope.launch(Dispatchers.IO) {
                while (isActive) {
                    // The first heartbeat comes after 30 seconds, and one is sent only while the
                    // player reports that it is playing.
                    delay(30_000L)
                    if (isActive && videoPlayer.isPlaying()) {
                        // Sent to the channel directly, without track's filter coroutine, and so
                        // without setting eventChannelBusy.
                        eventChannel.send("playback.heartbeat" to videoBindingContext.merge(PlayerContext.create(videoPlayer, s3Config)))
                    }
                }
            }
        }
    }

    fun setupPlugins() {
        // v1 plugins are created before v2 ones; both steps skip keys already present, so repeated
        // calls only add new plugins.
        setupV1Plugins()
        setupV2Plugins()
    }

    private fun setupV1Plugins() {
        // Only enabled configs are used, and a key that is already present is skipped.
        s3Config.features.analytics
            .filter { it.enabled }
            .forEach { config ->
                if (plugins.any { it.second.key == config.key }) {
                    logging.Logger.debug("The <${config.key}> v1 plugin is already added.")
                    // Only this config is skipped; the configs after it are still processed.
                    return@forEach
                } else {
                    // When the factory returns null for a config, no plugin is added for it.
                    pluginFactory.createPlugin(config)
                        ?.run { plugins.add(this to config) }
                }
            }
    }

    fun setupV2Plugins() {
        val enabledAnalyticsPlugins = s3Config.integrations.getAnalytics().keys
        // Turns the event map inside out for each plugin. For example, {"playback.play": {"p1":
        // [d1]}} gives "p1" the map {"playback.play": [d1]}. A plugin named in no entry gets an
        // empty map, so it is still added but receives no events.
        val mappedEvents = enabledAnalyticsPlugins
            .associateWith { plugin ->
                s3Config.analyticsEventsMap.mapNotNull { (accedoEvent, map) ->
                    map[plugin]?.let { pluginEvents -> accedoEvent to pluginEvents }
                }.toMap()
            }

        s3Config.integrations
            .getAnalytics()
            .forEach { (pluginKey, pluginConfiguration) ->
                mappedEvents[pluginKey]?.let { eventMap ->
                    addV2Plugin(
                        pluginKey = pluginKey,
                        pluginConfiguration = Integration(pluginConfiguration.configuration),
                        eventMap = eventMap,
                    )
                }
            }
    }

    /**
     * Filters synchronously, then sends from a coroutine on the IO dispatcher, so callers never
     * suspend on the rendezvous channel. The global context is merged into the caller's context at
     * this point.
     */
    fun track(event: String, bindingContext: BindingContext) {
        if (!isEventTracked(event = event)) return
        GlobalScope.launch(Dispatchers.IO) {
            eventChannelBusy = true
            eventChannel.send(event to bindingContext.merge(GlobalBindingContext.instance))
        }
    }

    /**
     * Polls every 10 ms; the default timeout effectively waits forever. If the flag stays set past
     * the timeout, it returns without throwing.
     */
    suspend fun awaitForIdle(timeout: Long = Long.MAX_VALUE) {
        // Waits only for events whose coroutine has already set the busy flag; a track call whose
        // coroutine has not started yet is not waited for.
        withTimeoutOrNull(timeout) {
            while (eventChannelBusy) {
                delay(10)
            }
        }
    }

    private suspend fun trackInternal(event: String, bindingContext: BindingContext) {
        // The common properties are bound once per event and shared by every v1 plugin that
        // receives it.
        val boundProperties = withContext(Dispatchers.Default) {
            getBoundPropertyMap(properties = CommonProperties.instance.get(), bindingContext = bindingContext)
        }
        // Uses the same rule as isEventTracked, so a v1 plugin gets only its mandatory events and
        // the events in its config.
        plugins
            .filter { (plugin, config) -> plugin.mandatoryEvents.contains(event) || config.events.containsKey(event) }
            .forEach { (plugin, config) ->
                try {
                    // Value and event-name overrides are bound for each plugin against this
                    // event's context, because each config has its own templates.
                    val boundValueOverrides = withContext(Dispatchers.Default) {
                        getBoundPropertyMap(properties = config.valueOverrides, bindingContext = bindingContext)
                    }
                    val boundEventNameOverrides = withContext(Dispatchers.Default) {
                        getBoundPropertyMap(properties = config.eventNameOverrides, bindingContext = bindingContext)
                    }
                    // Events listed as custom in the plugin's config go through trackCustomEvent;
                    // all other events go through track.
                    if (config.customEvents.contains(event)) {
                        plugin.trackCustomEvent(
                            event,
                            boundProperties,
                            boundValueOverrides,
                            boundEventNameOverrides,
                        )
                    } else {
                        plugin.track(
                            event,
                            boundProperties,
                            boundValueOverrides,
                            boundEventNameOverrides,
                        )
                    }
                } catch (error: Throwable) {
                    // Each plugin has its own try, so one failing plugin does not stop delivery to
                    // the rest.
                    logging.Logger.error(error, "Uncaught exception in analytics plugin '${config.key}' track method, logging and ignoring.")
                }
            }

        pluginsV2.forEach { pluginV2Setup ->
            if (event == "action.logout" || event == "action.login") {
                // For login and logout, plugins with user properties get a trackUser call with
                // those properties bound, before the event itself is tracked.
                pluginV2Setup.config.userProperties
                    ?.let { PropertyBinder.bind(properties = it, bindingContext = bindingContext) }
                    ?.let { userProperties ->
                        pluginV2Setup.analyticsPlugin.trackUser(event, userProperties)
                    }
            }

            trackV2(pluginV2Setup, event, bindingContext)
        }
    }

    /**
     * One app event can expand to several plugin events, each with its own bound properties; an
     * event missing from the plugin's map sends nothing.
     */
    fun trackV2(
        pluginV2Setup: PluginV2Setup,
        accedoEvent: String,
        bindingContext: BindingContext,
    ) {
        pluginV2Setup.eventMap[accedoEvent]?.forEach { eventDefinition ->
            val boundProperties = PropertyBinder.bind(properties = eventDefinition.properties, bindingContext = bindingContext)
            pluginV2Setup.analyticsPlugin.track(eventName = eventDefinition.eventName, eventProperties = boundProperties)
        }
    }

    fun flush() {
        // Only v1 plugins are flushed, and an error from one is logged so the others are still
        // flushed.
        plugins.forEach { (plugin, config) ->
            try {
                plugin.flush()
            } catch (error: Throwable) {
                logging.Logger.error(error, "Uncaught exception in analytics plugin '${config.key}' flush method, logging and ignoring.")
            }
        }
    }

    fun applyConsent(consentState: ConsentManagementPlugin.ConsentState) {
        plugins.forEach { it.first.setConsentState(consentState) }
        // v2 plugins get the consent state only if they implement ConsentAwarePlugin.
        pluginsV2.forEach { (it.analyticsPlugin as? ConsentAwarePlugin)?.setConsentState(consentState) }
    }

    override fun onPlayerError(e: Exception) {
    }

    override fun onPlayerStateChanged(
        playWhenReady: Boolean,
        playbackState: Int,
    ) {
        // A callback that repeats both stored values is ignored, so a repeated state does not send
        // a repeated event.
        if (this.playWhenReady == playWhenReady && this.playbackState == playbackState) return

        // The seek and completion helpers see the state before any event is chosen; the seek
        // direction read below depends on this.
        videoSeekHelper?.onPlayerStateChanged(playWhenReady, playbackState)
        videoCompletionHelper?.onPlayerStateChanged(playWhenReady, playbackState)

        var event: String? = null
        var bindingContext = videoBindingContext
            .merge(PlayerContext.create(videoPlayer, s3Config))

        when (playbackState) {
            Player.STATE_IDLE -> {
                isVideoStarted = false
            }

            Player.STATE_BUFFERING -> {
                // Compares against the stored previous state. Entering buffering sends
                // bufferStart; a callback that stays in buffering must have changed playWhenReady,
                // so it sends pause or resume.
                if (this.playbackState != playbackState) {
                    isVideoBuffering = true
                    event = "playback.bufferStart"
                } else if (!playWhenReady) {
                    event = "playback.pause"
                } else {
                    event = "playback.resume"
                }
            }

            Player.STATE_READY -> {
                // Leaving buffering sends bufferComplete before the play/pause event. For example,
                // (true, BUFFERING) after a new player sends bufferStart, then (true, READY) sends
                // bufferComplete and play, (false, READY) sends pause, and (true, READY) sends
                // resume.
                if (isVideoBuffering) {
                    isVideoBuffering = false
                    track(event = "playback.bufferComplete", bindingContext = bindingContext)
                }
                if (playWhenReady) {
                    event = if (!isVideoStarted) "playback.play" else "playback.resume"
                    isVideoStarted = true
                } else {
                    event = "playback.pause"
                }
            }

            Player.STATE_ENDED -> {
                event = "playback.complete"
            }

            5 -> {
                event = "playback.seekStart"
            }

            6 -> {
                // A direction the seek helper does not report becomes an empty string in the
                // "seek" context.
                val direction = when (videoSeekHelper?.lastSeekDirection) {
                    VideoSeekHelper.SEEK_DIRECTION_FORWARD -> "forward"
                    VideoSeekHelper.SEEK_DIRECTION_BACKWARD -> "backward"
                    else -> ""
                }
                bindingContext = bindingContext.extend(ContextData.create("seek", mapOf("direction" to direction)))
                event = "playback.seekComplete"
            }
        }

        event?.let {
            track(event = it, bindingContext = bindingContext)
        }

        // The new values are stored only after the branches above, which need the previous ones
        // for their comparisons.
        this.playWhenReady = playWhenReady
        this.playbackState = playbackState
    }

    override fun onCuePointsChanged(cuePoints: List<Int>) {
    }

    override fun onAdEvent(
        videoAds: VideoAds,
        event: VideoAds.AdEvent,
        adInfo: VideoAds.AdInfo,
    ) {
        // Each branch builds the event's binding context and tracks it.
        when (event) {
            // Pod events carry a fixed "1/1" ad break and a "linear" model. Ad start adds the ad
            // title, while complete and skipped carry only the title. Any other ad event tracks
            // nothing.
            VideoAds.AdEvent.AD_POD_START ->
                videoBindingContext
                    .merge(PlayerContext.create(videoPlayer, s3Config))
                    .extend(
                        ContextData.create(
                            type = "ad",
                            content = mapOf(
                                "adBreak" to "1/1",
                                "adModel" to "linear",
                            ),
                        ),
                    )
                    .let { track(event = "playback.adPodStart", bindingContext = it) }

            VideoAds.AdEvent.AD_POD_COMPLETE ->
                videoBindingContext
                    .merge(PlayerContext.create(videoPlayer, s3Config))
                    .extend(
                        ContextData.create(
                            type = "ad",
                            content = mapOf(
                                "adBreak" to "1/1",
                                "adModel" to "linear",
                            ),
                        ),
                    )
                    .let { track(event = "playback.adPodComplete", bindingContext = it) }

            VideoAds.AdEvent.AD_START ->
                videoBindingContext
                    .merge(PlayerContext.create(videoPlayer, s3Config))
                    .extend(
                        ContextData.create(
                            type = "ad",
                            content = mapOf(
                                "adName" to adInfo.title,
                                "adModel" to "linear",
                            ),
                        ),
                    )
                    .let { track(event = "playback.adStart", bindingContext = it) }

            VideoAds.AdEvent.AD_COMPLETE ->
                videoBindingContext
                    .merge(PlayerContext.create(videoPlayer, s3Config))
                    .extend(
                        ContextData.create(
                            type = "ad",
                            content = mapOf(
                                "adName" to adInfo.title,
                            ),
                        ),
                    )
                    .let { track(event = "playback.adComplete", bindingContext = it) }

            VideoAds.AdEvent.AD_SKIPPED ->
                videoBindingContext
                    .merge(PlayerContext.create(videoPlayer, s3Config))
                    .extend(
                        ContextData.create(
                            type = "ad",
                            content = mapOf(
                                "adName" to adInfo.title,
                            ),
                        ),
                    )
                    .let { track(event = "playback.adSkipped", bindingContext = it) }
        }
    }

    override fun onAdPositionUpdate(progress: Int) {
        // Every position update is sent to track, which drops it unless some plugin or the event
        // map wants "playback.adProgressUpdate".
        track(
            event = "playback.adProgressUpdate",
            bindingContext = videoBindingContext
                .merge(PlayerContext.create(videoPlayer, s3Config))
                .extend(ContextData.create("ad", mapOf("position" to progress))),
        )
    }
}
