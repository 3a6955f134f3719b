/*
 * Seeds one shop with products, sales and expenses before the app launches, then checks the
 * figures the dashboard and the monthly report show. DashBase seeds through the product, sales and
 * expense view models and through direct inserts into the expenses table. It also provides helpers
 * that find visible text nodes and assert that two texts share a row by their vertical centres.
 * The two subclasses differ only in before(), the timestamp of the 500 Rent expense. That
 * timestamp decides which compared period the expense falls into.
 */
package com.cyvetor.biziaapp

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import io.github.jan.supabase.postgrest.postgrest
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Sold today: 2 Oxford M and 1 L (Tops), the only cap (Hats), a voided chino; Rent 1,000 at midnight, Transport 250, Rent 500 at [before]. */
abstract class DashBase : SalesBase() {
    abstract fun before(): Calendar
    /**
     * Adds one style with a single (colour, size, quantity) variant and fails the setup unless the
     * callback reports true.
     */
    fun add(p: String, c: String, d: String, price: Double, cost: Double, v: Triple<String, String, Int>) {
        var ok: Boolean? = null
        ProductsViewModel().addVariants(p, c, d, price, cost, 0, "", listOf(v), emptyMap()) { ok = it }
        await("add") { ok != null }; check(ok == true)
    }
    override fun beforeLaunch() {
        super.beforeLaunch()
        add("Shirt", "Tops", "Oxford", 1500.0, 800.0, Triple("Blue", "L", 5)); add("Cap", "Hats", "Plain", 500.0, 200.0, Triple("Red", "", 1))
        add("Chino", "Bottoms", "Slim", 1000.0, 600.0, Triple("Khaki", "32", 2))
        // The products list must hold four variants before any sale can look one up by product and
        // size.
        val vm = SalesViewModel(); vm.load(SalesPeriod.TODAY); await("products") { !vm.loading && vm.products.size == 4 }
        // Runs a callback-style action, waits for its result and fails with that result unless it
        // is "ok".
        fun done(f: ((String) -> Unit) -> Unit) { var r: String? = null; f { r = it }; await("sale") { r != null }; check(r == "ok") { "$r" } }
        fun sell(p: String, s: String, q: Int, ch: String) = done { vm.recordSale(vm.products.single { it.product == p && it.size == s }.id!!, q, 0.0, "Cash", ch, it) }
        sell("Shirt", "M", 2, "Walk-in"); sell("Shirt", "L", 1, "Online"); sell("Cap", "", 1, "Walk-in"); sell("Chino", "32", 1, "Online")
        // Voiding the chino sale removes it from revenue and channel totals, and the report later
        // shows both chinos back in stock with 0 sold.
        done { vm.voidSale(sales().single { s -> s.item_label.startsWith("Chino") }.id!!, it) }
        // Only one shop exists for the signed-in owner, so single() both finds it and checks that.
        val shop = runBlocking { supabase.postgrest["shops"].select().decodeList<ShopRow>().single().id }
        var ok: Boolean? = null
        ExpensesViewModel().addExpense(shop, "Transport", "Taxi", 250.0, "Cash") { ok = it }; await("expense") { ok != null }
        runBlocking {
            // The 1,000 Rent sits exactly at today's midnight and counts as today, because today's
            // range starts there. The 500 Rent is placed at before().
            for ((a, t) in listOf(1000 to localMidnightToday(), 500 to before()))
                supabase.postgrest["expenses"].insert(buildJsonObject { put("category", "Rent"); put("amount", a); put("created_at", toServerTime(t)) })
        }
    }
    /**
     * Drops nodes whose left edge lies left of the root, which are off screen.
     */
    fun nodes(t: String) = compose.onAllNodes(hasText(t)).fetchSemanticsNodes().filter { it.positionInRoot.x >= 0 }
    /**
     * Vertical centre of a node in root coordinates.
     */
    fun cy(n: SemanticsNode) = n.positionInRoot.y + n.size.height / 2f
    fun y(t: String) = cy(nodes(t).first())
    /**
     * Passes when some node with a and some node with b have centres under 4 px apart, retrying
     * for up to 10 seconds. runCatching turns the timeout into an assertion failure labelled "a |
     * b".
     */
    fun row(a: String, b: String) = assertTrue("$a | $b", runCatching { compose.waitUntil(10_000) { nodes(a).any { n -> nodes(b).any { abs(cy(it) - cy(n)) < 4 } } } }.isSuccess)
}

