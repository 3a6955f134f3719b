/*
 * generateReportPdf lays out a business report on A4-sized PdfDocument pages, moving a single y
 * cursor down the page while nested helpers draw rows. The page, canvas and y variables are shared
 * by all the helpers, and newPageIfNeeded replaces them when the next block would reach the
 * 50-point bottom zone. The sections run in order: header, profit and loss, expenses, top sellers,
 * then slow movers. Each list section is skipped when its list is empty. The finished document is
 * written to a dated file in the cache directory and closed, and shareReportPdf then offers that
 * file to other apps through a FileProvider content URI.
 */
package com.cyvetor.biziaapp

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Builds a readable multi-page A4 business report PDF (Profit & Loss +
// Expenses + Inventory) entirely on-device with android.graphics.pdf.
// Returns the file in cacheDir/invoices so shareReportPdf (FileProvider) works.
fun generateReportPdf(
    context: Context,
    shop: ShopRow?,
    periodText: String,
    pl: ProfitLossRow,
    expenseCats: List<ExpenseCategoryRow>,
    topGroups: List<TopCategoryGroup>,
    slowGroups: List<SlowCategoryGroup>,
    logoBitmap: android.graphics.Bitmap? = null
): File {
    // 595 x 842 points is A4 at 72 points per inch, and right (555) is the x anchor for every
    // right-aligned amount.
    val pageW = 595
    val pageH = 842
    val margin = 40f
    val right = pageW - margin

    val pdf = PdfDocument()

    val titlePaint = Paint().apply { textSize = 20f; isFakeBoldText = true }
    val headPaint = Paint().apply { textSize = 13f; isFakeBoldText = true }
    val bodyPaint = Paint().apply { textSize = 10f }
    val smallPaint = Paint().apply { textSize = 9f; color = Color.DKGRAY }
    val rightPaint = Paint().apply { textSize = 10f; textAlign = Paint.Align.RIGHT }
    val rightBold = Paint().apply { textSize = 12f; isFakeBoldText = true; textAlign = Paint.Align.RIGHT }
    val linePaint = Paint().apply { strokeWidth = 1f; color = Color.LTGRAY }

    // Inventory-by-category styles
    val groupNamePaint = Paint().apply { textSize = 11f; isFakeBoldText = true; color = Color.rgb(30, 30, 30) }
    val groupRightPaint = Paint().apply { textSize = 11f; isFakeBoldText = true; textAlign = Paint.Align.RIGHT }
    val designPaint = Paint().apply { textSize = 10f; isFakeBoldText = true }
    val designRightPaint = Paint().apply { textSize = 10f; isFakeBoldText = true; textAlign = Paint.Align.RIGHT }
    val variantPaint = Paint().apply { textSize = 9f; color = Color.DKGRAY }
    val variantRightPaint = Paint().apply { textSize = 9f; color = Color.DKGRAY; textAlign = Paint.Align.RIGHT }
    val bandPaint = Paint().apply { color = Color.rgb(240, 240, 245) }

    // These are vars because newPageIfNeeded swaps them, so each drawing call must read canvas
    // after that check. y is the baseline of the next text line.
    var pageNum = 1
    var page = pdf.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create())
    var canvas = page.canvas
    var y = margin + 15f

    // helper to start a fresh page when we run out of room
    fun newPageIfNeeded(needed: Float = 20f) {
        // For example, with y = 780 and the default needed of 20, 800 exceeds 792, so the page is
        // finished, a new one is started and y resets to 55.
        if (y + needed > pageH - 50f) {
            pdf.finishPage(page)
            pageNum++
            page = pdf.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create())
            canvas = page.canvas
            y = margin + 15f
        }
    }

    // The label is drawn at the left margin and the amount right-aligned on the same baseline,
    // then the row advances 16 points. In the default locale "%,.2f" turns 1234.5 into "1,234.50".
    fun line(label: String, value: Double, bold: Boolean = false) {
        newPageIfNeeded()
        val lp = if (bold) headPaint else bodyPaint
        val rp = if (bold) rightBold else rightPaint
        canvas.drawText(label, margin, y, lp)
        canvas.drawText(String.format("%,.2f", value), right, y, rp)
        y += 16f
    }

    // ---- Header: logo + shop details (left) + report meta (right) ----
    var textX = margin
    // The whole bitmap is stretched into a 50 x 50 square whose top edge is 12 points above the
    // first baseline, and the shop text then starts 60 points further right.
    if (logoBitmap != null) {
        val logoSize = 50f
        val src = android.graphics.Rect(0, 0, logoBitmap.width, logoBitmap.height)
        val dst = android.graphics.Rect(
            margin.toInt(),
            (y - 12f).toInt(),
            (margin + logoSize).toInt(),
            (y - 12f + logoSize).toInt()
        )
        canvas.drawBitmap(logoBitmap, src, dst, null)
        textX = margin + logoSize + 10f
    }
    canvas.drawText(shop?.name ?: "Business Report", textX, y, titlePaint)
    y += 16f
    // A non-blank result lets shop.phone be used below without further null handling. Each present
    // detail line adds 12 points.
    if (!shop?.phone.isNullOrBlank()) {
        canvas.drawText(shop.phone, textX, y, smallPaint)
        y += 12f
    }
    if (!shop?.address.isNullOrBlank()) {
        canvas.drawText(shop.address, textX, y, smallPaint)
        y += 12f
    }
    // make sure the next content clears the logo's bottom edge
    if (logoBitmap != null) y = maxOf(y, 50f + 43f + 8f)
    // The meta column uses fixed baselines of 55, 72 and 88 rather than y, so it sits beside the
    // shop lines.
    canvas.drawText("BUSINESS REPORT", right, margin + 15f, rightBold)
    canvas.drawText(periodText, right, margin + 32f, rightPaint)
    canvas.drawText(
        "Generated " + SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date()),
        right,
        margin + 48f,
        rightPaint
    )
    // The divider goes below whichever column ends lower, at y = 110 or more.
    y = maxOf(y, margin + 60f) + 10f
    canvas.drawLine(margin, y, right, y, linePaint)
    y += 26f

    // ---- Profit & Loss ----
    canvas.drawText("PROFIT & LOSS", margin, y, headPaint); y += 20f
    line("Revenue", pl.revenue)
    // Costs are passed negated so they print with a minus sign as deductions. The totals
    // themselves come from pl and are not recomputed here.
    line("Cost of goods sold", -pl.cost_of_goods)
    // These separator rules do not call newPageIfNeeded, so they draw on whatever page is current.
    y += 4f; canvas.drawLine(margin, y, right, y, linePaint); y += 16f
    line("Gross profit", pl.gross_profit, bold = true)
    line("Expenses", -pl.total_expenses)
    y += 4f; canvas.drawLine(margin, y, right, y, linePaint); y += 18f
    line("NET PROFIT", pl.net_profit, bold = true)
    y += 6f
    canvas.drawText("${pl.transactions} transactions", margin, y, smallPaint)
    y += 26f

    // ---- Expenses by category ----
    if (expenseCats.isNotEmpty()) {
        // Asking for 60 points keeps the heading from being stranded at the bottom of a page
        // without any rows.
        newPageIfNeeded(60f)
        canvas.drawText("EXPENSES BY CATEGORY", margin, y, headPaint); y += 18f
        for (re in expenseCats) {
            newPageIfNeeded()
            canvas.drawText(re.category, margin, y, bodyPaint)
            canvas.drawText(String.format("%,.2f", re.total), right, y, rightPaint)
            y += 15f
        }
        y += 16f
    }

    // ---- Top sellers, grouped design -> sizes ----
    if (topGroups.isNotEmpty()) {
        newPageIfNeeded(80f)
        canvas.drawText("TOP SELLERS", margin, y, headPaint); y += 20f
        for (group in topGroups) {
            // Reserving 34 points keeps the band together with its first design row. The band
            // spans from 12 points above the baseline to 5 below it.
            newPageIfNeeded(34f)
            // category header band
            canvas.drawRect(margin - 4f, y - 12f, right + 4f, y + 5f, bandPaint)
            canvas.drawText(group.category.uppercase(), margin, y, groupNamePaint)
            canvas.drawText(
                "${group.units} sold  •  ${String.format("%,.2f", group.revenue)}",
                right,
                y,
                groupRightPaint
            )
            y += 20f
            for (d in group.designs) {
                newPageIfNeeded(18f)
                // Each indent level is set by a fixed x (52 for designs, 64 for variants), and
                // names are cut to a fixed number of characters.
                canvas.drawText(d.design.take(40), 52f, y, designPaint)
                // This picks the singular word only when exactly one size sold, giving "(1 size)"
                // versus "(3 sizes)".
                val sizeWord = if (d.sizesSold == 1) "size" else "sizes"
                canvas.drawText(
                    "${d.units} sold (${d.sizesSold} $sizeWord)  •  ${String.format("%,.2f", d.revenue)}",
                    right,
                    y,
                    designRightPaint
                )
                y += 14f
                for (v in d.variants) {
                    newPageIfNeeded()
                    canvas.drawText(v.label.take(38), 64f, y, variantPaint)
                    // The unit count sits in a fixed column at x = 380, between the label and the
                    // right-aligned revenue.
                    canvas.drawText("${v.units} sold", 380f, y, variantPaint)
                    canvas.drawText(String.format("%,.2f", v.revenue), right, y, variantRightPaint)
                    y += 13f
                }
                y += 4f
            }
            y += 10f
        }
    }

    // ---- Slow movers, grouped design -> sizes ----
    if (slowGroups.isNotEmpty()) {
        newPageIfNeeded(80f)
        canvas.drawText("SLOW MOVERS", margin, y, headPaint); y += 20f
        for (group in slowGroups) {
            newPageIfNeeded(34f)
            canvas.drawRect(margin - 4f, y - 12f, right + 4f, y + 5f, bandPaint)
            canvas.drawText(group.category.uppercase(), margin, y, groupNamePaint)
            canvas.drawText(
                "${group.quantity} in stock  •  ${String.format("%,.2f", group.stockValue)}",
                right,
                y,
                groupRightPaint
            )
            y += 20f
            for (d in group.designs) {
                newPageIfNeeded(18f)
                canvas.drawText(d.design.take(40), 52f, y, designPaint)
                // The same pluralisation is applied here to the number of sizes in stock.
                val sizeWord = if (d.sizesInStock == 1) "size" else "sizes"
                canvas.drawText(
                    "${d.quantity} in stock (${d.sizesInStock} $sizeWord)  •  ${String.format("%,.2f", d.stockValue)}",
                    right,
                    y,
                    designRightPaint
                )
                y += 14f
                for (v in d.variants) {
                    newPageIfNeeded()
                    // Labels are cut shorter here and the quantity column moves to x = 340, which
                    // leaves room for the longer "in stock" text.
                    canvas.drawText(v.label.take(34), 64f, y, variantPaint)
                    canvas.drawText("${v.quantity} in stock", 340f, y, variantPaint)
                    canvas.drawText(String.format("%,.2f", v.stockValue), right, y, variantRightPaint)
                    y += 13f
                }
                y += 4f
            }
            y += 10f
        }
    }

    // Only the last page is finished here, because every earlier page was finished inside
    // newPageIfNeeded.
    pdf.finishPage(page)

    // The cache subfolder is created on first use.
    val dir = File(context.cacheDir, "invoices").apply { if (!exists()) mkdirs() }
    val stamp = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
    // The name carries only the date, so a second report on the same day overwrites the earlier
    // file.
    val file = File(dir, "Bizia-Report-$stamp.pdf")
    // use closes the stream after writing, and the document is closed only after its bytes are on
    // disk.
    FileOutputStream(file).use { pdf.writeTo(it) }
    pdf.close()
    return file
}

/**
 * The authority must match a FileProvider declared as the package name plus ".fileprovider". The
 * read flag lets the chosen app open the content URI.
 */
fun shareReportPdf(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    val share = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(share, "Share report"))
}
