/*
 * Draws one sale of a lazy list as a card, finds its product's photo, and lets the card start
 * voiding only when voiding is allowed.
 */
package com.cyvetor.biziaapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SalesCloudItemContent(
    private val items: List<SaleCloud>,
    private val viewModel: SalesViewModel,
    private val canVoid: Boolean,
    private val voidingSale: MutableState<SaleCloud?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sale = items[index]
        // A sale whose product is not in the list gets a null image URL.
        val product = viewModel.products.firstOrNull { it.id == sale.product_id }
        val imageUrl = product?.photo_url
        // The callback is remembered per canVoid and sale. While canVoid is false, tapping does
        // nothing.
        val onVoid: () -> Unit = remember(canVoid, sale) {
            {
                if (canVoid) {
                    voidingSale.value = sale
                }
            }
        }
        SaleCloudCard(sale, imageUrl, onVoid)
    }
}
