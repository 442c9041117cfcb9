package tv.accedo.one.core.model

import datastore.UserData
import kotlinx.serialization.Serializable

/** The signed-in user's profile: their entitlements with their subscriptions, or why the backend could not give them. */
@Serializable
data class ProfileComponent(val metadata: Metadata = Metadata(), val entitlements: UserData.Entitlements = UserData.Entitlements()) {
    @Serializable
    data class Metadata(val errors: Errors? = null) {
        /**
         * entitlements is null when the backend reports no entitlements error.
         */
        @Serializable
        data class Errors(val entitlements: EntitlementsError? = null) {
            /**
             * message is empty when the error comes without one.
             */
            @Serializable
            data class EntitlementsError(val message: String = "")
        }
    }
}
