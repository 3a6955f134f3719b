/*
 * Checks the shop settings, staff management and profile screens, and profile changes through the
 * backend. The private helpers wait for nodes by text or content description and then click them,
 * and logout ends on the sign-in screen. SettingsTest creates two join requests before launch and
 * keeps their accounts so it can sign in as them later. It goes through shop details, the logo
 * picked through a shadowed GET_CONTENT result and stored in the shop-logos bucket, the shared
 * join code, and a deletion refused to the only admin. ProfileTest runs as ASSISTANT: the backend
 * must ignore its write to another profile, and it renames and deletes its own account.
 */
package com.cyvetor.biziaapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Fetches the matching nodes without asserting, so waitUntil can poll on the list's size.
 */
private fun BiziaTest.nodes(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes()
private fun BiziaTest.menu() { compose.waitUntil(20_000) { nodes(hasContentDescription("Menu")).isNotEmpty() }; compose.onAllNodes(hasContentDescription("Menu"))[0].performClick() }
/**
 * Clicks the last match, which picks a dialog's confirm button that shares its label with the
 * button that opened the dialog, as with "Approve", "Reactivate" and "Sign In".
 */
private fun BiziaTest.tapLast(text: String) { waitForText(text); compose.onAllNodes(hasText(text)).onLast().performClick() }
/**
 * Picks [button] in the row whose parent also contains [name]; onNode fails if more than one node
 * matches.
 */
private fun BiziaTest.tapIn(button: String, name: String) { waitForText(name); compose.onNode(hasText(button) and hasParent(hasAnyDescendant(hasText(name)))).performClick() }
private fun BiziaTest.tapDesc(d: String) { compose.waitUntil(20_000) { nodes(hasContentDescription(d)).isNotEmpty() }; compose.onAllNodes(hasContentDescription(d))[0].performClick() }
/**
 * "Forgot password?" marks the sign-in screen.
 */
private fun BiziaTest.logout() { menu(); clickText("Logout"); waitForText("Forgot password?") }

@Config(qualifiers = "w320dp-h1600dp")
class SettingsTest : BiziaTest() {
    lateinit var mia: Account; lateinit var rex: Account
    /**
     * Two pending join requests to this shop; the returned accounts are used to sign in as them
     * later.
     */
    override fun beforeLaunch() { mia = joiner(me, "Mia Manager"); rex = joiner(me, "Rex Reject") }
    /**
     * These bytes are served as the picked file and are later compared with the stored object.
     */
    private val png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

    // Settings: shop details, logo upload and removal, join code shared; profile: the last admin's deletion refused.
    @Test fun shopDetailsLogoShareAndRefusedDelete() {
        menu(); clickText("Tap to manage"); waitForText("Join code"); waitForText(me.joinCode)
        clickText("Edit shop details"); waitForText("Shop Details"); type("Phone", "0711222333"); clickText("Save")
        waitForText("Shop details saved"); waitForText("0711222333")
        // Registers the uri with the shadow resolver so that the app reading it gets the png
        // bytes.
        val shadow = shadowOf(compose.activity); val uri = Uri.parse("content://test/logo.png")
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        clickText("Upload logo")
        // The app must start a GET_CONTENT picker for a result; receiveResult then hands back the
        // uri as if a file had been chosen.
        val pick = shadow.nextStartedActivityForResult.intent
        check(pick.action == Intent.ACTION_GET_CONTENT) { pick }
        shadow.receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        waitForText("Logo updated"); compose.waitUntil(20_000) { nodes(hasContentDescription("Business logo")).isNotEmpty() }
        val shopId = runBlocking { supabase.postgrest.from("shops").select().decodeList<ShopRow>().first().id }
        // The object at shopId/logo.jpg must equal the picked bytes exactly.
        check(runBlocking { supabase.storage.from("shop-logos").downloadPublic("$shopId/logo.jpg") }.contentEquals(png))
        clickText("Remove logo"); waitForText("Logo removed"); waitForText("Upload logo")
        compose.waitUntil(20_000) { nodes(hasContentDescription("Business logo")).isEmpty() }
        // After removal the public download must fail.
        check(runCatching { runBlocking { supabase.storage.from("shop-logos").downloadPublic("$shopId/logo.jpg") } }.isFailure)
        // Clears the earlier started activities so that nextStartedActivity gives the share
        // chooser.
        shadow.clearNextStartedActivities(); tapDesc("Share join code")
        val chooser = shadow.nextStartedActivity
        check(chooser.action == Intent.ACTION_CHOOSER) { chooser }
        // The chooser wraps the SEND intent in EXTRA_INTENT, and the join code must be in its
        // text.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        check(send.action == Intent.ACTION_SEND && send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(me.joinCode)) { send }
        menu(); tapDesc("My Profile"); clickText("Delete account"); waitForText("Delete your account?"); clickText("Delete")
        // The current user is the shop's only admin, so the deletion is refused.
        waitForText("Can't delete account"); waitForText("only admin")
    }

    // Staff: reject, approve as MANAGER, deactivate and reactivate; the manager's drawer; the rejected member's message.
    @Test fun approveRejectDeactivateReactivate() {
        // The two pending requests are the ones made in beforeLaunch.
        menu(); clickText("Tap to manage"); waitForText("Pending requests (2)")
        // The rejected request shows up under Deactivated.
        tapIn("Reject", "Rex Reject"); waitForText("Pending requests (1)"); waitForText("Deactivated (1)")
        // The first Approve opens the role dialog; the last one confirms it with the Manager role.
        clickText("Approve"); waitForText("Approve Mia Manager"); clickText("Manager"); tapLast("Approve")
        // The staff are the admin and the newly approved manager.
        waitForText("Staff (2)"); waitForText("Pending requests (0)")
        clickText("Mia Manager"); waitForText("Save role"); clickText("Deactivate")
        // Deactivated now holds both the rejected and the deactivated member.
        waitForText("Staff (1)"); waitForText("Deactivated (2)")
        tapIn("Reactivate", "Mia Manager"); waitForText("Reactivate Mia Manager?"); tapLast("Reactivate")
        waitForText("Staff (2)"); waitForText("Deactivated (1)")
        // The manager's drawer must show Expenses, Invoices and the Manager label but neither
        // Reports nor the staff entry.
        logout(); signIn(mia); menu(); waitForText("Expenses"); waitForText("Invoices"); compose.waitUntil(20_000) { nodes(hasText("Manager")).isNotEmpty() }
        check(nodes(hasText("Reports")).isEmpty() && nodes(hasText("Tap to manage")).isEmpty())
        // The rejected account can sign in, but it only gets the disabled message.
        logout(); signIn(rex); waitForText("Your access has been disabled")
    }
}

@Config(qualifiers = "w320dp-h1600dp")
class ProfileTest : BiziaTest() {
    override val role = "ASSISTANT"

    // Profile (and the staff RLS): an ASSISTANT can't change another profile; name edit; account deleted.
    @Test fun assistantRefusedRenameAndDelete() {
        // Writes to another profile straight through postgrest as the ASSISTANT; the row read back
        // must keep its name and active status, so the backend's row policy ignores the update.
        val other = runBlocking {
            val o = supabase.postgrest.from("profiles").select().decodeList<StaffProfile>().first { it.id != me.id }
            supabase.postgrest.from("profiles").update(buildJsonObject { put("full_name", "Hacked"); put("status", "disabled") }) { filter { eq("id", o.id) } }
            supabase.postgrest.from("profiles").select { filter { eq("id", o.id) } }.decodeSingle<StaffProfile>()
        }
        check(other.full_name == "Olive Owner" && other.status == "active") { other }
        menu(); tapDesc("My Profile"); waitForText("My Profile"); tapDesc("Edit name")
        waitForText("Full name"); compose.onNode(hasSetTextAction() and hasText("Full name")).performTextClearance()
        type("Full name", "Asha Renamed"); clickText("Save"); compose.waitUntil(20_000) { nodes(hasText("Edit name")).isEmpty() }
        // The drawer's profile entry must carry both the new name and the My Profile description.
        menu(); compose.waitUntil(20_000) { nodes(hasText("Asha Renamed") and hasContentDescription("My Profile")).isNotEmpty() }
        tapDesc("My Profile"); clickText("Delete account"); waitForText("Delete your account?"); clickText("Delete")
        waitForText("Forgot password?"); type("Email", me.email); type("Password", me.password); tapLast("Sign In")
        // Once deleted, the account's old credentials no longer sign in.
        waitForText("Invalid email or password.")
    }
}
