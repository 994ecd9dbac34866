package com.obnorio.searchbar

data class AutocompleteConfig(
	val completions: List<CompletionSource>,
	val alwaysShowCompletions: Boolean = false,
	/**
	 * This should be a cheap calculation since it is run on every keystroke.
	 * The first string is the complete string before the keystroke, the second is the complete string after.
	 * A list of strings for the current command should be returned as autocomplete suggestions.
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
