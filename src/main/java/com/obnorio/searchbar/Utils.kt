package com.obnorio.searchbar

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout

// Measures and places the content but reports a zero size to the parent.
internal fun Modifier.noSize() = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Content still draws at its measured size and may overlap siblings, which lay out as if it
    // took no space.
    layout(0, 0) {
        placeable.placeRelative(0, 0)
    }
}

internal fun Modifier.modifyIf(
    condition: Boolean,
    modifier: Modifier.() -> Modifier
): Modifier {
    return if (condition) modifier() else this
}
