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

/**
 * The help shown under a focused, empty search bar: the syntax that the bar reads.
 */
internal val searchHelp = listOf(
    SearchHelpSection(
        "Words",
        listOf(
            SearchExample("apple", "one word; the list completes the word at the caret"),
            SearchExample("apple pear", "a space starts the next word")
        )
    ),
    SearchHelpSection(
        "Quoted phrases",
        listOf(SearchExample("\"light blue\"", "spaces inside quotes stay in one word"))
    ),
    SearchHelpSection(
        "Keys",
        listOf(SearchExample("color:red", "key:value; choosing a key lists its values"))
    ),
)
