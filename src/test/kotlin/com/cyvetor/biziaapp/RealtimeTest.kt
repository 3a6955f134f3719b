package com.cyvetor.biziaapp

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.from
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
    lateinit var outsider: Account

    override fun beforeLaunch() {
        mate = joiner(me, "Mia Mate")
        outsider = owner("Oscar Outsider")
        signIn(me)
        val settings = SettingsViewModel()
        settings.approve(mate.id, "MANAGER")
        await("approve") { !settings.loading && settings.staff.any { it.id == mate.id && it.status == "active" } }
    }

    /** Another device: its own client, signed in as [a], adds an expense to [a]'s shop. */
    fun expenseFrom(a: Account, description: String) = runBlocking {
        val other = createSupabaseClient(SUPABASE_URL, SUPABASE_ANON_KEY) {
            install(Auth) { sessionManager = MemorySessionManager() }
            install(Postgrest)
        }
        other.auth.signInWith(Email) { email = a.email; password = a.password }
        other.from("expenses").insert(buildJsonObject { put("category", "Fuel"); put("description", description); put("amount", 50.0) })
        other.auth.signOut()
    }

    // Job 20: a change by another member of the shop reaches subscribeToTable and refreshes the open
    // screen; a change in another shop does not.
    @Test fun changesReachOnlyTheShopsMembers() {
        waitForText("Dashboard")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onAllNodes(hasText("Expenses")).onLast().performClick()
        waitForText("No expenses yet")
        var changes = 0
        val scope = CoroutineScope(Dispatchers.Main)
        scope.subscribeToTable("expenses") { changes++ }
        Thread.sleep(2_000); await("subscribed") { true }
        expenseFrom(outsider, "Outsider rent")
        val end = System.currentTimeMillis() + 3_000
        await("quiet") { System.currentTimeMillis() > end }
        assertEquals(0, changes)
        expenseFrom(mate, "Mate fuel")
        await("change") { changes > 0 }
        waitForText("Mate fuel")
        assertTrue(compose.onAllNodes(hasText("Outsider rent")).fetchSemanticsNodes().isEmpty())
        scope.cancel()
    }
}
