/*
 * Shows the signed-in user's favorites or watch history as a page and keeps it current. The
 * navigation argument type picks the title, the localisation keys and the binding context, and all
 * of these are built lazily once per fragment. Loading goes through the view model's load call;
 * the view observes its results and errors LiveData and redraws the page view or an error view.
 * Loads start when network availability reports true, which can happen right after the view is
 * created, or when the user pulls to refresh. The view binding exists only between onCreateView
 * and onDestroyView, so every UI access is null-safe.
 */
package tv.accedo.one.app.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import bindings.GlobalBindingContext
import bindings.bindableOf
import com.maoritelevision.newsapp.R
import com.maoritelevision.newsapp.databinding.UserAssetsBinding
import dagger.android.support.DaggerFragment
import extensions.showError
import il.color
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.NavigationListener
import ol.ConfigRepository
import tv.accedo.one.app.OneApplication
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.OneActionNavigateInternal
import tv.accedo.one.core.model.components.NavigationBarItem
import tv.accedo.one.core.model.components.NavigationBarTemplate
import tv.accedo.one.core.model.components.complex.PageResponse
import tv.accedo.one.core.network.NetworkErrorCodes
import userassets.UserAssetsArgs
import userassets.UserAssetsViewModel
import util.ResourceNames
import utils.ViewUtils
import widgets.WidgetDispatcher

/**
 * A [DaggerFragment] that shows the user's assets, such as favorites or watch history, as a page.
 *
 * The type of content comes from the navigation arguments ([UserAssetsArgs]) and also decides the title.
 * Pull to refresh reloads the content.
 */
class UserAssetsFragment @Inject constructor() : DaggerFragment() {

    @Inject
    lateinit var viewModelProvider: Provider<UserAssetsViewModel>

    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var analytics: OneAnalytics

    @Inject
    lateinit var navigationListenerFactory: NavigationListener.Factory

    @Inject
    lateinit var viewFactory: WidgetDispatcher

    /**
     * The factory runs only when the view model is first needed; after that the same instance is
     * reused from the fragment's ViewModelStore.
     */
    private val viewModel by viewModels<UserAssetsViewModel>(
        factoryProducer = { ViewModelFactory(this) }
    )

    private val args by navArgs<UserAssetsArgs>()

    /**
     * The when has no else branch, so adding a UserAssetsType value fails to compile here and in
     * each lookup below until it gets its own key.
     */
    private val title: String by lazy {
        return@lazy when (args.type) {
            UserAssetsType.FAVORITES -> GlobalBindingContext["settings.myList.title"]
            UserAssetsType.WATCH_HISTORY -> GlobalBindingContext["settings.watchHistory.title"]
        }
    }

    private val navigator by lazy {
        navigationListenerFactory.create(requireContext(), findNavController())
    }

    private val emptyStateTitle by lazy {
        val titleId = when (args.type) {
            UserAssetsType.FAVORITES -> "favorites.emptyState.title"
            UserAssetsType.WATCH_HISTORY -> "watchHistory.emptyState.title"
        }
        bindingContext[titleId]
    }

    private val emptyStateMessage by lazy {
        val messageId = when (args.type) {
            UserAssetsType.FAVORITES -> "favorites.emptyState.message"
            UserAssetsType.WATCH_HISTORY -> "watchHistory.emptyState.message"
        }
        bindingContext[messageId]
    }

    /**
     * Yields null when the fragment is detached or when the resource lookup returns 0, which means
     * no drawable with that name exists.
     */
    private val emptyStateIconResId: Int? by lazy {
        val context = context ?: return@lazy null
        val iconId = when (args.type) {
            UserAssetsType.FAVORITES -> "empty_favorites"
            UserAssetsType.WATCH_HISTORY -> "empty_watch_history"
        }
        ViewUtils.getDrawableId(context, ResourceNames.toResourceName(iconId)).takeIf { it != 0 }
    }

    private var binding: UserAssetsBinding? = null

