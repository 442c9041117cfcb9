package tv.accedo.one.app.authentication.pages.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cl.ContextData
import kl.Result
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import ol.AuthRepository
import state.LoadResult
import state.LoginState
import javax.inject.Inject

/** Loads the sign-in form and sends it; a sign-in's session is stored, so the user is signed in. */
class LoginViewModel @Inject constructor(private val authRepository: AuthRepository) : ViewModel() {
    private val stateData = MutableLiveData<LoginState>()

    val state: LiveData<LoginState> get() = stateData

    /** The signed-in user (`user.id`) for the sign-in's analytics; null before a sign-in. */
    var analyticsBinding: ContextData? = null
        private set

    fun dispatch(action: Action) {
        viewModelScope.launch {
            stateData.value = LoginState.Loading
            val result = when (action) {
                Action.Init -> authRepository.loginForm()
                is Action.Submit -> authRepository.login(action.inputs)
            }
            stateData.value = when (result) {
                is Result.Success -> {
                    result.value.session?.let { analyticsBinding = ContextData.create("user", mapOf("id" to it.userId)) }
                    LoginState.Success(result.value)
                }
                is Result.Error -> LoginState.Error(LoadResult.Failure(result.errorCode, result.error))
            }
        }
    }

    sealed class Action {
        /** Loads the form. */
        object Init : Action()

        /** Sends the form's values, by input key. */
        data class Submit(val inputs: Map<String, JsonPrimitive>) : Action()
    }
}
