/*
 * Click handler that asks the view model to load an invoice's items and payments, then sets it as
 * the open invoice.
 */
package com.cyvetor.biziaapp

import androidx.compose.runtime.MutableState

internal class LoadAndOpenInvoice(
    private val viewModel: InvoicesViewModel,
    private val inv: InvoiceCloud,
    private val openInvoice: MutableState<InvoiceCloud?>
) : () -> Unit {
    override fun invoke() {
        viewModel.loadItems(inv.id)
        viewModel.loadPayments(inv.id)
        openInvoice.value = inv
    }
}
