package com.cyvetor.biziaapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Lazy list item content: shows a style card and selects that style when it is clicked.
 */
class StyleItemContent(
    private val items: List<StyleGroup>,
    private val selectedStyle: MutableState<StyleGroup?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val style = items[index]
        // The click lambda is rebuilt only when a different style instance arrives, so
        // StyleCard keeps a stable onClick across recompositions.
        val onClick: () -> Unit = remember(style) {
            {
                selectedStyle.value = style
            }
        }
        StyleCard(style, onClick)
    }
}
