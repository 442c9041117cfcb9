package tv.accedo.one.app.authentication.pages.secondscreenlogin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kl.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ol.AuthRepository
import tv.accedo.one.core.model.components.complex.SecondScreenCode
import javax.inject.Inject

/**
 * Sign-in on another device: gets a code, then asks the backend every few seconds whether it was
 * confirmed there (the session is then stored: signed in) or has expired.
 */
class SecondScreenViewModel @Inject constructor(private val authRepository: AuthRepository) : ViewModel() {
    private val stateData = MutableLiveData<State>(State.Loading)

    val state: LiveData<State> get() = stateData

    private var code: SecondScreenCode? = null
    private var polling: Job? = null

    /** Gets a code when there is none, then polls until it is confirmed or expires; an expired code waits for [requestNewCode]. */
    fun startPolling() {
        if (polling?.isActive == true || stateData.value is State.Expired) return
        polling = viewModelScope.launch {
            val current = code ?: when (val result = authRepository.secondScreenCode()) {
                is Result.Success -> result.value.also {
                    code = it
                    stateData.value = State.CodeReady(it)
                }
                is Result.Error -> {
                    stateData.value = State.Failure(result)
                    return@launch
                }
            }
            var next: State? = null
            while (next == null) {
                delay(POLL_INTERVAL_MS)
                next = when (val result = authRepository.secondScreenLogin(current.codeEntry.code)) {
                    is Result.Error -> State.Failure(result)
                    is Result.Success -> when (result.value.metadata.type) {
                        "success" -> State.LoggedIn
                        "expired" -> State.Expired
                        else -> null
                    }
                }
            }
            stateData.value = next
        }
    }

    fun stopPolling() {
        polling?.cancel()
    }

    /** Drops the code and polls with a new one. */
    fun requestNewCode() {
        stopPolling()
        code = null
        stateData.value = State.Loading
        startPolling()
    }

    sealed class State {
        object Loading : State()
        data class CodeReady(val data: SecondScreenCode) : State()
        object Expired : State()
        object LoggedIn : State()
        data class Failure(val error: Result.Error<*>) : State()
    }

    private companion object {
        const val POLL_INTERVAL_MS = 2_000L
    }
}
