/*
 * Shows in-app purchase offers in a horizontal list and lets the user buy or change a subscription
 * through a BillingViewModel. The view asks the view model to load offers for the entitlement tags
 * from the navigation arguments, then observes its state LiveData and switches the screen between
 * loading, offers, empty or error views and a purchase dialog child fragment. On tablets, item
 * focus and clicks drive a subscribe button placed under the focused item; on other devices a
 * SelectionHelper reports position changes through PositionListener. Each path ends in
 * updateSubscribeButton, which maps a list position to a SKU and sets the button's price text and
 * purchase action. A separate auth-state observer leaves the screen and opens login once the user
 * is no longer logged in.
 */
package tv.accedo.one.app.iap

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maoritelevision.newsapp.databinding.FragmentIapBinding
import bindings.GlobalBindingContext
import buttons.applyDesign
import cl.ContextData
import com.maoritelevision.newsapp.R
import dagger.android.support.DaggerFragment
import viewstyle.ViewGeometry
import ak.SpacingItemDecoration
import selection.PositionListener
import utils.ViewUtils
import logging.Logger
import navargs.IapArgs
import strings.StringUtils
import offers.OfferAdapter
import ol.ConfigRepository
import javax.inject.Provider
import javax.inject.Inject
import tv.accedo.one.app.authentication.AuthenticationActivity
import tv.accedo.one.app.iap.billing.BillingViewModel
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.imageloader.ResourceLoader
import tv.accedo.one.core.model.components.NavigationBarItem
import tv.accedo.one.core.model.components.NavigationBarTemplate
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import tv.accedo.one.dynamicui.utils.SelectionHelper

