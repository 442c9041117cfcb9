/*
 * Loads a page by id through an injected view model and renders it into a page view with a
 * navigation bar, pull-to-refresh and no-result or error states. onViewCreated sets up the refresh
 * control, starts a load, then observeViewModel subscribes to network availability, page state and
 * global binding updates. A success whose page component id differs from the one on screen builds
 * a layered binding context, and renderPage binds the navigation bar, picks a top offset for TV or
 * handheld, and sets the page in a coroutine, then handles TV focus and scroll restore. The
 * binding and page component outlive the view so onCreateView can reuse the inflated root, and
 * onDetach or a heavy memory trim drops them after saving the scroll position.
 */
package tv.accedo.one.app.page

import android.content.ComponentCallbacks2
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.FocusFinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import bindings.GlobalBindingContext
import bindings.bindableOf
import bindings.emptyBindingContext
import com.maoritelevision.newsapp.R
import com.maoritelevision.newsapp.databinding.PageBinding
import dagger.android.support.DaggerFragment
import extensions.markContentLoaded
import extensions.showError
import il.color
import focus.FocusSink
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import navigation.NavigationListener
import ol.ConfigRepository
import rows.RowView
import state.LoadResult
import tv.accedo.one.app.OneApplication
import tv.accedo.one.app.customview.OneNavigationBar
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.imageloader.ResourceLoader
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.OneActionNavigateInternal
import tv.accedo.one.core.model.components.NavigationBarTemplate
import tv.accedo.one.core.model.components.complex.PageComponent
import tv.accedo.one.core.model.components.complex.PageResponse
import tv.accedo.one.core.model.components.template.PageTemplate
import tv.accedo.one.core.model.components.template.toBindable
import tv.accedo.one.core.model.config.Style
import tv.accedo.one.core.model.config.TvMenu
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.dynamicui.components.page.OnePageView
import utils.findPageEntry
import utils.needsTopMenuPadding
import utils.ViewUtils
import utils.setTopOffset
import viewmodel.PageArgs
import viewmodel.PageViewModel
import widgets.WidgetDispatcher

/**
 * Implements ComponentCallbacks2 so the activity delivers onTrimMemory here between the
 * registration in onAttach and the unregistration in onDetach.
 */
class PageFragment : DaggerFragment(), ComponentCallbacks2 {

    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var analytics: OneAnalytics

    @Inject
    lateinit var navigationListenerFactory: NavigationListener.Factory

    @Inject
    lateinit var viewModelProvider: Provider<PageViewModel>

    @Inject
    lateinit var viewFactory: WidgetDispatcher

    /**
     * Scroll offset saved by releaseViews and applied after each render by updateScrollPosition;
     * stays 0 until a release has happened.
     */
    private var scrollPosition: Int = 0

    /**
     * The page component currently on screen; null means nothing is rendered, which shows the
     * loading view, makes a regained network trigger a full reload and forces the next success to
     * render.
     */
    private var pageComponent: PageComponent? = null

    /**
     * Kept beyond onDestroyView on purpose, so a returning view reuses the same inflated
     * hierarchy; only releaseViews clears it.
     */
    private var binding: PageBinding? = null

    /**
     * Lazy because it needs a context and a NavController, so its first use must come after attach
     * while the fragment sits in a navigation host.
     */
    private val navigationListener by lazy { navigationListenerFactory.create(requireContext(), findNavController()) }

    private val pageArgs by lazy {
        // Any exception, including a missing entry or one of another type, leaves item null
        // instead of failing the page.
        val item = try {
            @Suppress("UNCHECKED_CAST")
            ContentItem(arguments?.get("contentItem") as HashMap<String, Any>)
        } catch (e: Exception) {
            null
        }
        // pageId is mandatory: missing arguments or a missing key throw here on the first read of
        // pageArgs, which happens in onViewCreated.
        val pageId = arguments?.getString("pageId")!!
        val itemId = arguments?.getString("itemId")
        val itemType = arguments?.getString("itemType")
        val itemSearchParams = try {
            arguments?.getParcelable<ItemSearchParams>("itemSearchParams")
        } catch (e: Exception) {
            null
        }

        PageArgs(
            pageId = pageId,
            itemId = itemId,
            itemType = itemType,
            itemSearchParams = itemSearchParams,
            item = item
        )
    }

