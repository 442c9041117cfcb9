package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kl.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import repository.ContentRepository
import state.LoadResult
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.components.complex.PageResponse
import tv.accedo.one.core.model.content.ContentItem
import javax.inject.Inject

/** What a page screen shows: the page, and for a details page its item ([item] when the caller has it). */
data class PageArgs(
    val pageId: String,
    val itemId: String? = null,
    val itemType: String? = null,
    val itemSearchParams: ItemSearchParams? = null,
    val item: ContentItem? = null,
)

/** Loads a page, its item and the item's up-next into [pageState]. */
class PageViewModel @Inject constructor(private val contentRepository: ContentRepository) : ViewModel() {

    private val state = MutableLiveData<LoadResult<Triple<PageResponse, ContentItem?, ContentItem?>>>()

    /** The page, its item (fetched by id) and the up-next item, or why the page could not load. */
    val pageState: LiveData<LoadResult<Triple<PageResponse, ContentItem?, ContentItem?>>> get() = state

    private var job: Job? = null

    /** Loads [args]; without [reset], a page that is loaded or loading is kept. */
    fun load(args: PageArgs, reset: Boolean) {
        // Without reset, a load runs only when none is running and none has succeeded, so a failed
        // load can still be retried.
        if (!reset && (job?.isActive == true || state.value is LoadResult.Success)) return
        // Cancels a load in flight so an older result cannot overwrite the newer one.
        job?.cancel()
        job = viewModelScope.launch { state.value = fetch(args) }
    }

    private suspend fun fetch(args: PageArgs): LoadResult<Triple<PageResponse, ContentItem?, ContentItem?>> {
        // A failed page fails the whole load, and the item is never fetched.
        val page = when (val result = contentRepository.getPage(args.pageId)) {
            is Result.Success -> result.value
            is Result.Error -> return LoadResult.Failure(result.errorCode, result.error)
        }
        // A failed item fetch fails the load too, even though the page loaded.
        val item = args.itemId?.let { id ->
            when (val result = contentRepository.getItem(id)) {
                is Result.Success -> result.value
                is Result.Error -> return LoadResult.Failure(result.errorCode, result.error)
            }
        }
        // Up next follows the fetched item, else the one the caller passed; with neither, it is
        // null.
        val upNext = (item ?: args.item)?.let { contentRepository.getUpNext(it, args.itemSearchParams) }
        return LoadResult.Success(Triple(page, item, upNext))
    }
}
