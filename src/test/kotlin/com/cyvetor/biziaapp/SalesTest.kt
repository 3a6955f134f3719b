/*
 * Checks that sales are recorded, listed and voided, both on screen and in the backend's products
 * and sales rows. SalesBase seeds one variant with 5 units at 1,500 before launch. Its helpers
 * find Compose nodes by substring text and read those rows back with postgrest. SalesTest runs as
 * MANAGER and goes from a refused sale through a discounted sale, period filters and a void.
 * SalesAssistantTest records a sale for 1 unit through SalesViewModel before launch. It then
 * checks that an ASSISTANT cannot void it, on screen or through the view model, and checks the
 * Today and This Month bounds from salesRange.
 */
package com.cyvetor.biziaapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import io.github.jan.supabase.postgrest.postgrest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Stock of 5 shirts at 1,500 seeded through ProductsViewModel; helpers shared by the sales tests. */
abstract class SalesBase : BiziaTest() {
    /**
     * addVariants answers through a callback, so await polls until ok is set; check then fails the
     * setup on false, so no test runs without the 5 units of Blue / M.
     */
    override fun beforeLaunch() {
        var ok: Boolean? = null
        ProductsViewModel().addVariants("Shirt", "Tops", "Oxford", 1500.0, 800.0, 0, "", listOf(Triple("Blue", "M", 5)), emptyMap()) { ok = it }
        await("add variants") { ok != null }; check(ok == true)
    }
    /**
     * single() throws unless the products table holds exactly one row, so the seeded variant must
     * be the only product.
     */
    fun stock() = runBlocking { supabase.postgrest["products"].select().decodeList<ProductCloud>().single().quantity }
    fun sales() = runBlocking { supabase.postgrest["sales"].select().decodeList<SaleCloud>() }
    /**
     * This is a substring match, so has("2 × 1,500.00") also finds the longer line "2 × 1,500.00 −
     * 100.00".
     */
    fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws after 20 seconds if some node still contains the text.
     */
    fun gone(text: String) = compose.waitUntil(20_000) { !has(text) }
    /**
     * Clicks the first node that contains the text, so a label that occurs more than once resolves
     * to whichever node onAllNodes lists first.
     */
    fun tap(text: String) { waitForText(text); compose.onAllNodes(hasText(text, substring = true))[0].performClick() }
    /**
     * Targets the editable node whose text includes the label and replaces its whole content
     * rather than appending to it.
     */
    fun set(label: String, value: String) { waitForText(label); compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value) }
    /** Picks [day] (MMddyyyy) for the range field [field] in the date picker's text input mode. */
    fun pick(field: String, day: String) {
        // Opens the picker from the first node showing [field] and switches it to typed input; the
        // date is then typed into the field labelled Date and confirmed with OK.
        compose.onAllNodes(hasText(field))[0].performClick(); compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        compose.onNode(hasSetTextAction() and hasText("Date")).performTextReplacement(day); clickText("OK")
    }
}

class SalesTest : SalesBase() {
    override val role = "MANAGER"

