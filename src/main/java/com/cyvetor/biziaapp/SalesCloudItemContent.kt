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

/**
 * Draws one SaleCloud row. Voiding only takes effect when canVoid is true.
 */
private class SalesCloudItemContent(
    private val items: List<SaleCloud>,
    private val viewModel: SalesViewModel,
    private val canVoid: Boolean,
    private val voidingSale: MutableState<SaleCloud?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        val currentChanged = changed
        var changed = changed
        // Record whether the scope and the index changed since the last composition
        if ((currentChanged and 6) == 0) {
            changed = currentChanged or (if (composer.changed(scope)) 4 else 2)
        }
        if ((currentChanged and 48) == 0) {
            changed = changed or (if (composer.changed(index)) 32 else 16)
        }
        // Runs the body unless the change flags allow this item to be skipped.
        if (composer.shouldExecute((changed and 147) != 146, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val sale = this.items.get(index)
            composer.startReplaceGroup(-1924507963)
            sourceInformation(composer, "CN(sale)*652@28421L111,652@28383L149:CloudSales.kt#seumm")
            // Finds the product by product_id. With no match, the card gets a null image URL.
            val product = this.viewModel.products.firstOrNull { it.id == sale.product_id }
            val imageUrl = if (product != null) product.photo_url else null
            sourceInformationMarkerStart(composer, 76473839, "CC(remember):CloudSales.kt#9igjgp")
            // Rebuilds the void callback only when canVoid or the sale changes. Otherwise the card
            // keeps the same lambda.
            val invalid = composer.changed(canVoid) or composer.changed(sale)
            var remembered = composer.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                remembered = {
                    if (canVoid) {
                        this.voidingSale.value = sale
                    }
                }
                composer.updateRememberedValue(remembered)
            }
            val onVoid = remembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            SaleCloudCard(sale, imageUrl, onVoid, composer, 0, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing relevant changed, so the previous output for this item is kept.
            composer.skipToGroupEnd()
        }
    }
}
