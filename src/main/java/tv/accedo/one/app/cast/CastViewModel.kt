package tv.accedo.one.app.cast

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.Status
import datastore.UserDataStore
import il.ContinuationWrapper
import il.isRunningOnTv
import kl.Result
import kl.ServiceVariationFactory
import kotlinx.coroutines.launch
import logging.Logger
import kotlinx.coroutines.suspendCancellableCoroutine
import ol.ConfigRepository
import ol.PlaybackFetcher
import ol.PlaybackRepository
import repository.ContentRepository
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.config.Cast
import yj.CastUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class CastViewModel(
  application: Application,
  private val configRepository: ConfigRepository,
  val contentRepository: ContentRepository,
  val playbackRepository: PlaybackRepository,
  val userDataStore: UserDataStore,
  val serviceVariationFactory: ServiceVariationFactory,
) : AndroidViewModel(application) {

  private var lifecycleOwner: LifecycleOwner? = null

  private var mediaInfo: MediaInfo? = null
  private var startPosition: Long = 0
  private var playWhenReady: Boolean = true

  private var castContext: CastContext? = null
  private var handshakeComplete: Boolean = false

  /**
   * A single thread runs the shared CastContext initialization work.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  private var castStateListener = CastStateListener { state -> onCastStateChanged(state) }

  /**
   * Starts at UNKNOWN so observers always receive a value before setup runs.
   */
  private var mutableResult = MutableLiveData<CastResult>(CastResult.StateResult(CastResult.State.UNKNOWN))
  private val resultLiveData: LiveData<CastResult> = mutableResult

  /**
   * Returns the associated LiveData for the result of the current cast operations.
   *
   * @return LiveData<Result>
   */
  fun getResultLiveData(): LiveData<CastResult> {
    return resultLiveData
  }

  /**
   * Returns whether the cast is connected or connecting.
   *
   * @return Boolean
   */
  fun isCastConnected(): Boolean {
    val castState = castContext?.castState
    return castState == CastState.CONNECTED || castState == CastState.CONNECTING
  }

  /**
   * Returns the configuration is enabled and available for the current device.
   *
   * @return Boolean
   */
  fun isCastAvailable(): Boolean {
    // Cast needs the "google" config enabled, a non-TV device and an available cast service; all
    // three must hold.
    return findCastConfig()?.enabled == true
      && !getApplicationContext().isRunningOnTv() // Disable Cast on TV devices.
      && CastUtils.isCastServiceAvailable(getApplicationContext())
  }

  /**
   * Returns if the introduction overlay is enabled.
   *
   * @return Boolean
   */
  fun isIntroductionOverlayEnabled(): Boolean {
    return findCastConfig()?.properties?.introductionOverlayEnabled ?: false
  }

  /**
   * Sets the mediaInfo to be cast.
   *
   * @param mediaInfo The mediaInfo to be played
   * @param startPosition The position from which playback should start relative to
   *        the start of the media.
   * @param playWhenReady Whether playback should proceed when media is loaded.
   */
  fun setMedia(mediaInfo: MediaInfo, startPosition: Long = 0, playWhenReady: Boolean = true) {
    this.mediaInfo = mediaInfo
    this.startPosition = startPosition
    this.playWhenReady = playWhenReady
  }

  /**
   * Sets the video for the cast instance:
   * - Checks that the cast handshake is completed and the cast is connected, fetches the media
   * details afterwards and starts the remote media load.
   *
   * @param videoId Identifier of the video to be cast.
   * @param itemType The type of the item.
   * @param itemSearchParams The search parameters of the item.
   */
  fun setVideo(videoId: String, itemType: String, itemSearchParams: ItemSearchParams) = viewModelScope.launch {
    // Fails early without fetching when the handshake has not completed; a missing connection
    // instead returns silently with no state emitted.
    if (!handshakeComplete) {
      Logger.warn("Setting video is not possible at the moment, handshake is not completed.")
      mutableResult.value = CastResult.Failure(
        state = CastResult.State.HANDSHAKE_FAILED,
        error = Throwable("Handshake is not completed.")
      )
      return@launch
    }

    // cast() repeats both checks because the connection may drop while the descriptor is fetched.
    if (!isCastConnected()) {
      Logger.warn("Setting video is not possible at the moment, cast is not connected.")
      return@launch
    }

    Logger.debug("Fetching playback descriptor for: $videoId.")
    mutableResult.value = CastResult.StateResult(CastResult.State.PLAYBACK_DESCRIPTOR_FETCHING)
    val playbackDescriptorResult = PlaybackFetcher.fetch(
      contentRepository,
      playbackRepository,
      videoId,
      itemType,
      itemSearchParams
    )

    if (playbackDescriptorResult is Result.Success) {
      val playbackDescriptor = playbackDescriptorResult.value
      val mediaInfo = CastUtils.createMediaInfo(
        playbackDescriptor = playbackDescriptor,
        context = getApplicationContext(),
        preferredLanguageTag = userDataStore.language,
        forStoringPurposes = false
      )
      setMedia(mediaInfo)
      Logger.debug("Playback details has successfully been fetched.")

      mutableResult.value = CastResult.StateResult(CastResult.State.PLAYBACK_DESCRIPTOR_FETCHED)
      cast()
    } else if (playbackDescriptorResult is Result.Error) {
      Logger.error(playbackDescriptorResult.error, "Fetching playback details has failed.")
      mutableResult.value = CastResult.Failure(
        state = CastResult.State.PLAYBACK_DESCRIPTOR_FAILED,
        error = playbackDescriptorResult.error
      )
    }
  }

  /**
   * Sets up the cast framework by:
   * - Checks that cast is available and enabled for the device, if it is not it emits an unknown state.
   * - Initiates the [CastContext].
   *
   * @param lifecycleOwner The LifecycleOwner where the cast is run.
   */
  fun setupCast(lifecycleOwner: LifecycleOwner) {
    if (!isCastAvailable()) {
      Logger.debug("Cast is not enabled, or the CastService is not available on the device.")
      mutableResult.value = CastResult.StateResult(CastResult.State.UNKNOWN)
      return
    }

    var context = castContext

    if (context == null) {
      try {
        Logger.debug("Setup cast context.")
        mutableResult.value = CastResult.StateResult(
          state = CastResult.State.SETUP
        )

        // An unfinished initialization is waited for: the setup runs again once it has succeeded.
        // A failure surfaces here as IllegalStateException and leaves castContext null, so the
        // next setupCast call retries.
        val task = CastContext.getSharedInstance(getApplicationContext(), executor)
        if (!task.isComplete) {
          task.addOnCompleteListener {
            if (it.isSuccessful) setupCast(lifecycleOwner)
            else mutableResult.value = CastResult.Failure(CastResult.State.SETUP_FAILED, it.exception ?: Throwable("Canceled."))
          }
          return
        }
        context = task.result
        // The listener is added only when the context is first obtained, so repeated setupCast
        // calls do not register it twice.
        context.addCastStateListener(castStateListener)
      } catch (e: IllegalStateException) {
        Logger.error(e, "Cast setup has failed.")

        mutableResult.value = CastResult.Failure(
          state = CastResult.State.SETUP_FAILED,
          error = e
        )
        return
      }
    }

    // The lifecycle owner is replaced on every setup, so the handshake checks the most recent
    // owner's state.
    this.castContext = context
    this.lifecycleOwner = lifecycleOwner

    // No CONNECTED state change may follow if the session was already up, so the handshake is
    // started directly here.
    if (isCastConnected()) {
      // The cast may already be connected when the setup is done.
      Logger.debug("Setup done. Initial state shows that cast is already connected. Starting the handshake immediately.")
      mutableResult.value = CastResult.StateResult(
        state = CastResult.State.CONNECTED
      )
      handshake()
    } else {
      Logger.debug("Setup done. Waiting for connection...")
    }
  }

  /**
   * Triggers the remote load of the media and clears the media afterwards.
   *
   * @see MediaLoadRequestData
   */
  private fun cast() = viewModelScope.launch {
    // Copied to a local so the null check holds even if clearMedia runs while loading suspends.
    val mediaInfo = this@CastViewModel.mediaInfo // Maybe null, always check!

    if (mediaInfo == null) {
      Logger.debug("Preparing cast has stopped. No media.")
      mutableResult.value = CastResult.Failure(
        state = CastResult.State.WAITING_FOR_MEDIA,
        error = Throwable("No media.")
      )
      return@launch
    }

    if (!handshakeComplete) {
      Logger.warn("Preparing cast is not possible at the moment, handshake is not completed.")
      mutableResult.value = CastResult.Failure(
        state = CastResult.State.HANDSHAKE_FAILED,
        error = Throwable("Handshake is not completed.")
      )
      return@launch
    }

    if (!isCastConnected()) {
      Logger.warn("Preparing cast is not possible at the moment, cast is not connected.")
      return@launch
    }

    // Missing session or media client ends the attempt without a failure state and without
    // clearing the media.
    val castSession = castContext?.sessionManager?.currentCastSession

    if (castSession == null) {
      Logger.warn("Loading remote media has failed. No active cast session.")
      return@launch
    }

    val remoteMediaClient = castSession.remoteMediaClient

    if (remoteMediaClient == null) {
      Logger.warn("Loading remote media has failed. Remote media client is not available.")
      return@launch
    }

    Logger.debug("Loading remote media.")
    mutableResult.value = CastResult.StateResult(
      state = CastResult.State.REMOTE_MEDIA_LOADING
    )

    try {
      // Suspends until the receiver reports a media session or a media error; the Boolean can only
      // come back true here, so the else branch below is reached only if that changes.
      val remoteMediaLoaded: Boolean = suspendCancellableCoroutine { continuation ->
        val continuationWrapper = ContinuationWrapper(continuation)
        val callback = object : RemoteMediaClient.Callback() {
          override fun onMediaError(error: MediaError) {
            remoteMediaClient.unregisterCallback(this)
            continuationWrapper.resumeWithException(Exception(error.reason))
          }

          override fun onStatusUpdated() {
            // Resumes once the session is up and the media session is available.
            if ((castSession.isConnected || castSession.isConnecting) && remoteMediaClient.hasMediaSession()) {
              remoteMediaClient.unregisterCallback(this)
              continuationWrapper.resume(true)
            }
          }
        }
        remoteMediaClient.registerCallback(callback)
        continuation.invokeOnCancellation { remoteMediaClient.unregisterCallback(callback) }
        // Load is issued after the callback is registered so that no early status update or error
        // is missed.
        remoteMediaClient.load(
          MediaLoadRequestData.Builder()
            .setMediaInfo(mediaInfo)
            .setCurrentTime(startPosition)
            .setAutoplay(playWhenReady)
            .build()
        )
      }

      if (remoteMediaLoaded) {
        Logger.debug("Remote media loaded on '${castSession.castDevice?.friendlyName}'.")
        mutableResult.value = CastResult.StateResult(
          state = CastResult.State.REMOTE_MEDIA_LOADED
        )
      } else {
        Logger.warn("Unknown error during remote media loading.")
        mutableResult.value = CastResult.Failure(
          state = CastResult.State.REMOTE_MEDIA_FAILED
        )
      }
    } catch (error: Exception) {
      Logger.error(error, "Error during remote media loading on device ${castSession.castDevice?.friendlyName ?: null}.")
      mutableResult.value = CastResult.Failure(
        state = CastResult.State.REMOTE_MEDIA_FAILED,
        error = error
      )
    }

    // Runs after both success and failure, so a failed load is not retried automatically with the
    // same media.
    clearMedia()
  }

  /**
   * Clears media info and resets its playback parameters.
   */
  fun clearMedia() {
    this.mediaInfo = null
    this.startPosition = 0
    this.playWhenReady = true
  }

  //
  // Private methods
  //

  /**
   * Handles cast state changes.
   *
   * @param castState The updated cast state can be
   * - NO_DEVICES_AVAILABLE
   * - NOT_CONNECTED
   * - CONNECTING
   * - CONNECTED
   */
  private fun onCastStateChanged(castState: Int) {
    when (castState) {
      // With no devices the introductory overlay is requested; NOT_CONNECTED and CONNECTING emit
      // nothing.
      CastState.NO_DEVICES_AVAILABLE -> {
        Logger.debug("No available devices.")
        mutableResult.value = CastResult.StateResult(
          state = CastResult.State.SHOW_INTRODUCTORY_OVERLAY
        )
      }
      CastState.NOT_CONNECTED -> {
        Logger.debug("Device disconnected.")
      }
      CastState.CONNECTED -> {
        Logger.debug("Cast receiver now is connected. Starting the handshake.")
        mutableResult.value = CastResult.StateResult(
          state = CastResult.State.CONNECTED
        )
        handshake()
      }
    }
  }

  /**
   * Removes the cast state listener when this view model is cleared.
   */
  public override fun onCleared() {
    // The listener is removed and the executor's thread ended; the shared CastContext itself
    // outlives this view model.
    castContext?.removeCastStateListener(castStateListener)
    executor.shutdown()
  }

  /**
   * Triggers the handshake session by sending the init message on the configured channel.
   */
  private fun handshake() = viewModelScope.launch {
    // A handshake is only sent while the owner is at least RESUMED; otherwise the flag is reset
    // and no result is emitted, so a later CONNECTED state change must trigger it again.
    val hasOwnerResumed = lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true

    if (!hasOwnerResumed) {
      Logger.info("Starting a handshake is not possible at the moment. LifecycleOwner is not in resumed state.")
      handshakeComplete = false
      return@launch
    }

    val castSession = castContext?.sessionManager?.currentCastSession
    if (castSession == null) {
      Logger.warn("Sending handshake has failed due to the empty cast session.")
      handshakeComplete = false
      mutableResult.value = CastResult.Failure(
        state = CastResult.State.HANDSHAKE_FAILED,
        error = Throwable("There is no active cast session.")
      )
      return@launch
    }

    // The config's channel is the message namespace; without it no handshake can be sent and the
    // flag stays false.
    val castNamespace = findCastConfig()?.properties?.channel
    if (castNamespace == null) {
      Logger.warn("Sending handshake has failed due to the missing channel config.")
      handshakeComplete = false
      mutableResult.value = CastResult.Failure(
        state = CastResult.State.HANDSHAKE_FAILED,
        error = Throwable("Missing channel information.")
      )
      return@launch
    }

    // A blank orgHash in the cast config counts as absent, so the service variation value is used
    // instead of sending an empty hash.
    val orgHash = findCastConfig()?.properties?.orgHash?.ifBlank { null } ?: serviceVariationFactory.orgHash
    val apiHash = findCastConfig()?.properties?.apiHash?.ifBlank { null } ?: serviceVariationFactory.apiHash
    val payload = buildJsonObject {
      put("type", "init")
      putJsonObject("data") {
        put("orgHash", orgHash)
        put("apiHash", apiHash)
      }
    }.toString()

    try {
      val handShakeResult: Status = suspendCancellableCoroutine { continuation ->
        val continuationWrapper = ContinuationWrapper(continuation)
        castSession
          .sendMessage(castNamespace, payload)
          .setResultCallback { status: Status ->
            Logger.info("Handshake status code: ${status.statusCode}")
            continuationWrapper.resume(status)
          }
      }

      // Only a successful status completes the handshake; a failed or canceled one is reported
      // as HANDSHAKE_FAILED and leaves cast() refusing to load.
      Logger.debug("Handshake was answered.")
      handshakeComplete = handShakeResult.isSuccess

      mutableResult.value = CastResult.StateResult(
        resolveHandshakeState(status = handShakeResult)
      )
    } catch (exception: Exception) {
      Logger.error(exception, "Error during handshake with sending message: $payload")
      handshakeComplete = false

      mutableResult.value = CastResult.Failure(
        state = CastResult.State.HANDSHAKE_FAILED,
        error = exception
      )
      return@launch
    }

    // Media set before the handshake finished is cast now; cast() clears it afterwards, so it is
    // loaded at most once.
    if (mediaInfo != null) {
      Logger.debug("Available media waiting for play, starting the cast: ${mediaInfo?.getMetadata()?.getString(MediaMetadata.KEY_TITLE)}.")
      cast()
    }
  }

  /**
   * Resolves and returns cast handshake state by status
   *
   * @return [CastResult.State]
   */
  private fun resolveHandshakeState(status: Status): CastResult.State {
    // Only a successful status maps to HANDSHAKE_COMPLETED; canceled, interrupted and all other
    // statuses map to HANDSHAKE_FAILED.
    return if (status.isSuccess) CastResult.State.HANDSHAKE_COMPLETED
    else if (status.isCanceled) CastResult.State.HANDSHAKE_FAILED
    else if (status.isInterrupted) CastResult.State.HANDSHAKE_FAILED
    else CastResult.State.HANDSHAKE_FAILED
  }

  /**
   * Returns whether a cast context exists and devices are available.
   *
   * @return Boolean
   */
  fun isCastReady(): Boolean {
    val castContext = this.castContext
    val existingCastState = castContext?.castState

    // Any cast state other than NO_DEVICES_AVAILABLE counts as ready, including NOT_CONNECTED.
    return !(castContext == null || existingCastState == CastState.NO_DEVICES_AVAILABLE)
  }

  /**
   * Returns the session manager of the cast context.
   *
   * @return SessionManager|null
   */
  fun getCastSession(): SessionManager? {
    return castContext?.sessionManager
  }

  /**
   * Returns the Google `Cast` configuration.
   *
   * @return Cast|null
   */
  private fun findCastConfig(): Cast? {
    // Only the entry keyed "google" is used; if none exists every config lookup returns null.
    return configRepository.config.features.cast.find { it.key == "google" }
  }

  /**
   * @return Context
   */
  private fun getApplicationContext(): Context {
    return getApplication<Application>().applicationContext
  }

  /**
   * CastResult is the generalization for all remote cast calls and its following events:
   * - Setup
   * - Connection
   * - Handshake
   * - MediaInfo building
   */
  sealed class CastResult {

    class StateResult(val state: State) : CastResult()

    enum class State {
      UNKNOWN,
      SETUP,
      SETUP_FAILED,
      CONNECTED,
      SHOW_INTRODUCTORY_OVERLAY,

      // ----------------
      // |  Handshake
      // ----------------

      /**
       * Handshake is completed successfully. The receiver is now ready for playback.
       */
      HANDSHAKE_COMPLETED,

      /**
       * Error during the handshaking
       */
      HANDSHAKE_FAILED,

      /**
       * MediaInfo is missing
       */
      WAITING_FOR_MEDIA,

      // ----------------
      // |  Remote Cast
      // ----------------

      PLAYBACK_DESCRIPTOR_FETCHING,
      PLAYBACK_DESCRIPTOR_FETCHED,
      PLAYBACK_DESCRIPTOR_FAILED,
      REMOTE_MEDIA_LOADING,
      REMOTE_MEDIA_LOADED,
      REMOTE_MEDIA_FAILED,
    }

    class Failure
    constructor(val state: State, val error: Throwable? = null) : CastResult()
  }
}