    /**
     * Adds a "screen" object holding title and type, plus a fixed "count" of 1, on top of the
     * global context; templates such as the page, navigation bar and analytics resolve their
     * placeholders against it.
     */
    private val bindingContext: BindingContext by lazy {
        val type = when (args.type) {
            UserAssetsType.FAVORITES -> "favorites"
            UserAssetsType.WATCH_HISTORY -> "watchHistory"
        }

        GlobalBindingContext
            .extend(
                bindableOf(
                    "screen",
                    mapOf(
                        "title" to title,
                        "type" to type
                    )
                ),
            )
            .extend(bindableOf("count", 1))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = UserAssetsBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding stops the fragment from holding the old view hierarchy between
        // onDestroyView and the next onCreateView.
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen logs a new screen view each time.
        analytics.track("screen.view", bindingContext)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.loadingView?.setShouldOverlay(false)

        // Configure swipe to refresh layout
        binding?.swipeRefresh?.apply {
            setProgressBackgroundColorSchemeColor(color(R.color.pageBackground))
            setColorSchemeColors(color(R.color.buttonPrimaryBackground))
            // The spinner appears with its end offset pushed down by the logo-aware dimension, so
            // it is not hidden under the navigation bar.
            setProgressViewOffset(
                false,
                0,
                resources.getDimensionPixelSize(R.dimen.pull_to_refresh_offset_with_logo)
            )
            // A refresh hands progress over to the loading view; updateContent turns the swipe
            // spinner off straight away.
            setOnRefreshListener { updateContent() }
        }

        // Customize navigation bar.
        binding?.navigationBar?.let { navigationBar ->
            navigationBar.setup(
                configRepository.config,
                NavigationBarTemplate.NavigationBarStyle.OPAQUE,
                NavigationBarTemplate.NavigationBarScrollBehavior.HIDE
            )

            val item = NavigationBarItem(NavigationBarItem.NavigationBarItemType.TEXT, title)
            navigationBar.setItem(item, bindingContext)
        }

        // Both observers hide the loader and empty view first, so only the newly chosen state is
        // shown.
        viewModel.results.observe(viewLifecycleOwner) { result ->
            binding?.loadingView?.visibility = View.GONE
            binding?.noResultView?.visibility = View.GONE
            showResults(result.value)
        }
        viewModel.errors.observe(viewLifecycleOwner) { result ->
            binding?.loadingView?.visibility = View.GONE
            binding?.noResultView?.visibility = View.GONE
            // A lost connection gets the in-page message with a downloads button; any other error
            // code goes to the shared showError handling.
            when (result.errorCode) {
                NetworkErrorCodes.NO_CONNECTION -> showNetworkError()
                else -> showError(configRepository, result)
            }
        }

        // If the LiveData already holds true when this observer is added, it is delivered at once,
        // which triggers the first load.
        OneApplication.networkAvailability.observe(viewLifecycleOwner) { isNetworkAvailable ->
            if (isNetworkAvailable) {
                // Network is restored, refresh screen content
                updateContent()
            } else {
                // internet connectivity dropped
                // show error page IF no results data has been set
                if (viewModel.results.value == null) {
                    showNetworkError()
                }
            }
        }
    }

    private fun updateContent() {
        binding?.loadingView?.visibility = View.VISIBLE
        binding?.swipeRefresh?.isRefreshing = false

        viewModel.load(args.type)
    }

    /**
     * The page is rebuilt from scratch on the main dispatcher each time, and focus is requested in
     * a post so it runs after the new views are laid out.
     */
    private fun showResults(result: PageResponse) = lifecycleScope.launch(Dispatchers.Main) {
        binding?.pageView?.let { pageView ->
            pageView.removeAllViews()
            pageView.visibility = View.VISIBLE
            pageView.setPage(result, viewFactory, navigator)
            // The binding context is set after setPage, so it applies to the widgets that setPage
            // has just created.
            pageView.setBindingContext(bindingContext)
            pageView.post {
                pageView.requestFocus()
            }
        }
    }

    /**
     * Ignores modelClass and always returns a fresh instance from the Dagger provider, so it must
     * only be used for UserAssetsViewModel.
     */
    private class ViewModelFactory(private val fragment: UserAssetsFragment) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return fragment.viewModelProvider.get() as T
        }
    }

    private fun showNetworkError() {
        binding?.noResultView?.let { noResultView ->
            with(noResultView) {
                setTitle(bindingContext["error.networkConnection.title"])
                setDescription(bindingContext["error.networkConnection.message"])
                // Clears any icon left over from an earlier state so the network error shows text
                // and the button only.
                setIconDrawable(null)
                setButton(bindingContext["button.goToDownloads"]) {
                    // Prefer the hosting activity as navigator, fall back to this screen's own one
                    val navigator = activity as? WidgetDispatcher.Triggers ?: navigator
                    navigator.handleAction(OneActionNavigateInternal.instance("DOWNLOADS"))
                }
                visibility = View.VISIBLE
            }
        }
    }
}
