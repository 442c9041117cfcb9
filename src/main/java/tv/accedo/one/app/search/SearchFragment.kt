/*
 * Runs a search screen: trimmed text from the input is handed to the view model's search after a
 * half-second pause in typing, and each successful result rebuilds the page view. The shared
 * searchQuery field links the text watcher, the delayed runnable, the focus choice on TV and the
 * check for a query passed in arguments. Results arrive from the view model as a result paired
 * with its query, and the page view's tag records which query it shows so a repeated emission does
 * not rebuild it. A hierarchy listener on the page view finds the search feed and shows its result
 * count from that feed's binding context.
 */
package tv.accedo.one.app.search

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import com.maoritelevision.newsapp.databinding.SearchBinding
import dagger.android.support.DaggerFragment
import extensions.showError
import il.color
import il.editTextStyle
import il.findChild
import il.textStyle
import javax.inject.Inject
import javax.inject.Provider
import kl.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.NavigationListener
import ol.ConfigRepository
import repository.ContentRepository
import sl.FeedView
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.NavigationBarItem
import tv.accedo.one.core.model.components.NavigationBarTemplate
import tv.accedo.one.core.model.components.TextClass
import utils.ViewUtils
import widgets.WidgetDispatcher
import wk.SearchFragmentArgs
import wk.SearchViewModel
import am.EditTextStyler
import am.applyTextStyle

class SearchFragment : DaggerFragment() {
    @Inject lateinit var configRepository: ConfigRepository
    @Inject lateinit var contentRepository: ContentRepository
    @Inject lateinit var analytics: OneAnalytics
    @Inject lateinit var navigationListenerFactory: NavigationListener.Factory
    @Inject lateinit var provider: Provider<SearchViewModel>
    @Inject lateinit var viewFactory: WidgetDispatcher

    private val args by navArgs<SearchFragmentArgs>()

    /**
     * Built on first use, which needs a context and a nav controller; it is first read inside the
     * results observer, after the view exists.
     */
    private val navigator by lazy {
        navigationListenerFactory.create(requireContext(), findNavController())
    }

