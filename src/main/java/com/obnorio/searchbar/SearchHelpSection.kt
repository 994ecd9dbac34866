package com.obnorio.searchbar

/**
 * One titled group of search examples.
 */
internal data class SearchHelpSection(
    val title: String,
    val examples: List<SearchExample>
)