class IAPFragment : DaggerFragment(), PositionListener {
    /**
     * Set in onCreateView and cleared in onDestroyView; every method reads it through a null
     * check, so callbacks that arrive after the view is gone change nothing.
     */
    private var binding: FragmentIapBinding? = null
    @Inject
    public lateinit var configRepository: ConfigRepository
    @Inject
    public lateinit var analytics: OneAnalytics
    /**
     * The factory ignores modelClass and returns an instance from the injected provider. The
     * delegate calls it only when no BillingViewModel is stored for this fragment yet, so first
     * access must come after injection in onAttach.
     */
    private val billingViewModel by viewModels<BillingViewModel> { object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return viewModelProvider.get() as T
        }
    } }
    @Inject
    public lateinit var viewModelProvider: Provider<BillingViewModel>
    /**
     * After recreation the fragment manager restores the dialog under this tag, and this lookup
     * reuses that instance so state updates reach the dialog on screen; the same tag is used when
     * showing it.
     */
    private val dialogFragment: IAPDialogFragment by lazy {
        childFragmentManager.findFragmentByTag(
            "IAPDialogFragment"
        ) as? IAPDialogFragment
            ?: IAPDialogFragment()
    }
    private val args: IapArgs by navArgs();
    /**
     * Created only on non-tablet devices; on tablets it stays null and onSaveInstanceState stores
     * position 0.
     */
    private var selectionHelper: SelectionHelper? = null

    /**
     * Adds a "screen" entry of type buy to the global context; it serves the screen's translations
     * and is sent with the screen view event on every resume.
     */
    private val bindingContext: BindingContext by lazy {
        val globalContext = GlobalBindingContext.instance
        globalContext.extend(
            ContextData.create(
                "screen",
                mapOf(
                    "type" to "buy",
                    "title" to globalContext.translate("iap.title")
                )
            )
        )
    }
    private var adapter: OfferAdapter? = null

    override fun onPositionChanged(position: Int) {
        updateSubscribeButton(position)
    }

    /**
     * Selects the clicked offer, then clicks the button that updateSubscribeButton just wired to
     * it. When the offer is the current subscription the button is hidden, so no purchase starts.
     */
    private fun createItemClickListener(): ((Int, View) -> Unit) = { position, _ ->
        updateSubscribeButton(position)
        val b = binding
        if (b != null && b.subscribeButton.isVisible) {
            b.subscribeButton.performClick()
        }
    }

    /**
     * Losing focus makes the button invisible rather than gone, so it keeps its layout space until
     * the next focused item moves it.
     */
    private fun createFocusChangeListener(): ((Int, View, Boolean) -> Unit)  = { position, view, hasFocus ->
        if (hasFocus) {
            updateSubscribeButton(position)
            positionSubscribeButton(view)
        } else {
            binding?.subscribeButton?.isInvisible = true
        }

    }
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // On tablets, hide the menu view while this fragment is attached
        if (ViewUtils.isTablet(context)) {
            // Slides the menu up by its own height and fades it out; onDetach plays the reverse
            // animation.
            activity?.findViewById<View>(R.id.menu_view)?.let { menuView ->
                menuView.animate().translationY(-menuView.height.toFloat()).alpha(0f);
            }
        }
    }


    /**
     * Runs for every child attached, including a dialog restored after recreation, so the listener
     * is never lost. A dismiss during LOADING is ignored; otherwise the screen is left, by
     * finishing the whole activity when it is AuthenticationActivity (matched by simple class
     * name) or by a back press.
     */
    override fun onAttachFragment(childFragment: Fragment) {
        if(childFragment is IAPDialogFragment) {
            childFragment.setDismissListener {
                if (childFragment.state != IAPDialogFragment.State.LOADING) {

                    val isFromAuth =
                        requireActivity().javaClass.simpleName == AuthenticationActivity::class.java.simpleName
                    if (isFromAuth) {
                        requireActivity().finish()
                    } else {
                        requireActivity().onBackPressed()
                    }
                }
            }
        }
    }

    private fun showEmptyState() {
        // Null or empty tags mean nothing specific was requested, so the generic empty texts are
        // used; non-empty tags mean the requested items had no offers.
        val isNoSubscriptionAvailable = args.entitlementTags?.isEmpty() ?: true
        val title = if (isNoSubscriptionAvailable) {
            bindingContext.translate("iap.emptyState.title")
        } else {
            bindingContext.translate("iap.unavailableItem.title")
        }
        val description =
            if (isNoSubscriptionAvailable) {
                bindingContext.translate("iap.emptyState.message")
            } else {
                bindingContext.translate("iap.unavailableItem.message")
            }
        showError(title, description)
    }

    /**
     * Hides the list, description, divider and error view. The button is made invisible, not gone,
     * so the layout does not shift when offers appear.
     */
    private fun showLoading() = binding?.apply {
        loadingView.isVisible = true
        subscribeButton.isInvisible = true
        description.isGone = true
        recyclerview.isGone = true
        divider?.isGone = true
        noResultView.isGone = true
    }

    private fun showError(title: String, description: String) {
        binding?.run {
            // State updates can arrive while the fragment is leaving; the view is then not
            // updated.
            if (!isAdded || isRemoving || isDetached) return@run
            loadingView.isGone = true
            subscribeButton.isInvisible = true
            this.description.isGone = true
            recyclerview.isGone = true
            divider?.isGone = true
            noResultView.run {
                isVisible = true
                setTitle(title)
                setDescription(description)
                setIconDrawable(ViewUtils.getDrawableByName(context, "generic_error"))
            }
        }
    }

    /**
     * Chooses the offer to select. The current subscription's SKU wins; otherwise the saved or
     * default position is used. Example: with three SKUs where the second is current, index 1 is
     * selected even if position 2 was saved.
     */
    private fun showOffers(list: List<IapPlugin.OneSkuDetails>, itemPositionToFocus: Int) {
        binding?.run {
            if (!isAdded || isRemoving || isDetached) return@run
            loadingView.isGone = true
            if(list.isNotEmpty()) {
                noResultView.isGone = true
                divider?.isVisible = true
                description.isVisible = true
                recyclerview.isVisible = true
                adapter?.submitList(list)
                if (list.isNotEmpty()) {
                    val currentSubscriptionSku = billingViewModel.currentSubscriptionSku
                    val paymentItemIndex = list.indexOfFirst { it.sku == currentSubscriptionSku }
                    val indexToSelect = if (paymentItemIndex != -1) paymentItemIndex else itemPositionToFocus
                    // Posting defers the selection to a later main-thread pass after the list is
                    // submitted; selectAndFocus still handles an item that is not laid out.
                    recyclerview.post {
                        selectAndFocus(this@run, indexToSelect)
                    }
                }
            } else {
                // An empty loaded list shows the empty state instead of offers.
                showEmptyState()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to the container; the fragment manager adds the returned
        // root.
        return FragmentIapBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding goes with the view, so a fragment on the back stack keeps no old views.
        binding = null
    }

    override fun onDetach() {
        if (ViewUtils.isTablet(context)) {
            // Restore the menu view
            activity?.findViewById<View>(R.id.menu_view)?.let { menuView ->
                menuView.animate().translationY(0f).alpha(1f);
            }
        }
        super.onDetach()
    }

    override fun onResume() {

        super.onResume()

        // Fires on every resume, so returning from the purchase flow or the background counts as
        // another screen view.
        analytics.track("screen.view", bindingContext)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // On tablets selectionHelper is null and 0 is stored; the value is read back only through
        // the savedInstanceState captured in onViewCreated.
        outState.putInt(
            "state-selected-position",
            selectionHelper?.selectedPosition ?: 0
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a binding there is nothing to set up, and no offers are loaded.
        val b = binding ?: return

        val entitlementTagsAsString = args.entitlementTags?.joinToString(separator = ",")
        Logger.debug("IapFragment created() with args: entitlementTags = $entitlementTagsAsString ; itemId = ${args.itemId}")

        // Called on every view creation, including after a configuration change while the same
        // view model survives.
        billingViewModel.loadOffers(args.entitlementTags?.toList())

        // The title switches to the update wording when the view model is changing an existing
        // subscription.
        val selectPlanDialogueTitle = bindingContext.translate(
            if (billingViewModel.isUpdatingSubscription) "iap.subscription.update.title"
            else "iap.selectPlanDialogue.title"
        )
        val selectPlanDialogueSubtitle =
            bindingContext.translate("iap.selectPlanDialogue.subtitle")

        b.title?.let{it.text = selectPlanDialogueTitle}

        // The subtitle row is shown only when its translation is not blank.
        if(!StringUtils.isBlank(selectPlanDialogueSubtitle)) {
            b.subtitle?.let{it.text = selectPlanDialogueSubtitle}
            b.subtitle?.isVisible = true
        } else {
            b.subtitle?.isVisible = false
        }

        b.navigationBar?.apply {
            setup(
                configRepository.config,
                navigationBarStyle = NavigationBarTemplate.NavigationBarStyle.OPAQUE,
                navigationBarScrollBehavior = NavigationBarTemplate.NavigationBarScrollBehavior.FIXED,
            )

            setItem(NavigationBarItem(value = selectPlanDialogueTitle), bindingContext)
        }

        // The adapter is created before it is set on the list, so the listeners below can be
        // attached to it.
        adapter = OfferAdapter(b.recyclerview)

        // Loading shows from the start, before the first state arrives from the view model.
        b.loadingView.setShouldOverlay(false)
        b.loadingView.isVisible = true
        b.appLogo?.let{
            with(ResourceLoader) { it.loadAppImage(ResourceLoader.AppImage.APP_LOGO, false) }
        }
        b.subscribeButton.apply {
            applyDesign(ButtonComponent.Design.PRIMARY)
        }


        b.description.text =
            bindingContext.translate("iap.description")

        b.recyclerview.run {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            addItemDecoration(
                SpacingItemDecoration(
                    context,
                    !ViewUtils.isTablet(context),
                    R.dimen.iap_recyclerview_item_horizontal_space,
                    R.dimen.iap_recyclerview_item_max_width)
            )
            adapter = this@IAPFragment.adapter
        }
        // Tablets use the focus and click callbacks; other devices rely on the selection helper,
        // which calls onPositionChanged.
        if (ViewUtils.isTablet(context)) {
            adapter?.setFocusChangeListener(createFocusChangeListener())
            adapter?.setItemClickListener(createItemClickListener())
        } else {
            selectionHelper = SelectionHelper().also {
                it.setRecyclerView(b.recyclerview)
                it.setListener(this)
            }
        }
        // Bound to the view lifecycle, so a recreated view receives the latest state again and
        // rebuilds the same screen. States not listed fall through to the empty state.
        billingViewModel.state.observe(viewLifecycleOwner) { state ->
            Logger.debug("billingViewModel.state.observe $state")
            when (state) {
                BillingViewModel.State.OFFERS_LOADING -> showLoading()
                BillingViewModel.State.OFFERS_LOADED ->
                    showOffers(
                        billingViewModel.skuList,
                        savedInstanceState?.getInt("state-selected-position") ?: 0
                    )
                BillingViewModel.State.PURCHASING -> {
                    // The dialog shows the loading state and is shown only if it is not already
                    // added, so repeated PURCHASING updates reuse one dialog.
                    dialogFragment.showState(
                        IAPDialogFragment.State.LOADING,
                        billingViewModel.isUpdatingSubscription
                    )
                    if (!dialogFragment.isAdded) {
                        dialogFragment
                            .show(childFragmentManager, "IAPDialogFragment")
                    }
                }
                BillingViewModel.State.PURCHASING_SUCCESS -> {
                    dialogFragment.showState(
                        IAPDialogFragment.State.SUCCESS,
                        billingViewModel.isUpdatingSubscription
                    )
                }
                // The error reason from the view model is passed on for the dialog to display.
                BillingViewModel.State.PURCHASING_FAILED -> {
                    dialogFragment
                        .showState(
                            IAPDialogFragment.State.ERROR,
                            billingViewModel.isUpdatingSubscription,
                            billingViewModel.errorReason
                        )
                }
                // An existing subscription the view model cannot match gets its own error texts
                // rather than the empty state.
                BillingViewModel.State.UNKNOWN_EXISTING_SUBSCRIPTION -> {
                    showError( bindingContext.translate("iap.unknownSubscription.title"),  bindingContext.translate("iap.unknownSubscription.message"))
                }
                else -> showEmptyState()
            }
        }

        // Any state other than LOGGED_IN removes this screen from its back stack and starts the
        // login flow.
        billingViewModel.authStateLiveData.observe(viewLifecycleOwner) { state ->
            if (state !== AuthState.LOGGED_IN) {
                Logger.warn("AuthState updated: User is NOT logged in. Navigating to Login")
                // Pops once the running transaction is done: this can come while the fragment starts.
                parentFragmentManager.popBackStack()
                val context = requireContext()
                AuthenticationActivity.start(context, "LOGIN")
            }
        }
    }

    /**
     * Scrolls first so the item can be laid out, and sets the button text even when no view exists
     * for the position yet.
     */
    private fun selectAndFocus(b: FragmentIapBinding, position: Int) {
        b.recyclerview.scrollToPosition(position)
        updateSubscribeButton(position)

        // The item's view by its adapter position; null when it is not laid out yet, and then only
        // scroll and button text are applied.
        val itemView = b.recyclerview.layoutManager?.findViewByPosition(position) ?: return
        // Without touch mode the item takes focus and the focus listener places the button; in
        // touch mode nothing gains focus, so the button is placed directly.
        if (!b.recyclerview.isInTouchMode) {
            itemView.requestFocus()
        } else {
            positionSubscribeButton(itemView)
        }
    }

    // Centers the subscribe button under the item, keeping the item inside the list's padded area
    private fun positionSubscribeButton(itemView: View) {
        binding?.run {
            val recyclerView = this.recyclerview
            val button = subscribeButton
            val context = button.context
            val bounds = ViewGeometry.boundsOf(itemView)
            // Keeps the item's left edge within the list's padded area. Example: width 1000,
            // paddings 40, item width 300, bounds.left 800 gives min(660, 800) = 660, then max(40,
            // 660) = 660.
            val itemLeft = maxOf(
                recyclerView.paddingLeft,
                minOf(recyclerView.width - recyclerView.paddingRight - itemView.measuredWidth, bounds.left)
            )

            if (context != null && ViewUtils.isTablet(context)) {
                button.isVisible = true
                // Centers the button under the item and adds 8 dp converted to pixels as
                // translationX. Example: itemLeft 660, item width 300, button width 200 gives 660
                // + 50 = 710 before the offset.
                val itemCenterX = itemLeft +
                        (itemView.measuredWidth - button.measuredWidth) / 2f
                button.translationX =
                    itemCenterX + ViewUtils.dpToPx(context, 8)
            }
        }
    }

    /**
     * An index outside the SKU list is logged and leaves the button and description as they were.
     */
    private fun updateSubscribeButton(position: Int) {
        val skuDetails = billingViewModel.skuList.getOrNull(position)
        if (skuDetails == null) {
            Logger.error("Invalid position ($position) to update the button.")
            return
        }

        // When this SKU is the current subscription, the button is hidden and the description
        // explains the existing subscription instead of the generic text.
        val current = billingViewModel.currentSubscriptionSku == skuDetails.sku
        val globalContext = GlobalBindingContext.instance
        // The resolved value is compared as the string "true"; any other result, including an
        // empty one, counts as not acknowledged.
        val isSubscribed = globalContext.resolve("{{user.subscription.isAcknowledged}}") == "true"
        binding?.subscribeButton?.apply {
            // Button text is the translated label, a space, then the SKU's price string.
            text = globalContext.translate("iap.subscribe.button") + " " + skuDetails.price
            isVisible = !current
            // Each call replaces the click listener, so a click always buys the SKU for the last
            // updated position, using the hosting activity.
            setOnClickListener { billingViewModel.purchase(activity as Activity, skuDetails) }
        }
        binding?.description?.text = if (current) {
            // The subscription's name from the user context is added under "purchase" for the
            // translation; the message key depends on whether the subscription is acknowledged.
            globalContext.extend(
                ContextData.create(
                    "purchase",
                    mapOf("title" to globalContext.resolve("{{user.subscription.name}}"))
                )
            ).translate(
                if (isSubscribed) "iap.subscription.update.message" else "iap.validationError.message"
            )
        } else {
            globalContext.translate("iap.description")
        }
    }

    companion object {
    }
}
