/*
 * Generates a report PDF from the view model's shop, profit-and-loss, expense categories and
 * grouped top-seller and slow-mover data, then shares the file. Any exception during logo
 * download, generation or sharing becomes a long toast with its message.
 */
package com.cyvetor.biziaapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

suspend fun exportReportPdf(
    viewModel: ReportsViewModel,
    context: Context,
    from: String,
    to: String,
    productById: Map<String, ProductCloud>,
    productBySku: Map<String, ProductCloud>,
    period: MutableState<ReportPeriod>,
    generatingPdf: MutableState<Boolean>
) {
    try {
        val logoBmp = downloadBitmap(viewModel.shop?.logo_url)
        val file: File = generateReportPdf(
            context = context,
            shop = viewModel.shop,
            periodText = periodLabel(period.value, from, to),
            pl = viewModel.profitLoss,
            expenseCats = viewModel.expenseCats,
            topGroups = groupTopSellers(viewModel.topSellers, productById, productBySku),
            slowGroups = groupSlowMovers(viewModel.slowMovers, productBySku),
            logoBitmap = logoBmp
        )
        // The logo bitmap is no longer needed once generateReportPdf has returned.
        logoBmp?.recycle()
        shareReportPdf(context, file)
    } catch (e: Exception) {
        Toast.makeText(context, "Failed to generate PDF: " + e.message, Toast.LENGTH_LONG).show()
    } finally {
        // Cleared in finally so that a failed export does not leave the caller's in-progress flag
        // set.
        generatingPdf.value = false
    }
}
