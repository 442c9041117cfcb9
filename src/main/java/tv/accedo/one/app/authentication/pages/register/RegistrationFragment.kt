/*
 * Runs the registration screen: it inflates a view binding, sets up a submit button and a markdown
 * login link, then drives the UI from the view state of RegistrationViewModel. Pressing submit
 * gathers each OneInput's inputValue into a map and dispatches SubmitClicked. The state observer
 * renders the inputs, shows validation or error messages, or on success tracks analytics and then
 * navigates onward or finishes the activity. Entered values are cached in a
 * navigation-graph-scoped InputCacheViewModel: they are saved in onStop and restored after the
 * inputs render. The binding exists only between onCreateView and onDestroyView, so callbacks read
 * it nullably.
 */
package tv.accedo.one.app.authentication.pages.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navGraphViewModels
import base.BaseFragment
import bindings.GlobalBindingContext
import buttons.applyDesign
import cl.ContextData
import com.maoritelevision.newsapp.R
import com.maoritelevision.newsapp.databinding.FragmentRegistrationBinding
import el.PreferencesDataStore
import extensions.removeLinkUnderlines
import extensions.showError
import il.color
import inputs.InputCacheViewModel
import io.noties.markwon.Markwon
import javax.inject.Inject
import javax.inject.Provider
import network.ApiException
import state.ViewState
import tv.accedo.one.app.authentication.pages.login.LoginFragmentArgs
import tv.accedo.one.app.customview.textinput.OneInput
import tv.accedo.one.app.dialogs.OneLegalDialogFragment
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.imageloader.ResourceLoader
import tv.accedo.one.core.model.components.basic.ButtonComponent
import utils.hideKeyboard
import utils.isIapEnabled

class RegistrationFragment : BaseFragment() {

