/*
 * Tests AutocompleteState and AutocompleteItemsState directly on the coroutine test scheduler,
 * with no composition. Each state gets an empty submitted query and the test scope itself, so its
 * launched fetches wait until advanceUntilIdle runs them. The type helper sets the field value and
 * then drains that queue, which leaves the completions loaded. Submissions are collected in a list
 * that the tests read back. The cases cover the quote-aware word at the caret, key value loading
 * with its loading flag, late results from cancelled fetches, and wrapping selection.
 */
package com.obnorio.searchbar

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// Like the window's, the test dispatcher runs a launched coroutine after the launching call returns.
@OptIn(ExperimentalCoroutinesApi::class)
class AutocompleteStateTest {
    private val submissions = mutableListOf<String>()
    /**
     * The state takes a measurer and a style; a measurer built from a font resolver at density 1
     * needs no window.
     */
    private val measurer = TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr)

    private fun TestScope.stateWith(config: AutocompleteConfig) =
        AutocompleteState(config, { "" }, this, measurer, TextStyle.Default) { submissions += it }

    /**
     * The caret defaults to the end of the text; a smaller value puts it inside, as caret 6 does
     * in "red ap tail", just after "ap".
     */
    private fun TestScope.type(state: AutocompleteState, text: String, caret: Int = text.length) {
        state.setQueryByUser(TextFieldValue(text, TextRange(caret)))
        advanceUntilIdle()
    }

    @Test
    fun wordAtCaretIsQuoteAwareAndCompletionReplacesIt() = runTest {
        val state = stateWith(AutocompleteConfig(emptyList()))
        // An open quote joins the words after it, so the word runs from the quote to the caret.
        type(state, "one \"two wo")
        assertEquals("\"two wo", state.getCurrentTypedWord())
        type(state, "one \"two words\" thr")
        assertEquals("thr", state.getCurrentTypedWord())

        // Completing replaces only "ap" and puts the caret after "apple", at 4 + 5 = 9.
        type(state, "red ap tail", caret = 6)
        state.complete(Completion("apple", "apple"))
        assertEquals("red apple tail", state.liveQuery.text)
        assertEquals(TextRange(9), state.liveQuery.selection)
        assertTrue(submissions.isEmpty() && state.shouldShow)
        // A terminator also submits and hides the list.
        state.complete(Completion("pie", "pie", isTerminator = true))
        assertEquals(listOf("red pie tail"), submissions)
        assertFalse(state.shouldShow)
    }

    @Test
    fun keyCompletionAsksTheBareKeyAndShowsFilteredValues() = runTest {
        val asked = mutableListOf<Pair<String, String>>()
        // Keeps the key provider suspended, so the loading flag can be seen after the plain reload
        // has finished.
        val gate = CompletableDeferred<Unit>()
        val state = stateWith(AutocompleteConfig(emptyList(), keyCompletions = { rest, key ->
            asked += rest to key
            gate.await()
            listOf("one", "two words")
        }))
        // The word at the caret is "ta", so completing with "tag:" gives "red tag: blue". The
        // provider is then asked with the rest, "red  blue", and the key "tag" without its colon.
        type(state, "red ta blue", caret = 6)
        state.complete(Completion("tag:", "tag:"))
        advanceUntilIdle()
        // The normal reload has ended, the key values have not: loading goes on.
        assertTrue(state.isLoadingCompletions)
        gate.complete(Unit)
        advanceUntilIdle()
        assertFalse(state.isLoadingCompletions)
        assertEquals(listOf("red  blue" to "tag"), asked)
        // Each value is prefixed with its key, and a value containing a space is quoted.
        assertEquals(listOf("tag:one", "tag:\"two words\""), state.getCompletions().map { it.label })
        type(state, "red tag:o blue", caret = 9)
        // Typing "o" after the key narrows the loaded values to those matching that word.
        assertEquals(listOf("tag:one"), state.getCompletions().map { it.newText })

        // A quoted key is asked without its quotes but keeps its space, and the rest is empty
        // because the key was the whole query.
        type(state, "\"my tag\":")
        state.completeKey()
        advanceUntilIdle()
        assertEquals("" to "my tag", asked.last())
        assertEquals("\"my tag\":one", state.getCompletions().first().label)
    }

    @Test
    fun noProviderOrEmptyKeyLeavesEverythingAsItWas() = runTest {
        val state = stateWith(AutocompleteConfig(emptyList()))
        // With no key provider, completeKey starts no load and leaves the list empty.
        type(state, "tag:")
        state.completeKey()
        assertFalse(state.isLoadingCompletions)
        assertTrue(state.getCompletions().isEmpty())

        var asked = false
        // Swaps the provider on the same state, so what follows runs on the existing state object.
        state.config = AutocompleteConfig(emptyList(), keyCompletions = { _, _ -> asked = true; listOf("x") })
        // A bare colon gives an empty key, so the provider is never asked.
        type(state, ":")
        state.completeKey()
        advanceUntilIdle()
        assertFalse(asked)
        assertFalse(state.isLoadingCompletions)
    }

    @Test
    fun cancelledFetchResultsDoNotJoinTheNewList() = runTest {
        // The answers for "a" come only once a newer fetch cancelled them, as from a source that
        // ignores cancellation.
        suspend fun slowForA(word: String) {
            // A cancelled call for "a" swallows the cancellation and still returns its result
            // afterwards, so the assertions show whether such late results are dropped.
            if (word == "a") try { awaitCancellation() } catch (_: CancellationException) {}
        }
        val source = object : CompletionSource {
            override suspend fun provide(word: String): List<Completion> {
                slowForA(word)
                return listOf(Completion("$word-result", word))
            }
        }
        // Two copies of the same source give one entry per copy in the list.
        val state = stateWith(AutocompleteConfig(listOf(source, source), keyCompletions = { _, key ->
            slowForA(key)
            listOf("x")
        }))
        type(state, "a")
        assertTrue(state.isLoadingCompletions)
        type(state, "ab")
        // Only the two "ab" results are present; the late results from the cancelled "a" fetch are
        // not.
        assertEquals(listOf("ab-result", "ab-result"), state.getCompletions().map { it.label })
        assertFalse(state.isLoadingCompletions)

        // The "b" key load cancels the "a" one. Only b's values remain, and loading ends.
        type(state, "a:")
        state.completeKey()
        type(state, "b:")
        state.completeKey()
        advanceUntilIdle()
        assertEquals(listOf("b:x"), state.loadedKeyCompletions.map { it.label })
        assertFalse(state.isLoadingCompletions)
    }

    @Test
    fun itemsWrapBothWaysAndStayOnARealItem() = runTest {
        var count = 3
        val chosen = mutableListOf<Int>()
        // The count is read through a lambda, so the test can shrink the list under an existing
        // selection.
        val items = AutocompleteItemsState({ count }, backgroundScope) { chosen += it }
        // The first Up lands on the last item, index 2 of 3, and Down from there wraps to 0.
        items.up()
        assertEquals(2, items.selectedItemIndex)
        items.down()
        assertEquals(0, items.selectedItemIndex)
        items.up()
        // Up from 0 selects 2. Once the count drops to 2, the selection reads as 1, the last real
        // item, and Enter chooses it.
        count = 2
        assertEquals(1, items.selectedItemIndex)
        items.enter()
        assertEquals(listOf(1), chosen)
    }
}
