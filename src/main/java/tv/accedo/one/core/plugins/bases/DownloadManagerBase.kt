/*
 * Keeps a persisted list of download metadata and mirrors it into LiveData, while subclasses
 * perform the actual transfers and map each entry to a OneDownload with its state. On construction
 * the stored list is loaded in the background, and the class then registers itself as a
 * shared-preferences listener. download() puts a placeholder entry in the list, prefetches
 * posters, resolves the stream and subtitles, and hands the finished metadata to startDownload or
 * renewDownload. Every change to the list goes through syncDownloads, which writes it to secure
 * storage under a mutex and republishes it to the shared list LiveData and to each per-id
 * LiveData. Failures are logged and posted as the latest error event.
 */
package tv.accedo.one.core.plugins.bases

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import bindings.toBindingContext
import extensions.discard
import extensions.resolveImageUrl
import extensions.selectVideoStream
import extensions.valueAtPath
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import logging.Logger
import el.PreferencesDataStore
import javax.inject.Provider
import repository.ContentRepository
import ol.PlaybackRepository
import kl.Result
import storage.FileStorage
import storage.SecureFileStorage
import tv.accedo.one.core.imageloader.ResourceLoader
import tv.accedo.one.core.model.config.OfflineConfig
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState
import tv.accedo.one.core.plugins.interfaces.DownloadManager.ErrorEvent
import tv.accedo.one.core.plugins.interfaces.DownloadManager.OneDownload

