/*
 * Shows a program guide screen made of a horizontal channel selector, a row of day tabs and a
 * vertical schedule list, all driven by state changes from ProgramListViewModel. onViewCreated
 * sets up the nav bar, tabs, lists and empty state, then calls fetchChannels. onActivityCreated
 * fills both adapters from the view model's current lists and observes its state, refreshing
 * channels or schedule and moving the loading view as each state arrives. Channel clicks and tab
 * changes write channelIndex and dayIndex back to the view model, and play opens the selected
 * channel. The first read of scheduleProperties, or of anything built from it, throws unless an
 * enabled schedule feature keyed "programList" exists.
 */
package tv.accedo.one.app.programlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ak.SpacingItemDecoration
import am.visible
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bindings.GlobalBindingContext
import bindings.emptyBindingContext
import cl.ContextData
import com.maoritelevision.newsapp.R
import com.maoritelevision.newsapp.databinding.ProgramListBinding
import dagger.android.support.DaggerFragment
import il.ContentItemUtils
import il.LocaleUtils
import java.text.SimpleDateFormat
import java.util.Date
import javax.inject.Inject
import javax.inject.Provider
import navigation.NavigationListener
import tv.accedo.one.app.programlist.ProgramListViewModel.State
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.OneActionPlay
import tv.accedo.one.core.model.components.NavigationBarItem
import tv.accedo.one.core.model.components.NavigationBarTemplate.NavigationBarScrollBehavior
import tv.accedo.one.core.model.components.NavigationBarTemplate.NavigationBarStyle
import tv.accedo.one.core.model.config.Schedule
import tv.accedo.one.dynamicui.utils.ScrollHelper
import utils.ViewUtils
import vk.ChannelAdapter
import vk.ScheduleAdapter
import ol.ConfigRepository

class ProgramListFragment : DaggerFragment(), ChannelAdapter.Listener, ScheduleAdapter.Listener {

    @Inject
    lateinit var analytics: OneAnalytics

    @Inject
    lateinit var provider: Provider<ProgramListViewModel>

    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var navigationListenerFactory: NavigationListener.Factory

    private var binding: ProgramListBinding? = null

    /**
     * Built on first use from the injected provider and then kept for this fragment instance, so
     * every callback here talks to the same view model.
     */
    private val viewModel: ProgramListViewModel by lazy { provider.get() }

    /**
     * Needs an attached context and a NavController, so it must not be touched before the fragment
     * is attached.
     */
    private val navigator: NavigationListener by lazy {
        navigationListenerFactory.create(requireContext(), findNavController())
    }

    /**
     * ScreenBindingFactory is the initializer itself, so the screen context is built once per
     * fragment on first use.
     */
    private val bindingContext: BindingContext by lazy(ScreenBindingFactory)

    /**
     * Takes the first enabled schedule entry whose key is "programList". Both adapters and
     * dateFormat read it, so creating any of them runs this check.
     */
    private val scheduleProperties: Schedule.Properties by lazy {
        val scheduleFeatureConfiguration = configRepository.config.features.schedule
            .firstOrNull() { it.enabled && it.key == "programList" }

        val properties = scheduleFeatureConfiguration?.properties
        if (properties == null) {
            throw IllegalStateException("ProgramList not enabled. We should not be on ProgramListFragment.")
        } else properties
    }

    /**
     * Pattern comes from config and locale from the configured language. It is used only for tab
     * titles when tabBarDateFormatLiquid is empty.
     */
    private val dateFormat: SimpleDateFormat by lazy {
        val dateFormat = scheduleProperties.tabBarDateFormat
        SimpleDateFormat(
            dateFormat,
            LocaleUtils.toLocale(configRepository.getLanguage())
        )
    }

    /**
     * This first instance is attached to nothing. onViewCreated replaces it with one bound to the
     * channel selector.
     */
    private var scrollHelper = ScrollHelper()

    private val channelAdapter: ChannelAdapter by lazy {
        ChannelAdapter(
            scheduleProperties,
            bindingContext,
            this
        )
    }

    private val scheduleAdapter: ScheduleAdapter by lazy {
        ScheduleAdapter(
            scheduleProperties,
            configRepository,
            bindingContext,
            this
        )
    }

