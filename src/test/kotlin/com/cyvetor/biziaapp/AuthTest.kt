/*
 * Drives the app's sign-up, sign-in, password reset, join and navigation-drawer screens through
 * Compose test finders on a phone-sized screen. DrawerBase adds small helpers on top of
 * BiziaTest's waitForText and clickText, and shell walks one role's drawer and ends by logging
 * out. AuthTest launches signed out and makes its extra accounts before launch.
 * DrawerAssistantTest launches signed in as an approved assistant. Every code the tests type comes
 * from lastCode, looked up by e-mail.
 */
package com.cyvetor.biziaapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** A phone-sized screen, so the sign-up form and the admin drawer fit. */
@Config(qualifiers = "w400dp-h800dp")
abstract class DrawerBase : BiziaTest() {
    /**
     * Checks once without waiting, and needs an exact text match where waitForText accepts a
     * substring, so callers wait before asserting.
     */
    fun has(t: String) = compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Replaces the field's whole content, unlike BiziaTest.type, which appends, so typing a second
     * Code or Password overwrites the first.
     */
    fun set(label: String, v: String) { waitForText(label); compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(v) }
    /**
     * onNode fails unless exactly one node matches, so requiring a click action keeps plain text
     * with the same words out of the match.
     */
    fun button(t: String) = compose.onNode(hasText(t) and hasClickAction())
    fun menu() = compose.onNodeWithContentDescription("Menu").performClick()

    /** Start screen, drawer items per role, profile row, How It Works and back, Logout. */
    fun shell(name: String, label: String, start: String, items: List<String>, absent: List<String>) {
        // Waiting for "How It Works" confirms the drawer is open before the has() checks, which do
        // not wait.
        waitForText(start); menu(); waitForText("How It Works")
        (items + name + label).forEach { assertTrue(it, has(it)) }; absent.forEach { assertFalse(it, has(it)) }
        clickText(name); waitForText("My Profile"); assertFalse(has(start))
        // The dispatcher has to be called on the UI thread, so the back press is posted there.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }; waitForText(start)
        menu(); clickText("How It Works"); clickText("Skip"); waitForText(start)
        // Logout leaves the app on the sign-in screen, so shell has to be a test's last step.
        menu(); clickText("Logout"); waitForText("Sign in to your shop")
    }
}

class AuthTest : DrawerBase() {
    /**
     * With a null role the base rule makes no member and signs nobody in.
     */
    override val role: String? = null
    lateinit var boss: Account
    lateinit var jo: Account

    /**
     * account() leaves each new account signed in, so the session is cleared to launch on the
     * sign-in screen.
     */
    override fun beforeLaunch() { boss = owner(); jo = account("Jo Joiner"); runBlocking { supabase.auth.clearSession() } }

    // ADMIN: sign up (cancel, unconfirmed sign-in, resend, code checked), create a business, its join code, Continue to Home.
    @Test fun signUpCreateBusinessAdminShell() {
        // nanoTime keeps the address unique, so sign-up never meets an existing account.
        val email = "ada.${System.nanoTime()}@example.com"
        clickText("New here? Create an account"); waitForText("Create your account")
        set("Full name", "Ada Admin"); set("Email", email); set("Password", "Secret-pass1")
        button("Create Account").performClick()
        waitForText("Check your email"); clickText("Cancel"); button("Already have an account? Sign in").performSemanticsAction(SemanticsActions.OnClick)
        set("Email", email); set("Password", "Secret-pass1"); clickText("Sign In"); waitForText("Check your email")
        clickText("Resend code"); waitForText("A new code is on its way."); set("Code", "12345"); clickText("Confirm")
        waitForText("That code has expired or is invalid. Request a new one.")
        set("Code", lastCode.apply(email)!!); clickText("Confirm"); waitForText("Welcome to Bizia")
        clickText("I run a business"); button("Create Business").assertIsNotEnabled()
        set("Business name", "Ada's Shop"); clickText("Create Business"); waitForText("Business created")
        // Reads the shops table through the shared client. single() fails unless exactly one row
        // comes back.
        val code = runBlocking { supabase.postgrest["shops"].select().decodeList<ShopRow>().single().join_code }
        assertTrue(code.length >= 4); waitForText(code); clickText("Continue")
        shell("Ada Admin", "Admin", "Dashboard", listOf("Home", "Sales", "Inventory", "Custom Orders", "Expenses", "Invoices", "Reports"), emptyList())
    }

    // Wrong password refused, reset with the logged code, join (blank and wrong code refused), pending; only the new password signs in.
    @Test fun wrongPasswordResetAndJoin() {
        // Sign In stays disabled while both fields are empty.
        waitForText("Sign in to your shop"); button("Sign In").assertIsNotEnabled()
        set("Email", jo.email); set("Password", "wrong-pass9"); clickText("Sign In"); waitForText("Invalid email or password.")
        clickText("Forgot password?"); waitForText("Reset your password"); set("Email", jo.email); clickText("Send Code")
        waitForText("New password"); set("Code", lastCode.apply(jo.email)!!); set("New password", "New-pass22"); clickText("Reset Password")
        waitForText("Welcome to Bizia"); clickText("I work for a business"); button("Join Business").assertIsNotEnabled()
        set("Join code", "NOPE99"); clickText("Join Business"); waitForText("No shop found with that code. Check and try again.")
        set("Join code", boss.joinCode); clickText("Join Business"); waitForText("Waiting for approval")
        // jo.password is the password from before the reset, so this sign-in has to fail.
        clickText("Log Out"); set("Email", jo.email); set("Password", jo.password); clickText("Sign In"); waitForText("Invalid email or password.")
        set("Password", "New-pass22"); clickText("Sign In"); waitForText("Waiting for approval")
    }
}

class DrawerAssistantTest : DrawerBase() {
    /**
     * The base rule builds this member's name from the role: "ASSISTANT" gives "Assistant Member",
     * which shell expects in the drawer.
     */
    override val role = "ASSISTANT"

    // ASSISTANT: starts on Sales; no Home, Expenses, Invoices or Reports in the drawer.
    @Test fun assistantShell() = shell("Assistant Member", "Assistant", "Total (Today)",
        listOf("Sales", "Inventory", "Custom Orders"), listOf("Home", "Expenses", "Invoices", "Reports"))
}
