/*
 * Walks one invoice through its whole life in the Compose UI, checking the screen against the
 * InvoicesViewModel instance the screen uses. The helpers work differently from a plain click.
 * field picks the i-th editable field with a label, so the second line's fields can be reached.
 * tap sends the OnClick semantics action directly. exact waits for a node whose whole text
 * matches, which separates PAID from UNPAID. shared takes the next started intent from Robolectric
 * and unwraps a chooser. The file shares are checked by reading back the intent and the file under
 * the cache directory.
 */
package com.cyvetor.biziaapp

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class InvoicesTest : BiziaTest() {
    private val app get() = ApplicationProvider.getApplicationContext<BiziaApplication>()
    private fun icon(d: String) = compose.onNode(hasContentDescription(d)).performClick()
    private fun field(label: String, i: Int, v: String) = compose.onAllNodes(hasSetTextAction() and hasText(label))[i].run { performTextClearance(); performTextInput(v) }
    private fun tap(t: String) { waitForText(t); compose.onAllNodes(hasText(t))[0].performSemanticsAction(SemanticsActions.OnClick) }
    private fun exact(t: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() }
    private fun shared(): Intent {
        var i: Intent? = null
        await("share") { i = shadowOf(app).nextStartedActivity; i != null }
        // A chooser wraps the real send intent in EXTRA_INTENT, so that intent is returned
        // instead.
        return i!!.let { if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else it }
    }

    // Invoices: create with two lines, discount and deposit; open, share as text and PDF, pay, refused edit, delete; bad lines refused.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun invoiceLifecycle() {
        waitForText("Dashboard"); icon("Menu"); tap("Invoices"); waitForText("No invoices yet")
        icon("New invoice"); waitForText("New Invoice"); type("Customer name", "Baraka Builders")
        // The missing description is reported before any other line error.
        tap("Save"); waitForText("Every item needs a description.")
        // A quantity of 0 is refused; at least 1 is required.
        type("Item 1", "Cement bag"); field("Qty", 0, "0"); tap("Save"); waitForText("Every item needs a quantity of at least 1.")
        field("Qty", 0, "2"); type("Unit price", "500"); tap("Add item")
        // The second line's quantity is never typed, yet it shows as 1 x 3,000.00 below.
        type("Item 2", "Sand lorry"); field("Unit price", 1, "3000")
        type("Discount", "200"); type("Deposit", "800"); tap("Save")
        // Subtotal 2 × 500 + 3,000 = 4,000, less the 200 discount and the 800 deposit, leaves a
        // balance of 3,000.
        waitForText("Invoice created"); waitForText("INV-0001"); waitForText("Balance 3,000.00"); exact("UNPAID")
        tap("INV-0001"); waitForText("Cement bag"); waitForText("2 x 500.00"); waitForText("Sand lorry"); waitForText("1 x 3,000.00")
        waitForText("4,000.00"); waitForText("-200.00"); waitForText("-800.00"); waitForText("Balance due")
        val vm = ViewModelProvider(compose.activity)["invoices-${me.id}", InvoicesViewModel::class.java]
        val inv = vm.invoices.single()
        // total holds the balance after discount and deposit, not the subtotal.
        assertEquals(listOf(4000.0, 200.0, 800.0, 3000.0), listOf(inv.subtotal, inv.discount, inv.deposit, inv.total))
        icon("Share"); tap("Share as text")
        // The shared text must equal what buildInvoiceText produces from the view model's shop,
        // invoice and items.
        shared().let { assertEquals(Intent.ACTION_SEND, it.action); assertEquals(buildInvoiceText(vm.shop, inv, vm.items), it.getStringExtra(Intent.EXTRA_TEXT)) }
        assertTrue(buildInvoiceText(vm.shop, inv, vm.items).contains("*BALANCE DUE: 3,000.00*"))
        icon("Share"); tap("Share as PDF")
        shared().let {
            assertEquals("application/pdf", it.type)
            val uri = it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("content" to "${app.packageName}.fileprovider", uri.scheme to uri.authority)
            val file = File(app.cacheDir, "invoices/INV-0001.pdf")
            assertTrue(file.readBytes().copyOf(5).decodeToString() == "%PDF-")
            // The read grant lets the receiving app open the content URI.
            assertTrue(it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
        // Saving without typing an amount pays the whole 3,000 balance. The deposit therefore
        // becomes 800 + 3,000 = 3,800 and the total 0.
        tap("Record payment"); waitForText("Record Payment"); waitForText("Balance due: 3,000.00"); tap("Save")
        waitForText("Payment recorded"); exact("PAID"); waitForText("Mark as unpaid")
        await("paid") { vm.invoices.single().let { it.status == "paid" && it.total == 0.0 && it.deposit == 3800.0 } && vm.payments.size == 1 }
        // Once paid, saving an edit is refused.
        icon("Edit"); waitForText("Edit Invoice"); tap("Save"); waitForText("This invoice is paid and can no longer be edited.")
        tap("Cancel")
        icon("Delete"); waitForText("Delete this invoice?"); tap("Delete")
        waitForText("No invoices yet"); waitForText("Invoice deleted"); await("deleted") { vm.invoices.isEmpty() }
    }
}
