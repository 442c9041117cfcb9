/*
 * Brightcove video view that serves as both the app's VideoPlayer and its PlayerControls;
 * mediaControlsEnabled decides whether it carries a media controller. setMedia first asks the
 * offline catalog for a downloaded copy through OfflineVideoCallback, and otherwise builds a Video
 * from a stream in the playback info. It then publishes session metadata, starts playback and,
 * once per view, hooks source events that bind the ExoPlayer to the media session and attach
 * subtitles. A catch-all event listener installed in finishInitialization turns Brightcove events
 * into onPlayerStateChanged and onPlayerError calls, and its DID_PLAY case unlocks the text-track
 * queries, which read the video's captionSources property that addSubtitles fills.
 */
package tv.accedo.one.player.brightcove

import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.AttributeSet
import android.util.Pair
import android.util.Size
import android.view.KeyEvent
import android.view.View

import captions.ContentResolverCaptionSource

import com.maoritelevision.newsapp.R

import com.brightcove.player.captioning.BrightcoveCaptionFormat
import com.brightcove.player.captioning.LoadCaptionsService
import com.brightcove.player.controller.BrightcoveClosedCaptioningController
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent
import com.brightcove.player.edge.OfflineCatalog
import com.brightcove.player.event.Emits
import com.brightcove.player.event.Event
import com.brightcove.player.event.EventType
import com.brightcove.player.event.ListensFor
import com.brightcove.player.mediacontroller.BrightcoveMediaController
import com.brightcove.player.model.CuePoint
import com.brightcove.player.model.DeliveryType
import com.brightcove.player.model.Source
import com.brightcove.player.model.SourceCollection
import com.brightcove.player.model.Video
import com.brightcove.player.view.BrightcoveExoPlayerVideoView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ForwardingPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

import controls.PlayerControls

import java.io.File
import java.util.Locale

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

import logging.Logger

import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.Subtitle
import tv.accedo.one.core.model.content.VideoStream
import tv.accedo.one.core.plugins.interfaces.VideoAds
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

import utils.findStream
import utils.isNullOrEmpty
import utils.isSeekKey

/**
 * Lists the event types this view registers for, including the wildcard used by the catch-all
 * listener in finishInitialization; Emits covers the SEEKBAR_DRAGGING_STOP the view sends itself.
 */
