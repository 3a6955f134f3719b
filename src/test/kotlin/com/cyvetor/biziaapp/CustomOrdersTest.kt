/*
 * Drives the custom orders screen end to end through the Compose UI in one test. An order is
 * created with a deposit, its customer is edited, and its status is changed. Two payments then
 * clear it, a second order reuses the same customer, that order is deleted, and a save without a
 * name is refused. The private helpers wrap the inherited compose rule: tap waits for text, picks
 * a substring match and clicks it, gone waits for text to vanish, and addOrder fills the form.
 * Each step relies on the data the earlier steps left, so the order matters.
 */
package com.cyvetor.biziaapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import org.junit.Test

class CustomOrdersTest : BiziaTest() {
    /**
     * Matches by substring, so several nodes can match; last chooses the final match instead of
     * the first. runCatching swallows the failure performScrollTo raises for a node outside any
     * scrollable container, so the click still happens.
     */
    private fun tap(text: String, last: Boolean = false) { waitForText(text); compose.onAllNodes(hasText(text, substring = true)).let { if (last) it.onLast() else it[0] }.apply { runCatching { performScrollTo() } }.performClick() }
    /**
     * Waits up to 20 seconds until no node contains the text. Any other text containing the same
     * string keeps it waiting.
     */
    private fun gone(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /**
     * An empty name leaves the name field untouched so the final step can check the required-name
     * error. An empty deposit likewise skips the deposit field, while phone, clothing type and a
     * waist of 30 are always filled.
     */
    private fun addOrder(name: String, total: String, deposit: String = "") {
        compose.onNodeWithContentDescription("Add order").performClick()
        if (name.isNotEmpty()) type("Customer name", name)
        type("Phone", "0700111222"); type("Clothing type", "Dress"); type("Waist", "30")
        type("Total price (KSh)", total); if (deposit.isNotEmpty()) type("Deposit (KSh)", deposit)
        tap("Save")
    }

    @Test fun ordersCustomersAndPayments() {
        waitForText("Dashboard"); compose.onNodeWithContentDescription("Menu").performClick(); tap("Custom Orders")
        // A new customer's order: Pending with the balance after the deposit.
        addOrder("Amina Tailor", "1000", "400"); waitForText("Order saved")
        // The balance is the total less the deposit: 1000 - 400 = 600.
        waitForText("#1 Amina Tailor"); waitForText("Pending"); waitForText("Balance 600.00")
        tap("#1 Amina Tailor"); waitForText("Female Dress: Waist 30"); waitForText("No payments recorded")
        // The customer was created; edit the phone.
        tap("View Customer"); waitForText("Orders: 1"); tap("Edit")
        // The field is emptied first, so the saved phone is exactly the new number.
        compose.onNode(hasSetTextAction() and hasText("Phone")).performTextClearance(); type("Phone", "0799000000"); tap("Save")
        // More than one node can contain Close here, so the last match is clicked.
        waitForText("Customer updated"); waitForText("Phone: 0799000000"); tap("Close", last = true)
        // Status change, a part payment, then the rest: Completed with nothing left to pay.
        tap("In Progress"); tap("Record Payment"); type("Amount (KSh)", "100"); clickText("Record")
        // 600 - 100 = 500 left after the first payment.
        waitForText("Balance: 500.00"); waitForText("100.00")
        tap("Record Payment"); type("Amount (KSh)", "500"); clickText("Record")
        // Paid counts the deposit with both payments: 400 + 100 + 500 = 1,000.
        waitForText("Balance: 0.00"); waitForText("Paid: 1,000.00")
        // After full payment the list shows Completed, even though In Progress was chosen earlier.
        tap("Close"); waitForText("Completed"); waitForText("Balance 0.00")
        // A second order for the same name reuses the customer.
        addOrder("amina tailor", "300"); waitForText("#2 amina tailor"); tap("#2 amina tailor"); tap("View Customer"); waitForText("Orders: 2")
        // The customer dialog reported Orders: 2, so the lowercase name matched the existing
        // customer instead of creating a new one.
        tap("Close", last = true)
        // Delete it.
        tap("Delete"); tap("Delete", last = true); gone("#2 amina tailor")
        // No customer name.
        addOrder("", "50"); waitForText("Customer name is required.")
    }
}
