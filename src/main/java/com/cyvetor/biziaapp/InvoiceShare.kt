/*
 * Turns one invoice, its line items and the optional shop record into two shareable forms: a
 * plain-text message, or a one-page A4 PDF saved in the app cache. buildInvoiceText and
 * generateInvoicePdf lay out the same sections in the same order: shop header, number and dates,
 * bill-to, lines, totals, status, notes, how to pay, thank-you. Both format dates through
 * prettyDate. Callers build the text or file first and then hand it to shareInvoiceText or
 * shareInvoicePdf, each of which opens a share chooser.
 */
package com.cyvetor.biziaapp

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/** Format an ISO date or timestamp for display, e.g. "d MMM yyyy" for plain dates. */
fun prettyDate(iso: String?): String {
    // Null or blank input gives an empty string, so callers can interpolate the result without
    // their own null check.
    if (iso.isNullOrBlank()) return ""
    // Strings of at most 10 characters are parsed as plain yyyy-MM-dd dates; anything longer is
    // treated as a full timestamp and handed to localPrettyDate.
    if (iso.length <= 10) {
        return try {
            // Parsing uses Locale.US so digits and separators are read the same on every device,
            // while the output uses the device locale for the month name; new formatters are built
            // on each call, so no instance is shared.
            val p = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val f = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
            // Input that does not parse, or parses to null (which trips the !!), lands in the
            // catch, which returns the original string unchanged.
            f.format(p.parse(iso.take(10))!!)
        } catch (e: Exception) { iso }
    }
    // Full ISO timestamp
    return localPrettyDate(iso)
}

/** Build the plain text version of an invoice for sharing. */
fun buildInvoiceText(
    shop: ShopRow?,
    invoice: InvoiceCloud,
    lines: List<InvoiceItemCloud>
): String {
    // Lines are appended top to bottom; headings and the balance line are wrapped in asterisks.
    val sb = StringBuilder()
    // With no shop record, the heading falls back to "Invoice".
    sb.appendLine("*${shop?.name ?: "Invoice"}*")
    // isNullOrBlank on shop?.phone lets the compiler treat shop and phone as non-null inside the
    // if, so no further safe calls are needed.
    if (!shop?.phone.isNullOrBlank()) sb.appendLine(shop.phone)
    if (!shop?.address.isNullOrBlank()) sb.appendLine(shop.address)
    sb.appendLine()

    sb.appendLine("*INVOICE ${invoice.invoice_no}*")
    sb.appendLine("Date: ${prettyDate(invoice.created_at)}")
    if (!invoice.due_date.isNullOrBlank()) {
        sb.appendLine("Due: ${prettyDate(invoice.due_date)}")
    }
    sb.appendLine()
    sb.appendLine("Bill to: ${invoice.customer_name}")
    if (!invoice.customer_phone.isNullOrBlank()) sb.appendLine(invoice.customer_phone)
    sb.appendLine()

    sb.appendLine("------------------------------")
    for (it in lines) {
        sb.appendLine("${it.description}")
        // "%,.2f" uses the default locale for grouping and decimals; in a US locale, quantity 3 at
        // 1500 with a stored total of 4500 prints "  3 x 1,500.00 = 4,500.00". line_total is
        // printed as stored, not recomputed here.
        sb.appendLine("  ${it.quantity} x ${"%,.2f".format(it.unit_price)} = ${"%,.2f".format(it.line_total)}")
    }
    sb.appendLine("------------------------------")
    sb.appendLine("Subtotal: ${"%,.2f".format(invoice.subtotal)}")
    // Discount and deposit rows appear only when strictly positive; zero or negative values are
    // left out.
    if (invoice.discount > 0) sb.appendLine("Discount: -${"%,.2f".format(invoice.discount)}")
    if (invoice.deposit > 0) sb.appendLine("Deposit paid: -${"%,.2f".format(invoice.deposit)}")
    // The balance shown is invoice.total as stored; it is not derived here from subtotal, discount
    // and deposit.
    sb.appendLine("*BALANCE DUE: ${"%,.2f".format(invoice.total)}*")
    sb.appendLine()
    // Only the exact lowercase string "paid" shows PAID; any other value shows UNPAID.
    sb.appendLine("Status: ${if (invoice.status == "paid") "PAID" else "UNPAID"}")
    if (!invoice.notes.isNullOrBlank()) {
        sb.appendLine()
        sb.appendLine(invoice.notes)
    }
    if (!shop?.payment_details.isNullOrBlank()) {
        sb.appendLine()
        sb.appendLine("*HOW TO PAY*")
        sb.appendLine(shop.payment_details)
    }
    sb.appendLine()
    sb.appendLine("Thank you for your business.")
    return sb.toString()
}

