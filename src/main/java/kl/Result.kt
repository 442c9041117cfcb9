package kl

import tv.accedo.one.core.network.NetworkErrorCodes

/**
 * The outcome of a request: the value it produced, or what went wrong.
 */
sealed class Result<T> {
    /**
     * A success holds exactly one value of type T; it carries no error code.
     */
    data class Success<T>(val value: T) : Result<T>()

    /**
     * With nothing given, a failure counts as OTHER and names no cause.
     */
    data class Error<T>(
        val errorCode: NetworkErrorCodes = NetworkErrorCodes.OTHER,
        val error: Throwable? = null,
    ) : Result<T>()
}
