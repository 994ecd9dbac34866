package com.obnorio.searchbar

/**
 * One suggestion in the list. [newText] replaces the word at the caret when it is chosen; a
 * terminator completion also submits the query.
 */
data class Completion(
    val label: String,
    val newText: String,
    val isTerminator: Boolean = false,
)

/**
 * Gives the completions for the word at the caret. Every source of a config is asked concurrently
 * on each change of the query.
 */
interface CompletionSource {
    /**
     * Results of every source are joined into one list; duplicates between sources are kept.
     */
    suspend fun provide(word: String): List<Completion>
}
