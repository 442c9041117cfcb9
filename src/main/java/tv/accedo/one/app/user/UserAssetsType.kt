package tv.accedo.one.app.user

/** The user's lists that [UserAssetsFragment] shows. */
enum class UserAssetsType { FAVORITES, WATCH_HISTORY }
