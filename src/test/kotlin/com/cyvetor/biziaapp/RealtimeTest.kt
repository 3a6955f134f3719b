/*
 * Checks that live table updates reach only members of the same shop. Before launch the signed-in
 * owner approves a joiner as MANAGER, and a second, unrelated owner is created. asOther plays
 * another device with its own Supabase client and in-memory session, signed in as a chosen
 * account, to insert expenses or record an invoice payment. The tests watch both a direct
 * subscribeToTable callback and the screen that is open.
 */
package com.cyvetor.biziaapp

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RealtimeTest : BiziaTest() {
    lateinit var mate: Account
    /**
     * Owns a separate shop, so its changes must never reach this shop.
     */
    lateinit var outsider: Account

    override fun beforeLaunch() {
        mate = joiner(me, "Mia Mate")
        outsider = owner("Oscar Outsider")
        // The settings view model acts as whoever is signed in, so the owner signs in before
        // approving.
        signIn(me)
        val settings = SettingsViewModel()
        settings.approve(mate.id, "MANAGER")
        // Waits until the joiner shows as active, the state the live update test depends on.
        await("approve") { !settings.loading && settings.staff.any { it.id == mate.id && it.status == "active" } }
    }

    /** Another device: its own client, signed in as [a], runs [block]. */
    fun asOther(a: Account, block: suspend SupabaseClient.() -> Unit) = runBlocking {
        val other = createSupabaseClient(SUPABASE_URL, SUPABASE_ANON_KEY) {
            // The session is held in memory for this client only.
            install(Auth) { sessionManager = MemorySessionManager() }
            install(Postgrest)
        }
        other.auth.signInWith(Email) { email = a.email; password = a.password }
        other.block()
        // Signing out ends this client's session once block has run.
        other.auth.signOut()
    }

    /** Adds an expense to [a]'s shop from another device. */
    fun expenseFrom(a: Account, description: String) =
        asOther(a) { from("expenses").insert(buildJsonObject { put("category", "Fuel"); put("description", description); put("amount", 50.0) }) }

    // Live updates: a change by another member of the shop reaches subscribeToTable and refreshes the open
    // screen; a change in another shop does not.
    @Test fun changesReachOnlyTheShopsMembers() {
        waitForText("Dashboard")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onAllNodes(hasText("Expenses")).onLast().performClick()
        waitForText("No expenses yet")
        var changes = 0
        // Runs the subscription on the main dispatcher, where changes is also read.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.subscribeToTable("expenses") { changes++ }
        // Gives the subscription time to connect before the first insert.
        Thread.sleep(2_000); await("subscribed") { true }
        expenseFrom(outsider, "Outsider rent")
        val end = System.currentTimeMillis() + 3_000
        // Three quiet seconds must pass with no callback for the outsider's insert.
        await("quiet") { System.currentTimeMillis() > end }
        assertEquals(0, changes)
        expenseFrom(mate, "Mate fuel")
        // The mate's insert into the same shop must fire the callback and refresh the open list.
        await("change") { changes > 0 }
        waitForText("Mate fuel")
        // The outsider's expense never appears on this shop's screen.
        assertTrue(compose.onAllNodes(hasText("Outsider rent")).fetchSemanticsNodes().isEmpty())
        // Cancels the scope handed to subscribeToTable once the checks are done.
        scope.cancel()
    }

    // Live updates: another member's payment on the invoice open on screen shows in its Payments section.
    @Test fun openInvoiceFollowsPayments() {
        var ok: Boolean? = null
        // Creates an unpaid invoice with one line of 2 × 700 before the screen is opened.
        InvoicesViewModel().createInvoice("Cloth Co", "", "unpaid", null, 0.0, 0.0, "", listOf(DraftItem("Cloth roll", "2", "700"))) { ok = it }
        await("invoice") { ok != null }; check(ok == true)
        waitForText("Dashboard")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onAllNodes(hasText("Invoices")).onLast().performClick()
        clickText("INV-0001"); waitForText("No payments yet")
        val id = runBlocking { supabase.postgrest["invoices"].select().decodeList<InvoiceCloud>().single().id }
        // Records a 400 payment through the record_invoice_payment function as the mate, and the
        // open invoice must then list its note.
        asOther(mate) { postgrest.rpc("record_invoice_payment", buildJsonObject { put("p_invoice_id", id); put("p_amount", 400.0); put("p_notes", "Paid to Mia") }) }
        waitForText("Paid to Mia")
    }
}
