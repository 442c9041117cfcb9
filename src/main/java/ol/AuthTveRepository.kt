package ol

import datastore.UserDataStore
import kl.Result
import network.Backend
import tv.accedo.one.core.model.tve.MetaSuccess
import tv.accedo.one.core.model.tve.TveResult

/**
 * Sign-in with a TV provider: [login] starts one, [checkResource] asks where it stands. The session
 * of a completed one is stored, so the user is signed in.
 */
class AuthTveRepository(private val backend: Backend, private val userDataStore: UserDataStore) {
    /** The sign-in that [login] started last. */
    private var requestId = ""

    /** Starts a sign-in; the answer names the provider's sign-in page. */
    suspend fun login(): Result<TveResult> =
        backend.post("auth/tve/login", "{}", TveResult.serializer()).also { if (it is Result.Success) requestId = it.value.requestId }

    /** Where the sign-in stands: at the provider's page still, or done. */
    suspend fun checkResource(): Result<TveResult> =
        backend.get("auth/tve/check/$requestId", TveResult.serializer()).also { result ->
            ((result as? Result.Success)?.value?._meta as? MetaSuccess)?.let { userDataStore.saveSession(it.session.token, it.session.userId) }
        }
}
