package com.obnorio.searchbar

data class AutocompleteConfig(
	val completions: List<CompletionSource>,
	val alwaysShowCompletions: Boolean = false,
	/**
	 * Runs when a word ending in ':' is typed or chosen at the caret.
	 * The first string is the query without that word, the second is the key without ':' and quotes.
	 * The key's values should be returned; they are offered as `key:value` completions.
	 */
	val keyCompletions: (suspend (String, String) -> List<String>)? = null,
	val noSizeItems: Boolean = true,
	/**
	 * Setting this to true will prevent the completion from receiving sent keys when it first appears for a string.
	 */
	val forceUnsubmitted: Boolean = false,
	val forceShowCompletions: Boolean = false,
	val forceShowHelp: Boolean = false,
) {
	/**
	 * Equality is by instance, so two configs with identical fields still count as different
	 * values.
	 */
	override fun equals(other: Any?): Boolean {
		return other === this
	}

	/**
	 * Must agree with equals, so the identity hash is used rather than the field-based one.
	 */
	override fun hashCode(): Int {
		return System.identityHashCode(this)
	}
}

/**
 * Case-insensitive match that excludes an exact case-sensitive match:
 * "Apple".partiallyContains("apple") is true, "apple".partiallyContains("apple") is false.
 */
fun String.partiallyContains(toInclude: String): Boolean {
	return this.contains(toInclude, ignoreCase = true) && this != toInclude
}
