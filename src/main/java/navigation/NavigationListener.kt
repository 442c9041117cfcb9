package navigation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.navigation.NavController
import androidx.navigation.fragment.FragmentNavigator
import com.maoritelevision.newsapp.R
import logging.Logger
import network.Backend
import network.toJsonElement
import ol.ConfigRepository
import tv.accedo.one.app.page.PageFragment
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.app.authentication.AuthenticationActivity
import tv.accedo.one.core.model.OneActionItemAction
import tv.accedo.one.core.model.OneActionLogin
import tv.accedo.one.core.model.OneActionNavigate
import tv.accedo.one.core.model.OneActionNavigateExternalLink
import tv.accedo.one.core.model.OneActionNavigateInternal
import tv.accedo.one.core.model.OneActionNavigatePage
import tv.accedo.one.core.model.OneActionRegister
import tv.accedo.one.core.model.OneActionSecondScreenLogin
import tv.accedo.one.core.model.OneActionSearch
import tv.accedo.one.core.model.OneActionPlay
import tv.accedo.one.core.model.OneActionPurchase
import tv.accedo.one.core.model.OneActionUnknown
import tv.accedo.one.core.model.SafeOneActionSerializer
import tv.accedo.one.app.playback.VideoPlayerActivity
import tv.accedo.one.core.model.content.ContentItem
import widgets.WidgetDispatcher
import javax.inject.Inject

/**
 * Performs the actions of a screen with its [navController]: a page opens the page screen, an
 * internal destination opens that destination of the graph, an external link opens its URL, and
 * an item runs its own action or, with none, opens its details page.
 */
class NavigationListener(private val context: Context, private val navController: NavController) : WidgetDispatcher.Triggers {

    /**
     * Actions that no branch names are only logged, never performed.
     */
    override fun handleAction(action: OneAction) {
        when (action) {
            is OneActionNavigatePage -> openPage(action.parameters.pageId, action.parameters.itemId)
            is OneActionNavigateInternal -> openDestination(action.parameters.destination)
            is OneActionNavigateExternalLink -> openLink(action.parameters.url)
            is OneActionSearch -> openDestination("SEARCH")
            is OneActionPlay -> play(action, null)
            is OneActionLogin -> AuthenticationActivity.start(context, "LOGIN")
            is OneActionRegister -> AuthenticationActivity.start(context, "REGISTER")
            is OneActionSecondScreenLogin -> AuthenticationActivity.start(context, "SECOND_SCREEN_LOGIN")
            is OneActionPurchase -> navController.navigate(R.id.iapFragment)
            else -> Logger.warn("No screen in this build performs ${action.javaClass.simpleName}")
        }
    }

    /**
     * Items run their own action, except that a play action keeps the feed's search parameters.
     */
    override fun handleItem(item: ContentItem, itemSearchParams: ItemSearchParams?) {
        // An action of an unknown kind decodes to OneActionUnknown.
        val action = item.dictionary["action"]?.let { Backend.json.decodeFromJsonElement(SafeOneActionSerializer.INSTANCE, it.toJsonElement()) }
        // No action, an action of an unknown kind, or an item action all open the item's details
        // page.
        if (action == null || action is OneActionUnknown || action is OneActionItemAction) {
            openPage(DETAILS_PAGE_ID, item.id, item, itemSearchParams)
        } else if (action is OneActionPlay) {
            // Played here rather than through handleAction, which would drop the search
            // parameters.
            play(action, itemSearchParams)
        } else {
            handleAction(action)
        }
    }

    /**
     * The item and search parameters are passed only when an item is opened; a page action passes
     * neither.
     */
    private fun openPage(pageId: String, itemId: String?, item: ContentItem? = null, itemSearchParams: ItemSearchParams? = null) {
        // The item's fields go as a HashMap copy, which the bundle stores as a Serializable.
        navController.navigate(
            R.id.pageFragment,
            bundleOf(
                "pageId" to pageId,
                "itemId" to itemId,
                "itemType" to item?.type,
                "contentItem" to item?.let { HashMap(it.dictionary) },
                "itemSearchParams" to itemSearchParams,
            ),
        )
    }

    /** Opens the graph's destination for [destination] (DOWNLOADS → `downloadsFragment`), if the graph has it. */
    private fun openDestination(destination: String) {
        val id = destinationId(context, destination)
        // Id 0 means no resource has that name; checking the graph first keeps navigate from
        // throwing for a node it lacks.
        if (id != 0 && navController.graph.findNode(id) != null) {
            navController.navigate(id)
        } else {
            Logger.warn("No destination for $destination in the navigation graph")
        }
    }

    /** Starts the player on the action's item; [itemSearchParams] name the feed where it was found. */
    private fun play(action: OneActionPlay, itemSearchParams: ItemSearchParams?) {
        // With no search parameters the player gets empty ones, never null.
        context.startActivity(
            VideoPlayerActivity.createIntent(context, action.parameters.id, action.parameters.type, itemSearchParams ?: ItemSearchParams()),
        )
    }

    private fun openLink(url: String) {
        // When no app opens the URL, the link is logged and ignored.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Logger.warn(e, "Nothing opens $url")
        }
    }

    /** Makes the listener of a screen. */
    class Factory @Inject constructor() {
        /**
         * A new listener on each call, bound to the calling screen's context and controller.
         */
        fun create(context: Context, navController: NavController): NavigationListener = NavigationListener(context, navController)
    }

    companion object {
        /** The page that shows an item's details: its id, type and fields are the page's arguments. */
        const val DETAILS_PAGE_ID = "details"

        /**
         * The screen that [action] opens, made to be shown inside another screen: the page, or the
         * graph's fragment for the internal destination with its default arguments; null when the
         * graph has none.
         */
        fun createFragment(action: OneActionNavigate, context: Context, navController: NavController, configRepository: ConfigRepository): Fragment? =
            when (action) {
                is OneActionNavigatePage -> PageFragment().apply {
                    // The page gets only its id and item id, not the item fields that openPage
                    // adds.
                    arguments = bundleOf("pageId" to action.parameters.pageId, "itemId" to action.parameters.itemId)
                }
                is OneActionNavigateInternal -> destinationId(context, action.parameters.destination).takeIf { it != 0 }
                    ?.let { navController.graph.findNode(it) as? FragmentNavigator.Destination }
                    ?.let { node ->
                        FragmentFactory().instantiate(context.classLoader, node.className).apply { arguments = node.addInDefaultArgs(null) }
                    }
                else -> null
            }

        /** The id of the graph's destination for [destination] (DOWNLOADS → `downloadsFragment`), or 0. */
        private fun destinationId(context: Context, destination: String): Int {
            // Upper snake case becomes camel case plus "Fragment": SECOND_SCREEN gives
            // secondScreenFragment.
            val name = destination.lowercase().split('_').mapIndexed { i, part -> if (i == 0) part else part.replaceFirstChar(Char::uppercase) }
                .joinToString("") + "Fragment"
            // getIdentifier gives 0 when no id has that name; callers treat 0 as absent.
            return context.resources.getIdentifier(name, "id", context.packageName)
        }
    }
}
