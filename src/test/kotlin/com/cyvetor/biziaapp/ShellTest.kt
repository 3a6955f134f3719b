/*
 * Checks the app shell: the expenses screen, offline behaviour and the notification bell.
 * ShellBase matches text exactly, taps nodes by content description in the unmerged tree, and
 * opens drawer items through the Menu button. ShellTest seeds one custom order through the view
 * models before launch, because the offline test needs an order to pay. ShellNotifyTest and
 * ShellAssistantTest create join requests and compare the bell with the feed that
 * NotificationsViewModel loads for each role.
 */
package com.cyvetor.biziaapp

import android.net.ConnectivityManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

abstract class ShellBase : BiziaTest() {
    /**
     * Matches the whole text, so until("1") is not satisfied by "1,500.00".
     */
    fun shown(t: String) = compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
    fun until(t: String, there: Boolean = true) = compose.waitUntil(20_000) { shown(t) == there }
    /**
     * Searches the unmerged tree so that icons inside merged clickable parents can still be found
     * by their description.
     */
    fun tap(desc: String) { compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(desc, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }; compose.onAllNodesWithContentDescription(desc, useUnmergedTree = true)[0].performClick() }
    /**
     * Adds hasClickAction so a drawer item is chosen over a screen title that shows the same text.
     */
    fun open(item: String) { tap("Menu"); val m = hasText(item) and hasClickAction(); compose.waitUntil(20_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }; compose.onAllNodes(m)[0].performClick() }
}

class ShellTest : ShellBase() {
    fun set(label: String, v: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(v)

    override fun beforeLaunch() {
        // The order needs the shop_id from the loaded profile, so await waits until the profile is
        // set.
        val shop = ShopViewModel(); await("profile") { shop.profile != null }
        var ok: Boolean? = null
        // The seeded order, whose full 500.00 price is still due, shows up as "#1 Amina Tailor" in
        // the offline test.
        CustomOrdersViewModel().addOrder(CustomOrderCloud(shop_id = shop.profile!!.shop_id!!, customer_name = "Amina Tailor", total_price = 500.0, balance_due = 500.0)) { ok = it }
        await("order") { ok != null }; check(ok == true) { "order not saved" }
    }

    // Expenses: refusals, add (custom category), month total and count, delete.
    @Test fun expenses() {
        // An empty month shows a total of 0.00.
        open("Expenses"); until("No expenses yet"); until("0.00")
        // An empty form is refused on the description first; an amount of 0 is refused next.
        tap("Add expense"); clickText("Save"); until("Enter a description.")
        type("Description", "Shop rent"); type("Amount (KSh)", "0"); clickText("Save"); until("Enter a valid amount.")
        set("Amount (KSh)", "1500"); clickText("Save"); until("Expense saved"); until("Shop rent"); until("1")
        // Opens the category choice, which starts on Rent, and adds the custom category Fuel.
        tap("Add expense"); type("Description", "Diesel"); clickText("Rent"); clickText("+ Custom category")
        type("Custom category name", "Fuel"); clickText("Use"); type("Amount (KSh)", "250"); clickText("Save")
        // 1,500 + 250 = 1,750.00 across 2 expenses.
        waitForText("Fuel •"); until("1,750.00"); until("2")
        // Deleting the rent leaves 250.00 and a count of 1.
        clickText("Shop rent"); clickText("Delete"); until("Shop rent", false); until("250.00"); until("1")
        assertFalse(shown("1,750.00"))
    }

    // Offline: banner, saved dashboard copy, expenses add and an order's payment refused.
    @Test fun offline() {
        // Waits until the month dashboard is cached, because the offline steps expect that saved
        // copy.
        compose.waitUntil(20_000) { shown("Dashboard") && loadCache(dashboardCacheKey(DashPeriod.MONTH), DashboardCache.serializer()) != null }
        val cm = BiziaApplication.appContext.getSystemService(ConnectivityManager::class.java)!!
        val net = cm.activeNetwork!!
        // Clears the active network and calls onLost on every registered callback, so the app sees
        // the connection drop.
        shadowOf(cm).setActiveNetworkInfo(null); shadowOf(cm).networkCallbacks.forEach { it.onLost(net) }
        waitForText("No internet connection. Showing saved data where available.")
        // Only the month period has a saved copy; Today has none.
        clickText("Today"); waitForText("no saved dashboard data")
        clickText("This Month"); waitForText("Showing saved data from")
        // Offline, adding an expense gives a message and the form never opens.
        open("Expenses"); tap("Add expense"); waitForText("You are offline"); assertFalse(shown("Add Expense"))
        // Record Payment is scrolled into view before the click; offline it is refused and no
        // amount field appears.
        open("Custom Orders"); clickText("#1 Amina Tailor"); compose.onNode(hasText("Record Payment")).performScrollTo().performClick(); waitForText("You are offline"); assertFalse(shown("Amount (KSh)"))
    }
}

class ShellNotifyTest : ShellBase() {
    override fun beforeLaunch() { joiner(me, "Jo Joiner"); joiner(me, "Kim Joiner") }

    // Notifications: join requests reach the admin's bell; mark one read, mark all read.
    @Test fun notifications() {
        // The badge counts the two join requests as unread.
        until("2"); tap("Notifications"); waitForText("Jo Joiner asked"); until("New join request")
        // Opening one notification marks it read, so the badge drops to 1.
        clickText("Jo Joiner asked to join your business."); tap("Back"); until("1")
        tap("Notifications"); clickText("Mark all read"); tap("Back"); until("Dashboard"); until("1", false)
        // Reads the feed again through the view model: both notifications remain, and none is
        // unread.
        val vm = NotificationsViewModel().apply { setRole("ADMIN"); load() }
        await("feed") { !vm.loading }
        assertEquals(2, vm.feed.size); assertEquals(0, vm.unreadCount)
    }
}

class ShellAssistantTest : ShellBase() {
    override val role = "ASSISTANT"
    override fun beforeLaunch() { joiner(me, "Jo Joiner") }

    // Notifications: an ASSISTANT gets no admin-only notifications.
    @Test fun noAdminNotifications() {
        val vm = NotificationsViewModel().apply { setRole("ASSISTANT"); load() }
        await("feed") { !vm.loading }
        // Even with a join request waiting, the ASSISTANT's list is empty.
        assertEquals(emptyList<NotificationCloud>(), vm.notifications)
        tap("Notifications"); until("No notifications"); assertFalse(shown("New join request"))
    }
}
