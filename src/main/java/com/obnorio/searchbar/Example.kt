/*
 * Runs a desktop window holding a search bar and, under it, the last query it submitted. Its one
 * completion source filters two fixed lists by the typed word. Fruits come back as terminator
 * completions, so choosing one also submits. The colon-ended keys come back as plain completions.
 * Key completions look up the bare key in a map, and a key missing from the map gives no values.
 */
package com.obnorio.searchbar

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

private val fruits = listOf("apple", "apricot", "banana", "cherry", "grape", "pear")
private val keys = listOf("color:", "size:")
/**
 * Keys are stored without the colon because key completions are asked for the bare key, so
 * "color:" looks up "color".
 */
private val keyValues = mapOf("color" to listOf("red", "green", "light blue"), "size" to listOf("small", "large"))

private val exampleConfig = AutocompleteConfig(
    completions = listOf(object : CompletionSource {
        override suspend fun provide(word: String) =
            fruits.filter { it.partiallyContains(word) }.map { Completion(it, it, isTerminator = true) } +
                keys.filter { it.partiallyContains(word) }.map { Completion(it, it) }
    }),
    keyCompletions = { _, key -> keyValues[key].orEmpty() },
)

/**
 * Opens a window with the search bar, showing and printing each submitted query.
 */
fun main() = application {
    // Holds only the submitted query. The bar keeps its own live text, so typing leaves this
    // unchanged until Enter or a terminator submits.
    var query by remember { mutableStateOf("") }
    Window(onCloseRequest = ::exitApplication, title = "Search bar example") {
        TestTheme {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(16.dp)) {
                    SearchBar(query, { submitted ->
                        query = submitted
                        println(submitted)
                    }, exampleConfig)
                    Text("Submitted: $query", Modifier.padding(top = 16.dp))
                }
            }
        }
    }
}
