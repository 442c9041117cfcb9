/*
 * Runs a login screen. onViewCreated sets up the buttons and links, and the view model comes from
 * an injected Provider. The fragment sends it Init and Submit actions and redraws the screen from
 * its LoginState stream. Loading shows the spinner and blocks back presses. Success either draws
 * the input form, or tracks a login event and finishes the activity. Error sends API validation
 * failures into the form and all other failures to a general error display. The binding exists
 * only between onCreateView and onDestroyView, so every callback checks it first.
 */
package tv.accedo.one.app.authentication.pages.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import base.BaseFragment
import bindings.GlobalBindingContext
import buttons.applyDesign
import cl.ContextData
import com.maoritelevision.newsapp.R
import com.maoritelevision.newsapp.databinding.LoginBinding
import extensions.removeLinkUnderlines
import extensions.showError
import extensions.showSimpleDialog
import il.color
import io.noties.markwon.Markwon
import javax.inject.Inject
import javax.inject.Provider
import network.ApiException
import state.LoginState
import tv.accedo.one.app.authentication.pages.register.RegistrationFragmentArgs
import tv.accedo.one.app.authentication.pages.secondscreenlogin.SecondScreenLoginFragmentArgs
import tv.accedo.one.app.customview.textinput.OneInput
import tv.accedo.one.core.imageloader.ResourceLoader
import tv.accedo.one.core.model.components.basic.ButtonComponent
import utils.hideKeyboard
import utils.isForgotPasswordEnabled
import utils.isRegisterEnabled
import utils.toWebLinkAction

class LoginFragment : BaseFragment() {
    private var binding: LoginBinding? = null
    @Inject
    lateinit var viewModelProvider: Provider<LoginViewModel>

