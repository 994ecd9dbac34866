/*
 * Tracks the text, caret and popup visibility of an autocomplete search field and loads
 * suggestions for the word at the caret. Every change made through setQueryByUser or complete
 * stores the new TextFieldValue and restarts the normal fetch, which asks each configured source
 * at once. Inserting a completion that ends in ':' also starts a key-value fetch through
 * fetchKeyCompletions. Both fetches share isLoadingCompletions, which turns off only when both job
 * references are null. Words are split at spaces outside double quotes, so a quoted phrase counts
 * as one word.
 */
package com.obnorio.searchbar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * submittedQuery is read once for the initial text and again by submitted, and onSubmit receives
 * the whole live text, not only the current word.
 */
internal class AutocompleteState(
    config: AutocompleteConfig,
    private val submittedQuery: () -> String,
    private val scope: CoroutineScope,
    private val textMeasurer: TextMeasurer,
    private val textFieldStyle: TextStyle,
    private val onSubmit: (String) -> Unit,
) {
    var config: AutocompleteConfig = config

    /**
     * The caret starts after the last character, so "abc" opens with the caret at 3.
     */
    var liveQuery by mutableStateOf(
        run {
            val initial = submittedQuery()
            TextFieldValue(initial, TextRange(initial.length))
        }
    )
        private set

    private var isShowing by mutableStateOf(false)

    var isLoadingCompletions by mutableStateOf(false)
        internal set

    fun setQueryByUser(value: TextFieldValue) {
        // Blank or whitespace-only input hides the popup unless config.alwaysShowCompletions is
        // set.
        isShowing = value.text.isNotBlank()
        setQuery(value)
    }

    private fun setQuery(value: TextFieldValue) {
        liveQuery = value
        _reloadCompletions()
    }

    val shouldShow: Boolean
        get() = config.alwaysShowCompletions || isShowing

    /**
     * Gives the pixel width of the text before the current word, measured in the field's own
     * style, as the right edge of its first line.
     */
    fun getCompletionStartOffset(): Int {
        val currentWordStart = getWordStartIndex()
        return textMeasurer
            .measure(liveQuery.text.substring(0, currentWordStart), textFieldStyle)
            .getLineRight(0)
            .roundToInt()
    }

    /**
     * Surrounding whitespace is ignored, so a live "abc " still matches a submitted "abc".
     */
    val submitted
        get() = submittedQuery().trim() == liveQuery.text.trim()

    /**
     * Normal completions come back unfiltered, but key completions are checked against the current
     * word, so they narrow as the user keeps typing without a new fetch.
     */
    fun getCompletions(): List<Completion> {
        return loadedNormalCompletions + loadedKeyCompletions.filter { completion ->
            completion.label.partiallyContains(getCurrentTypedWord())
        }
    }

    fun show() {
        isShowing = true
    }

    fun hide() {
        isShowing = false
    }

    /**
     * Counts quotes only up to the caret, so `a "b c` with the caret at the end gives one quote
     * and returns true.
     */
    fun hasUnclosedEscape(): Boolean =
        liveQuery.text.substring(0, liveQuery.selection.end).count { it == '"' } % 2 == 1

    fun getCurrentTypedWord(): String {
        val text = liveQuery.text
        val end = liveQuery.selection.end
        return text.substring(getWordStartIndex(), end)
    }

    fun complete(completion: Completion) {
        val currentText = liveQuery.text
        val caretPosition = liveQuery.selection.end
        // Only the text from the word start to the caret is replaced, and text after the caret
        // stays. For "foo ba rest" with the caret at 6, inserting "bar:" gives "foo bar: rest"
        // with the caret at 8.
        val newText =
            currentText.substring(0, getWordStartIndex()) +
                completion.newText +
                currentText.substring(caretPosition)
        val completionEndPosition = getWordStartIndex() + completion.newText.length
        setQuery(
            liveQuery.copy(
                text = newText,
                selection = TextRange(completionEndPosition),
            ),
        )
        // This runs after setQuery, so onSubmit receives the text with the completion already in
        // it.
        if (completion.isTerminator) {
            submit()
            isShowing = false
        }
        if (completion.newText.endsWith(":")) {
            completeKey()
        }
    }

    /**
     * Returns 0 when no unquoted space comes before the caret, including when the caret is at 0.
     */
    private fun getWordStartIndex(): Int {
        var i = liveQuery.selection.end - 1
        var escapingSpaces = liveQuery.text.substring(0, liveQuery.selection.end).count { it == '"' } % 2 == 1

        // Scanning backward toggles the quote state at each quote. For `a "b c` with the caret at
        // 6: one quote, so the scan skips the space after b, flips at the quote, stops at the
        // space at index 1 and returns 2, giving the word `"b c`.
        while (i >= 0) {
            val char = liveQuery.text[i]
            if (char == '"') {
                escapingSpaces = !escapingSpaces
            }
            if (char == ' ' && !escapingSpaces) {
                break
            }
            i--
        }
        return i + 1
    }

    /**
     * Returns the index of the word's last character, not one past it. For "a b c" with the caret
     * at 3, the scan stops at the space at 3 and returns 2.
     */
    private fun getWordEndIndex(): Int {
        var i = liveQuery.selection.end - 1
        var escapingSpaces = liveQuery.text.substring(0, liveQuery.selection.end).count { it == '"' } % 2 == 1

        while (i < liveQuery.text.length) {
            val char = liveQuery.text[i]
            if (char == '"') {
                escapingSpaces = !escapingSpaces
            }
            if (char == ' ' && !escapingSpaces) {
                break
            }
            i++
        }
        return i - 1
    }

    fun submit() {
        onSubmit(liveQuery.text)
    }

    internal var runningKeyCompletionFetchJob: Job? = null
    internal val loadedKeyCompletions = mutableStateListOf<Completion>()

    internal fun completeKey() {
        // A typed `"my key":` gives literalKey `"my key"` and key `my key`. The quoted form is
        // kept for building the completion text.
        val literalKey = getCurrentTypedWord().removeSuffix(":")
        val key = literalKey.removeSurrounding("\"")
        if (key.isEmpty()) return
        val valuesProvider = config.keyCompletions ?: return

        // Fetch next values, ensuring we track the current request via the job.
        runningKeyCompletionFetchJob?.cancel()
        isLoadingCompletions = true
        // Clearing first keeps values of an earlier key from showing while the new ones load.
        loadedKeyCompletions.clear()

        try {
            // Launch a suspending fetch to allow cancellation.
            runningKeyCompletionFetchJob =
                scope.launch {
                    fetchKeyCompletions(valuesProvider, key, this@AutocompleteState, literalKey)
                }
        } catch (_: CancellationException) {
        }
    }

    /**
     * For "a b c" with the caret at 3, this removes "b" and returns "a  c".
     */
    internal fun getQueryWithoutCurrentWord(): String {
        val wordStart = getWordStartIndex()
        val wordEnd = getWordEndIndex()
        return liveQuery.text.substring(0, wordStart) +
            liveQuery.text.substring(wordEnd + 1, liveQuery.text.length)
    }

    // Async

    internal var runningCompletionFetchJob: Job? = null
    internal val loadedNormalCompletions = mutableStateListOf<Completion>()

    internal fun _reloadCompletions() {
        // Cancelling the parent also cancels each per-source child that is still running.
        runningCompletionFetchJob?.cancel()
        isLoadingCompletions = true
        loadedNormalCompletions.clear()
        // The word is captured now, and any later edit starts a fresh fetch with its own word.
        val word = getCurrentTypedWord()
        try {
            runningCompletionFetchJob = scope.launch {
                // Fetch all normal completions concurrently and wait for them to finish.
                val jobs = config.completions.map { source ->
                    launch {
                        val completions = source.provide(word)
                        // Results that arrive after cancellation are dropped. Sources append in
                        // the order they finish, not in config order.
                        if (isActive) {
                            loadedNormalCompletions.addAll(completions)
                        }
                    }
                }
                // In a cancelled job joinAll throws, so the reset below is skipped and cannot null
                // the reference of the newer job.
                jobs.joinAll()
                // Clear the recorded job and update loading state when done.
                runningCompletionFetchJob = null
                // Loading ends only if no key fetch is still running, and fetchKeyCompletions
                // makes the same check in reverse.
                if (runningKeyCompletionFetchJob == null) {
                    isLoadingCompletions = false
                }
            }
        } catch (_: CancellationException) {
        }
    }
}

/**
 * Asks [valuesProvider] for the values of [key] and offers each as a `literalKey:value` completion.
 * The mirror of the end of [AutocompleteState._reloadCompletions].
 */
internal suspend fun fetchKeyCompletions(
    valuesProvider: suspend (String, String) -> List<String>,
    key: String,
    state: AutocompleteState,
    literalKey: String,
) {
    // The provider receives the query without the word being completed, plus the unquoted key.
    val values = valuesProvider(state.getQueryWithoutCurrentWord(), key)
    // A newer fetch cancelled this one: its values do not join the list.
    if (!currentCoroutineContext().isActive) return
    state.loadedKeyCompletions.addAll(values.map { value ->
        // A space ends a word outside quotes, so such a value is quoted.
        val text = "$literalKey:" + if (' ' in value) "\"$value\"" else value
        Completion(text, text)
    })
    state.runningKeyCompletionFetchJob = null
    if (state.runningCompletionFetchJob == null) {
        state.isLoadingCompletions = false
    }
}
