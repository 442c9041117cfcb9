/*
 * Connects the Brightcove offline catalog to the app's download manager base class. It starts,
 * pauses, resumes, renews and deletes downloads through the catalog, and maps the catalog's
 * per-video status onto the app's download states. Starting a download takes three steps in order:
 * get the DRM license when the stream has DRM, fetch the media format tracks and cache the
 * configured downloadable, then ask the catalog to download. The catalog reports back through the
 * listener methods, which post a main-thread sync of the shared download list and report failed
 * downloads as errors. A change to the Wi-Fi-only preference updates the catalog's network flags,
 * rewrites the stored download requests and kicks the queues.
 */
package tv.accedo.one.player.brightcove.offline

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle

import com.brightcove.player.drm.CustomerRightsTokenConfig
import com.brightcove.player.edge.AbstractOfflineCatalog
import com.brightcove.player.edge.OfflineCallback
import com.brightcove.player.edge.OfflineCatalog
import com.brightcove.player.event.EventEmitterImpl
import com.brightcove.player.model.Video
import com.brightcove.player.network.DownloadStatus
import com.brightcove.player.offline.MediaDownloadable
import com.brightcove.player.network.DownloadManager as BcDownloadManager

import el.PreferencesDataStore

import downloader.FileDownloaders

import util.ExpiryUtils
import util.JobTracker
import utils.ViewUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import logging.Logger

import queue.DownloadQueue

import repository.ContentRepository
import ol.PlaybackRepository

import java.io.File
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import tv.accedo.one.core.model.config.OfflineConfig
import tv.accedo.one.core.plugins.bases.DownloadManagerBase
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState.DOWNLOADED
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState.DOWNLOADING
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState.EXPIRED
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState.FAILED
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState.INITIALIZING
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState.PAUSED
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState.QUEUED
import tv.accedo.one.core.plugins.interfaces.DownloadManager.OneDownload
import tv.accedo.one.player.brightcove.OneBrightcovePlayerView.Companion.toBrightcoveVideo

import javax.inject.Provider