    // Sales: record (refused beyond stock, then 2 with a discount), list by period (a Custom range ending yesterday
    // leaves out today's sale), void.
    @Test fun recordListAndVoid() {
        // At launch the list is on the Today period and empty.
        waitForText("Total (Today)"); waitForText("No sales yet")
        compose.onNodeWithContentDescription("Record sale").performClick(); waitForText("Record Sale")
        // Opens the Item choice and picks the variant by its stock hint, which is 5 units here.
        tap("Item"); tap("(5 left)")
        set("Quantity", "6"); clickText("Save"); waitForText("Not enough stock for this sale.")
        // The refused sale of 6 against a stock of 5 must leave both the stock and the sales table
        // untouched.
        assertEquals(5, stock()); assertTrue(sales().isEmpty())
        set("Quantity", "2"); set("Discount (KSh)", "100"); clickText("Save")
        gone("Record Sale"); waitForText("2 × 1,500.00 − 100.00"); waitForText("Shirt / Oxford / Blue / M")
        // The amount 2,900.00 must appear on exactly two nodes.
        assertEquals(2, compose.onAllNodes(hasText("2,900.00")).fetchSemanticsNodes().size)
        // The stock drops by the 2 sold, from 5 to 3.
        assertEquals(3, stock()); assertEquals(2900.0, sales().single().total, 0.001)
        // Takes midnight today minus one day and formats it as MMddyyyy, the layout pick types;
        // Locale.US keeps the digits ASCII.
        val yesterday = SimpleDateFormat("MMddyyyy", Locale.US).format(localMidnightToday().apply { add(Calendar.DAY_OF_YEAR, -1) }.time)
        // A Custom range from yesterday to yesterday ends before today's sale, so the list must
        // come out empty.
        tap("Custom"); pick("From", yesterday); pick("To", yesterday); clickText("Apply"); waitForText("Total (Custom)"); waitForText("No sales yet")
        tap("This Month"); waitForText("Total (This Month)"); waitForText("2 × 1,500.00")
        tap("2 × 1,500.00"); waitForText("Void this sale?"); clickText("Void")
        gone("2 × 1,500.00"); waitForText("No sales yet")
        // Voiding puts the 2 units back (3 + 2 = 5) and keeps the row, with voided set, instead of
        // deleting it.
        assertEquals(5, stock()); assertTrue(sales().single().voided)
    }
}

class SalesAssistantTest : SalesBase() {
    override val role = "ASSISTANT"
    /**
     * Filled in beforeLaunch with the id of the seeded sale.
     */
    private var saleId = ""

    override fun beforeLaunch() {
        super.beforeLaunch()
        // products is read only after loading turns false; single() then requires exactly one
        // product.
        val vm = SalesViewModel(); vm.load(SalesPeriod.TODAY); await("products") { !vm.loading }
        var r: String? = null
        // Records 1 unit with no discount; the callback gives "ok" on success, and any other value
        // becomes the check's message.
        vm.recordSale(vm.products.single().id!!, 1, 0.0, "Cash", "Walk-in") { r = it }; await("sale") { r != null }
        check(r == "ok") { "$r" }; saleId = sales().single().id!!
    }

    // Sales: no void for ASSISTANT (screen and server); salesRange's Today and This Month bounds.
    @Test fun assistantCannotVoidAndRanges() {
        // waitForIdle lets any dialog appear first, so its absence shows the screen offers no void
        // to this role.
        tap("1 × 1,500.00"); compose.waitForIdle(); assertTrue(!has("Void this sale?"))
        var r: String? = null
        // voidSale is called directly so that the server's refusal is checked too, apart from the
        // UI.
        SalesViewModel().voidSale(saleId) { r = it }; await("void") { r != null }
        // The stock stays at 5 − 1 = 4 and the sale stays unvoided.
        assertEquals("not_allowed", r); assertEquals(4, stock()); assertTrue(!sales().single().voided)
        // Each pair is (start, end); the empty strings are the custom bounds, which these two
        // periods do not use.
        val (ts, tu) = salesRange(SalesPeriod.TODAY, "", ""); val (ms, mu) = salesRange(SalesPeriod.MONTH, "", "")
        // The assertions compare strings, so they hold only while toServerTime and the trimmed
        // created_at (seconds plus Z) share one fixed-width layout.
        val earlier = toServerTime(localMidnightToday().apply { add(Calendar.MINUTE, 1) })
        val yesterday = toServerTime(localMidnightToday().apply { add(Calendar.SECOND, -1) })
        val created = sales().single().created_at!!.take(19) + "Z"
        for (t in listOf(earlier, created)) assertTrue(t, t >= ts && t < tu && t >= ms && t < mu)
        // One second before midnight falls before today's start, and today's end equals the start
        // of tomorrow, which t < tu excludes.
        assertTrue(yesterday < ts && tu == toServerTime(localStartOfTomorrow()))
        // Yesterday's last second lies in this month on every day but the 1st; on the 1st the
        // expected value is false.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != 1, yesterday >= ms && yesterday < mu)
    }
}
