/*
 * Tracks the highlighted completion row and keeps it in view in a lazy list, wrapping at both
 * ends. up() and down() work out the new index from the stored one, launch a scroll in the given
 * scope, then store the index. enter() passes the clamped index to onIndexChosen.
 */
package com.obnorio.searchbar

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AutocompleteItemsState(
	private val itemCount: () -> Int,
	private val scope: CoroutineScope,
	private val onIndexChosen: (Int) -> Unit,
) {
	val scrollState = LazyListState()

	private var _selectedItemIndex by mutableIntStateOf(0)
	/**
	 * The stored index can outlive a shrinking list, so it is clamped: with 3 items, a stored 5
	 * reads as 2.
	 */
	val selectedItemIndex get() = _selectedItemIndex.coerceAtMost(itemCount() - 1)

	internal val firstVisibleIndex get() = scrollState.firstVisibleItemIndex
	/**
	 * Takes ten rows as one page, so a first visible index of 4 gives 13, unless fewer items
	 * exist.
	 */
	internal val lastVisibleIndex get() = (scrollState.firstVisibleItemIndex + 10 - 1).coerceAtMost(itemCount() - 1)

	fun enter() = onIndexChosen(selectedItemIndex)
	fun up() {
		val count = itemCount()
		val newIndex = if (_selectedItemIndex > 0) {
			_selectedItemIndex - 1
		} else {
			count - 1
		}
		scope.launch {
			// Keep the selected item in view.
			if (newIndex < firstVisibleIndex) {
				scrollState.scrollToItem(firstVisibleIndex - 1)
			} else if (newIndex == count - 1) {
				// Wrapped to the bottom: show the last page of items.
				scrollState.scrollToItem((count - 10).coerceAtLeast(0))
			}
		}
		_selectedItemIndex = newIndex
	}

	fun down() {
		val count = itemCount()
		val newIndex = if (_selectedItemIndex < count - 1) {
			_selectedItemIndex + 1
		} else {
			0
		}
		scope.launch {
			// Keep the selected item in view.
			if (newIndex > lastVisibleIndex) {
				scrollState.scrollToItem(firstVisibleIndex + 1)
			} else if (newIndex == 0) {
				// Wrap to the top.
				scrollState.scrollToItem(0)
			}
		}
		_selectedItemIndex = newIndex
	}
}