    /**
     * The factory ignores modelClass and always hands back a PageViewModel from the injected
     * Provider; viewModels keeps one instance per fragment, so get() only runs when none is stored
     * yet.
     */
    private val viewModel by viewModels<PageViewModel> {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = viewModelProvider.get() as T
        }
    }

    /**
     * Starts empty, is rebuilt on each new render and is merged with every global binding update.
     */
    private var bindingContext: BindingContext = emptyBindingContext()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.registerComponentCallbacks(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A retained binding returns its old root, so views, pageComponent and the scroll offset
        // survive a back-stack round trip.
        return binding?.root ?: PageBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A blank page id skips loading and observing entirely, leaving the bare inflated layout.
        if (pageArgs.pageId.isBlank()) return
        binding?.loadingView?.shouldOverlay = true
        binding?.swipeRefresh?.apply {
            setProgressBackgroundColorSchemeColor(color(R.color.pageBackground))
            setColorSchemeColors(color(R.color.buttonPrimaryBackground))
            // A pull resets the image cache signature before a full reset reload, so images are
            // fetched again along with the page.
            setOnRefreshListener {
                ResourceLoader.resetCacheSignature()
                reloadPage(true)
            }
        }
        // Only an empty page shows the loading overlay; a retained page stays visible while the
        // non-reset reload below runs.
        if (pageComponent == null) {
            binding?.loadingView?.visibility = View.VISIBLE
        }
        reloadPage()
        observeViewModel(savedInstanceState)
    }

    override fun onPause() {
        // Hides the spinner on pause so it is not left showing if a result never arrives before
        // the page is left.
        binding?.loadingView?.visibility = View.GONE
        super.onPause()
    }

    override fun onDetach() {
        super.onDetach()
        activity?.unregisterComponentCallbacks(this)
        // Unregisters first, then drops the cached views, since a detached fragment will inflate
        // afresh.
        releaseViews()
    }

    override fun onTrimMemory(level: Int) {
        // Only the running-low, running-critical, background and complete levels release views;
        // milder levels keep the cached page. A page whose view still stands keeps them, since its
        // binding is what later loads and refreshes reach.
        if (view == null && (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
            level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
            level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND ||
            level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        ) {
            Logger.debug("Low on memory. Releasing cached views.")
            releaseViews()
        }
    }

    /**
     * Chooses the template keyed by the current orientation; null when detached or when no page
     * component has been rendered.
     */
    private fun resolvePageTemplate(): PageTemplate? {
        val context = context ?: return null
        return pageComponent?.pageTemplates?.template?.get(ViewUtils.getOrientation(context))
    }

    /**
     * Uses only the first navigation bar template and falls back to style NONE, so callers always
     * receive a style.
     */
    private fun resolveNavigationBarTemplate(): NavigationBarTemplate {
        return resolvePageTemplate()?.navigationBar?.templates?.firstOrNull()
            ?: NavigationBarTemplate(style = NavigationBarTemplate.NavigationBarStyle.NONE)
    }

    /**
     * Each of background and focus comes from the template value resolved through
     * GlobalBindingContext; a missing or blank result falls back to the config menu style, so a
     * template background resolving to "" yields the config background.
     */
    private fun resolveStyle(template: PageTemplate?): Style {
        val style = configRepository.config.menu.style
        val background = template?.menuStyleBackground
            ?.let { GlobalBindingContext.resolve(it) }
            ?.takeUnless { it.isBlank() }
            ?: style.background
        val focus = template?.menuStyleFocus
            ?.let { GlobalBindingContext.resolve(it) }
            ?.takeUnless { it.isBlank() }
            ?: style.focus
        return Style(background = background, focus = focus)
    }

    /**
     * Only the exact string "true" counts; an absent property or any other value gives false.
     */
    private fun isTopContainerNotOverlapping() =
        resolvePageTemplate()
            ?.properties
            ?.get("topContainerShouldNotOverlap")?.toString() == "true"

    /**
     * A reset clears the shown views and pageComponent so the next success re-renders even when it
     * carries the same component id.
     */
    private fun reloadPage(resetPage: Boolean = false) {
        if (resetPage) {
            binding?.noResultView?.visibility = View.GONE
            binding?.loadingView?.visibility = View.VISIBLE
            binding?.pageView?.removeAllViews()
            pageComponent = null
        }
        viewModel.load(pageArgs, resetPage)
    }

    private fun observeViewModel(savedInstanceState: Bundle?) {
        // When the network returns, an unrendered page (for example after a failure) is reloaded
        // from scratch, while a rendered one is only rebound.
        OneApplication.networkAvailability.observe(viewLifecycleOwner) { isNetworkAvailable ->
            if (isNetworkAvailable) {
                if (pageComponent == null) {
                    reloadPage(true)
                } else {
                    binding?.pageView?.rebind(GlobalBindingContext)
                }
            }
        }

        viewModel.pageState.observe(viewLifecycleOwner) { result ->
            val binding = binding ?: return@observe

            binding.loadingView.visibility = View.GONE
            binding.swipeRefresh?.isRefreshing = false

            when (result) {
                is LoadResult.Success -> {
                    val page = result.value.first
                    val item = result.value.second

                    // A success with the same component id keeps the existing views; on TV only
                    // the menu style is refreshed.
                    if (pageComponent?.id != page.pageComponent.id) {
                        // render
                        pageComponent = page.pageComponent

                        // Layered in this order: item (argument item preferred over the loaded
                        // one), page template, search params, then the page component id.
                        bindingContext = GlobalBindingContext
                            .extend(pageArgs.item ?: item)
                            .extend(resolvePageTemplate().toBindable())
                            .extend(bindableOf("itemSearchParams", pageArgs.itemSearchParams))
                            .extend(bindableOf("page", mapOf("componentId" to pageComponent?.id)))
                        // The optional third value of the result is exposed as "upNext".
                        result.value.third?.let { nextItem ->
                            bindingContext = bindingContext.extend(bindableOf("upNext", nextItem.dictionary))
                        }

                        // A non-empty item title marks the screen as details with that title;
                        // otherwise it is browse with the template title, or "" without a
                        // template. For item title "News" the screen is {type: details, title:
                        // News}.
                        val itemTitle = item?.title ?: bindingContext.resolve("{{item.title}}")
                        val screenTitle = resolvePageTemplate()?.title ?: ""

                        bindingContext = bindingContext.extend(
                            bindableOf(
                                "screen",
                                if (itemTitle.isNotEmpty()) {
                                    mapOf("type" to "details", "title" to itemTitle)
                                } else {
                                    mapOf("type" to "browse", "title" to screenTitle)
                                }
                            )
                        )

                        renderPage(page)
                    } else if (ViewUtils.isTv(context)) {
                        GlobalBindingContext.put("menus", mapOf("style" to resolveStyle(resolvePageTemplate())))
                    }
                    // savedInstanceState is captured when observing starts, so this restore reruns
                    // on every success, including ones that did not re-render.
                    savedInstanceState?.getSparseParcelableArray<Parcelable>("android:view_state")?.let {
                        view?.restoreHierarchyState(it)
                    }
                    // Tracked on every success, including repeats that kept the existing views.
                    analytics.track("screen.view", bindingContext)
                }

                is LoadResult.Failure -> {
                    // Marks content loaded on failure too, so the activity is told loading has
                    // ended either way.
                    activity?.markContentLoaded()

                    val noResultView = binding.noResultView
                    // No connection offers a downloads button, not found shows a configuration
                    // icon, and any other code goes to showError and returns before noResultView
                    // is made visible.
                    when (result.errorCode) {
                        NetworkErrorCodes.NO_CONNECTION -> {
                            noResultView.setTitle(bindingContext.translate("error.networkConnection.title"))
                            noResultView.setDescription(bindingContext.translate("error.networkConnection.message"))
                            noResultView.setIconDrawable(null)
                            noResultView.setButton(bindingContext.translate("button.goToDownloads")) {
                                // The hosting activity handles the action when it can, else the page's listener does
                                val listener = activity as? WidgetDispatcher.Triggers ?: navigationListener
                                listener.handleAction(OneActionNavigateInternal.instance("DOWNLOADS"))
                            }
                        }

                        NetworkErrorCodes.NOT_FOUND -> {
                            noResultView.setTitle(bindingContext.translate("error.missingPage.title"))
                            noResultView.setDescription(bindingContext.translate("error.missingPage.message"))
                            noResultView.setIconDrawable(ViewUtils.getDrawableByName(noResultView.context, "configuration_error"))
                        }

                        else -> {
                            showError(configRepository, result)
                            return@observe
                        }
                    }
                    noResultView.visibility = View.VISIBLE
                }
            }
        }

        // Each global update is merged into the page context and the navigation bar is rebound so
        // its items reflect the new values.
        GlobalBindingContext.updates().observe(viewLifecycleOwner) {
            bindingContext = bindingContext.merge(it)
            binding?.navigationBar?.let { navigationBar ->
                bindNavigationBar(navigationBar, resolveNavigationBarTemplate())
            }
        }

        // Deeplink Handling
        if (bindingContext.resolve("{{item}}").isEmpty()) {
            val menu = configRepository.menu
            if (menu.findPageEntry(requireContext(), pageArgs.pageId) != null) {
                Logger.debug("DEEPLINK: ${context?.getString(R.string.deeplink_appscheme)}:/page/${pageArgs.pageId}")
            }
        }
    }

    private fun renderPage(page: PageResponse) {
        binding?.navigationBar?.let { navigationBar ->
            bindNavigationBar(navigationBar, resolveNavigationBarTemplate())

            (activity as? AppCompatActivity)?.run {
                // The navigation bar's toolbar becomes the support action bar with the up arrow
                // disabled.
                setSupportActionBar(navigationBar.toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }
        }
        val style = resolveNavigationBarTemplate().style
        // Without a logo the refresh spinner uses the smaller offset; every other style uses the
        // offset with logo.
        val offsetRes = when (style) {
            NavigationBarTemplate.NavigationBarStyle.NONE -> R.dimen.pull_to_refresh_offset_without_logo
            else -> R.dimen.pull_to_refresh_offset_with_logo
        }
        binding?.swipeRefresh?.setProgressViewOffset(false, 0, resources.getDimensionPixelSize(offsetRes))

        // setup tv view if device is tv
        if (ViewUtils.isTv(context)) {
            val tvMenuConfig = configRepository.config.menu.tv
            // The page counts as root when the parent fragment manager's back stack is empty.
            val isOnRoot = parentFragmentManager.backStackEntryCount == 0
            val showOverlappingTvMenu = tvMenuConfig.visibility == TvMenu.MenuVisibility.ALWAYS || isOnRoot
            val tvMenuStyle = resolveStyle(resolvePageTemplate())
            GlobalBindingContext.put("menus", mapOf("style" to tvMenuStyle))
            // On TV the page is pushed below the menu when an opaque menu shows over it, when a
            // gradient menu must not overlap, or when the context needs top padding, e.g. OPAQUE
            // on a root page gets tv_top_navigation_height.
            if ((tvMenuStyle.background == "OPAQUE" && showOverlappingTvMenu) ||
                (tvMenuStyle.background == "GRADIENT" && isTopContainerNotOverlapping()) ||
                context.needsTopMenuPadding()
            ) {
                binding?.pageView?.setTopOffset(resources.getDimensionPixelSize(R.dimen.tv_top_navigation_height))
            }
        } else {
            // On handheld an opaque bar always offsets the page by the toolbar height; gradient
            // and translucent bars do so only when the template asks not to overlap.
            if (resolveNavigationBarTemplate().style == NavigationBarTemplate.NavigationBarStyle.OPAQUE ||
                (resolveNavigationBarTemplate().style == NavigationBarTemplate.NavigationBarStyle.GRADIENT && isTopContainerNotOverlapping()) ||
                (resolveNavigationBarTemplate().style == NavigationBarTemplate.NavigationBarStyle.TRANSLUCENT && isTopContainerNotOverlapping())
            ) {
                binding?.pageView?.setTopOffset(resources.getDimensionPixelSize(R.dimen.toolbar_height))
            }
        }
        binding?.noResultView?.visibility = View.GONE
        binding?.pageView?.let { pageView ->
            lifecycleScope.launch(Dispatchers.Main) {
                // Sets the page before its binding context, then marks content loaded, so values
                // are bound into views that already exist.
                pageView.setPage(page, viewFactory, navigationListener)
                pageView.setBindingContext(bindingContext)
                activity?.markContentLoaded()
                if (ViewUtils.isTv(pageView.context)) {
                    requestInitialFocus()
                }
                // Posted so the saved scroll and the fixed-bar check run after the page view has
                // laid out its content.
                pageView.post { updateScrollPosition(pageView, this@PageFragment) }
            }
        }

        // Logs a details deep link built from the item's subtype, type and id whenever the context
        // resolves an item.
        if (bindingContext.resolve("{{item}}").isNotBlank()) Logger.debug(
            "DEEPLINK: ${context?.getString(R.string.deeplink_appscheme)}:/${
                bindingContext.resolve("details/{{item.subtype | downcase}}/{{item.type | downcase}}/{{item.id}}")
            }"
        )
    }

    private fun bindNavigationBar(navigationBar: OneNavigationBar, template: NavigationBarTemplate) {
        navigationBar.setup(
            configRepository.config, template.style, template.scrollBehavior
        )
        // Each slot shows only the first item of its template list, or null when that list is
        // empty.
        navigationBar.setStartItem(template.start.firstOrNull(), bindingContext)
        navigationBar.setCenterItem(template.center.firstOrNull(), bindingContext)
        navigationBar.setEndItem(template.end.firstOrNull(), bindingContext)
    }

    private fun releaseViews() {
        // Saves the scroll offset before the binding is dropped so updateScrollPosition can
        // restore it after the next render.
        scrollPosition = binding?.pageView?.scrollY ?: 0
        binding = null
        pageComponent = null
    }

    private fun requestInitialFocus() {
        val scrollContainer = binding?.pageView ?: return
        val activityNav = requireActivity().supportFragmentManager.primaryNavigationFragment
        val navController = activityNav?.findNavController()
        // No current destination on the activity's primary NavController means the app is still
        // starting up.
        val initialInit = navController?.currentDestination == null
        val focus = activity?.window?.decorView?.findFocus()
        val focusFragment = if (focus != null) {
            try {
                focus.findFragment<Fragment>()
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        // At startup with nothing focused, focus goes to the first view found downward in the
        // page; after startup it prefers the first row.
        val focusTarget: View? = if (initialInit && focus == null) {
            FocusFinder.getInstance().findNextFocus(scrollContainer, null, View.FOCUS_DOWN)
        } else if (!initialInit) {
            val focusable = scrollContainer.getFocusables(View.FOCUS_DOWN)
            val row = focusable.filterIsInstance<RowView>()
            if (row.isNotEmpty()) {
                row.first() as View
            } else if (focus?.parent != null && (focusFragment == null || !focusFragment.isRemoving)) {
                focus
            } else {
                // Temporary focus holder placed at the top of the page
                FocusSink(requireContext()).apply {
                    // Pointing up-focus at itself stops an up key press from leaving the holder.
                    nextFocusUpId = id
                    isTemporary = true
                    val container = this@PageFragment.view as? FrameLayout
                    // The 10 by 2 holder is only added when the fragment's root view is a
                    // FrameLayout.
                    container?.addView(this, FrameLayout.LayoutParams(10, 2).apply {
                        gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    })
                }
            }
        } else {
            null
        }

        focusTarget?.requestFocus()
    }

    companion object {

        private fun updateScrollPosition(onePageView: OnePageView, fragment: PageFragment) {
            onePageView.apply {
                scrollY = fragment.scrollPosition

                // When the content has no vertical scroll range, the navigation bar is set to
                // FIXED scroll behaviour because the page cannot scroll.
                if (computeVerticalScrollRange() <= 0) fragment.binding?.navigationBar?.setup(
                    fragment.configRepository.config,
                    fragment.resolveNavigationBarTemplate().style,
                    NavigationBarTemplate.NavigationBarScrollBehavior.FIXED
                )
            }
        }
    }
}
