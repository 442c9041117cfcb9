package nl

/** A plugin that waits for the user's answer to the notification-permission prompt. */
interface PermissionListener {
    /**
     * isGranted is true when the user allowed notifications.
     */
    fun onPostNotificationPermissionResponse(isGranted: Boolean)
}
