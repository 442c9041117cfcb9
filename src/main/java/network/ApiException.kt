package network

import kotlinx.serialization.Serializable
import java.io.IOException

/** A request that the backend refused, with the reason that it gave: a message and the fields in error. */
class ApiException(val errorBody: ErrorBody) : IOException(errorBody.message) {

    /**
     * Every field has a default, so a partial or empty error body still decodes.
     */
    @Serializable
    data class ErrorBody(val message: String = "", val error: Details = Details())

    /**
     * A refusal that names no fields has an empty list.
     */
    @Serializable
    data class Details(val validation: List<Validation> = emptyList())

    /** What is wrong with the value of the input [key]. */
    @Serializable
    data class Validation(val key: String = "", val message: String = "")
}
