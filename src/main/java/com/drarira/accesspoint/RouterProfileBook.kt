package com.drarira.accesspoint

/** الراوترات المحفوظة مع معرّف الراوتر المختار منها. */
data class RouterProfileBook(
    val profiles: List<RouterProfile> = emptyList(),
    val selected: String? = null
)
