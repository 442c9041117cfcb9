/*
 * Lists More items for one page: the title and back button follow the navigation arguments, and
 * the items are rebuilt on each sign-in state emission. Each rebuild reads the current config and
 * consent state, filters the config's items, and shows either the top level or the sub-items of
 * the item whose internal id matches parentId. The adapter lives only as long as the view, so
 * itemsController is null outside that span.
 */
package tv.accedo.one.app.more

import al.ConsentManagementFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.asLiveData
import bindings.GlobalBindingContext
import com.maoritelevision.newsapp.R
import dagger.android.support.DaggerFragment
import datastore.UserDataStore
import il.MoreItemMapper
import il.isConsentEnabled
import ok.MoreItemsArguments
import ok.MoreItemsController
import ol.ConfigRepository
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.config.MoreItem
import javax.inject.Inject

/**
 * A list of More items: the config's `more` items, or the sub-items of the item `parentId`, as
 * far as the user's sign-in state and the consent values let them show. A click goes to
 * [moreItemClickListener] with the list's [itemsController].
 */
class MoreItemsFragment : DaggerFragment() {
    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var userDataStore: UserDataStore

    @Inject
    lateinit var consentManagementFactory: ConsentManagementFactory

    /**
     * Built on first use; when the factory yields null, no consent context is merged into the
     * filter.
     */
    private val consentManagement by lazy { consentManagementFactory.create() }

    var moreItemClickListener: ((MoreItemsController?, MoreItem) -> Unit)? = null

    private var adapter: MoreItemsAdapter? = null

    /** Marks the list's items; null while the list has no view. */
    val itemsController: MoreItemsController? get() = adapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.more_items, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = MoreItemsArguments.fromBundle(requireArguments())
        view.findViewById<TextView>(R.id.more_title)!!.text = GlobalBindingContext.translate(args.pageId)
        view.findViewById<TextView>(R.id.more_back)!!.apply {
            text = GlobalBindingContext.translate("button.back")
            visibility = if (args.showBackButton) View.VISIBLE else View.GONE
            setOnClickListener { parentFragmentManager.popBackStack() }
        }
        val list = view.findViewById<MoreRecyclerView>(R.id.more_list)!!
        // itemsController is read at click time, so the listener receives the adapter of the
        // current view.
        val adapter = MoreItemsAdapter { moreItemClickListener?.invoke(itemsController, it) }.also { adapter = it }
        list.adapter = adapter
        userDataStore.getAuthStateFlow().asLiveData().observe(viewLifecycleOwner) { authState ->
            val config = configRepository.config
            // Consent is read once per auth emission, not observed, so a consent change alone does
            // not refilter the list.
            val consent = consentManagement?.consentState?.value?.let { MoreItemMapper.toConsentContext(it) }
            val more = MoreItemMapper.filter(config.more, GlobalBindingContext.merge(consent), isConsentEnabled(config), authState == AuthState.LOGGED_IN)
            // A parentId that matches no item, or an item without sub-items, gives an empty list.
            adapter.items = if (args.parentId == null) more else MoreItemMapper.toList(more).find { it.internalId == args.parentId }?.items.orEmpty()
            // Focus is requested after the layout pass, on every emission and not only the first.
            if (args.autoSelectFirstItem) list.post { list.requestFocus() }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the adapter with the view so the controller does not outlive the list it marks.
        adapter = null
    }
}