/** Share invoice as plain text via the standard share sheet. */
fun shareInvoiceText(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // The chooser is started with no new-task flag, so the given context is expected to be an
    // Activity.
    context.startActivity(Intent.createChooser(send, "Share invoice"))
}

/** Generate a simple PDF invoice, save it to the app cache, return the file. */
fun generateInvoicePdf(
    context: Context,
    shop: ShopRow?,
    invoice: InvoiceCloud,
    lines: List<InvoiceItemCloud>,
    logoBitmap: Bitmap? = null
): File {
    // The sizes are in PostScript points at 72 per inch, so the page measures 595 by 842.
    val pageWidth = 595       // A4 width in points
    val pageHeight = 842      // A4 height in points
    val margin = 40f

    // Everything below is drawn onto this single page, page number 1.
    val pdf = PdfDocument()
    val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
    val page = pdf.startPage(pageInfo)
    val c: Canvas = page.canvas

    // Each paint fixes one text style; the right-aligned paints anchor text at x = right, so
    // amounts end at the right margin.
    val grayText = Paint().apply { textSize = 9f; color = Color.DKGRAY }
    val titleP = Paint().apply { textSize = 22f; isFakeBoldText = true }
    val headP = Paint().apply { textSize = 13f; isFakeBoldText = true }
    val bodyP = Paint().apply { textSize = 11f }
    val rightBold = Paint().apply { textSize = 13f; isFakeBoldText = true; textAlign = Paint.Align.RIGHT }
    val rightBody = Paint().apply { textSize = 11f; textAlign = Paint.Align.RIGHT }
    val line = Paint().apply { strokeWidth = 1f; color = Color.LTGRAY }

    // y is the running baseline cursor; each section draws at y and then advances it by that row's
    // height.
    var y = margin
    // right is 555, the x where the right margin begins.
    val right = (pageWidth - margin)
    val logoSize = 55f
    // With a logo, the logo top sits at 45 and the header text starts at x 107 (40 + 55 + 12);
    // without one, the text starts at the margin, x 40.
    val logoTop = y + 5f
    val leftStart = if (logoBitmap != null) margin + logoSize + 12f else margin

    // Logo
    if (logoBitmap != null) {
        // The whole bitmap is scaled into a fixed 55 by 55 square from (40, 45) to (95, 100),
        // whatever its aspect ratio.
        val dest = android.graphics.Rect(
            margin.toInt(), logoTop.toInt(),
            (margin + logoSize).toInt(), (logoTop + logoSize).toInt()
        )
        c.drawBitmap(logoBitmap, android.graphics.Rect(0, 0, logoBitmap.width, logoBitmap.height), dest, null)
    }

    // Shop header (right of logo)
    c.drawText(shop?.name ?: "Invoice", leftStart, y + 20f, titleP)
    // sy follows the left header column: the name baseline is at 60, the first detail line at 78,
    // and each further line adds 13.
    var sy = y + 38f
    if (!shop?.phone.isNullOrBlank()) { c.drawText(shop.phone, leftStart, sy, grayText); sy += 13f }
    if (!shop?.address.isNullOrBlank()) { c.drawText(shop.address, leftStart, sy, grayText); sy += 13f }
    // afterHeader is the lower of the text column and the logo bottom plus 10. With a logo, phone
    // and address, sy is 104, so afterHeader is max(104, 110) = 110.
    val afterHeader = if (logoBitmap != null) maxOf(sy, logoTop + logoSize + 10f) else sy

    // "INVOICE" label right side
    c.drawText("INVOICE", right, y + 20f, rightBold)
    c.drawText(invoice.invoice_no, right, y + 38f, rightBody)
    c.drawText("Date: ${prettyDate(invoice.created_at)}", right, y + 54f, rightBody)
    if (!invoice.due_date.isNullOrBlank()) {
        c.drawText("Due: ${prettyDate(invoice.due_date)}", right, y + 70f, rightBody)
    }

    // The right column ends at y + 70 at most, so y + 85 (125) reserves space for it. With
    // afterHeader 110, y becomes max(110, 125) + 12 = 137.
    y = maxOf(afterHeader, y + 85f) + 12f
    // A rule is drawn under the header, and the bill-to block starts 24 below it.
    c.drawLine(margin, y, right, y, line); y += 24f

    // Bill to
    c.drawText("BILL TO", margin, y, headP); y += 16f
    c.drawText(invoice.customer_name, margin, y, bodyP); y += 14f
    if (!invoice.customer_phone.isNullOrBlank()) { c.drawText(invoice.customer_phone, margin, y, bodyP); y += 14f }
    y += 14f
    c.drawLine(margin, y, right, y, line); y += 20f

    // Table header
    c.drawText("DESCRIPTION", margin, y, headP)
    // Column x positions: QTY at 340, PRICE at 390, AMOUNT right-aligned at 555. The item rows
    // below use the same x values so the values line up under their headings.
    c.drawText("QTY", margin + 300f, y, headP)
    c.drawText("PRICE", margin + 350f, y, headP)
    c.drawText("AMOUNT", right, y, rightBold)
    y += 8f
    c.drawLine(margin, y, right, y, line); y += 18f

    // Lines
    for (it in lines) {
        // drawText does not wrap, so descriptions are cut to 40 characters to stay clear of the
        // QTY column.
        c.drawText(it.description.take(40), margin, y, bodyP)
        c.drawText(it.quantity.toString(), margin + 300f, y, bodyP)
        c.drawText("%,.2f".format(it.unit_price), margin + 350f, y, bodyP)
        c.drawText("%,.2f".format(it.line_total), right, y, rightBody)
        y += 18f
    }
    y += 6f
    // A short rule spans only the quantity-to-amount columns (340 to 555) above the totals.
    c.drawLine(margin + 300f, y, right, y, line); y += 20f

    // Totals
    c.drawText("Subtotal", margin + 350f, y, bodyP)
    c.drawText("%,.2f".format(invoice.subtotal), right, y, rightBody); y += 18f
    if (invoice.discount > 0) {
        c.drawText("Discount", margin + 350f, y, bodyP)
        c.drawText("-%,.2f".format(invoice.discount), right, y, rightBody); y += 18f
    }
    if (invoice.deposit > 0) {
        // The deposit and balance labels start further left, at 370 and 360, than the subtotal and
        // discount labels at 390.
        c.drawText("Deposit paid", margin + 330f, y, bodyP)
        c.drawText("-%,.2f".format(invoice.deposit), right, y, rightBody); y += 18f
    }
    c.drawText("BALANCE DUE", margin + 320f, y, headP)
    c.drawText("%,.2f".format(invoice.total), right, y, rightBold)
    y += 30f

    // Status
    val statusP = Paint().apply {
        textSize = 12f; isFakeBoldText = true
        color = if (invoice.status == "paid") Color.rgb(46, 125, 50) else Color.rgb(245, 124, 0)
    }
    c.drawText(if (invoice.status == "paid") "PAID" else "UNPAID", margin, y, statusP)
    y += 26f

    if (!invoice.notes.isNullOrBlank()) {
        // Notes are drawn as one line cut to 80 characters; embedded line breaks are not split
        // into rows.
        c.drawText(invoice.notes.take(80), margin, y, grayText); y += 18f
    }

    // Payment details / how to pay
    if (!shop?.payment_details.isNullOrBlank()) {
        y += 10f
        c.drawLine(margin, y, right, y, line); y += 20f
        c.drawText("HOW TO PAY", margin, y, headP); y += 16f
        // Payment details are split on "\n" into rows 14 points apart, each cut to 70 characters.
        for (ln in shop.payment_details.split("\n")) {
            c.drawText(ln.take(70), margin, y, bodyP); y += 14f
        }
        y += 8f
    }

    // Footer
    c.drawText("Thank you for your business.", margin, y + 10f, grayText)

    // The page must be finished before writeTo, and no page can be started after the document is
    // closed.
    pdf.finishPage(page)

    // The invoices subfolder of the cache is created on first use.
    val dir = File(context.cacheDir, "invoices").apply { if (!exists()) mkdirs() }
    // The file is named after the invoice number, so saving the same invoice again overwrites the
    // earlier PDF.
    val file = File(dir, "${invoice.invoice_no}.pdf")
    // Close only after writeTo, which needs the open document, and also when writing fails.
    try { file.outputStream().use { pdf.writeTo(it) } } finally { pdf.close() }
    // The returned file is what shareInvoicePdf expects.
    return file
}

/** Share the PDF file via the standard share sheet. */
fun shareInvoicePdf(context: Context, file: File) {
    // The authority is the package name plus ".fileprovider" and must match a FileProvider
    // declared in the manifest that covers this file's folder, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this flag, the receiving app could not open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, "Share invoice PDF"))
}
