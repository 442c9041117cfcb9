package tv.accedo.one.app.authentication.pages.login.tve.integrated

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kl.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import logging.Logger
import ol.AuthTveRepository
import tv.accedo.one.core.model.tve.MetaRedirect
import tv.accedo.one.core.model.tve.MetaSuccess
import tv.accedo.one.core.model.tve.TveResult
import javax.inject.Inject

/**
 * Sign-in with a TV provider: starts it, opens the provider's page in the browser, and on the
 * return checks it: signed in ([LoginState.Success]), or no provider added yet
 * ([LoginState.AddProvider]). With popBackStackOnSuccess the screen shows that result, else it
 * goes to [exitEvent].
 */
class TveIntegratedLoginViewModel @Inject constructor(private val authTveRepository: AuthTveRepository) : ViewModel() {
    private val stateData = MutableLiveData<LoginState>()

    val state: LiveData<LoginState> get() = stateData

    private val exits = Channel<LoginState>(Channel.BUFFERED)

    val exitEvent: Flow<LoginState> = exits.receiveAsFlow()

    private var popBackStackOnSuccess = true

    /** Starts the sign-in, once for this screen. */
    fun initialize(popBackStackOnSuccess: Boolean) {
        this.popBackStackOnSuccess = popBackStackOnSuccess
        if (stateData.value != null) return
        stateData.value = LoginState.StartLogin
        // Dispatched, not started at once: an answer that has come before the call suspends would
        // otherwise reach the screen before it has resumed, whose first resume would then check
        // the sign-in as if the user had come back from the provider's page.
        viewModelScope.launch(Dispatchers.Main) { show(authTveRepository.login(), returned = false) }
    }

    /** Checks the sign-in on the return from the provider's page. */
    fun refresh() {
        stateData.value = LoginState.StartLogin
        viewModelScope.launch { show(authTveRepository.checkResource(), returned = true) }
    }

    /** The browser is open: the screen waits for the return, and opens none again. */
    fun onBrowserOpened() {
        stateData.value = LoginState.StartLogin
    }

    private suspend fun show(result: Result<TveResult>, returned: Boolean) {
        val meta = when (result) {
            is Result.Success -> result.value._meta
            is Result.Error -> return Logger.error(result.error, "TV-provider sign-in failed: ${result.errorCode}")
        }
        val end = when (meta) {
            is MetaSuccess -> LoginState.Success
            is MetaRedirect -> if (returned) LoginState.AddProvider(meta) else {
                stateData.value = LoginState.OpenBrowser(meta)
                return
            }
            else -> return
        }
        if (popBackStackOnSuccess) stateData.value = end else exits.send(end)
    }

    sealed class LoginState {
        object StartLogin : LoginState()
        data class OpenBrowser(val login: MetaRedirect) : LoginState()
        object Success : LoginState()
        data class AddProvider(val login: MetaRedirect) : LoginState()
    }
}
