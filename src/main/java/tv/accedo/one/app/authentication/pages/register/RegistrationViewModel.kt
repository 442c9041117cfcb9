package tv.accedo.one.app.authentication.pages.register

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
import state.ViewState
import tv.accedo.one.core.model.components.complex.FormResponse
import javax.inject.Inject

/**
 * Loads the registration form as it is created, and sends it; the new user's session is stored,
 * so the user is signed in.
 */
class RegistrationViewModel @Inject constructor(private val authRepository: AuthRepository) : ViewModel() {
    private val viewState = MutableLiveData<ViewState>()
    private var bindingData: ContextData? = null

    init {
        request { authRepository.registrationForm() }
    }

    fun getViewState(): LiveData<ViewState> = viewState

    /** The registered user (`user.id`) for the registration's analytics; null before. */
    fun getBindingData(): ContextData? = bindingData

    fun dispatch(action: Action) {
        when (action) {
            is Action.SubmitClicked -> request { authRepository.register(action.inputs) }
        }
    }

    private fun request(call: suspend () -> Result<FormResponse>) {
        viewModelScope.launch {
            viewState.value = ViewState.Loading
            viewState.value = when (val result = call()) {
                is Result.Success -> {
                    result.value.session?.let { bindingData = ContextData.create("user", mapOf("id" to it.userId)) }
                    ViewState.Content(result.value)
                }
                is Result.Error -> ViewState.Error(LoadResult.Failure(result.errorCode, result.error))
            }
        }
    }

    sealed class Action {
        /** Sends the form's values, by input key. */
        data class SubmitClicked(val inputs: Map<String, JsonPrimitive>) : Action()
    }
}
