/*
 * Answers Android global search suggestion queries by running a content search and turning each
 * hit into a suggestion row. query first checks the search feature flag in the config, takes the
 * search text from the first selection argument, then matches the uri against suggestion paths
 * built from the authority string resource before calling querySearchResults. That method blocks
 * on the repository search and maps each item through toRowValues. toRowValues reads the first
 * enabled search feature's global search properties and resolves each column through the binding
 * context extended with the item.
 */
package tv.accedo.one.app.search

import android.app.Application
import android.app.SearchManager
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import base.BaseContentProvider
import bindings.GlobalBindingContext
import com.maoritelevision.newsapp.R
import javax.inject.Inject
import javax.inject.Provider
import kl.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit
import ol.ConfigRepository
import repository.ContentRepository
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.content.ContentItem
import utils.ImageUtils
import utils.isSearchEnabled

/**
 * Content provider that serves global search suggestions.
 */
open class SearchProvider : BaseContentProvider() {

    /**
     * These lateinit fields must be injected before query runs; reading one unset throws.
     */
    @Inject
    lateinit var application: Application

    /**
     * Each use calls get(), so the config is fetched again per query and per row rather than held
     * here.
     */
    @Inject
    lateinit var configRepository: Provider<ConfigRepository>

    @Inject
    lateinit var contentRepository: Provider<ContentRepository>

    private val bindingContext: BindingContext = GlobalBindingContext


    /**
     * Recomputed on each read from the string resource; without an attached context the resource
     * cannot be read.
     */
    private val authorities: Array<String>
        get() {
            val context = context ?: return arrayOf("")

            return arrayOf(context.getString(R.string.search_content_provider))
        }

    /**
     * The provider is read-only: delete, insert and update all throw.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        throw UnsupportedOperationException()
    }

    override fun query(
        uri: Uri, projection: Array<out String>?,
        selection: String?, selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? {
        // A disabled search returns null before the uri is checked, so even an unknown uri does
        // not throw then.
        if(!isSearchEnabled( configRepository.get().config)) {
            return null
        }

        // For example, selectionArgs ["news"] searches "news"; a null or empty array still sends
        // an empty query to the repository.
        val query: String = if(!selectionArgs.isNullOrEmpty()) selectionArgs[0] else ""

        // The matcher is rebuilt on every call, so it follows the current authorities value.
        val match = buildUriMatcher().match(uri)
        val cursor = when {
            match == SUGGESTIONS_QUERY -> {
                querySearchResults(query)
            }
            else -> throw UnsupportedOperationException("Unknown uri: $uri")
        }
        // Lets observers of this uri be told of changes to it.
        cursor.setNotificationUri(context?.contentResolver, uri)
        return cursor
    }

    override fun update(
        uri: Uri, values: ContentValues?,
        selection: String?, selectionArgs: Array<out String>?
    ): Int {
        throw UnsupportedOperationException()
    }

    override fun getType(uri: Uri): String? {
        // Reported for any uri, including ones query rejects.
        return "vnd.android.cursor.dir/vnd.android.search.suggest"
    }

    /**
     * Handles query requests from suggestions provider.
     * Implemented to use Kotlin coroutines
     */
    private fun querySearchResults(query: String): Cursor {
        // Every row added must have PROJECTION's seven columns in the same order.
        val cursor = MatrixCursor(PROJECTION)
        // Blocks the calling thread until the search finishes. On Error the cursor is
        // returned with no rows rather than null.
        return runBlocking(Dispatchers.IO) {
            // The item's position in the result list becomes its _ID column.
            when (val result = contentRepository.get().search(query)) {
                is Result.Success -> result.value.data.forEachIndexed { index, item ->
                    // Without global search properties an item has no row.
                    item.toRowValues(index).takeIf { it.isNotEmpty() }?.let { cursor.addRow(it) }
                }
                is Result.Error -> {
                }
            }
            // The filled cursor is the value runBlocking returns.
            cursor
        }
    }

    /**
     * Generates matching uris for the content provider
     */
    private fun buildUriMatcher(): UriMatcher {
        // Any uri outside the registered patterns gives NO_MATCH, which query turns into an
        // exception.
        val matcher = UriMatcher(UriMatcher.NO_MATCH)
        // Each authority gets four patterns, all mapped to the same code: search_suggest_query,
        // search_suggest_query/<text>, and both again under a search/ prefix.
        for (authority in authorities) {
            matcher.addURI(
                authority, SearchManager.SUGGEST_URI_PATH_QUERY,
                SUGGESTIONS_QUERY
            )

            matcher.addURI(
                authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
                SUGGESTIONS_QUERY
            )

            matcher.addURI(
                authority,
                "search/" + SearchManager.SUGGEST_URI_PATH_QUERY,
                SUGGESTIONS_QUERY
            )

            matcher.addURI(
                authority,
                "search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
                SUGGESTIONS_QUERY
            )
        }
        return matcher
    }

    /**
     *  Converts a content item to a row in the cursor.
     */
    private fun ContentItem.toRowValues(index:Int) : Array<Any?> {
        // Only the first enabled search feature counts; later enabled ones are ignored.
        val globalSearchProperties = configRepository.get().config.features.search
            .find { it.enabled }?.properties?.globalSearch
        val globalSearch = globalSearchProperties?.let {
            // The deeplink uses the app scheme resource and a path resolved from the item's
            // subtype, type and id. The duration is resolved as seconds and converted to
            // milliseconds, so "90" gives 90000; an empty value gives 0L, and a non-numeric one
            // makes toLong throw.
            val item = bindingContext.extend(this)
            // This return exits toRowValues itself, not just the let block, so the last line is reached
            // only when no enabled search feature has global search properties. The array order
            // must match PROJECTION.
            return arrayOf(
                index,
                item.resolve(it.itemTitle),
                item.resolve(it.itemDescription),
                ImageUtils.resolveImage(item, it.itemImage),
                configRepository.get().config.general.deeplink.let { _ ->
                    Uri.Builder()
                        .scheme(application.getString(R.string.deeplink_appscheme))
                        .appendEncodedPath(item.resolve("details/{{item.subtype}}/{{item.type}}/{{item.id}}"))
                        .build().toString()
                },

                (item.resolve(it.itemDuration).takeIf { d -> d.isNotEmpty() }
                    ?.let { d ->
                        TimeUnit.SECONDS.toMillis(d.toLong())
                    }) ?: 0L,

                item.resolve(it.itemReleaseDate)

            )
        }

        // The empty array tells querySearchResults to skip the item.
        return globalSearch ?: emptyArray()
    }

    companion object {

        /**
         * Column order must match the array built in toRowValues.
         */
        private val PROJECTION = arrayOf(
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_DURATION,
            SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR
        )

        /**
         * Any value works as long as it differs from NO_MATCH.
         */
        private val SUGGESTIONS_QUERY = 3
    }
}
