package tv.accedo.one.core.databinding

import cl.ContextData
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializerOrNull
import liqp.TemplateParser
import logging.Logger
import network.Backend
import network.toPlainValue
import oj.Strings
import tv.accedo.one.core.model.content.ContentItem

/**
 * The values that templates and texts are bound against (`item`, `screen`, `page`, `theme`, …),
 * with the app's dictionary for translation keys. Contexts are immutable: [merge] and [extend]
 * give new ones.
 */
open class BindingContext(private val values: Map<String, Any?> = emptyMap()) {

    /** The context's values, as nested maps, lists and primitives. */
    open val data: Map<String, Any?> get() = values

    /**
     * Renders a Liquid template (`{{ item.title | downcase }}`) against [data]. A text without
     * `{{`/`{%` is taken as a translation key when the dictionary has it, else returned as it is.
     */
    open fun resolve(template: String): String {
        // Plain text skips the Liquid parser. A key like "player.next" becomes its translation, or
        // stays as it is when missing.
        if (!template.contains("{{") && !template.contains("{%")) return translate(template, template)
        return try {
            parser.parse(template).render(data.toTemplateValues())
        } catch (e: RuntimeException) {
            Logger.warn(e, "Could not render template '$template'")
            ""
        }
    }

    /**
     * The dictionary's text for [key] (the key itself, or [default], when missing), rendered
     * against this context with [count] bound as `count`.
     */
    @JvmOverloads
    fun translate(key: String, default: String? = null, count: Int = 0): String {
        val text = Strings.translate(key, default)
        // Only texts with {{ are rendered. For example, "{{ count }} items" with count 3 gives "3
        // items".
        return if (text.contains("{{")) extend("count" to count).resolve(text) else text
    }

    /**
     * Same as translate(key), so a missing key gives the key itself.
     */
    operator fun get(key: String): String = translate(key)

    /** The value at a dotted [path], or null. */
    fun valueAt(path: String): Any? = path.split('.').fold<String, Any?>(data) { node, part -> (node as? Map<*, *>)?.get(part) }

    /** This context with [other]'s values added; where both hold a key, [other]'s value wins. */
    fun merge(other: BindingContext?): BindingContext = other?.let { BindingContext(deepMerge(data, it.data)) } ?: this

    /** This context with [entry]'s content under its type; a null entry leaves it as it is. */
    fun extend(entry: ContextData?): BindingContext = entry?.let { extend(it.type to it.content) } ?: this

    /**
     * The entry goes through toValue, so templates see plain maps and lists. A map under an
     * existing key is merged into it rather than replacing it.
     */
    fun extend(entry: Pair<String, Any?>): BindingContext = BindingContext(deepMerge(data, mapOf(entry.first to toValue(entry.second))))

    /** This context with [item] as `item`; a null item leaves it as it is. */
    fun extend(item: ContentItem?): BindingContext = item?.let { extend("item" to it) } ?: this

    companion object {
        /**
         * One parser is shared by all contexts.
         */
        private val parser = TemplateParser.Builder().build()

        /** Turns serializable models and JSON into the plain maps, lists and values that templates read. */
        fun toValue(value: Any?): Any? = when (value) {
            // Null and primitives pass through. Everything else becomes a map, a list or a string.
            null, is String, is Number, is Boolean -> value
            is ContentItem -> value.dictionary
            is JsonElement -> value.toPlainValue()
            is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to toValue(v) }
            is Iterable<*> -> value.map(::toValue)
            is Enum<*> -> value.name
            else -> serializerOrNull(value.javaClass)?.let { Backend.json.encodeToJsonElement(it, value).toPlainValue() }
                ?: value.toString()
        }


        @Suppress("UNCHECKED_CAST")
        internal fun deepMerge(base: Map<String, Any?>, over: Map<String, Any?>): Map<String, Any?> {
            // The merge works on a copy, so neither input map changes.
            val merged = LinkedHashMap(base)
            over.forEach { (key, value) ->
                val old = merged[key]
                // Nested maps merge key by key, and any other value from over replaces base's.
                // {a:{x:1,y:2}} merged with {a:{y:3}} gives {a:{x:1,y:3}}.
                merged[key] = if (old is Map<*, *> && value is Map<*, *>) deepMerge(old as Map<String, Any?>, value as Map<String, Any?>) else value
            }
            return merged
        }

        /**
         * Null values are dropped, so the map holds only non-null values when it goes to the
         * renderer.
         */
        @Suppress("UNCHECKED_CAST")
        private fun Map<String, Any?>.toTemplateValues(): Map<String, Any> = filterValues { it != null } as Map<String, Any>
    }
}
