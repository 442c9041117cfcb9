/*
 * Renders a flat list of mixed objects as download rows: headers become plain text rows, while
 * single downloads and show groups share the item layout and the bind helper. updateItems replaces
 * the list wholesale and redraws every row. Clicks are routed by type: a single download by its
 * state to playback, or to pause, resume or a new download through the optional download manager,
 * and a show group to the downloads destination with its title and show id as arguments.
 */
package tv.accedo.one.app.downloads.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import bindings.GlobalBindingContext
import bindings.toBindingContext
import com.bumptech.glide.Glide
import com.maoritelevision.newsapp.R
import datastore.UserDataStore
import extensions.resolveImageUrl
import navigation.NavigationListener
import tv.accedo.one.app.downloads.DownloadsFragment
import tv.accedo.one.core.imageloader.ResourceLoader
import tv.accedo.one.core.model.OneActionPlay
import tv.accedo.one.core.model.config.OfflineConfig
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState

/**
 * The rows of the downloads: a download (its poster, title and state), a show's downloads (its
 * poster, title and count) and a season header. Choosing a download plays it when it is downloaded,
 * pauses or resumes it while it downloads, and downloads it again when it failed or expired (for a
 * user who may download); choosing a show lists its downloads.
 */
class DownloadItemsAdapter(
    private val offlineConfig: OfflineConfig,
    private val userDataStore: UserDataStore,
    private val downloadManager: DownloadManager?,
    private val navigationListener: NavigationListener,
    private val navController: NavController,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Objects of any type other than the three handled in onBindViewHolder get the item layout but
     * stay unbound.
     */
    var items: List<Any> = emptyList()
        private set

    fun updateItems(items: List<Any>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Only headers get the header layout; downloads, show groups and anything else use ROW.
     */
    override fun getItemViewType(position: Int): Int = if (items[position] is DownloadsFragment.OneDownloadHeader) HEADER else ROW

    /**
     * The holder keeps no view references; binding looks views up by id on each call.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(if (viewType == HEADER) R.layout.download_header else R.layout.download_item, parent, false),
        ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        when (val item = items[position]) {
            is DownloadsFragment.OneDownloadHeader -> (view as TextView).text = item.header
            is DownloadManager.OneDownload -> {
                val content = item.metadata.contentItem
                // The state line uses a key built from the state's lowercase name and the progress
                // truncated to an int as count, e.g. DOWNLOADING at 42.7 gives key
                // downloads.state.downloading with count 42.
                bind(view, content.id, content, content.title, GlobalBindingContext.translate("downloads.state.${item.state.name.lowercase()}", count = item.progress.toInt()))
                view.setOnClickListener { onDownloadClicked(item) }
            }
            is DownloadsFragment.OneDownloadCollection -> {
                val title = item.collection?.title.orEmpty()
                // The group's id keys its prefetched poster; a null collection gives an empty
                // title and no fallback image URL.
                bind(view, item.collectionId, item.collection, title, GlobalBindingContext.translate("downloads.episodes", count = item.items.size))
                view.setOnClickListener {
                    navController.navigate(R.id.downloadsFragment, bundleOf("title" to title, "showId" to item.collectionId))
                }
            }
        }
    }

    /** Shows [title], [subtitle] and the poster prefetched under [imageKey] (while there is none, [content]'s poster URL). */
    private fun bind(view: View, imageKey: String, content: ContentItem?, title: String, subtitle: String) {
        view.findViewById<TextView>(R.id.download_title)!!.text = title
        view.findViewById<TextView>(R.id.download_state)!!.text = subtitle
        // A prefetched file that exists on disk wins; otherwise the URL is resolved from the
        // content's binding context with the offline config's item image setting, and with neither
        // Glide is handed null.
        val poster = ResourceLoader.getPrefetchFile(imageKey).takeIf { it.isFile }
            ?: content?.toBindingContext()?.resolveImageUrl(offlineConfig.properties.itemImage)
        val image = view.findViewById<ImageView>(R.id.download_image)!!
        Glide.with(image).load(poster).into(image)
    }

    private fun onDownloadClicked(download: DownloadManager.OneDownload) {
        val content = download.metadata.contentItem
        // With no download manager the pause, resume and download branches do nothing; a failed or
        // expired download is restarted only when the user's entitlements allow downloading
        // videos, and an initializing one ignores clicks.
        when (download.state) {
            DownloadState.DOWNLOADED -> navigationListener.handleAction(OneActionPlay.instance(content.id, content.type))
            DownloadState.QUEUED, DownloadState.DOWNLOADING -> downloadManager?.pauseDownload(content.id)
            DownloadState.PAUSED -> downloadManager?.resumeDownload(content.id)
            DownloadState.FAILED, DownloadState.EXPIRED ->
                if (userDataStore.userData().entitlements().canDownloadVideos) downloadManager?.download(content)
            DownloadState.INITIALIZING -> Unit
        }
    }

    /**
     * View type ids shared by getItemViewType and onCreateViewHolder.
     */
    private companion object {
        const val HEADER = 0
        const val ROW = 1
    }
}