    @Inject
    lateinit var viewModelProvider: Provider<RegistrationViewModel>
    private var binding: FragmentRegistrationBinding? = null
    /**
     * The factory wraps the injected Provider; ViewModelProvider only calls create when this
     * fragment's store has no instance yet, so a configuration change reuses the existing view
     * model.
     */
    private val viewModel: RegistrationViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = viewModelProvider
                .get() as T
        }
    }

    // Shared across the authentication graph so entered values survive navigation
    private val inputViewModel: InputCacheViewModel by navGraphViewModels(R.id.authentication_navigation)

    @Inject
    lateinit var preferencesDataStore: PreferencesDataStore
    /**
     * Screen-level context extending GlobalBindingContext with title and type "register"; it
     * serves both the translations and the analytics events below.
     */
    private val bindingContext: BindingContext by lazy {
        GlobalBindingContext.extend(
            ContextData.create(
                type = "screen",
                content = mapOf(
                    "title" to "register", "type" to "register"
                )
            )
        )
    }
    private val routeArgs: RegistrationFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentRegistrationBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Fragments outlive their views, so the binding is dropped here to stop holding the
        // destroyed view hierarchy.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The loading view stays hidden until the first Content or ApiException state makes it
        // visible.
        getLoadingView()?.visibility = View.GONE
        binding?.run {
            proxy.shouldOverlay = true
            titleView?.text = bindingContext.translate("registration.pageTitle")
            arrayOf(
                button
            ).forEach { button ->
                button.text = bindingContext.translate("iap.selectYourPlan")
                // The button starts disabled and is later handed to renderInputs along with the
                // display returned by the server.
                button.isEnabled = false
                button.applyDesign(ButtonComponent.Design.PRIMARY)
                button.setOnClickListener {
                    // Only OneInput children count, in child order; toMap keeps the last value
                    // when two inputs yield the same key.
                    inputDisplayContainer.children
                        .filterIsInstance<OneInput>()
                        .toList()
                        .map { it.inputValue }
                        .toMap()
                        .let { viewModel.dispatch(RegistrationViewModel.Action.SubmitClicked(it)) }
                }
            }
            loginLink.run {
                val renderer = Markwon.builder(context)
                    .removeLinkUnderlines()
                    .build()
                val loginLinkText = bindingContext.translate("registration.loginLink")
                // The translated link label is inserted into the markdown template, and Markwon
                // renders that template into a styled, underline-free link.
                text = renderer.toMarkdown(bindingContext.translate("registration.loginLinkMD", loginLinkText))

                setLinkTextColor(color(R.color.pageLinkForeground))
                setVisibility(View.VISIBLE)
                setOnClickListener {
                    // Coming from login, popping back avoids stacking login and register screens;
                    // otherwise login opens with origin "REGISTER" and the same next destination
                    // and arguments, so it can continue where registration would have.
                    if (routeArgs.origin == "LOGIN") findNavController().popBackStack()
                    else findNavController().navigate(
                        R.id.action_register_to_login,
                        LoginFragmentArgs("REGISTER", routeArgs.nextDestination, routeArgs.nextArguments).toBundle()
                    )
                }
            }
            with(ResourceLoader) { appLogo.loadAppImage(ResourceLoader.AppImage.APP_LOGO) }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observing with viewLifecycleOwner stops updates when the view goes, and the binding
        // check covers states arriving without a view.
        viewModel.getViewState()
            .observe(viewLifecycleOwner) { state ->
                val vb = binding ?: return@observe
                // Back presses are unblocked for every state and re-blocked only while Loading, so
                // the user cannot leave mid-request.
                backPressBlocker.isEnabled = false
                activity?.hideKeyboard()
                when (state) {
                    is ViewState.Loading -> {
                        vb.proxy.visibility = View.VISIBLE
                        backPressBlocker.isEnabled = true
                    }

                    is ViewState.Content -> {
                        getLoadingView()?.visibility = View.VISIBLE
                        vb.proxy.visibility = View.GONE
                        // The response's metadata type picks the handling; "notification" and any
                        // unlisted type leave the screen as it is.
                        when (state.response.metadata.type) {
                            "input" -> {
                                vb.inputDisplayContainer.renderInputs(
                                    vb.button,
                                    state.response.display
                                )
                                // Cached values are restored only after renderInputs has created
                                // the input children they are written into.
                                inputViewModel.restoreInputs(vb.inputDisplayContainer.children)
                            }

                            "notification" -> Unit
                            "success" -> {
                                analytics.track(
                                    "action.register",
                                    bindingContext.extend(viewModel.getBindingData())
                                        .merge(GlobalBindingContext)
                                )
                                // After registration succeeds, the screen moves to the success
                                // destination, carrying the pending next destination, when IAP is
                                // enabled; otherwise the whole activity is closed.
                                view?.visibility = View.GONE
                                if (configRepository.config.isIapEnabled()) findNavController().navigate(
                                    RegistrationFragmentDirections.actionRegistrationSuccess(
                                        routeArgs.nextDestination, routeArgs.nextArguments
                                    )
                                )
                                else requireActivity().finish()
                            }
                        }
                    }

                    is ViewState.Error -> {
                        vb.proxy.visibility = View.GONE
                        when (val error = state.error.error) {
                            is ApiException -> {
                                getLoadingView()?.visibility = View.VISIBLE
                                // ifEmpty turns an empty validation collection into null, so
                                // field-level errors are shown when present and the general
                                // message otherwise.
                                error.errorBody.error.validation
                                    .ifEmpty { null }
                                    ?.let {
                                        vb.inputDisplayContainer
                                            .showValidationErrors(it)
                                    }
                                    ?: run {
                                        vb.inputDisplayContainer
                                            .showErrorMessage(error.errorBody.message)
                                    }
                            }

                            else -> {
                                // Non-API failures hide the loading view and fall back to the
                                // shared error display driven by the configuration.
                                getLoadingView()?.visibility = View.GONE
                                showError(
                                    configRepository,
                                    state.error
                                )
                            }
                        }
                    }
                }
            }
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        when (childFragment) {
            is OneLegalDialogFragment -> {
                // The legal dialog needs no extra handling on this screen
                childFragment.setOnAgree { }
                childFragment.setOnCancelled { }
            }
        }
    }

    override fun onPause() {
        // Hiding the overlay on pause keeps it from lingering over the screen when the fragment
        // comes back.
        binding?.proxy?.visibility = View.GONE
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A screen view is recorded on every resume, including returns from other screens.
        analytics.track(
            "screen.view",
            bindingContext
        )
    }

    override fun onStop() {
        super.onStop()
        // Saving on stop lets entered values survive a trip to the login screen and back, since
        // the cache is scoped to the authentication graph.
        inputViewModel.saveInputs(binding?.inputDisplayContainer?.children)
    }

    /**
     * Returns null whenever no view exists, so callers above use safe calls.
     */
    override fun getLoadingView(): View? = binding?.loadingView
}
