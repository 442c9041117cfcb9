/*
 * Hosts a video player that a plugin factory builds, puts its views into the layout and runs its
 * playback features. onViewCreated creates the player, registers this fragment as its listener and
 * stacks the player, controls and ad views. Only if cellular playback is allowed at that moment
 * does it observe the view model and start loading. A new playback item flows into play(), which
 * sets media and requests ads. The play-next list flows into setupPlayNext, and a STATE_ENDED from
 * the player opens a prompt or ends playback. Every exit path (back press, host close, view
 * destroy, next item, end of stream) funnels into triggerPlaybackEnded, which the
 * wasPlaybackEndedDispatched flag lets run once per player setup.
 */
package tv.accedo.one.app.playback

import al.ConsentManagementFactory
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import cl.BindingEvent
import cl.BindingRoot
import cl.withEvent
import cl.withPlayer
import com.google.android.exoplayer2.Player
import com.maoritelevision.newsapp.databinding.VideoPlayerBinding
import dagger.android.support.DaggerFragment
import el.PreferencesDataStore
import hk.HostFragment
import il.PlayerContext
import il.leavePictureInPicture
import il.isInPipMode
import il.isLargeScreen
import javax.inject.Inject
import javax.inject.Provider
import kk.BackPressHelper
import kk.showError
import kk.showPlaybackError
import kl.Result
import kl.contentItemOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import androidx.core.os.bundleOf
import logging.Logger
import ml.PluginFactory
import ol.ConfigRepository
import ol.PlaybackItem
import tk.PlaybackOverCellular
import tk.PlayerViewModel
import tk.buildAdRequest
import tk.hasBingeItems
import tk.hasUpNextItems
import tk.isCurrentPlayer
import tk.resolveStartPosition
import tk.toContentItem
import tk.toMillis
import tv.accedo.one.app.playback.features.BingeWatching
import tv.accedo.one.app.playback.features.KeyEventVisualiser
import tv.accedo.one.app.playback.features.PauseScreenAds
import tv.accedo.one.app.playback.features.PlaybackFlow
import tv.accedo.one.app.playback.features.StillWatching
import tv.accedo.one.app.playback.features.UpNext
import tv.accedo.one.app.playback.features.WatchHistory2
import tv.accedo.one.app.playback.features.WatchNext
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.model.content.AdvertisementGoogleImaDai
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import util.track

class VideoPlayerFragment : DaggerFragment(), VideoPlayer.Listener {

    /**
     * Lazy, so the injected factory is only used on first read, which happens in onViewCreated
     * after injection has filled consentManagementFactory.
     */
    private val consentManagement by lazy {
        consentManagementFactory.create()
    }

    /** Declare a dependency on PluginFactory instance. */
    @Inject
    lateinit var pluginFactory: PluginFactory

    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var analytics: OneAnalytics

    @Inject
    lateinit var consentManagementFactory: ConsentManagementFactory

    @Inject
    lateinit var preferencesDataStore: PreferencesDataStore

    @Inject
    lateinit var provider: Provider<PlayerViewModel>

