package network

import kl.Result

/** The value of a success; a failure throws its [ApiException] (one with the failure's code when the backend gave no reason). */
fun <T> Result<T>.getDataOrThrow(): T = when (this) {
    is Result.Success -> value
    is Result.Error -> throw error as? ApiException ?: ApiException(ApiException.ErrorBody(error?.message ?: errorCode.name))
}
