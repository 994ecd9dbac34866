package com.obnorio.searchbar

/**
 * Case-insensitive match that excludes an exact case-sensitive match:
 * "Apple".partiallyContains("apple") is true, "apple".partiallyContains("apple") is false.
 */
fun String.partiallyContains(toInclude: String): Boolean {
	return this.contains(toInclude, ignoreCase = true) && this != toInclude
}
