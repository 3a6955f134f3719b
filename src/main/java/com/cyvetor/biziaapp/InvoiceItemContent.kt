/*
 * Renders one row of an invoice list as a card whose click loads that invoice's items and
 * payments, then opens it.
 */
package com.cyvetor.biziaapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class InvoiceItemContent(
    private val items: List<InvoiceCloud>,
    private val viewModel: InvoicesViewModel,
    private val openInvoice: MutableState<InvoiceCloud?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val inv = items[index]
        // Keyed on the view model and invoice, so recomposition reuses the same handler object.
        val onClick = remember(viewModel, inv) { LoadAndOpenInvoice(viewModel, inv, openInvoice) }
        InvoiceCard(inv, onClick)
    }
}