    /**
     * The factory ignores modelClass and returns whatever the provider gives, so the cast holds
     * only because SearchViewModel is the class requested here.
     */
    private val viewModel: SearchViewModel by viewModels {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return provider.get() as T
            }
        }
    }

    /**
     * Kept past onDestroyView and cleared only in onDetach, so a recreated view reuses the same
     * root with its typed text and page content.
     */
    private var binding: SearchBinding? = null

    private var searchQuery = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        binding?.root ?: SearchBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onDestroyView() {
        // The page view lives on with the retained binding, so its listener is removed here and
        // set again in onViewCreated.
        binding?.pageView?.setOnHierarchyChangeListener(null)
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        binding = null
    }

    override fun onResume() {
        super.onResume()
        analytics.track("screen.view", createContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null only if no view was inflated; then nothing is wired up.
        val binding = binding ?: return
        val screenContext = createContext()
        binding.searchInput.apply {
            hint = screenContext.translate("search.hint")
            EditTextStyler.style(this, configRepository.config.editTextStyle())
            if (!ViewUtils.isTv(this.context)) {
                EditTextStyler.reset(this)
            }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Trimming makes "cat" and "cat " equal, so a trailing space neither changes
                    // searchQuery nor restarts the timer.
                    val term = s.toString().trim()
                    if (term != searchQuery) {
                        searchQuery = term
                        // Each real change cancels the pending search and reposts it, so typing
                        // "c", "ca", "cat" within 500 ms gives one search for "cat".
                        removeCallbacks(updateRunnable)
                        postDelayed(updateRunnable, 500)
                    }
                }

                override fun afterTextChanged(s: Editable?) {

                }
            })
            // setText goes through the watcher above, so a query passed in arguments starts its
            // search after the same delay as typed text. A reused view keeps the user's text.
            if (args.query.isNotEmpty() && searchQuery.isEmpty()) {
                binding.searchInput.apply {
                    setText(args.query)
                    setSelection(args.query.length)
                }
            }
        }

        binding.navigationBar?.apply {
            setup(
                configRepository.config,
                NavigationBarTemplate.NavigationBarStyle.OPAQUE,
                NavigationBarTemplate.NavigationBarScrollBehavior.FIXED
            )
            setItem(
                NavigationBarItem(NavigationBarItem.NavigationBarItemType.TEXT, screenContext.translate("button.search")),
                createContext()
            )
        }
        binding.resultsCount.apply {
            applyTextStyle(TextClass.TITLE_2.textStyle())
            setTextColor(color(R.color.pageParagraphForeground))
        }
        // Each emission pairs a result with the query it was run for.
        viewModel.results.observe(viewLifecycleOwner) { (result, search) ->
            when (result) {
                is Result.Success -> {
                    val bindingContext = createContext(search)
                    // A page already built for this query is left in place; the tag is set only
                    // after setPage and the binding context are applied.
                    if (binding.pageView.tag != search) {
                        binding.pageView.apply {
                            isFocusable = false
                            lifecycleScope.launch(Dispatchers.Main) {
                                setPage(result.value, viewFactory, navigator)
                                setBindingContext(bindingContext)
                                tag = search
                            }
                        }
                    }
                    // Tracked on every successful non-empty search, even when the page was not
                    // rebuilt.
                    if (search.isNotEmpty()) {
                        analytics.track("action.search", bindingContext)
                    }
                }
                is Result.Error -> {
                    showError(configRepository, result)
                    // Clearing fires the text watcher, so if a query was set, a search for the
                    // empty string follows 500 ms later.
                    binding.searchInput.text?.clear()
                }
            }
        }
        binding.pageView.setOnHierarchyChangeListener(hierarchyChangeListener)
        // On TV, after layout, focus goes to the input when no query is set and to the results
        // page otherwise.
        if (ViewUtils.isTv(this.context)) {
            binding.pageView.post {
                binding.apply {
                    (if (searchQuery.isEmpty()) searchInput else pageView).requestFocus()
                }
            }
        }
    }

    /**
     * Builds the context from GlobalBindingContext with screen type and title and count 1; a
     * non-empty search also adds search.query and searchResults.searchQuery.text, so "kapa" gives
     * search.query = "kapa".
     */
    private fun createContext(search: String = ""): BindingContext {
        val argsContext = search.takeIf { it.isNotEmpty() }?.let {
            BindingContext().extend(bindableOf("search", mapOf("query" to it)))
                .extend(bindableOf("searchResults", mapOf("searchQuery" to mapOf("text" to it))))
        }
        return with(GlobalBindingContext) {
            merge(argsContext)
                .extend(bindableOf("screen", mapOf("type" to "search", "title" to translate("button.search"))))
                .extend((bindableOf("count", 1)))
        }
    }

    // Runs the search for the current query after typing has paused.
    private val updateRunnable: Runnable = Runnable {
        // The count is hidden for an empty query and blanked otherwise, until the hierarchy
        // listener fills it from the new feed.
        binding?.resultsCount?.visibility = if (searchQuery.isEmpty()) View.GONE else View.VISIBLE
        binding?.resultsCount?.text = ""
        binding?.pageView?.removeAllViews()
        // The emptied page shows no query any more, so the next result rebuilds it.
        binding?.pageView?.tag = null
        // Called for an empty query too, so clearing the input also reaches the view model.
        viewModel.search(searchQuery)
    }

    // Shows the result count once the search results feed is attached to the page.
    private val hierarchyChangeListener = object : ViewGroup.OnHierarchyChangeListener {

        // The feed already counted; later child additions under the same feed leave the count text
        // alone.
        private var currentFeed: FeedView? = null

        override fun onChildViewAdded(parent: View?, child: View?) {
            // A view whose feed.info is missing or not a string reads as empty and never matches.
            val feed = parent?.findChild {
                it is FeedView && (it.feedContext.valueAt("feed.info") as? String).orEmpty().contains("/search")
            } as? FeedView
            if (feed != null && feed != currentFeed) {
                currentFeed = feed

                val bindingContext = feed.feedContext
                // A missing or non-Int count reads as 0, which hides the count view.
                val count = bindingContext.valueAt("searchResults.count") as? Int ?: 0
                val resultsCount = binding?.resultsCount ?: return

                if (count > 0) {
                    // With count 12, the "search.results" translation is given count = 12.
                    resultsCount.text = bindingContext.translate("search.results", count = count)
                    resultsCount.visibility = View.VISIBLE
                } else {
                    resultsCount.visibility = View.GONE
                    resultsCount.text = ""
                }
            }
        }

        override fun onChildViewRemoved(parent: View?, child: View?) {

        }
    }
}
