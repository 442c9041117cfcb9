package util

/** Turns image and icon keys into Android resource names. */
object ResourceNames {
    /** [name] in lower case with each character other than a-z, 0-9 and _ made _: "App-Logo" gives "app_logo". */
    @JvmStatic
    fun toResourceName(name: String): String = name.lowercase().replace(Regex("[^a-z0-9_]"), "_")
}