    /**
     * The factory ignores modelClass and always returns provider.get() cast to T. viewModels keeps
     * the instance it stores, so the provider is only asked when none is stored yet.
     */
    private val viewModel: PlayerViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = provider.get() as T
        }
    }

    private val args: VideoPlayerFragmentArgs by navArgs()

    /**
     * Null until onViewCreated, and stays null if the factory returns none. Every later player?.
     * call then does nothing.
     */
    private var player: PluginFactory.Player? = null

    private var bingeWatching: BingeWatching? = null

    private var upNext: UpNext? = null

    private var watchHistory: WatchHistory2? = null

    private var watchNext: WatchNext? = null

    private var stillWatching: StillWatching? = null

    private var pauseScreenAds: PauseScreenAds? = null

    private var playbackFlow: PlaybackFlow? = null

    private var keyEventVisualiser: KeyEventVisualiser? = null

    private var binding: VideoPlayerBinding? = null

    private var playbackFeatureContainer: FrameLayout? = null

    /**
     * Null until the first onStop outside picture-in-picture. onStart resumes playback only when
     * this is true.
     */
    private var wasPlaying: Boolean? = null

    /**
     * Guard read and set by triggerPlaybackEnded so its teardown runs once. It is reset to false
     * each time onViewCreated wires up a player.
     */
    private var wasPlaybackEndedDispatched = false

    private var playbackActionReceiver: PlaybackActionIntents? = null

    /** Separate progress instances for the play next features and the watch history features. */
    private var playbackProgress: PlaybackProgress? = null

    private var playbackWatchHistoryProgress: PlaybackProgress? = null

    /**
     * Lazy because requireContext only succeeds once the fragment is attached. It is first read in
     * onViewCreated.
     */
    private val playbackOverCellular by lazy {
        PlaybackOverCellular(
            requireContext(),
            this@VideoPlayerFragment,
            configRepository,
            preferencesDataStore,
        )
    }

    private val features by lazy { configRepository.config.features }

    /**
     * Leaves picture-in-picture first so the dialog is visible. A null error falls back to the
     * generic title and message. Otherwise the playback error dialog gets the item id and
     * entitlement tags as analytics data. Pausing, tracking and the onError callback run whether
     * or not a dialog was shown.
     */
    private fun handleError(error: Result.Error<*>?) {
        if (isInPipMode()) activity?.leavePictureInPicture()
        if (activity?.isDestroyed == false && !isStateSaved) {
            if (error == null) {
                showError(
                    ERROR_GENERIC_TITLE,
                    ERROR_GENERIC_MESSAGE,
                )
            } else {
                // Prefers the item carried by the error and falls back to the item currently
                // loaded in the view model.
                val contentItem =
                    error.contentItemOf() ?: viewModel.playbackItemData.value?.toContentItem()

                showPlaybackError(
                    configRepository = configRepository,
                    error = error,
                    additionalAnalyticsData = bundleOf(
                        "itemId" to contentItem?.id,
                        "entitlementTags" to contentItem?.videoEntitlementTags?.toTypedArray(),
                    ),
                )
            }
        } else {
            // Skip the dialog while the activity is destroyed or the fragment state is saved.
            Logger.debug("Activity is destroyed, or Fragment state is saved. " +
                "Skipping to display the error dialog.")
        }

        // Pause playback on a device concurrency error.
        if (error?.errorCode == NetworkErrorCodes.DEVICE_CONCURRENCY) {
            // This pause runs even when the dialog was skipped above, so a concurrency error
            // always stops playback if a player exists.
            player?.videoPlayer?.pause()
        }

        val context = BindingRoot.withItem(viewModel.playbackItemData.value?.toContentItem())
        analytics.track(
            "playback.error",
            context.withEvent(
                BindingEvent.of(
                    "player",
                    mapOf("errorMessage" to error?.error?.message),
                ),
            ),
        )

        // With a null error both arguments are empty strings. Otherwise the code is errorCode as
        // text and the message comes from the wrapped throwable.
        onError?.invoke(error?.errorCode?.toString() ?: "", error?.error?.message ?: "")
    }

    /**
     * Also invoked by onViewCreated with ERROR_CODE_NO_PLAYER when the factory supplies no player.
     */
    var onError: ((code: String, message: String) -> Unit)? = null

    /**
     * Runs synchronously on the calling thread. It records the stop with the current player state,
     * then hands off to triggerPlaybackEnded, which only launches a coroutine and returns.
     */
    private fun onBackPressed() = runBlocking {
        val context = BindingRoot.withItem(viewModel.playbackItemData.value?.toContentItem())
            .withPlayer(
                player?.videoPlayer?.let {
                    PlayerContext.create(
                        it,
                        configRepository.config,
                    )
                },
            )
        analytics.track("playback.stop", context)
        triggerPlaybackEnded()
    }

    /**
     * Invoked from play() before media is set or ads are requested, so listeners see the player
     * before the stream starts.
     */
    var onPlaybackReady: ((
        player: PluginFactory.Player,
        playbackItem: PlaybackItem,
    ) -> Unit)? = null

    var onPlaybackEnded: ((itemId: String?, itemType: String?) -> Unit)? = null

    /**
     * Called for every value posted to playbackItemData. It returns silently if the fragment is
     * detached or no player was created.
     */
    private fun play(playbackItem: PlaybackItem) {
        val context = context ?: return
        val player = player ?: return

        val contentItem = playbackItem.toContentItem().also {
            analytics.setVideoPlayer(activity, player.videoPlayer, player.ads, it)
        }
        val bindingContext = BindingRoot.withItem(contentItem)

        val playbackInfo = playbackItem.playbackInfo

        // Only the first Google IMA DAI entry counts; any further ones are ignored.
        val theOnlyAd = playbackItem.playbackInfo.advertisements.filterIsInstance<AdvertisementGoogleImaDai>()
            .firstOrNull()

        // Takes the larger of the item's own position and the configured start position. For
        // example, 30000 and 0 give 30000, so a stored position wins over a configured start of
        // zero.
        val startPosition = maxOf(
            playbackItem.position.toMillis(),
            requireContext().resolveStartPosition(configRepository.config, bindingContext),
        )

        val adRequest = playbackItem.buildAdRequest(startPosition)

        onPlaybackReady?.invoke(player, playbackItem)
        analytics.track(
            "playback.requested",
            bindingContext.withPlayer(PlayerContext.create(player.videoPlayer, configRepository.config)),
        )

        // On the DAI path, setMedia is not called here: only the ad plugins receive the request,
        // and the stream is whatever the player already reports. The DAI path needs both a DAI
        // advertisement and at least one ad plugin.
        val isGoogleImaDai = theOnlyAd != null && player.ads.any()
        val videoStream = if (isGoogleImaDai) {
            player.ads.forEach { ads ->
                ads.requestAds(adRequest)
            }
            player.videoPlayer.videoStream
        } else {
            // On the non-DAI path, media is set first with autoplay at startPosition. The ad
            // request then reads adId and cue points from that stream's extras, using empty values
            // when they are absent.
            player.videoPlayer.setMedia(playbackInfo, contentItem, true, startPosition)
            val videoStream = player.videoPlayer.videoStream
            player.ads.forEach { ads ->
                ads.requestAds(
                    adRequest.copy(
                        adId = videoStream?.extras?.adId.orEmpty(),
                        adCuePoints = videoStream?.extras?.adCuePoints.orEmpty(),
                    ),
                )
            }
            videoStream
        }

        // Play-next data is preloaded only on large screens with binge watching or Up Next
        // enabled. A null stream or null live flag counts as not live, so preloading still
        // happens.
        if ((bingeWatching?.isEnabled() == true && context.isLargeScreen) ||
            (upNext?.isEnabled() == true && context.isLargeScreen)
        ) {
            if (videoStream?.live != true) {
                viewModel.preloadPlayNext()
            }
        }

        watchHistory?.record()
        watchNext?.launch()

        // Trick play is turned off only when the stream explicitly reports false. A missing stream
        // or flag leaves it enabled.
        player.controls?.setTrickPlayEnabled(
            videoStream?.playerFeatures?.trickPlay != false,
        )
    }

    /**
     * The list size chooses the feature. An empty list does nothing, exactly one item goes to
     * binge watching, and two or more go to Up Next. For example, a list of 3 calls
     * upNext.takeNextItems().
     */
    private fun setupPlayNext(items: List<ContentItem>) {
        when (items.size) {
            0 -> {
                // Do nothing.
            }
            1 -> {
                bingeWatching?.takeNextItem()
            }
            else -> {
                upNext?.takeNextItems()
            }
        }
    }

    var onPlayerReady: ((player: PluginFactory.Player?) -> Unit)? = null

    /**
     * Shared by the binge watching and Up Next callbacks, with containerId naming which one chose
     * the item.
     */
    private fun playNextItem(containerId: String, item: ContentItem, fromUser: Boolean) {
        val playbackItem = viewModel.playbackItemData.value
        val contentItem = playbackItem?.toContentItem()
        val context = BindingRoot.withItem(contentItem)

        // Completion is tracked only when the player still belongs to the currently loaded item.
        if (player.isCurrentPlayer(playbackItem?.id)) {
            player?.videoPlayer?.let { videoPlayer ->
                analytics.track(
                    "playback.complete",
                    bindingContext = context.withPlayer(
                        PlayerContext.create(videoPlayer, configRepository.config),
                    ),
                )
            }
        }

        // Clear the page and container on the binding root first.
        BindingRoot.dispatch(
            BindingEvent.of(
                "action",
                mapOf(
                    "page" to null,
                    "container" to null,
                ),
            ),
        )

        // The second dispatch describes the next item on a player screen. Its title comes from the
        // item's show title, or from the item title when there is no show title.
        BindingRoot.dispatch(
            BindingEvent.of(
                "action",
                mapOf(
                    "screen" to mapOf(
                        "type" to "player",
                        "title" to context.resolve("{{item.tvShow.title | default: item.title}}"),
                    ),
                    "page" to null,
                    "container" to mapOf("id" to containerId, "feed" to viewModel.feed),
                    "item" to item,
                    "isHomePage" to false,
                    "fromUser" to fromUser,
                ),
            ),
        )

        // A null stillWatching counts as allowed, since the test is != false. Ending with the
        // item's id and type hands the next item to onPlaybackEnded, while the bare call ends
        // without one.
        lifecycleScope.launch(Dispatchers.Main) {
            if (stillWatching?.isAllowedToContinue() != false) {
                triggerPlaybackEnded(item.id, item.type)
            } else {
                // Player returns to the item page if the user is not allowed to continue.
                triggerPlaybackEnded()
            }
        }
    }

    /**
     * Returns true only if the controls view or the video view consumes the event. The visualiser
     * and binge watching see every event regardless of routing.
     */
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        keyEventVisualiser?.show(event)
        bingeWatching?.onKeyEvent(event)

        // Key events are not passed to the player while the Up Next element is focused.
        val isRequiredFocusedUpNext = upNext?.isListShowing() == true
        // The check below reads isListFocused again after clearFocus, so a left or right press
        // that cleared focus falls through to the player instead of returning false.
        val isFocusedUpNextElement = upNext?.isListFocused() == true

        val clearedFocusKeyCodeUpNext = listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT)

        // Left or right while Up Next holds the required focus goes to upNext.clearFocus() before the event
        // is routed.
        if (isRequiredFocusedUpNext && isFocusedUpNextElement) {
            if (event.keyCode in clearedFocusKeyCodeUpNext) upNext?.clearFocus()
        }

        // While the Up Next list has focus or the binge prompt is up, the event is reported as not
        // consumed and never reaches the player.
        return if (upNext?.isListFocused() == true || bingeWatching?.isPromptShowing() == true) {
            false
        } else {
            return player?.controls?.view?.dispatchKeyEvent(event) == true ||
                player?.videoPlayer?.view?.dispatchKeyEvent(event) == true
        }
    }

    /**
     * A child HostFragment closing ends playback through the same once-only path as the other
     * exits.
     */
    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is HostFragment) {
            fragment.onCloseListener = {
                triggerPlaybackEnded()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = VideoPlayerBinding.inflate(inflater, container, false)
        return binding?.root
    }

    /**
     * Ends playback before the view goes away. The dispatched flag makes this a no-op if another
     * path already ended it.
     */
    override fun onDestroyView() {
        triggerPlaybackEnded()
        super.onDestroyView()
    }

    override fun onDrmSessionExpired(contentItem: ContentItem, errorCode: Int) {
        Logger.debug("Expired DRM session. " +
            "Try to get a new token by downloading playback descriptor again.")
        // The expired DRM token is replaced by reloading the descriptor and restarting media at
        // the player's position; if the player is gone by then the reload result is dropped.
        viewModel.loadPlaybackDescriptor(contentItem) { playbackDescriptor ->
            val videoPlayer = player?.videoPlayer ?: return@loadPlaybackDescriptor
            Logger.debug("New token is ready to use.")
            videoPlayer.setMedia(
                playbackInfo = playbackDescriptor.playbackInfo,
                contentItem = contentItem,
                autoPlay = true,
                bookmark = videoPlayer.currentPosition.toLong(),
            )
        }
    }

    /**
     * The feature container is made invisible rather than gone, so it keeps its layout. The pause
     * applies when PiP has closed while the lifecycle is only CREATED, which onStart would
     * otherwise not cover.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        if (isInPictureInPictureMode) {
            player?.controls?.hide()
            playbackFeatureContainer?.isInvisible = true
        } else {
            player?.controls?.show()
            playbackFeatureContainer?.isVisible = true
        }
        if (!isInPipMode() && lifecycle.currentState == Lifecycle.State.CREATED) player?.videoPlayer?.pause()
    }

    /**
     * The exception is wrapped as an OTHER error carrying only its message, so it goes through the
     * same dialog, analytics and onError path as view model errors.
     */
    override fun onPlayerError(e: Exception) {
        Logger.error(e)
        handleError(Result.Error<Unit>(NetworkErrorCodes.OTHER, Throwable(e.message)))
    }

    /**
     * The screen-on flag is set in a main-thread coroutine, so it may apply after this callback
     * returns.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            // Keep the screen on while ready (3) or buffering (2).
            player?.videoPlayer?.view?.keepScreenOn = playWhenReady &&
                (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING)
        }

        // Playback ended (4).
        if (playbackState == Player.STATE_ENDED) {
            // Returning here keeps the open binge prompt in charge of what happens next.
            if (bingeWatching?.isPromptShowing() == true) {
                return
            }

            // Binge watching is checked first, then Up Next, which is skipped in PiP. When neither
            // applies, playback ends with no next item.
            if (bingeWatching?.isEnabled() == true &&
                viewModel.playNextData.value.hasBingeItems()
            ) {
                bingeWatching?.showPrompt()
            } else if (upNext?.isEnabled() == true &&
                viewModel.playNextData.value.hasUpNextItems() &&
                !isInPipMode()
            ) {
                upNext?.showList()
            } else {
                triggerPlaybackEnded()
            }
        }
    }

    /**
     * Restarts only a player that was playing at the last onStop. It does nothing if it is already
     * playing or if wasPlaying is null or false.
     */
    override fun onStart() {
        super.onStart()
        player?.videoPlayer?.let { videoPlayer ->
            if (wasPlaying == true) {
                if (!videoPlayer.isPlaying) {
                    videoPlayer.start()
                }
            }
        }
    }

    /**
     * In PiP the player keeps running and wasPlaying is left as it was, so onStart will not change
     * its state.
     */
    override fun onStop() {
        super.onStop()
        player?.videoPlayer?.let { videoPlayer ->
            if (!isInPipMode()) {
                wasPlaying = videoPlayer.isPlaying
                videoPlayer.pause()
            }
        }
    }

    /** Creates the player from the plugin factory and sets up its views and playback features. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The order matters: create the player, register back handling, attach views, then observe
        // the view model. play() and the features need the player and containers to exist first.
        super.onViewCreated(view, savedInstanceState)

        player = pluginFactory.createPlayer(
            context = requireContext(),
            features = features,
            consentState = consentManagement?.consentState?.value,
        )

        if (player == null) {
            Logger.warn("No player defined in runtime config. Closing player page.")
            onError?.invoke(
                ERROR_CODE_NO_PLAYER,
                "No player defined in runtime config. Closing player page.",
            )
            return
        }

        BackPressHelper.register(
            dispatcher = requireActivity().onBackPressedDispatcher,
            lifecycleOwner = viewLifecycleOwner,
        ) { onBackPressed() }

        // Removing before adding keeps this fragment from being registered twice on the same
        // player.
        player?.let { component ->
            component.videoPlayer.removeListener(this@VideoPlayerFragment)
            component.videoPlayer.addListener(this@VideoPlayerFragment)

            // A fresh player can end playback again, so the once-only guard starts over here.
            wasPlaybackEndedDispatched = false

            onPlayerReady?.invoke(component)
            binding?.playerContainer?.let { root ->
                // Add the player plugin view to the view hierarchy.
                root.addView(component.videoPlayer.view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                // Views stack in the order they are added: video first, then separate controls,
                // then each ad plugin's view on top.
                if (component.videoPlayer != component.controls) {
                    // Add the separate player controls plugin view to the view hierarchy.
                    // This will be placed on top of the player plugin view.
                    // Avoid adding the controls if the player is also the controls,
                    // this prevents duplicate controls.
                    component.controls?.view?.also { controlView ->
                        root.addView(controlView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    }
                }

                // Support multiple ads view
                val adViews = ArrayList<View>().apply {
                    for (ads in component.ads) {
                        ads.view?.let(::add)
                    }
                }

                adViews.forEach { adsView ->
                    root.addView(adsView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                }
            }

            // Loading starts only when the current permission value is true. A false or null value
            // shows the cellular error instead. Once loading has started, a later change to false
            // shows the error and pauses.
            if (playbackOverCellular.allowed.value == true) {
                playbackOverCellular.allowed.observe(viewLifecycleOwner) { permit ->
                    if (!permit) {
                        showOverCellularError()
                    }
                }

                // Observers are registered before load() so the results of that load reach
                // handleError, play and setupPlayNext.
                viewModel.errorData.observe(viewLifecycleOwner, ::handleError)
                viewModel.playbackItemData.observe(viewLifecycleOwner, ::play)
                viewModel.playNextData.observe(viewLifecycleOwner, ::setupPlayNext)
                viewModel.load(args.videoId, args.itemSearchParams.feed)

                // Uses the first enabled watch history entry's interval, or 15 when there is none,
                // times 1000. For example, 10 gives 10000 and no entry gives 15000.
                val progressUpdateInterval = (
                    configRepository.config.features.watchHistory.firstOrNull { it.enabled }
                        ?.properties
                        ?.playbackProgressUpdateInterval
                        ?: 15
                    ) * 1000L

                // The feature container is added after the player, controls and ad views, so
                // feature overlays sit above all of them.
                binding?.playerContainer?.let { root ->
                    // Add a container to host the playback feature views.
                    playbackFeatureContainer = FrameLayout(root.context).also {
                        root.addView(it, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    }

                    // Receiver for playback actions on the video player.
                    playbackActionReceiver = PlaybackActionIntents(component.videoPlayer)

                    // Define playback flow feature.
                    playbackFlow = PlaybackFlow(this@VideoPlayerFragment, viewModel, player = component)

                    // Define main playback progress feature instance to be shared to watch progress related features.
                    val playbackProgress = PlaybackProgress(
                        player = component,
                        onEachIntervalUpdateDelayInMillis = progressUpdateInterval,
                    )

                    // Prepare features.
                    watchHistory = WatchHistory2(
                        configRepository = configRepository,
                        viewLifecycleOwner = viewLifecycleOwner,
                        viewModel = viewModel,
                        onProgress = playbackProgress,
                    ).also {
                        watchNext = WatchNext(
                            configRepository = configRepository,
                            viewLifecycleOwner = viewLifecycleOwner,
                            viewModel = viewModel,
                            onProgress = playbackProgress,
                        )
                    }
                    playbackWatchHistoryProgress = playbackProgress

                    // Define the playback progress feature used by play next features.
                    val playbackProgressPlayNextFeature = PlaybackProgress(
                        player = component,
                    )

                    // Define the others playback next feature.
                    bingeWatching = BingeWatching(
                        configRepository = configRepository,
                        preferencesDataStore = preferencesDataStore,
                        viewModel = viewModel,
                        parent = playbackFeatureContainer!!,
                        onProgress = playbackProgressPlayNextFeature,
                    ).also { feature ->
                        feature.setOnPlayNext { item, fromUser ->
                            playNextItem("bingeWatching", item, fromUser)
                        }
                    }
                    upNext = UpNext(
                        configRepository = configRepository,
                        preferencesDataStore = preferencesDataStore,
                        viewModel = viewModel,
                        parent = playbackFeatureContainer!!,
                        onProgress = playbackProgressPlayNextFeature,
                    ).also { feature ->
                        feature.setOnPlayNext { item, fromUser ->
                            playNextItem("upNext", item, fromUser)
                        }
                    }
                    this@VideoPlayerFragment.playbackProgress = playbackProgressPlayNextFeature
                    stillWatching = StillWatching(
                        configRepository = configRepository,
                        parent = this@VideoPlayerFragment,
                    )
                    // Pause-screen ads are placed in the player container itself, not in the
                    // feature container, so they stay visible when PiP hides the features.
                    pauseScreenAds = PauseScreenAds(
                        viewLifecycleOwner = viewLifecycleOwner,
                        viewModel = viewModel,
                        player = component,
                        container = root,
                    )
                    keyEventVisualiser = KeyEventVisualiser(view.context)
                }
            } else {
                showOverCellularError()
            }
        }
    }

    /**
     * Shares handleError's rules: it leaves PiP first and shows the dialog only while the activity
     * lives and state is unsaved.
     */
    private fun showOverCellularError() {
        if (isInPipMode()) activity?.leavePictureInPicture()
        if (activity?.isDestroyed == false && !isStateSaved) {
            showError(
                ERROR_VIDEO_OVER_CELLULAR_TITLE,
                ERROR_VIDEO_OVER_CELLULAR_MESSAGE,
            )
        }
        // The pause is posted to the container's queue rather than run inline, so it runs after
        // the current work on that thread.
        binding?.playerContainer?.post {
            player?.videoPlayer?.pause()
        }
    }

    /**
     * Null id and type mean there is no next item to play. playNextItem passes the chosen item's
     * values.
     */
    fun triggerPlaybackEnded(
        id: String? = null,
        type: String? = null,
    ) {
        // Runs in GlobalScope on the main thread so the teardown still finishes after
        // onDestroyView cancels the lifecycle scope.
        GlobalScope.launch(Dispatchers.Main) {
            if (wasPlaybackEndedDispatched) return@launch
            // The flag is set before the first suspension, so calls arriving while analytics is
            // awaited return early.
            wasPlaybackEndedDispatched = true

            // Gives analytics up to the 1_000 limit to go idle before the player and session are
            // torn down.
            analytics.awaitForIdle(1_000)

            player?.videoPlayer?.mediaSession?.isActive = false
            player?.videoPlayer?.mediaSession?.release()
            player?.videoPlayer?.clearMedia()

            // Detaches the player from analytics before the callback, so nothing more is reported
            // against it.
            analytics.setVideoPlayer(null, null, null, null)

            onPlaybackEnded?.invoke(id, type)
        }.track()
    }

    companion object {
        /**
         * Title and message keys handed to showError when handleError receives no error.
         */
        const val ERROR_GENERIC_TITLE = "error.generic.title"
        const val ERROR_GENERIC_MESSAGE = "error.generic.message"
        /**
         * Code passed to onError when the plugin factory returns no player.
         */
        const val ERROR_CODE_NO_PLAYER = "NO_PLAYER"

        /**
         * Error dialog title and message shown when playback over a cellular connection is not allowed.
         */
        const val ERROR_VIDEO_OVER_CELLULAR_TITLE = "error.videoOverCellular.title"

        const val ERROR_VIDEO_OVER_CELLULAR_MESSAGE = "error.videoOverCellular.message"
    }
}
