package tv.accedo.one.core.databinding

import oj.Dictionary

/**
 * The translation of [key]: its value under the root namespace, found as a flat key or as a
 * dotted path; [default], or the key itself, when the dictionary has none.
 */
fun Dictionary.translate(key: String, default: String? = null): String {
    val root = dictionary[rootKey] as? Map<*, *> ?: return default ?: key
    // A flat key such as "a.b" wins over the nested path a then b.
    val value = root[key] ?: key.split('.').fold<String, Any?>(root) { node, part -> (node as? Map<*, *>)?.get(part) }
    // A non-string value, such as a map at a partial path, counts as missing.
    return value as? String ?: default ?: key
}
