/*
 * Downloads the shop logo, renders the invoice PDF with it, closes the share-choice dialog and
 * shares the file; any exception shows a toast instead.
 */
package com.cyvetor.biziaapp

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.io.File

suspend fun createAndShareInvoicePdf(
    shop: ShopRow?,
    context: Context,
    invoice: InvoiceCloud,
    items: List<InvoiceItemCloud>,
    showShareChoice: MutableState<Boolean>,
    generatingPdf: MutableState<Boolean>
) {
    try {
        val logoBitmap = downloadBitmap(shop?.logo_url)
        val file = generateInvoicePdf(context, shop, invoice, items, logoBitmap)
        // The bitmap is only needed for rendering, so it is recycled straight after.
        logoBitmap?.recycle()
        showShareChoice.value = false
        shareInvoicePdf(context, file)
    } catch (e: Exception) {
        Toast.makeText(context, "Failed to generate PDF: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        // Cleared on both success and failure.
        generatingPdf.value = false
    }
}