@ListensFor(
    events = [
        "*",
        EventType.DID_SET_VIDEO,
        EventType.DID_SET_SOURCE,
        EventType.DID_HIDE_MEDIA_CONTROLS,
        EventType.DID_SHOW_MEDIA_CONTROLS,
        EventType.SEEKBAR_DRAGGING_PROGRESS,
        EventType.SEEKBAR_DRAGGING_STOP,
    ]
)
@Emits(events = [EventType.SEEKBAR_DRAGGING_STOP])
open class OneBrightcovePlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : BrightcoveExoPlayerVideoView(context, attrs, defStyleAttr),
    VideoPlayer,
    PlayerControls,
    VideoAds.AdListener {
    /**
     * Gates getTrackCount and getTracks; the first DID_PLAY event sets it true and nothing in this
     * class sets it back to false.
     */
    private var areAllSubtitlesReady: Boolean = false
    var currentContentItem: ContentItem? = null
    /**
     * Playback info of the media currently set; setMedia assigns it, clearMedia nulls it, and
     * getTracks and the DID_SET_SOURCE listener read its subtitles.
     */
    var currentPlaybackInfo: PlaybackDescriptor.PlaybackInfo? = null
    var currentVideoStream: VideoStream? = null
    /**
     * Decided in dispatchKeyEvent while the media controller is hidden or absent; only when true
     * does a key release go on to the trick-play seek.
     */
    var shouldSeekFirst: Boolean = false
    /**
     * Ad plugins this view listens to; a non-empty list also lets rewind and forward key releases
     * become direct seeks in dispatchKeyEvent.
     */
    private var videoAds: List<VideoAds>? = null
    /** Set once the first setMedia has added the source listeners, which serve every later call. */
    private var areSourceListenersAdded: Boolean = false
    /**
     * Receivers of the state and error callbacks built from Brightcove events, session play/pause
     * requests and setMedia failures; being a set, adding the same listener twice keeps one entry.
     */
    val playerListeners: MutableSet<VideoPlayer.Listener> = mutableSetOf()

    /**
     * Told whether the media controller is showing, through the show/hide listeners that enabling
     * media controls installs.
     */
    val controlsListeners: MutableSet<PlayerControls.ControlsListener> = mutableSetOf()

    /**
     * Checked in dispatchKeyEvent; setTrickPlayEnabled changes it together with the visibility of
     * the seek controls.
     */
    var isTrickplayEnabled: Boolean = true

    /**
     * Setting true installs a Brightcove controller with this app's skin and registers visibility
     * and seek-bar listeners on the base event emitter; setting false removes the controller. The
     * factory sets it right after construction, and the init block sets it from XML attributes.
     */
    var mediaControlsEnabled: Boolean = false
        get() = field
        set(value) {
            field = value
            if (value) {
                setMediaController(
                    BrightcoveMediaController(this, R.layout.brightcove_media_controller_skin)
                )

                super.addListener(EventType.DID_HIDE_MEDIA_CONTROLS) {
                    for (listener in controlsListeners) {
                        listener.onControllerVisibilityChanged(false)
                    }
                }
                super.addListener(EventType.DID_SHOW_MEDIA_CONTROLS) {
                    for (listener in controlsListeners) {
                        listener.onControllerVisibilityChanged(true)
                    }
                }

                super.addListener(EventType.SEEKBAR_DRAGGING_PROGRESS) {
                    // Outside touch mode, seek bar dragging is finished right away
                    if (!isInTouchMode) {
                        eventEmitter.emit(EventType.SEEKBAR_DRAGGING_STOP)
                    }
                }
            } else {
                // The cast makes the null argument pick the setMediaController overload that takes
                // a BrightcoveMediaController.
                setMediaController(null as BrightcoveMediaController?)
            }
        }

    /**
     * Created with its session already active; onAttachedToWindow and onDetachedFromWindow toggle
     * that flag later, and the DID_SET_SOURCE listener attaches the player and activates it again.
     */
    private val mediaSessionConnector: MediaSessionConnector =
        MediaSessionConnector(
            MediaSessionCompat(context, "accedo_media_session").apply { isActive = true }
        )

    /** The player that the media session controls: [player], with its play and pause requests reported. */
    private fun sessionPlayer(player: Player): Player = object : ForwardingPlayer(player) {
        override fun play() = dispatchSetPlayWhenReady(true) { super.play() }

        override fun pause() = dispatchSetPlayWhenReady(false) { super.pause() }

                // Play/pause requests coming through the media session are reported to the player listeners
                private fun dispatchSetPlayWhenReady(
                    playWhenReady: Boolean,
                    dispatch: () -> Unit,
                ) {
                    // Listeners hear the new play state before the wrapped player acts, always
                    // with STATE_READY whatever the real playback state is.
                    for (listener in playerListeners) {
                        listener.onPlayerStateChanged(playWhenReady, Player.STATE_READY)
                    }
                    dispatch()
                }
    }

    /**
     * Property initializers and this block run in declaration order, so mediaSessionConnector
     * exists here but catalog is not yet assigned. Without attributes finishInitialization is
     * called here directly; with attributes this block only reads mediaControlsEnabled, whose
     * setter then runs, defaulting to the current false.
     */
    init {
        if (attrs == null) {
            finishInitialization()
        } else {
            context.obtainStyledAttributes(
                attrs,
                R.styleable.OneBrightcovePlayerView,
                defStyleAttr,
                0
            )
                .let { typedArray ->
                    mediaControlsEnabled = typedArray.getBoolean(
                        R.styleable.OneBrightcovePlayerView_mediaControlsEnabled,
                        mediaControlsEnabled
                    )
                    typedArray.recycle()
                }
        }
    }

    /**
     * Offline lookups used by setMedia; downloaded files are placed in a brightcoveDownloads
     * folder under the app's files directory.
     */
    private val catalog: OfflineCatalog =
        OfflineCatalog.Builder(context, eventEmitter, "")
            .setBaseURL("https://edge.api.brightcove.com/playback/v1")
            .setDownloadFileCreator { File(context.filesDir, "brightcoveDownloads") }
            .build()

    /**
     * Appends one caption source per subtitle to whatever list the captionSources property already
     * holds, or to a new list, then stores the entries with non-null URIs back into the property.
     * Example: a video with one existing caption and two subtitles ends with three entries. The
     * same video object is returned.
     */
    internal fun addSubtitles(video: Video, subtitles: List<Subtitle>): Video {
        with(video) {
            val captionSources =
                (getProperties()["captionSources"] as? ArrayList<Pair<Uri?, BrightcoveCaptionFormat?>>)
                    ?: ArrayList()
            for (subtitle in subtitles) {
                captionSources.add(
                    Pair.create(
                        Uri.parse(subtitle.url),
                        BrightcoveCaptionFormat.createCaptionFormat(
                            subtitle.type.toMimeType(),
                            subtitle.languageCode,
                            subtitle.label
                        )
                    )
                )
            }

            properties["captionSources"] = captionSources.filter { it.first != null }
        }
        return video
    }

    /**
     * The cast only checks that the property is a List, not the element types; the result is null
     * when the property is missing or not a list.
     */
    private fun getClosedCaptions(video: Video): List<Pair<Uri, BrightcoveCaptionFormat>>? {
        return video.properties["captionSources"] as? List<Pair<Uri, BrightcoveCaptionFormat>>
    }

    // Replaces the controller's private caption loader through reflection
    private fun setCaptionService(
        controller: BrightcoveClosedCaptioningController,
        service: LoadCaptionsService,
    ) {
        // getDeclaredField throws NoSuchFieldException if the controller class has no field of
        // that name.
        BrightcoveClosedCaptioningController::class.java.getDeclaredField("loadCaptionsService")
            .let {
                it.isAccessible = true
                it.set(controller, service)
            }
    }

    override fun addListener(listener: PlayerControls.ControlsListener) {
        controlsListeners.add(listener)
    }

    override fun addListener(listener: VideoPlayer.Listener) {
        playerListeners.add(listener)
    }

    /**
     * Forgets the current media and empties the view's video list; player and controls listeners
     * and ad plugins stay registered.
     */
    override fun clearMedia() {
        currentPlaybackInfo = null
        currentVideoStream = null
        currentContentItem = null
        clear()
    }

    /**
     * The base class always handles the event first, and its result is returned unless a
     * trick-play seek takes over. A seek needs media controls enabled, shouldSeekFirst and trick
     * play on, an ACTION_UP event, a rewind or forward key and a non-empty ad list; it then moves
     * 10000 ms forward or 5000 ms back and returns true.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val parentResult = super.dispatchKeyEvent(event)

        if (!mediaControlsEnabled) {
            return parentResult
        }

        // shouldSeekFirst is only re-evaluated while the controller is hidden or missing, so keys
        // pressed while it shows keep the earlier decision.
        if (brightcoveMediaController == null || !brightcoveMediaController.isShowing) {
            shouldSeekFirst = isSeekKey(event)
        }

        if (event.action != KeyEvent.ACTION_UP || !shouldSeekFirst || !isTrickplayEnabled) {
            return parentResult
        }

        // Left, media rewind and L2 count as rewind; right, media fast-forward and R2 count as
        // forward.
        val isRewindButton = event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            event.keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
            event.keyCode == KeyEvent.KEYCODE_BUTTON_L2

        val isForwardButton = event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            event.keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
            event.keyCode == KeyEvent.KEYCODE_BUTTON_R2

        if (!isRewindButton && !isForwardButton) {
            return parentResult
        }

        if (isForwardButton) {
            if (!isNullOrEmpty(this.videoAds)) {
                // Example: at 42000 ms a forward key seeks to 52000 ms; the focus request then
                // runs later through the seek bar's message queue.
                seekTo(currentPosition + DEFAULT_SEEK_FORWARD_MS.toInt())
                brightcoveMediaController?.run {
                    brightcoveSeekBar?.post {
                        requestFocus()
                    }
                }
                return true
            }
        } else if (!isNullOrEmpty(this.videoAds)) {
            // Example: at 42000 ms a rewind key seeks to 37000 ms.
            seekTo(currentPosition - DEFAULT_SEEK_BACKWARD_MS.toInt())
            brightcoveMediaController?.run {
                brightcoveSeekBar?.post {
                    requestFocus()
                }
            }

            return true
        }

        return parentResult
    }

    /**
     * Runs the base setup, then swaps ContentResolverCaptionSource in as the captioning
     * controller's loader and registers the catch-all listener; being final, subclasses cannot
     * replace this wiring.
     */
    final override fun finishInitialization() {
        super.finishInitialization()

        // Injects own caption service
        setCaptionService(
            brightcoveClosedCaptioningController,
            ContentResolverCaptionSource(
                this.brightcoveClosedCaptioningController.eventEmitter,
                context.contentResolver
            )
        )
        // Every Brightcove event passes through here; events not named in the when are only
        // logged. Named events reach every player listener as a play-when-ready flag plus a Player
        // state.
        super.addListener("*") { event: Event ->
            Logger.debug("BrightCove event = ${event.type}, prop: ${event.properties}")

            if (event.type == EventType.DID_PLAY) {
                areAllSubtitlesReady = true
            }

            // The when sits inside the loop, so each branch runs once per listener.
            for (listener in playerListeners) {
                when (event.type) {
                    EventType.DID_PAUSE,
                    EventType.DID_STOP,
                    -> {
                        listener.onPlayerStateChanged(
                            false,
                            Player.STATE_READY
                        )
                    }

                    EventType.BUFFERING_STARTED -> {
                        listener.onPlayerStateChanged(
                            true,
                            Player.STATE_BUFFERING
                        )
                    }

                    EventType.BUFFERING_COMPLETED,
                    EventType.DID_RESUME_CONTENT,
                    EventType.READY_TO_PLAY,
                    EventType.DID_PLAY,
                    -> {
                        listener.onPlayerStateChanged(
                            true,
                            Player.STATE_READY
                        )
                    }

                    EventType.SEEK_TO -> {
                        // Seeking
                        listener.onPlayerStateChanged(
                            true,
                            5
                        )
                    }

                    EventType.DID_SEEK_TO -> {
                        // Seek completed
                        listener.onPlayerStateChanged(
                            true,
                            6
                        )
                    }

                    // The view's video list is cleared before the listener hears STATE_ENDED with
                    // play-when-ready false.
                    EventType.COMPLETED -> {
                        this.clear()
                        listener.onPlayerStateChanged(
                            false,
                            Player.STATE_ENDED
                        )
                    }

                    EventType.ERROR -> {
                        listener.onPlayerStateChanged(
                            false,
                            Player.STATE_IDLE
                        )

                        // The message is null when the event has no properties or no errorMessage
                        // entry; the RuntimeException is delivered either way.
                        val error =
                            event.properties?.let { it["errorMessage"] }?.toString()
                        listener.onPlayerError(RuntimeException(error))
                    }
                }
            }
        }
    }

    /**
     * ExoPlayer reports bitrate in bits per second, so dividing by 1000 gives kbps, e.g. 2500000
     * becomes 2500. Format.NO_VALUE (-1) divides to 0, and a display that is not ExoPlayer-based
     * or has no video format also gives 0.
     */
    override val averageBitrate: Long get() {
        return (videoDisplay as? ExoPlayerVideoDisplayComponent?)?.videoFormat?.let {
            it.averageBitrate.toLong() / 1000L
        } ?: 0L
    }

    /**
     * Same conversion as averageBitrate, applied to the format's bitrate field.
     */
    override val bitrate: Long get() {
        return (videoDisplay as? ExoPlayerVideoDisplayComponent?)?.videoFormat?.let {
            it.bitrate.toLong() / 1000L
        } ?: 0L
    }

    override val contentItem: ContentItem? get() = currentContentItem

    /**
     * 0 only when no ExoPlayer video format is available; any value the format holds passes
     * through unchanged.
     */
    override val frameRate: Float get() =
        (videoDisplay as? ExoPlayerVideoDisplayComponent?)?.videoFormat?.let { it.frameRate }
            ?: 0F

    /**
     * Matches the 3000 ms show timeout onAdEvent gives the controller when no ad is playing.
     */
    override val hideTimeout: Long get() {
        return 3000L
    }

    /**
     * A copy, so callers can iterate while listeners are added or removed.
     */
    fun getListeners(): List<VideoPlayer.Listener> = playerListeners.toList()

    override val maxScaleFactor: Float get() = 1F

    override val mediaSession: MediaSessionCompat get() {
        return mediaSessionConnector.mediaSession
    }

    override val name get() = "Brightcove Player"

    override val playbackInfo get() = currentPlaybackInfo

    /**
     * Returns -1 for non-text types, no current video, a video without captions or captioning
     * switched off. Otherwise the language comes from the captioning_locale preference, falling
     * back to the device language, and the result is the index of the first caption in that
     * language, or -1. Example: preference fr with captions en, fr gives 1.
     */
    override fun getSelectedTrack(trackType: Int): Int {
        if (trackType != C.TRACK_TYPE_TEXT ||
            currentVideo == null ||
            !closedCaptioningController.checkIfCaptionsExist(currentVideo) ||
            !closedCaptioningController.isCaptioningEnabled
        ) {
            return -1
        }

        val preferredLocale = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("captioning_locale", Locale.getDefault().language)

        return currentVideo?.let {
            // This return leaves getSelectedTrack directly, so the outer ?: -1 only applies when
            // currentVideo is null.
            return getClosedCaptions(it)?.indexOfFirst { it.second.language() == preferredLocale }
                ?: -1
        } ?: -1
    }

    override val size: Size get() {
        return Size(width, height)
    }

    /**
     * Number of caption sources on the current video, but 0 for non-text types and until the first
     * DID_PLAY; its indices line up with getTracks and getSelectedTrack.
     */
    override fun getTrackCount(trackType: Int): Int {
        if (trackType != C.TRACK_TYPE_TEXT || !areAllSubtitlesReady) {
            return 0
        }

        return currentVideo?.let { getClosedCaptions(it)?.size ?: 0 } ?: 0
    }

    /**
     * Builds one TrackFormat per caption source in captionSources order, with id "index/<n>" and
     * the language upper-cased; the matching Subtitle is found by comparing its url with the
     * caption URI string. Non-text types and the time before the first DID_PLAY both give an empty
     * list.
     */
    override fun getTracks(trackType: Int): List<VideoPlayer.TrackFormat> {
        val tracks: MutableList<VideoPlayer.TrackFormat> = mutableListOf()

        if (trackType != C.TRACK_TYPE_TEXT) {
            return tracks.toList()
        }

        if (!areAllSubtitlesReady) {
            return emptyList()
        }

        currentVideo?.let {
            getClosedCaptions(it)?.forEachIndexed { index: Int, pair: Pair<Uri, BrightcoveCaptionFormat> ->
                val subtitle =
                    currentPlaybackInfo?.subtitles?.firstOrNull { subtitle2 ->
                        subtitle2.url == pair.first.toString()
                    }

                // The caption's label is used unless it equals its language code, then the
                // subtitle's label, then an empty string; e.g. label en with language en takes the
                // subtitle's label, such as English. The type falls back the same way.
                tracks.add(
                    VideoPlayer.TrackFormat(
                        index,
                        "index/" + index,
                        trackType,
                        pair.second.language().uppercase(),
                        (if (pair.second.label() == pair.second.language()) null else pair.second.label())
                            ?: subtitle?.label ?: "",
                        pair.second.type() ?: subtitle?.type?.toMimeType() ?: "",
                        pair.second,
                        subtitle
                    )
                )
            }
        }

        return tracks.toList()
    }

    override val version: String get() = "6.17.3"

    override val videoStream get() = currentVideoStream

    override val view get() = this

    fun getWindowStartTimeMs(): Int {
        return 0
    }

    /**
     * Acts only on the Brightcove controller, so it does nothing while media controls are
     * disabled.
     */
    override fun hide() {
        brightcoveMediaController?.hide()
    }

    override val isLive: Boolean get() {
        return (videoDisplay as? ExoPlayerVideoDisplayComponent?)?.isLive ?: false
    }

    /**
     * While an ad plays the controller is hidden with a 1 ms timeout; otherwise it is shown with a
     * 3000 ms timeout.
     */
    override fun onAdEvent(
        videoAds: VideoAds,
        event: VideoAds.AdEvent,
        adInfo: VideoAds.AdInfo,
    ) {
        if (!videoAds.isAdPlaying) {
            brightcoveMediaController?.setShowHideTimeout(3000)
            brightcoveMediaController?.show()
        } else {
            brightcoveMediaController?.setShowHideTimeout(1)
            brightcoveMediaController?.hide()
        }
    }

    /**
     * The session is active while the view is attached; only the DID_SET_SOURCE listener activates
     * it at other times.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mediaSessionConnector.mediaSession.isActive = true
    }

    override fun onCuePointsChanged(cuePoints: List<Int>) {
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mediaSessionConnector.mediaSession.isActive = false
    }

    override fun removeListener(listener: PlayerControls.ControlsListener) {
        controlsListeners.remove(listener)
    }

    override fun removeListener(listener: VideoPlayer.Listener) {
        playerListeners.remove(listener)
    }

    override fun setControlsProperties(element: JsonElement) {
    }

    /**
     * Loads media asynchronously: after the offline lookup resumes, either the offline copy is
     * already in the view or a stream is chosen and turned into a Video by buildVideo. The info,
     * stream and item are then stored, session metadata is published and playback starts when play
     * is true.
     */
    override fun setMedia(
        playbackInfo: PlaybackDescriptor.PlaybackInfo,
        item: ContentItem?,
        play: Boolean,
        startPositionMs: Long,
        callback: VideoAds.Callback?,
    ) {
        // Runs on GlobalScope's main-thread dispatch, so setMedia returns before any media is loaded.
        GlobalScope.launch(Dispatchers.Main) {
            // suspendCoroutine pauses the coroutine until OfflineVideoCallback resumes it, with
            // true only for an offline copy.
            val hasOfflineMedia = suspendCoroutine { continuation ->
                catalog.findOfflineVideoById(
                    item?.id ?: "",
                    OfflineVideoCallback(this@OneBrightcovePlayerView, playbackInfo, continuation)
                )
            }
            if (!hasOfflineMedia) {
                // Stream types are passed in the order DASH, HLS, MP4; when findStream returns
                // null every player listener gets an error and the media is cleared before
                // returning.
                val videoStream = playbackInfo.findStream(
                    listOf(
                        VideoStream.StreamType.DASH,
                        VideoStream.StreamType.HLS,
                        VideoStream.ContainerType.MP4,
                    )
                )
                if (videoStream == null) {
                    this@OneBrightcovePlayerView.playerListeners.forEach {
                        it.onPlayerError(IllegalArgumentException("No supported streams inside PlaybackInfo object. Not starting playback."))
                    }
                    this@OneBrightcovePlayerView.clearMedia()

                    return@launch
                }
                val video = buildVideo(videoStream, item)
                this@OneBrightcovePlayerView.clear()
                this@OneBrightcovePlayerView.add(video)
            }
            // These assignments run for offline and online media alike; the stream is looked up
            // again so the offline path also records one.
            this@OneBrightcovePlayerView.currentPlaybackInfo = playbackInfo

            this@OneBrightcovePlayerView.currentVideoStream = playbackInfo.findStream(
                listOf(
                    VideoStream.StreamType.DASH,
                    VideoStream.StreamType.HLS,
                    VideoStream.ContainerType.MP4
                )
            )
            this@OneBrightcovePlayerView.currentContentItem = item
            // METADATA_KEY_DURATION is in milliseconds, so videoDuration is multiplied by 1000,
            // e.g. 90 becomes 90000; without an item every string is null and the duration 0.
            mediaSessionConnector.mediaSession.setMetadata(
                MediaMetadataCompat
                    .Builder()
                    .putString(
                        MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                        item?.id
                    )
                    .putString(
                        MediaMetadataCompat.METADATA_KEY_TITLE,
                        item?.title
                    )
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item?.title)
                    .putString(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION,
                        item?.description
                    )
                    .putLong(
                        MediaMetadataCompat.METADATA_KEY_DURATION,
                        item?.videoDuration?.toLong()?.times(1_000) ?: 0L
                    )
                    .build()
            )

            // The seek follows start, with the position converted to Int; a start position of 0 or
            // less keeps the default start point.
            if (play) {
                start()

                if (startPositionMs > 0) {
                    seekTo(startPositionMs.toInt())
                }
            }

            if (areSourceListenersAdded) {
                return@launch
            }
            areSourceListenersAdded = true

            // On each new source the session is bound to the ExoPlayer wrapped by sessionPlayer,
            // or to null when the display is not ExoPlayer-based, and reactivated; online videos
            // then get the current playback info's subtitles appended.
            super.addListener(EventType.DID_SET_SOURCE) {
                mediaSessionConnector.setPlayer(
                    (videoDisplay as? ExoPlayerVideoDisplayComponent?)
                        ?.exoPlayer?.let(::sessionPlayer)
                )

                mediaSessionConnector.mediaSession.isActive = true

                // The current media's subtitles; an offline copy got them from its callback.
                currentVideo.takeIf { !it.isOfflineCopy }?.let { video ->
                    currentPlaybackInfo?.let { info -> addSubtitles(video, info.subtitles) }
                }
            }

            // Posting defers the call to a later main-thread message, after the current event
            // dispatch, so each new video starts with captions switched off.
            super.addListener(EventType.DID_SET_VIDEO) {
                post {
                    setSelectedTrack(C.TRACK_TYPE_TEXT, -1)
                }
            }
        }
    }

    /**
     * Replaces earlier providers with one CustomActionAdapter per action; an empty list leaves
     * none.
     */
    override fun setMediaSessionCustomActions(actions: List<VideoPlayer.CustomAction>) {
        mediaSessionConnector.setCustomActionProviders(
            *actions.map { CustomActionAdapter(it) }.toTypedArray()
        )
    }

    override fun setMediaVolume(volume: Float) {
        // The volume travels to the Brightcove emitter as a SET_VOLUME event with a volume
        // property; nothing happens if the emitter is null.
        eventEmitter?.emit(EventType.SET_VOLUME, mapOf("volume" to volume))
    }

    /**
     * Parses the config as BrightcoveProperties, skipping unknown keys, and applies only its
     * analytics part: the account is always set, source and destination only when non-empty.
     * Malformed JSON or any other exception is logged along with the whole config and otherwise
     * ignored.
     */
    override fun setPlayerConfiguration(playerConfig: String) {
        try {
            Json { ignoreUnknownKeys = true }
                .decodeFromString(BrightcoveProperties.serializer(), playerConfig)
                .analytics?.let {
                    analytics.setAccount(it.accountId)
                    if (it.source.isNotEmpty()) {
                        analytics.setSource(it.source)
                    }
                    if (it.destination.isNotEmpty()) {
                        analytics.setDestination(it.destination)
                    }
                }
        } catch (e: Exception) {
            Logger.error("PlayerConfig is invalid format. Failed to extract analyticsAccountId.\n$playerConfig")
        }
    }

    /**
     * Non-text types are ignored. Index -1 switches captions off and clears the locale; any other
     * index n selects caption n + 1 on the controller, so track 0 becomes 1.
     */
    override fun setSelectedTrack(trackType: Int, trackIndex: Int) {
        if (trackType != C.TRACK_TYPE_TEXT) {
            return
        }

        if (trackIndex == -1) {
            closedCaptioningController.saveClosedCaptioningState(false)
            closedCaptioningController.setLocaleCode(null)
        } else {
            closedCaptioningController.selectCaptions(trackIndex + 1)
        }
    }

    override fun setTrickPlayEnabled(enabled: Boolean) {
        isTrickplayEnabled = enabled
        // Rewind and fast-forward use GONE and leave the layout, while the seek bar uses INVISIBLE
        // and keeps its space.
        val visibility = if (enabled) View.VISIBLE else View.GONE
        brightcoveMediaController?.findViewById<View>(R.id.rewind)?.visibility = visibility
        brightcoveMediaController?.findViewById<View>(R.id.fast_forward)?.visibility = visibility
        brightcoveMediaController?.findViewById<View>(R.id.seek_bar)?.visibility =
            if (enabled) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Detaches this view from the old ad plugins before attaching it to the new ones; null leaves
     * it attached to none.
     */
    override fun setVideoAds(videoAds: List<VideoAds>?) {
        this.videoAds?.forEach { it.removeAdListener(this@OneBrightcovePlayerView) }
        this.videoAds = videoAds
        this.videoAds?.forEach { it.addAdListener(this@OneBrightcovePlayerView) }
    }

    /**
     * Only this same instance is accepted, and then nothing changes.
     */
    override fun setVideoPlayer(player: VideoPlayer) {
        if (player != this) {
            throw UnsupportedOperationException(
                "OneBrightcovePlayerView does not support setting a different player, as it is already a Player itself."
            )
        }
    }

    override fun show() {
        brightcoveMediaController?.show()
    }

    companion object {
        /**
         * createPlayer and createControls each return a new view, without and with the Brightcove
         * media controller.
         */
        object FACTORY : VideoPlayer.PlayerFactory, PlayerControls.ControlsFactory {
            override fun createPlayer(context: Context): VideoPlayer {
                return OneBrightcovePlayerView(context).apply {
                    mediaControlsEnabled = false
                }
            }

            override fun createControls(context: Context): PlayerControls {
                return OneBrightcovePlayerView(context).apply {
                    mediaControlsEnabled = true
                }
            }
        }

        /** Default seek backward increment. */
        const val DEFAULT_SEEK_BACKWARD_MS = 5000L

        /** Default seek forward increment. */
        const val DEFAULT_SEEK_FORWARD_MS = 10000L

        /** The Brightcove video of this stream of [item], as [buildVideo] makes it. */
        fun VideoStream.toBrightcoveVideo(item: ContentItem?): Video = buildVideo(this, item)

        /**
         * Picks the delivery type by stream type before container, e.g. an HLS stream in an MP4
         * container becomes HLS. With a Widevine DRM entry the Video is built by hand with key
         * systems and license headers, otherwise Video.createVideo is used; either way the item's
         * id, title and description are set, null when item is null.
         */
        fun buildVideo(videoStream: VideoStream, item: ContentItem?): Video {
            val deliveryType = when {
                videoStream.streamType == VideoStream.StreamType.DASH -> DeliveryType.DASH
                videoStream.streamType == VideoStream.StreamType.HLS -> DeliveryType.HLS
                videoStream.containerType == VideoStream.ContainerType.MP4 -> DeliveryType.MP4
                else -> DeliveryType.UNKNOWN
            }

            // Only the first entry typed WIDEVINE is used; other DRM entries are ignored.
            val drm = videoStream.drms.firstOrNull { it.type == "WIDEVINE" }

            return if (drm != null) {
                val source = Source(videoStream.url, deliveryType)

                val keySystemProperties =
                    mapOf("com.widevine.alpha" to mapOf("license_url" to drm.licenseUrl))
                source.properties["key_systems"] = keySystemProperties

                val sourceCollections =
                    setOf(SourceCollection(source, deliveryType))

                // Headers sharing a name overwrite each other, the last one in licenseTokenHeaders
                // winning.
                val headers = HashMap<String, String>()
                drm.licenseTokenHeaders.forEach {
                    headers[it.name] = it.value
                }

                val properties: MutableMap<String, Any> = HashMap()

                properties["projectionFormat"] = Video.ProjectionFormat.NORMAL
                properties["widevineHeaders"] = headers
                properties["odrmPlaybackAllowed"] = true

                Video(
                    properties,
                    sourceCollections,
                    ArrayList<CuePoint?>()
                )
            } else {
                Video.createVideo(videoStream.url, deliveryType)
            }.apply {
                properties["id"] = item?.id
                properties["name"] = item?.title
                properties["description"] = item?.description
            }
        }
    }
}
