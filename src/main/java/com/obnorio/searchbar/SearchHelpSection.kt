package com.obnorio.searchbar

/**
 * One titled group of search examples.
 */
internal data class SearchHelpSection(
    val title: String,
    val examples: List<SearchExample>
)

/**
 * One help row: an example query and what it does.
 */
internal data class SearchExample(
    val query: String,
    val description: String
)