class DashboardTest : DashBase() {
    /**
     * One second before midnight puts the 500 Rent in yesterday, so yesterday has expenses 500,
     * sales 0 and profit -500.
     */
    override fun before() = localMidnightToday().apply { add(Calendar.SECOND, -1) }

    // Dashboard: Today against yesterday (ranges meet at midnight), 7 days, channels, top categories; groupTopSellers.
    @Test fun todayAgainstYesterday() {
        // Asking the activity's provider with the screen's key returns the view model the screen
        // already uses.
        waitForText("Dashboard"); val vm = ViewModelProvider(compose.activity)["dashboard-${me.id}", DashboardViewModel::class.java]
        // Expenses of 1,250 today against 500 yesterday is +750, or +150%.
        await("month") { !vm.loading }; tap("Today"); waitForText("vs yesterday: 500.00 (+150%)"); await("today") { !vm.loading }
        // Sales 3,000 + 1,500 + 500 = 5,000 over 3 sales, as the chino was voided. Cost is 3 × 800
        // + 200 = 2,600, expenses 1,000 + 250, and profit 5,000 - 2,600 - 1,250 = 1,150.
        row("Sales", "5,000.00"); row("Transactions", "3"); row("Cost of goods", "2,600.00"); row("Expenses", "1,250.00"); row("Profit", "1,150.00")
        // Profit moves from -500 to 1,150, a change of 1,650, which is +330% of 500. Sales compare
        // against 0, which prints no percentage. Stock value is 7 shirts at 800 plus 2 chinos at
        // 600.
        waitForText("vs yesterday: -500.00 (+330%)"); waitForText("vs yesterday: 0.00"); row("Inventory value", "6,800.00"); row("Low stock", "1")
        val day = LocalDate.now(ZoneOffset.UTC).toString()
        // The week holds seven daily totals ending with today's date and its 5,000.
        assertEquals(7, vm.week.size); assertEquals(DayTotal(day, 5000.0), vm.week.last()); row(reformatDate(day, out = "EEE d"), "5,000.00")
        // Walk-in is 2 × 1,500 + 500 = 3,500 over two sales. Online keeps only the shirt, because
        // the chino was voided.
        row("Walk-in", "3,500.00 (2)"); row("Online", "1,500.00 (1)")
        row("Tops", "3 sold"); row("Hats", "1 sold"); assertTrue(y("Tops") < y("Hats") && !has("Bottoms"))
        // d(n) is local midnight n days from today, in server time.
        val m = localMidnightToday(); val d = { n: Int -> toServerTime((m.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, n) }) }
        // Today's range runs from midnight to the next midnight, and yesterday's range ends where
        // today's begins.
        assertEquals(listOf(d(0), d(1), d(-1), d(0)), dashRanges(DashPeriod.TODAY, "", ""))
        val pr = { id: String, s: String, c: String, sz: String -> ProductCloud(id, sku = s, product = "Shirt", category = c, design = "Oxford", color = "Blue", size = sz) }
        val ps = listOf(pr("m", "S-M", "Tops", "M"), pr("l", "S-L", "Tops", "L"), pr("c", "C", "Hats", "").copy(product = "Cap", design = ""))
        // The cap row carries no id, so groupTopSellers must find its product by SKU. The "x"
        // product names are ignored in favour of the catalogue entries.
        val tops = listOf(TopSellerRow("x", "S-M", "m", 5, 2500.0, 500.0), TopSellerRow("x", "S-L", "l", 1, 4000.0, 900.0), TopSellerRow("Cap", "C", null, 7, 1000.0, 300.0))
        val g = { s: TopSortMode -> groupTopSellers(tops, ps.associateBy { it.id!! }, ps.associateBy { it.sku }, s) }
        // By revenue the shirt rows merge into Tops: 5 + 1 = 6 units and 2,500 + 4,000 = 6,500
        // over 2 sizes. Tops comes before Hats at 1,000, and the L variant at 4,000 precedes M.
        g(TopSortMode.REVENUE).let { assertEquals(listOf("Tops", "Hats"), it.map { c -> c.category }); val o = it[0].designs.single()
            assertEquals(listOf("Shirt / Oxford", 6L, 6500.0, 2), listOf(o.design, o.units, o.revenue, o.sizesSold)); assertEquals(listOf("Blue / L", "Blue / M"), o.variants.map { v -> v.label }) }
        // By units the 7 caps beat the 6 shirts, and inside Tops M with 5 now precedes L with 1.
        g(TopSortMode.UNITS).let { assertEquals(listOf("Hats", "Tops"), it.map { c -> c.category }); assertEquals(listOf("Blue / M", "Blue / L"), it[1].designs.single().variants.map { v -> v.label }) }
    }
}