class OneBrightcoveDownloadManager(
    context: Context,
    offlineConfig: OfflineConfig,
    contentRepository: ContentRepository,
    playbackRepository: PlaybackRepository,
    preferencesDataStore: PreferencesDataStore,
    networkTimeProvider: Provider<Long>,
) : DownloadManagerBase(
        context,
        offlineConfig,
        contentRepository,
        playbackRepository,
        preferencesDataStore,
        networkTimeProvider,
    ), MediaDownloadable.DownloadEventListener {
        /**
         * Built once per manager, with downloads written under filesDir/brightcoveDownloads. The
         * Wi-Fi-only preference is read here, defaulting to true when unset, so the catalog starts
         * with the current network flags. Registering this instance as a listener sends the
         * catalog's download events into the callbacks below.
         */
        private val catalog: OfflineCatalog =
            OfflineCatalog.Builder(context, EventEmitterImpl(), "")
                .setBaseURL("https://edge.api.brightcove.com/playback/v1")
                .setDownloadFileCreator { File(context.filesDir, OFFLINE_FOLDER) }
                .build()
                .also { catalog ->
                    val zeroMobileData =
                        preferencesDataStore.getBoolean("download_over_wifi_only", true)
                    // One flag drives all three permissions: with Wi-Fi-only on, mobile, metered
                    // and roaming downloads are all disallowed; with it off, all three are
                    // allowed.
                    catalog.setMobileDownloadAllowed(!zeroMobileData)
                    catalog.setMeteredDownloadAllowed(!zeroMobileData)
                    catalog.setRoamingDownloadAllowed(!zeroMobileData)

                    catalog.addDownloadEventListener(this)
                }

        companion object {
            /**
             * Folder name under the app's files directory, used as the catalog's download
             * location.
             */
            const val OFFLINE_FOLDER = "brightcoveDownloads"

            @JvmField
            val FACTORY =
                object : DownloadManager.DownloadManagerFactory {
                    override fun create(
                        context: Context,
                        offlineConfig: OfflineConfig,
                        contentRepository: ContentRepository,
                        playbackRepository: PlaybackRepository,
                        preferencesDataStore: PreferencesDataStore,
                        networkTimeProvider: Provider<Long>,
                    ): DownloadManager =
                        OneBrightcoveDownloadManager(
                            context = context,
                            offlineConfig = offlineConfig,
                            contentRepository = contentRepository,
                            playbackRepository = playbackRepository,
                            preferencesDataStore = preferencesDataStore,
                            networkTimeProvider = networkTimeProvider,
                        )
                }
        }

        /**
         * Reads the catalog's private mediaDownloadableCache field by reflection and returns the
         * map object itself, so writes through it change the catalog's own cache. getDeclaredField
         * throws NoSuchFieldException if no field of that name exists.
         */
        private fun getMediaDownloadableCache(catalog: AbstractOfflineCatalog): ConcurrentHashMap<String, MediaDownloadable> {
            val field = AbstractOfflineCatalog::class.java.getDeclaredField("mediaDownloadableCache")
            field.isAccessible = true
            return field.get(catalog) as ConcurrentHashMap<String, MediaDownloadable>
        }

        /**
         * The checks run in a fixed order and the first match wins: the failed flag, then an empty
         * stream URL, then expiry, then the raw code. For example, code 8 with a live descriptor
         * and a URL gives DOWNLOADED. The same code gives FAILED when failed is set, and EXPIRED
         * when the descriptor has expired.
         */
        private fun getOneStatus(
            status: DownloadStatus,
            metadata: OneDownload.Metadata,
        ): DownloadState {
            if (metadata.failed) {
                return FAILED
            } else if (metadata.videoStream.url.isEmpty()) {
                return INITIALIZING
            }

            // Maps Brightcove's raw download status codes onto download states.
            return when {
                // The infix or does not short-circuit, so the expiry check against network time
                // runs on every call, even when the code is 4. Either condition alone gives
                // EXPIRED.
                ExpiryUtils.isExpired(
                    descriptor = metadata.downloadDescriptor,
                    currentTimeInSeconds = networkTimeProvider.get(),
                ) or (status.code == 4) -> EXPIRED
                else ->
                    when (status.code) {
                        16 -> FAILED
                        8 -> DOWNLOADED
                        -4 -> PAUSED
                        2 -> DOWNLOADING
                        -3,
                        -2,
                        -1,
                        1,
                        -> QUEUED
                        // Any code not listed in this when, positive or negative, falls to the
                        // else branch and is reported as FAILED.
                        0 -> INITIALIZING
                        else -> FAILED
                    }
            }
        }

        /**
         * Both parameters have defaults, so start events can post a refresh without a status. The
         * work is launched in GlobalScope on the main dispatcher and handed to JobTracker, so it
         * is not tied to any caller's lifetime, and each event posts its own sync.
         */
        private fun postUpdates(
            video: Video? = null,
            status: DownloadStatus = DownloadStatus(),
        ) {
            JobTracker.track(
                GlobalScope.launch(Dispatchers.Main) {
                    // The sync runs before the failure branch below reads downloads.value.
                    syncDownloads(false)

                    // A failed download is reported as an error for its content item.
                    if (status.code == 16) {
                        // The download is matched by its content id, the video's id.
                        downloads.value?.let { downloads ->
                            downloads
                                .find { it.metadata.contentItem.id == video?.id }
                                ?.let { download ->
                                    postError(download.metadata.contentItem, context.getString(status.reasonMessage))
                                }
                        }
                    }
                },
            )
        }

        /**
         * Reflectively calls the hidden Brightcove DownloadManager.queueNextBatch() to trigger the next download.
         */
        private fun queueNextBatch(manager: BcDownloadManager): Any? {
            // Finds the private no-argument method by name on the Brightcove manager class and
            // invokes it on the given instance. The result is returned unchanged, and the only
            // caller ignores it.
            val declaredMethod = BcDownloadManager::class.java.getDeclaredMethod("queueNextBatch")
            declaredMethod.isAccessible = true
            return declaredMethod.invoke(manager)
        }

        /**
         * Clears the base state first, then deletes every video that findAllQueuedVideoDownload
         * returns; catalog entries the query does not return are left in place.
         */
        override suspend fun clear() {
            super.clear()
            val downloads = catalog.findAllQueuedVideoDownload()
            downloads.forEach { video ->
                catalog.deleteVideo(video)
            }
        }

        /**
         * Removes the catalog's copy before the base class drops its own record, the reverse of
         * the order used in clear.
         */
        override suspend fun deleteDownload(itemId: String) {
            catalog.deleteVideo(itemId)
            super.deleteDownload(itemId)
        }

        ////////// MediaDownloadable.DownloadEventListener methods
        override fun onDownloadCanceled(video: Video) {
            // Cancel and delete events are only logged; no sync is posted for them.
            Logger.verbose("onDownloadCanceled()")
        }

        override fun onDownloadCompleted(
            video: Video,
            downloadStatus: DownloadStatus,
        ) {
            // Completed, failed, paused and progress events pass their status along, so only these
            // can reach the error branch in postUpdates.
            postUpdates(video, downloadStatus)
        }

        override fun onDownloadDeleted(video: Video) {
            Logger.verbose("onDownloadDeleted()")
        }

        override fun onDownloadFailed(
            video: Video,
            downloadStatus: DownloadStatus,
        ) {
            postUpdates(video, downloadStatus)
        }

        override fun onDownloadPaused(
            video: Video,
            downloadStatus: DownloadStatus,
        ) {
            postUpdates(video, downloadStatus)
        }

        override fun onDownloadProgress(
            video: Video,
            downloadStatus: DownloadStatus,
        ) {
            postUpdates(video, downloadStatus)
        }

        /**
         * Requested and started events carry no status, so they post a sync with the default
         * DownloadStatus.
         */
        override fun onDownloadRequested(video: Video) {
            postUpdates(video)
        }

        override fun onDownloadStarted(
            video: Video,
            estimatedSize: Long,
            mediaProperties: Map<String, Serializable>,
        ) {
            postUpdates(video)
        }

        ////////// SharedPreferences.OnSharedPreferenceChangeListener methods
        override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences?,
            key: String?,
        ) {
            // Other preference keys are ignored. The flag is read back from the data store, not
            // from the sharedPreferences argument, with the same true default as at construction.
            if (key == "download_over_wifi_only") {
                val zeroMobileData =
                    preferencesDataStore.getBoolean("download_over_wifi_only", true)

                catalog.setMobileDownloadAllowed(!zeroMobileData)
                catalog.setMeteredDownloadAllowed(!zeroMobileData)
                catalog.setRoamingDownloadAllowed(!zeroMobileData)

                // Store the new network permissions on the already saved download requests as well.
                val databasePath = context.getDatabasePath("default")
                // The update has no where clause, so every row of DownloadRequest gets all three
                // flags. The values come from the catalog getters set just above, written as 1 or
                // 0. Errors from opening or updating are logged and swallowed so the rest of the
                // handler still runs, and use closes the database either way.
                if (databasePath.exists()) {
                    try {
                        SQLiteDatabase
                            .openDatabase(databasePath.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
                            .use { database ->
                                database.update(
                                    "DownloadRequest",
                                    ContentValues().also { cv ->
                                        cv.put("allowedOverMetered", if (catalog.isMeteredDownloadAllowed) 1 else 0)
                                        cv.put("allowedOverMobile", if (catalog.isMobileDownloadAllowed) 1 else 0)
                                        cv.put("allowedOverRoaming", if (catalog.isRoamingDownloadAllowed) 1 else 0)
                                    },
                                    null,
                                    null,
                                )
                            }
                    } catch (e: Exception) {
                        Logger.error(e)
                    }
                } else {
                    Logger.debug("There is no available database for Brightcove downloads yet.")
                }

                // Kick the download queue so that pending downloads pick up the new setting.
                if (FileDownloaders.current() != null) {
                    try {
                        // The two branches cover every case. Wi-Fi-only on while the type is not
                        // WIFI only kicks the app queue. Any other combination, either Wi-Fi-only
                        // off or a WIFI connection, also kicks and then calls queueNextBatch on
                        // the Brightcove manager. For example, Wi-Fi-only off on a non-WIFI type
                        // takes the second branch.
                        val connectivityType = ViewUtils.getNetworkType(context)

                        if (zeroMobileData && connectivityType != "WIFI") {
                            DownloadQueue.instance().kick()
                        } else if (!zeroMobileData || connectivityType == "WIFI") {
                            DownloadQueue.instance().kick()

                            val brightcoveDownloadManager = BcDownloadManager.getInstance(context)
                            queueNextBatch(brightcoveDownloadManager)
                        }
                    } catch (e: Exception) {
                        Logger.error(e)
                    }
                } else {
                    Logger.debug("Brightcove's FileDownloader is not available.")
                }
            }
        }

        ////////// DownloadManager implementation
        override fun pauseDownload(itemId: String) {
            catalog.pauseVideoDownload(itemId)
            Logger.debug("pauseDownload($itemId)")
        }

        /**
         * Streams with no DRM entries need no license and succeed at once. Otherwise the coroutine
         * suspends until the license request reports an event, and succeeds only if the event type
         * is odrmLicenseAcquired; any other type gives false.
         */
        override suspend fun renewDownload(metadata: OneDownload.Metadata) =
            when (metadata.videoStream.drms.isEmpty()) {
                true -> true
                else ->
                    suspendCoroutine { coroutine ->
                        catalog.requestPurchaseLicense(
                            metadata.videoStream.toBrightcoveVideo(metadata.contentItem),
                            { event -> coroutine.resume(event.type == "odrmLicenseAcquired") },
                            CustomerRightsTokenConfig.empty(),
                        )
                    }
            }

        override fun resumeDownload(itemId: String) {
            catalog.resumeVideoDownload(itemId)
            Logger.debug("resumeDownload($itemId)")
        }

        /**
         * Returns true only when all three steps succeed. It returns false on a license failure, a
         * track-lookup timeout or a catalog failure. The result says whether the download was
         * queued, not whether it finished.
         */
        override suspend fun startDownload(metadata: OneDownload.Metadata): Boolean {
            // The DRM license has to be acquired before the download is queued.
            if (!renewDownload(metadata)) {
                Logger.warn("Failed to acquire DRM license keys for content ${metadata.contentItem.id}")
                return false
            }

            // Built with the same conversion used in renewDownload, so the license request and the
            // download describe the same video.
            val video = metadata.videoStream.toBrightcoveVideo(metadata.contentItem)

            // Next, we acquire the available media format tracks of the video.
            return withTimeoutOrNull(1000L * 31) {
                // The track lookup is limited to 1000 × 31 = 31000 ms. If the listener has not
                // answered by then, the block yields null and the ?: branch logs a warning and
                // returns false. suspendCancellableCoroutine lets the timeout cancel the wait.
                suspendCancellableCoroutine { coroutine ->
                    catalog.getMediaFormatTracksAvailable(
                        video,
                        object : MediaDownloadable.MediaFormatListener {
                            override fun onResult(
                                mediaDownloadable: MediaDownloadable,
                                configurationBundle: Bundle,
                            ) {
                                coroutine.resume(Pair(mediaDownloadable, configurationBundle))
                            }
                        },
                    )
                }
            }?.let { result ->
                result.first.setConfigurationBundle(result.second)
                // The configured downloadable is put into the catalog's cache under the video id
                // before downloadVideo runs, replacing any earlier entry for that id.
                getMediaDownloadableCache(catalog)[video.id] = result.first

                // And then finally, we queue it for a download.
                suspendCoroutine { coroutine ->
                    catalog.downloadVideo(
                        video,
                        object : OfflineCallback<DownloadStatus?> {
                            // A failure is logged with the content id and becomes false rather
                            // than a thrown exception.
                            override fun onFailure(e: Throwable) {
                                Logger.error(e, "Failed to start download for content ${metadata.contentItem.id}")
                                coroutine.resume(false)
                            }

                            // Success ignores the returned status, which may be null; state and
                            // progress are read later through toOneDownloads.
                            override fun onSuccess(response: DownloadStatus?) {
                                coroutine.resume(true)
                            }
                        },
                    )
                }
            } ?: run {
                Logger.warn("Failed to create downloadable ${metadata.contentItem.id}")
                false
            }
        }

        /**
         * Builds one OneDownload per metadata, in input order. Each status query runs on the IO
         * dispatcher, one after another. Progress is converted to Float and size is the status's
         * maxSize, both taken from the same status that decided the state.
         */
        override suspend fun List<OneDownload.Metadata>.toOneDownloads() =
            map { metadata ->
                withContext(Dispatchers.IO) {
                    catalog.getVideoDownloadStatus(metadata.contentItem.id)
                }.let { status ->
                    OneDownload(
                        metadata = metadata,
                        state = getOneStatus(status, metadata),
                        progress = status.progress.toFloat(),
                        size = status.maxSize,
                    )
                }
            }
    }
