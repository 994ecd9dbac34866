/*
 * Drives the composed SearchBar through the Compose test rule by typing and pressing keys on its
 * text field, then checks what is drawn. Each test builds the bar once, with a caller-side query
 * whose callback records every submit. barConfig is snapshot state, so assigning to it recomposes
 * the bar with a new config and exercises the reload effect. The default config offers words that
 * include the key "tag:", records every key asked for, and returns two fixed values.
 */
package com.obnorio.searchbar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class SearchBarTest {
    @get:Rule
    val rule = createComposeRule()

    private val submissions = mutableListOf<String>()
    private val keysAsked = mutableListOf<String>()
    private val words = listOf("apple", "apricot", "banana", "tag:")

    private val config = AutocompleteConfig(
        completions = listOf(object : CompletionSource {
            override suspend fun provide(word: String) =
                words.filter { it.partiallyContains(word) }.map { Completion(it, it) }
        }),
        keyCompletions = { _, key -> keysAsked += key; listOf("red", "blue") },
    )

    /**
     * The text field is found as the node that accepts a set-text action.
     */
    private val field get() = rule.onNode(hasSetTextAction())

    /**
     * Snapshot state, so an assignment after setContent recomposes SearchBar with the new config.
     */
    private var barConfig by mutableStateOf(config)

    /**
     * Sets the config before setContent, so the first composition already uses it.
     */
    private fun showBar(config: AutocompleteConfig = this.config) {
        barConfig = config
        rule.setContent {
            var query by remember { mutableStateOf("") }
            TestTheme {
                SearchBar(query, { query = it; submissions += it }, barConfig, Modifier.testTag("bar"))
            }
        }
    }

    /**
     * Sends one press and release of the given key to the node.
     */
    private fun SemanticsNodeInteraction.pressKey(key: Key) = performKeyInput { pressKey(key) }

    @Test
    fun enterSubmitsTheTypedQueryButNotAnOpenQuote() {
        showBar(AutocompleteConfig(emptyList()))
        field.performTextInput("red apple")
        field.pressKey(Key.Enter)
        assertEquals(listOf("red apple"), submissions)
        // The opening quote is left unclosed, so Enter does nothing and only the first submission
        // is recorded.
        field.performTextInput(" \"two")
        field.pressKey(Key.Enter)
        assertEquals(listOf("red apple"), submissions)
    }

    @Test
    fun completionsShowForTheWordAtTheCaret() {
        showBar()
        // The word at the caret is "ap", so banana, typed earlier in the query, is not offered.
        field.performTextInput("banana ap")
        rule.onNodeWithText("apple").assertExists()
        rule.onNodeWithText("apricot").assertExists()
        rule.onNodeWithText("banana").assertDoesNotExist()
        // A new config instance reloads the list for the same word.
        barConfig = AutocompleteConfig(listOf(object : CompletionSource {
            override suspend fun provide(word: String) = listOf(Completion("$word-new", word))
        }))
        rule.onNodeWithText("ap-new").assertExists()
        rule.onNodeWithText("apple").assertDoesNotExist()
    }

    @Test
    fun escapeHidesDownShowsThenDownAndEnterComplete() {
        showBar()
        field.performTextInput("x ap")
        // After Escape, the first Down only reopens the list. The second moves the selection, and
        // Enter then puts apricot in place of "ap".
        field.pressKey(Key.Escape)
        rule.onNodeWithText("apple").assertDoesNotExist()
        field.pressKey(Key.DirectionDown)
        rule.onNodeWithText("apple").assertExists()
        field.pressKey(Key.DirectionDown)
        field.pressKey(Key.Enter)
        field.assertTextEquals("x apricot")
    }

    @Test
    fun choosingOrTypingAKeyListsItsValues() {
        showBar()
        field.performTextInput("ta")
        // With the list shown, Enter completes "ta" to "tag:", which also loads the key's values
        // as prefixed rows.
        field.pressKey(Key.Enter)
        field.assertTextEquals("tag:")
        rule.onNodeWithText("tag:red").assertExists()
        rule.onNodeWithText("tag:blue").assertExists()
        // Typing a word that ends in a colon asks for the key again, so "tag" is asked twice in
        // all.
        field.performTextInput(" tag:")
        assertEquals(listOf("tag", "tag"), keysAsked)
    }

    @Test
    fun helpShowsOnAFocusedBlankFieldOrWhenForced() {
        // The title of the first help section stands for the whole help block.
        val title = searchHelp.first().title
        showBar()
        // An unfocused blank field shows no help. A click focuses it and shows the help, and typed
        // text hides it again.
        rule.onNodeWithText(title).assertDoesNotExist()
        field.performClick()
        rule.onNodeWithText(title).assertExists()
        field.performTextInput("a")
        rule.onNodeWithText(title).assertDoesNotExist()
        // forceShowHelp shows the help even while the field holds text.
        barConfig = AutocompleteConfig(emptyList(), forceShowHelp = true)
        rule.onNodeWithText(title).assertExists()
    }

    @Test
    fun submittedAndUnsubmittedQueriesArePaintedApart() {
        showBar(AutocompleteConfig(emptyList()))
        field.performTextInput("pear")
        // The color is read from the field's laid-out text style before and after Enter.
        val unsubmitted = field.textColor()
        field.pressKey(Key.Enter)
        assertNotEquals(unsubmitted, field.textColor())
    }

    @Test
    fun noSizeItemsLayTheListOverWhatIsBelow() {
        showBar()
        // The whole bar's height is taken before any list shows, so it can be compared once the
        // list is open.
        val height = rule.onNodeWithTag("bar").fetchSemanticsNode().size.height
        field.performTextInput("ap")
        rule.onNodeWithText("apple").assertExists()
        assertEquals(height, rule.onNodeWithTag("bar").fetchSemanticsNode().size.height)
    }

    /**
     * Has the node's GetTextLayoutResult action fill the list, then takes the style color of the
     * first result.
     */
    private fun SemanticsNodeInteraction.textColor(): Color {
        val results = mutableListOf<TextLayoutResult>()
        fetchSemanticsNode().config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(results)
        return results.first().layoutInput.style.color
    }
}