class ReportsTest : DashBase() {
    /**
     * One second before the first of the month keeps the 500 Rent out of This Month, so expenses
     * are 1,000 + 250.
     */
    override fun before() = localMidnightToday().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.SECOND, -1) }

    // Reports: This Month's profit and loss, expenses by category, top seller, slowest mover; Export PDF shared through the FileProvider.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun monthReportAndPdf() {
        waitForText("Dashboard"); compose.onNodeWithContentDescription("Menu").performClick(); clickText("Reports"); waitForText("Khaki / 32"); waitForText("3 transactions")
        // Gross profit is 5,000 - 2,600 = 2,400, and net profit is 2,400 - 1,250 = 1,150.
        row("Revenue", "5,000.00"); row("Cost of goods sold", "2,600.00"); row("Gross profit", "2,400.00"); row("Expenses", "1,250.00"); row("Net profit", "1,150.00")
        row("Rent", "1,000.00"); row("Transport", "250.00"); assertTrue(y("Rent") < y("Transport"))
        row("Tops", "3 sold • 4,500.00"); row("Hats", "1 sold • 500.00"); assertTrue(y("Tops") < y("Hats"))
        // Tops profit is 4,500 - 3 × 800 = 2,100.
        compose.onAllNodes(hasText("Tops"))[0].performScrollTo().performClick(); waitForText("3 sold (2 sizes) • 4,500.00 • profit 2,100.00"); row("Blue / M", "2 sold • 3,000.00"); row("Blue / L", "1 sold • 1,500.00")
        row("Khaki / 32", "2 in stock • 0 sold"); assertTrue(y("2 in stock • 1,200.00") < y("7 in stock • 5,600.00"))
        assertEquals(1, nodes("Hats").size)
        val app = ApplicationProvider.getApplicationContext<BiziaApplication>()
        compose.onNodeWithContentDescription("Export PDF").performClick()
        var i: Intent? = null
        // Each nextStartedActivity call removes the intent it returns, so the loop stops at the
        // first started activity.
        await("share") { i = shadowOf(app).nextStartedActivity; i != null }
        assertEquals(Intent.ACTION_CHOOSER, i!!.action)
        val send = i!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!; val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val file = File(app.cacheDir, "invoices").listFiles()!!.single { it.name.startsWith("Bizia-Report-") }
        assertEquals(listOf("application/pdf", "content", "${app.packageName}.fileprovider", file.name), listOf(send.type, uri.scheme, uri.authority, uri.lastPathSegment))
        // A PDF file begins with the bytes of "%PDF-".
        assertEquals("%PDF-", file.readBytes().copyOf(5).decodeToString())
    }
}
