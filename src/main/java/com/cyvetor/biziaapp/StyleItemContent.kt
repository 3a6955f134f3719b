package com.cyvetor.biziaapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

/**
 * Lazy list item content: shows a style card and selects that style when it is clicked.
 */
class StyleItemContent(
    private val items: List<StyleGroup>,
    private val selectedStyle: MutableState<StyleGroup?>
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        val scope = p1
        val index = p2
        val composer: Composer = p3
        val changed = p4
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // The low bits track the scope: 4 means changed and 2 means unchanged, checked only when
        // the caller left them unset.
        var dirty = if ((changed and 6) == 0) {
            (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            changed
        }
        // The 0x30 bits track the index the same way: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipped only when scope and index are both known unchanged; otherwise the card is
        // recomposed.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
            )
            var style = items[index]
            composer.startReplaceGroup(-1066134722)
            sourceInformation(composer, "CN(style)*1119@47170L25,1119@47145L50:CloudProducts.kt#seumm")
            sourceInformationMarkerStart(
                composer,
                -311485332,
                "CC(remember):CloudProducts.kt#9igjgp"
            )
            // The click lambda is rebuilt only when a different style instance arrives, so
            // StyleCard keeps a stable onClick across recompositions.
            val invalid = composer.changedInstance(style)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Companion.Empty) {
                val value: () -> Unit = {
                    selectedStyle.value = style
                }
                composer.updateRememberedValue(value)
                remembered = value
            }
            var onClick: () -> Unit = remembered as (() -> Unit)
            sourceInformationMarkerEnd(composer)
            StyleCard(style, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            // Keeps the previously emitted card as it is.
            composer.skipToGroupEnd()
        }
    }
}