    /**
     * The factory ignores modelClass and always returns viewModelProvider.get(), so the unchecked
     * cast holds only because this lazy asks for LoginViewModel. It is scoped to this fragment's
     * own viewModelStore, not the activity's.
     */
    private val viewModel: LoginViewModel by createViewModelLazy(
        LoginViewModel::class,
        { viewModelStore },
        factoryProducer = {
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = viewModelProvider.get() as T
            }
        }
    )
    private val navArgs by navArgs<LoginFragmentArgs>()

    /**
     * Built once on first use and shared by the screen.view and action.login tracking and by every
     * translate call, with screen title and type both "login".
     */
    private val bindingContext by lazy {
        GlobalBindingContext.extend(
            ContextData.create(
                "screen",
                mapOf(
                    "title" to "login",
                    "type" to "login"
                )
            )
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Init is dispatched before the observer is attached, so the first states it produces
        // reach the screen through the observed state holder.
        viewModel.dispatch(LoginViewModel.Action.Init)
        viewModel.state.observe(viewLifecycleOwner) { state ->
            val binding = (binding ?: return@observe)
            // Reset on every state and re-enabled only for Loading, so back is blocked only while
            // a request is pending.
            backPressBlocker.isEnabled = false
            activity?.hideKeyboard()

            when (state) {
                is LoginState.Loading -> {
                    binding.loadingSpinner.visibility = View.VISIBLE
                    backPressBlocker.isEnabled = true
                }
                is LoginState.Success -> {
                    // Makes the content visible again after onViewCreated hid it.
                    getLoadingView()?.visibility = View.VISIBLE
                    binding.loadingSpinner.visibility = View.GONE

                    // Any type other than the three listed only hides the spinner and shows the
                    // content; "notification" is the same case made explicit.
                    when (state.data.metadata.type) {
                        "input" -> {
                            // The fragment never enables loginButton itself after disabling it in
                            // onViewCreated, so the button's state is left to renderInputs, which
                            // receives it here.
                            binding.inputDisplayContainer.renderInputs(
                                binding.loginButton,
                                state.data.display
                            )
                        }

                        "success" -> {
                            // The event context is the screen context extended with the view
                            // model's analytics binding and then merged with the global context.
                            analytics.track(
                                "action.login",
                                bindingContext.extend(viewModel.analyticsBinding)
                                    .merge(GlobalBindingContext)
                            )

                            // Login success.
                            requireActivity().finish()
                        }

                        "notification" -> Unit
                    }
                }
                is LoginState.Error -> {
                    binding.loadingSpinner.visibility = View.GONE

                    when (val exception = state.error.error) {
                        is ApiException -> {
                            getLoadingView()?.visibility = View.VISIBLE
                            // A non-empty validation set marks individual fields; an empty one
                            // falls back to the single message from the error body.
                            val validation = exception.errorBody.error.validation
                            if (!validation.isEmpty()) {
                                // Show validation errors.
                                binding.inputDisplayContainer.showValidationErrors(validation)
                            } else {
                                // Show error message.
                                binding.inputDisplayContainer.showErrorMessage(exception.errorBody.message)
                            }
                        }
                        else -> {
                            // Errors that are not ApiException hide the form, and the whole error
                            // wrapper goes to showError with the config repository.
                            getLoadingView()?.visibility = View.GONE
                            showError(configRepository, state.error)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return LoginBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        this.binding = null
    }

    override fun onPause() {
        // The binding may already be gone, so safe calls are used; this prevents a stale spinner
        // on return.
        binding?.loadingSpinner?.visibility = View.GONE

        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        analytics.track("screen.view", bindingContext)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Content stays hidden until the first Success or an ApiException shows it again.
        getLoadingView()?.visibility = View.GONE

        val binding = (binding ?: return)

        binding.loadingSpinner.setShouldOverlay(true)
        binding.pageTitle?.text = bindingContext.translate("login.pageTitle")
        binding.loginButton.let {
            it.text = bindingContext.translate("button.login")
            it.applyDesign(ButtonComponent.Design.PRIMARY)
            // Stays disabled until the rendered inputs take it over.
            it.isEnabled = false
            it.setOnClickListener { onLoginClick(binding) }
        }
        binding.forgotPasswordLink.let {
            it.visibility = if (configRepository.authenticationConfig.isForgotPasswordEnabled()) View.VISIBLE else View.GONE
            it.text = bindingContext.translate("login.forgotPasswordLink")
            it.setOnClickListener { onForgotPasswordClick() }
        }
        binding.registerLink.let {
            // The registerLinkMD text receives registerLink as its second argument. The result is
            // rendered as Markdown with link underlines removed, and the click listener covers the
            // whole text view.
            val markwon = Markwon.builder(it.context).removeLinkUnderlines().build()

            it.text = markwon.toMarkdown(
                bindingContext.translate(
                    "login.registerLinkMD",
                    bindingContext.translate("login.registerLink")
                )
            )
            it.setLinkTextColor(it.color(R.color.pageLinkForeground))
            it.setOnClickListener { onRegisterClick() }
            it.visibility = if (configRepository.authenticationConfig.isRegisterEnabled()) View.VISIBLE else View.GONE
        }
        binding.appLogo.let { loginLogo ->
            with(ResourceLoader) {
                loginLogo.loadAppImage(ResourceLoader.AppImage.APP_LOGO)
            }
        }

        // A nullable view-binding property means this button is absent in at least one layout
        // variant, so it is configured only when present.
        binding.loginOnOtherDeviceButton?.let {
            it.visibility = if (configRepository.config.featureConfig.authentication.secondScreen.enabled) View.VISIBLE else View.GONE
            it.text = bindingContext.translate("button.loginOnOtherDevice")
            it.setOnClickListener { onLoginOnOtherDeviceClick() }
        }
    }

    private fun onLoginClick(binding: LoginBinding) {
        // Only direct OneInput children are read, each giving a key/value pair. If two inputs
        // share a key, toMap keeps the later one.
        val inputs = binding.inputDisplayContainer.children
            .filterIsInstance<OneInput>()
            .toList()
            .map { it.getInputValue() }
            .toMap()

        viewModel.dispatch(
            LoginViewModel.Action.Submit(
                inputs
            )
        )
    }

    /**
     * The positive button opens the web link action built from "update_password"; otherwise the
     * dialog only informs and dismisses.
     */
    private fun onForgotPasswordClick() {
        // Show popup for forget password.
        showSimpleDialog(
            "login.forgotPasswordLink",
            "forgotPassword.simpleDialog.message",
            "button.dismiss",
            positiveAction = "update_password".toWebLinkAction()
        )
    }

    private fun onRegisterClick() {
        // If Login was opened from Register, popping back returns there instead of pushing another
        // Register screen, so the back stack cannot grow as Login, Register, Login, and so on.
        if (navArgs.origin == "REGISTER") {
            findNavController().popBackStack()
        } else {
            // nextDestination and nextArguments are passed on so the final destination survives the
            // detour to Register.
            findNavController().navigate(
                R.id.action_login_to_register,
                RegistrationFragmentArgs("LOGIN", navArgs.nextDestination, navArgs.nextArguments).toBundle()
            )
        }
    }

    /**
     * Same pattern as onRegisterClick: pop back to the second-screen login if it opened this
     * screen, otherwise navigate forward with origin "LOGIN" and the pending destination.
     */
    private fun onLoginOnOtherDeviceClick() {
        if (navArgs.origin == "SECOND_SCREEN_LOGIN") {
            findNavController().popBackStack()
        } else {
            findNavController().navigate(
                R.id.action_login_to_second_screen_login,
                SecondScreenLoginFragmentArgs("LOGIN", navArgs.nextDestination, navArgs.nextArguments).toBundle()
            )
        }
    }

    /**
     * Returns null once the view is destroyed, so the safe calls on the result become no-ops.
     */
    override fun getLoadingView(): View? = binding?.contentContainer
}
