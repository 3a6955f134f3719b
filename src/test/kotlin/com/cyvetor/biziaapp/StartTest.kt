/*
 * Checks that the welcome slides appear on the first launch, with no signed-in role and the
 * welcome not yet seen. Get Started must store the seen flag, and recreating the activity must go
 * straight to sign-in.
 */
package com.cyvetor.biziaapp

import androidx.compose.ui.test.hasText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : BiziaTest() {
    override val role: String? = null

    override val welcomeSeen = false

    fun gone(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    // The first launch shows the welcome slides, Get Started leads to sign-in; the next launch skips them.
    @Test fun firstLaunchShowsWelcomeOnce() {
        waitForText("Welcome"); waitForText("Skip")
        listOf("Know your stock", "Record every sale", "Expenses and invoices", "Custom orders", "Dashboard and reports", "Your team, your rules")
            .forEach { clickText("Next"); waitForText(it) }
        gone("Skip"); clickText("Get Started"); waitForText("Sign in to your shop")
        assertTrue(runBlocking { hasSeenWelcome(compose.activity) })
        // Recreating the activity acts as the next launch; the stored flag makes it skip the
        // slides.
        compose.activityRule.scenario.recreate()
        waitForText("Sign in to your shop"); gone("Skip"); gone("Welcome")
    }
}