    /**
     * Does nothing when no channel is selected.
     */
    override fun onPlayClicked() {
        viewModel.selectedChannel?.let { channel ->
            navigator.handleAction(OneActionPlay.instance(channel.id, channel.type))
        }
    }

    override fun onChannelClicked(view: View, position: Int) {
        scrollHelper.scrollToView(view)
        viewModel.channelIndex = position
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        channelAdapter.setChannels(viewModel.channelList)
        scheduleAdapter.setItems(viewModel.scheduleList)

        // Adapter position is the adapter's start offset plus the channel index. With an offset of
        // 2 and channelIndex 3, position 5 is scrolled to and marked selected.
        val selectedChannelIndexTotal = channelAdapter.getStartOffset() + viewModel.channelIndex
        scrollHelper.scrollToPosition(selectedChannelIndexTotal)
        channelAdapter.setSelectedPosition(selectedChannelIndexTotal)
        // Tied to the view lifecycle, so no updates arrive after onDestroyView. Each state first
        // sets visibility through renderState, then does its own work.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            binding?.apply {
                renderState(state)

                when (state) {
                    State.CHANNELS_LOADING -> {
                        // Stops any slide-out animation and puts the loading view back at the top
                        // while channels load.
                        loadingView?.animate()?.cancel()
                        loadingView?.translationY = 0F
                    }
                    State.CHANNELS_LOADED -> {
                        channelAdapter.setChannels(viewModel.channelList)

                        scrollHelper.scrollToPosition(channelAdapter.getStartOffset() + viewModel.channelIndex)
                        channelAdapter.setSelectedPosition(channelAdapter.getStartOffset() + viewModel.channelIndex)
                    }
                    State.SCHEDULE_LOADING -> {
                        // Posted so the channel selector has been measured before its height is
                        // used as the slide distance.
                        loadingView?.post { slideOutHeader(this) }
                    }
                    State.SCHEDULE_LOADED -> {
                        scheduleAdapter.setItems(viewModel.scheduleList)

                        // Scroll to the first item that is on now
                        val position = viewModel.scheduleList.indexOfFirst { schedule ->
                            ContentItemUtils.isOnNow(schedule)
                        }
                        // indexOfFirst gives -1 when nothing is on now, and index 0 is already at
                        // the top, so only later items scroll. If the third item is on now, index
                        // 2 is aligned to the top with no offset.
                        if (position > 0) {
                            (recyclerviewSchedule.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(
                                position,
                                0
                            )
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ProgramListBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.retry()
        // Dropped so the destroyed view hierarchy is not held. Every use of binding goes through a
        // null-safe call.
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, with the screen context as data.
        analytics.track("screen.view", bindingContext)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.apply {
            navBar.setup(
                config = configRepository.config,
                navigationBarStyle = if (ViewUtils.isTv(navBar.context)) {
                    NavigationBarStyle.NONE
                } else {
                    NavigationBarStyle.OPAQUE
                },
                navigationBarScrollBehavior = NavigationBarScrollBehavior.FIXED
            )
            navBar.setItem(
                navigationBarItem = NavigationBarItem(
                    NavigationBarItem.NavigationBarItemType.TEXT,
                    bindingContext.translate("programlist.title")
                ),
                bindingContext = bindingContext
            )
            (activity as? AppCompatActivity)?.apply {
                // The nav bar's toolbar becomes the activity's action bar, with no up arrow.
                setSupportActionBar(binding?.navBar?.toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }

            loadingView.setShouldOverlay(false)

            // init tab layout
            val tabBarDays = scheduleProperties.tabBarDays
            for (day in 0 until tabBarDays) {
                val title = if (day == 0) {
                    bindingContext.translate("programlist.today")
                } else {
                    // Moves the time forward by whole days, so day 2 adds 172,800,000 ms. The Long
                    // factor makes the product Long before the millisecond multiply.
                    val timestamp = System.currentTimeMillis() + day * 24 * 60 * 60 * 1000L
                    // A non-empty template is resolved with the timestamp in seconds under
                    // tab.date. Otherwise the SimpleDateFormat pattern formats it.
                    if (scheduleProperties.tabBarDateFormatLiquid.isNotEmpty()) {
                        emptyBindingContext().extend(
                            ContextData.create("tab", mapOf("date" to timestamp / 1000))
                        ).resolve(scheduleProperties.tabBarDateFormatLiquid)
                    } else {
                        dateFormat.format(Date(timestamp))
                    }
                }
                tabLayout?.addTitleTab(title)
            }
            // Restores the day tab held by the view model. The handler is assigned after this
            // line, so the restore does not run it.
            tabLayout?.getTabAt(viewModel.dayIndex)?.select()
            // On a tab change, the loading view appears at once and the old list and empty state
            // hide, before the new dayIndex is handed to the view model.
            tabLayout?.onTabSelectedListener = { tab ->
                loadingView?.visibility = View.VISIBLE
                emptyState?.visibility = View.GONE
                recyclerviewSchedule?.visibility = View.GONE
                viewModel.dayIndex = tab.position
            }

            // init channelSelector
            channelSelector?.apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                adapter = channelAdapter
                addItemDecoration(
                    SpacingItemDecoration(
                        context,
                        false,
                        R.dimen.schedule_channel_gutter,
                        R.dimen.schedule_channel_width
                    )
                )
            }
            // onChannelClicked and onActivityCreated scroll through this field, so it must be
            // attached here before they run.
            scrollHelper = ScrollHelper()
                .also { scrollHelper ->
                    binding?.channelSelector?.let { scrollHelper.attachToRecyclerView(it) }
                }

            // init recyclerviewSchedule
            recyclerviewSchedule?.apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                adapter = scheduleAdapter
            }

            emptyState.apply {
                setTitle(bindingContext.translate("programlist.emptyState.title"))
                setDescription(bindingContext.translate("programlist.emptyState.message"))
                setIconDrawable(ViewUtils.getDrawableByName(emptyState.context, "calendar"))
            }

            // Runs last, after every view and adapter is wired, so state updates find a complete
            // layout.
            viewModel.fetchChannels()
        }
    }

    private fun renderState(state: State) {
        binding?.apply {
            updateVisibility(state)
        }
    }

    /**
     * Slides the loading view down by the channel selector's measured height over 300 ms. An
     * unmeasured or missing selector gives 0.
     */
    private fun slideOutHeader(binding: ProgramListBinding) {
        val loadingView = binding.loadingView
        loadingView?.animate()?.duration = 300
        loadingView?.animate()?.translationY(binding.channelSelector?.measuredHeight?.toFloat() ?: 0F)
    }

    /**
     * Tabs and channel selector hide while channels load or are empty. The schedule list shows
     * only when loaded. The loading view shows in either loading state, and the empty state shows
     * in either empty state.
     */
    private fun updateVisibility(state: State) {
        binding?.apply {
            tabLayout?.visibility = if (state == State.CHANNELS_LOADING || state == State.CHANNELS_EMPTY) {
                View.GONE
            } else View.VISIBLE

            channelSelector?.visibility = if (state == State.CHANNELS_LOADING || state == State.CHANNELS_EMPTY) {
                View.GONE
            } else View.VISIBLE

            if (state == State.SCHEDULE_LOADED) {
                recyclerviewSchedule?.visible()
            } else {
                recyclerviewSchedule?.visibility = View.GONE
            }

            loadingView?.visibility = if (state == State.CHANNELS_LOADING || state == State.SCHEDULE_LOADING) {
                View.VISIBLE
            } else View.GONE

            emptyState?.visibility = if (state == State.CHANNELS_EMPTY || state == State.SCHEDULE_EMPTY) {
                View.VISIBLE
            } else View.GONE
        }
    }

    /**
     * Adds a "screen" entry holding the translated title and type "programList" to the global
     * context. This feeds analytics, the translations on this screen and both adapters.
     */
    object ScreenBindingFactory : () -> BindingContext {
        override fun invoke(): BindingContext {
            return GlobalBindingContext.extend(
                ContextData.create(
                    "screen", mapOf(
                        "title" to GlobalBindingContext.translate("programlist.title"),
                        "type" to "programList"
                    )
                )
            )
        }
    }
}
