package il

import java.util.Locale

/**
 * forLanguageTag never throws. An ill-formed tag gives an undetermined or partial locale.
 */
object LocaleUtils {

    /** The locale of [language], a language tag such as "en" or "mi-NZ". */
    @JvmStatic
    fun toLocale(language: String): Locale = Locale.forLanguageTag(language)
}
