/*
 * Draws a text field with a completion list and a help block below it, all driven by an
 * AutocompleteState that holds the live text, the completions and the submit flag. An
 * AutocompleteItemsState tracks the selected row and the list's scroll. Edits go to the state, and
 * a word ending in a colon also asks for that key's values. Arrow keys, Enter and Escape are
 * caught before the field sees them, and they either move through the list or act on the state.
 * Both states are remembered once; they read the newest query and callback through updated-state
 * lambdas, and a new config is pushed in by an effect.
 */
package com.obnorio.searchbar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * A search field with autocomplete. [query] is the caller's submitted query; Enter hands the typed
 * query to [onSubmit].
 */
@Composable
fun SearchBar(
    query: String,
    onSubmit: (String) -> Unit,
    config: AutocompleteConfig,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val textMeasurer = rememberTextMeasurer()
    val textStyle = LocalTextStyle.current
    // The state is built only once, so it reads these delegates to see the current query and
    // callback rather than those of the first composition.
    val latestQuery by rememberUpdatedState(query)
    val latestOnSubmit by rememberUpdatedState(onSubmit)
    val state = remember {
        AutocompleteState(config, { latestQuery }, scope, textMeasurer, textStyle, { latestOnSubmit(it) })
    }
    // The count and the chosen entry are read from the state's list on each call, so the selection
    // follows the list as it changes.
    val items = remember {
        AutocompleteItemsState({ state.getCompletions().size }, scope) { index ->
            state.complete(state.getCompletions()[index])
        }
    }
    // Runs on first composition and again whenever config changes. It hands the state, which was
    // built with the first config, the new one and reloads the list for the current word.
    LaunchedEffect(config) {
        state.config = config
        state._reloadCompletions()
    }
    var focused by remember { mutableStateOf(false) }
    // Read when called, so a key pressed before the next composition sees the current list.
    val showCompletions = { (state.shouldShow || config.forceShowCompletions) && state.getCompletions().isNotEmpty() }
    val colors = extraColor

    // The list may lie over what is below the bar, so the bar draws after its siblings.
    Column(modifier.zIndex(1f)) {
        TextField(
            value = state.liveQuery,
            onValueChange = {
                state.setQueryByUser(it)
                if (state.getCurrentTypedWord().endsWith(":")) state.completeKey()
            },
            textStyle = textStyle.copy(
                color = if (state.submitted && !config.forceUnsubmitted) colors.submittedQuery else colors.unsubmittedQuery
            ),
            singleLine = true,
            trailingIcon = if (state.isLoadingCompletions) {
                { CircularProgressIndicator(Modifier.size(16.dp), color = colors.dimText, strokeWidth = 2.dp) }
            } else null,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focused = it.isFocused }
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        // With the list hidden, Down asks the state to show it and still consumes
                        // the key.
                        Key.DirectionDown -> if (showCompletions()) items.down() else state.show()
                        // Up with no list shown is passed on to the field.
                        Key.DirectionUp -> if (showCompletions()) items.up() else return@onPreviewKeyEvent false
                        // With the list shown, Enter chooses the selected row. Otherwise it
                        // submits unless a quote is still open, and in every case the key is
                        // consumed.
                        Key.Enter -> if (showCompletions()) items.enter() else if (!state.hasUnclosedEscape()) state.submit()
                        Key.Escape -> state.hide()
                        else -> return@onPreviewKeyEvent false
                    }
                    // Every handled branch ends here, marking the event as consumed.
                    true
                },
        )
        // Text in the field starts 16.dp in; the list and help line up with it.
        if (showCompletions()) {
            LazyColumn(
                state = items.scrollState,
                modifier = Modifier
                    .modifyIf(config.noSizeItems) { noSize() }
                    .padding(start = 16.dp)
                    .offset { IntOffset(state.getCompletionStartOffset(), 0) }
                    .width(280.dp)
                    .heightIn(max = completionRowHeight * 10),
            ) {
                // Rows are indexed so the highlight matches items.selectedItemIndex. A click
                // completes with its own row and does not move the selection.
                itemsIndexed(state.getCompletions()) { index, completion ->
                    val selected = index == items.selectedItemIndex
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(completionRowHeight)
                            .background(if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
                            .clickable { state.complete(completion) }
                            .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(completion.label, color = if (selected) MaterialTheme.colorScheme.onPrimary else colors.normalText)
                    }
                }
            }
        }
        // Help shows whenever it is forced, or while the field is focused and its text is empty or
        // only whitespace.
        if (config.forceShowHelp || (focused && state.liveQuery.text.isBlank())) {
            Column(Modifier.padding(start = 16.dp, top = 8.dp)) {
                searchHelp.forEach { section ->
                    Text(section.title, color = colors.normalText, style = MaterialTheme.typography.titleSmall)
                    section.examples.forEach { example ->
                        Row {
                            Text(example.query, color = colors.normalText)
                            Text(example.description, Modifier.padding(start = 16.dp), color = colors.dimText)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A fixed row height makes the list's height cap above an exact count of rows.
 */
private val completionRowHeight = 32.dp
