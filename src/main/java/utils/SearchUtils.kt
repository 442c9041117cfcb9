package utils

import tv.accedo.one.core.model.config.S3Config

/** Whether the config has a search feature turned on. */
fun isSearchEnabled(config: S3Config): Boolean = config.features.search.any { it.enabled }