abstract class DownloadManagerBase(
    val context: Context,
    val offlineConfig: OfflineConfig,
    val contentRepository: ContentRepository,
    val playbackRepository: PlaybackRepository,
    val preferencesDataStore: PreferencesDataStore,
    val networkTimeProvider: Provider<Long>
) : DownloadManager, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Serializes syncDownloads, so a write to storage and the republish that follows it cannot
     * interleave with another sync.
     */
    private val mutex = Mutex()

    /**
     * Holds the metadata list under DOWNLOADS_KEY and is read once in init.
     */
    private val secureFileStorage = SecureFileStorage(context, "offlineMode")

    /**
     * Source of truth for all downloads. The copy-on-write list lets forEach and toOneDownloads
     * iterate while the download coroutine replaces entries, without holding the mutex.
     */
    private val metadatas =
        CopyOnWriteArrayList<OneDownload.Metadata>()

    /**
     * Shared list observed by callers. It is refreshed by getDownloads and by every syncDownloads.
     */
    val downloads =
        MutableLiveData(listOf<OneDownload>())

    /**
     * One LiveData per id that getDownload has been asked for. Entries are never removed here, and
     * syncDownloads sets a value to null once its id leaves the list.
     */
    val downloadsById =
        mutableMapOf<String, MutableLiveData<OneDownload?>>()

    /**
     * Posted with postValue, so errors can be raised from any thread. Several posts made before
     * the main thread runs deliver only the last one.
     */
    val mutableLatestErrorEvent = MutableLiveData<ErrorEvent>()

    override val latestErrorEvent: LiveData<ErrorEvent>
        get() = mutableLatestErrorEvent

    init {
        // Runs without a dispatcher, so on Dispatchers.Default. Until it finishes, the other
        // methods see an empty list. The loaded entries are not pushed to the LiveData here; they
        // appear on the next get call or sync.
        GlobalScope.launch {
            try {
                secureFileStorage.read<ArrayList<OneDownload.Metadata>>(DOWNLOADS_KEY)
                    .map { metadata ->
                        // Entries without a stream url can't be played back, so they are marked as failed.
                        if (metadata.videoStream.url.isBlank()) metadata.copy(failed = true) else metadata
                    }
                    .let { metadatas -> this@DownloadManagerBase.metadatas.addAll(metadatas) }
            } catch (ex: FileStorage.StorageException) {
                // A storage error leaves the list empty, and the listener below is still
                // registered.
                Logger.error(ex)
            }

            preferencesDataStore.sharedPreferences()
                .registerOnSharedPreferenceChangeListener(this@DownloadManagerBase)
        }
    }

    /**
     * Removes each entry's poster and its tv show poster, then empties the list and persists the
     * empty list.
     */
    override suspend fun clear() {
        metadatas.forEach { metadata ->
            ResourceLoader.deletePrefetchedResource(metadata.contentItem.id)

            metadata.tvShowId
                ?.let { tvShowId -> ResourceLoader.deletePrefetchedResource(tvShowId) }
        }
        metadatas.clear()
        syncDownloads()
    }

    override suspend fun deleteDownload(id: String) {
        Logger.debug("deleteDownload($id)")
        // Only the first entry with this id is removed. An unknown id does nothing at all.
        metadatas.find { it.contentItem.id == id }
            ?.let { metadata ->
                metadatas.remove(metadata)
                // Runs before the posters are deleted, so observers drop the entry first.
                syncDownloads()

                // Delete poster.
                ResourceLoader.deletePrefetchedResource(metadata.contentItem.id)

                // Delete tv show poster, when no other download still uses it.
                val tvShowId = metadata.tvShowId
                // The removed entry is already out of the list, so only other entries keep the
                // show poster. Example: two episodes of show S are downloaded; deleting one keeps
                // S's poster, and deleting the second removes it.
                if (metadatas.none { it.tvShowId == tvShowId } && tvShowId != null) {
                    ResourceLoader.deletePrefetchedResource(tvShowId)
                }
            }
    }

    override suspend fun getDownload(id: String): LiveData<OneDownload?> {
        // Reuses an existing LiveData, so observers already attached to this id keep receiving
        // updates.
        val download =  downloadsById[id] ?: MutableLiveData()

        // Assigning value requires the main thread. download() calls this from Dispatchers.Main.
        // The value is null when no entry has this id.
        download.value = metadatas
            .toOneDownloads()
            .find { it.metadata.contentItem.id == id }

        downloadsById[id] = download

        return download
    }

    override suspend fun getDownloads(): LiveData<List<OneDownload>> {
        downloads.value = metadatas.toOneDownloads()
        return downloads
    }

    /**
     * An absent entry gives null, which differs from DOWNLOADED, so the result is false.
     */
    override suspend fun isDownloaded(id: String): Boolean {
        return metadatas
            .toOneDownloads()
            .find { oneDownload -> oneDownload.metadata.contentItem.id == id }
            ?.state == DownloadState.DOWNLOADED
    }

    override fun download(contentItem: ContentItem) {
        // Fire-and-forget: the Job is discarded, so callers can neither await nor cancel it.
        GlobalScope.launch(Dispatchers.Main) {
            val oneDownloadLive = getDownload(contentItem.id)
            val state = oneDownloadLive.value?.state

            // A request for an item that is already in progress is ignored. Failed, unknown and
            // finished states go on.
            when (state) {
                DownloadState.INITIALIZING,
                DownloadState.QUEUED,
                DownloadState.DOWNLOADING,
                DownloadState.PAUSED -> return@launch

                else -> Unit
            }

            // Example: an EXPIRED or DOWNLOADED item goes to renewDownload, while an item with no
            // entry (state null) goes to startDownload.
            val isRenew =
                listOf(DownloadState.DOWNLOADED, DownloadState.EXPIRED).contains(state)

            val oldMetadata = metadatas.find { it.contentItem.id == contentItem.id }
            val initializingMetadata = OneDownload.Metadata(contentItem)

            // The bare placeholder takes the old entry's position, or is appended when none
            // exists, and is synced at once so observers see the item before any network work.
            metadatas.replace(oldMetadata, initializingMetadata)

            // Prefetch poster.
            val itemImageUrl = contentItem
                .toBindingContext()
                .run { resolveImageUrl(offlineConfig.properties.itemImage) }

            // Cached under the item id, which is the same key that clear and deleteDownload
            // remove.
            ResourceLoader.prefetchResource(contentItem.id, itemImageUrl)

            // Prefetch tv show poster, when applicable.
            val contentItemTvShow = if (contentItem.subtype == "TV_SHOW_EPISODE") {
                val docPath = "item.refs.tvShow"
                val bindingContext = contentItem.toBindingContext()
                // The path holds no "{{", so it is used as-is and split into item, refs and tvShow
                // for the lookup in the binding data.
                val fullDocPath = if (docPath
                        .contains("{{")
                ) bindingContext.resolve(
                    docPath
                ) else docPath

                // A missing or non-string value becomes an empty id, which is still passed to
                // getItem.
                val tvShowId = bindingContext
                    .data
                    .let { it.valueAtPath(fullDocPath.split(".")) as? String }
                    .orEmpty()

                val fetchContentItemResult = withContext(Dispatchers.IO) {
                    contentRepository.getItem(tvShowId)
                }

                when (fetchContentItemResult) {
                    is Result.Success -> fetchContentItemResult.value
                    is Result.Error -> {
                        // The placeholder stays in the list, marked failed, and no download is
                        // started.
                        metadatas.markAsFailed(initializingMetadata)
                        postError(contentItem,
                            "Could not fetch tvShow for episode.",
                            fetchContentItemResult
                        )
                        return@launch
                    }
                }
            } else null

            contentItemTvShow?.let {
                val tvShowImageUrl = contentItemTvShow
                    .toBindingContext()
                    .run { resolveImageUrl(offlineConfig.properties.itemImage) }

                // Stored under the show id, which matches the tvShowId getter that deleteDownload
                // checks.
                ResourceLoader.prefetchResource(contentItemTvShow.id, tvShowImageUrl)
            }

            val docPath = "item.refs.download"
            val bindingContext = contentItem.toBindingContext()
            val fullDocPath = if (docPath
                    .contains("{{")
            ) bindingContext.resolve(
                docPath
            ) else docPath

            // Resolved the same way as the tv show id. A missing value gives an empty URL.
            val downloadUrl = bindingContext
                .data
                .let { it.valueAtPath(fullDocPath.split(".")) as? String }
                .orEmpty()

            val fetchDownloadDescriptorResult = withContext(Dispatchers.IO) {
                playbackRepository.fetchDownloadDescriptor(downloadUrl)
            }

            val downloadDescriptor =
                when (fetchDownloadDescriptorResult) {
                    is Result.Success -> fetchDownloadDescriptorResult.value
                    is Result.Error -> when (fetchDownloadDescriptorResult.errorCode) {
                        // Without entitlement the entry and its posters are removed entirely. Any
                        // other error keeps the entry as failed. In both cases an error is posted
                        // and the coroutine returns.
                        NetworkErrorCodes.ENTITLEMENT_REQUIRED -> deleteDownload(contentItem.id)
                        else -> metadatas.markAsFailed(initializingMetadata)
                    }.also {
                        postError(contentItem,
                            "Failed to fetch downloadDescriptor. Not doing anything.",
                            fetchDownloadDescriptorResult
                        )
                    }.let { return@launch }
                }

            // When no stream is chosen, the entry is marked failed instead of being started.
            val videoStream = downloadDescriptor.downloadInfo.selectVideoStream()
            if (videoStream == null) {
                metadatas.markAsFailed(initializingMetadata)
                postError(contentItem,
                    "No downloadable streams found in DownloadDescriptor."
                )
                return@launch
            }

            val sidecarSubtitles =
                downloadDescriptor
                    .downloadInfo
                    .subtitles
                    .map { subtitle ->
                        val subtitleId = contentItem.id + "_" + subtitle.internalId + "_vtt"
                        // Each subtitle is cached as itemId_internalId_vtt and its url is
                        // rewritten to the local file URI. The first subtitle that cannot be
                        // fetched aborts the whole download.
                        ResourceLoader.prefetchResource(subtitleId, subtitle.url)
                            ?.let { file -> Uri.fromFile(file).toString() }
                            ?.let { subtitle.copy(url = it) }
                            ?: run {
                                metadatas.markAsFailed(initializingMetadata)
                                postError(
                                    contentItem,
                                    "Failed to fetch sidecar subtitle " +
                                            "'${subtitle.url}'"
                                )
                                return@launch
                            }
                    }

            // Replaces the placeholder. Its descriptor carries the subtitles that point at local
            // files.
            val downloadMetadata = OneDownload.Metadata(
                contentItem = contentItem,
                contentItemTvShow = contentItemTvShow,
                videoStream = videoStream,
                downloadDescriptor = downloadDescriptor.copy(
                    downloadInfo = downloadDescriptor.downloadInfo.copy(subtitles = sidecarSubtitles)
                )
            )

            val result =
                if (isRenew) renewDownload(downloadMetadata)
                else startDownload(downloadMetadata)

            // If the placeholder was deleted meanwhile, replace adds nothing, so a deleted item is
            // not revived. A false result keeps the entry, marked failed.
            metadatas.replace(
                initializingMetadata,
                downloadMetadata.copy(failed = !result)
            )

            if (!result) {
                postError(contentItem,
                    "The underlying downloadManager has failed while performing " +
                            "start/renew download."
                )
            }
        }.discard()
    }

    abstract override fun pauseDownload(id: String)
    abstract override fun resumeDownload(id: String)

    abstract suspend fun startDownload(metadata: OneDownload.Metadata): Boolean
    abstract suspend fun renewDownload(metadata: OneDownload.Metadata): Boolean
    abstract suspend fun List<OneDownload.Metadata>.toOneDownloads(): List<OneDownload>

    /**
     * Pass persist = false to republish without writing to storage. The write uses a snapshot copy
     * of the list, and toOneDownloads runs under the lock before switching to the main thread to
     * assign values.
     */
    suspend fun syncDownloads(persist: Boolean = true) = mutex.withLock {
        if (persist) secureFileStorage.write(DOWNLOADS_KEY, ArrayList<OneDownload.Metadata>().apply { addAll(metadatas) })

        val oneDownloads = metadatas.toOneDownloads()

        withContext(Dispatchers.Main) {
            downloads.value = oneDownloads

            // Ids that are no longer in the list receive null, so their observers see the removal.
            downloadsById.forEach { (key, downloadLive) ->
                downloadLive.value = oneDownloads.find { oneDownload ->
                    oneDownload.metadata.contentItem.id == key
                }
            }
        }
    }

    fun postError(
        contentItem: ContentItem,
        message: String,
        error: Result.Error<*> = Result.Error<Any>()
    ) {
        Logger.error(error.error, message)

        mutableLatestErrorEvent.postValue(ErrorEvent(
            contentItem = contentItem,
            error = error
        ))
    }

    private suspend fun MutableList<OneDownload.Metadata>.replace(
        foundValue: OneDownload.Metadata?,
        newValue: OneDownload.Metadata
    ) {
        // A null foundValue gives index -1, so newValue is appended instead of replacing; an absent
        // one (deleted meanwhile) adds nothing. In every case the list is persisted and republished.
        val index = this.indexOf(foundValue)
        // Removes the first equal element. When foundValue is null and the list holds no null,
        // this removes nothing.
        this.remove(foundValue)
        if (index >= 0) this.add(index, newValue)
        else if (foundValue == null) this.add(newValue)

        syncDownloads()
    }

    /**
     * Keeps the entry's position and contents and only sets failed, then persists through replace.
     */
    private suspend fun MutableList<OneDownload.Metadata>.markAsFailed(
        metadata: OneDownload.Metadata
    ) = replace(metadata, metadata.copy(failed = true))

    companion object {
        private const val DOWNLOADS_KEY = "oneDownloads"

        /** The id of the show whose poster an entry shares: the id its poster is prefetched under. */
        private val OneDownload.Metadata.tvShowId: String? get() = contentItemTvShow?.id ?: contentItem.tvShowId
    }
}
