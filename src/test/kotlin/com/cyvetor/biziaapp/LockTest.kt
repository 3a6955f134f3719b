/*
 * Tests the app lock through the UI. turnOnLock enables it from the drawer with a PIN. awayFor
 * fakes time spent in the background by rewriting KEY_LAST_ACTIVE in the app's DataStore
 * preferences around a lifecycle round trip. locked checks whether the PIN prompt is showing. The
 * tests rely on the lock timeout being over one minute and under ten. One test checks that a short
 * absence stays open and a long one locks until the right PIN is entered. The other changes the
 * PIN, checks that only the new one unlocks, and signs out from the lock screen to reach the login
 * screen.
 */
package com.cyvetor.biziaapp

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test

/** The app lock (PIN setup, lock after the timeout, unlock, change PIN, sign out). */
class LockTest : BiziaTest() {
    private val ctx get() = BiziaApplication.appContext

    // The preferences outlive the test; later tests start with the lock off.
    @After fun lockOff() = runBlocking { setAppLockEnabled(ctx, false) }

    /** Clicks the button [text], scrolled into view (the test screen is short). */
    private fun tap(text: String) {
        // Requires a click action, so a digit or label that also shows as plain text is not
        // picked.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performClick()
    }

    /**
     * Each digit is its own clickable key.
     */
    private fun enterPin(pin: String) = pin.forEach { tap("$it") }

    private fun waitForMenu() =
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Menu")).fetchSemanticsNodes().isNotEmpty() }

    private fun turnOnLock(pin: String) {
        waitForMenu()
        compose.onAllNodes(hasContentDescription("Menu"))[0].performClick()
        // Opens the lock settings from the drawer.
        clickText("Tap to manage")
        tap("Turn on")
        waitForText("Create a PIN"); enterPin(pin)
        waitForText("Confirm your PIN"); enterPin(pin)
        clickText("Not now") // Robolectric reports biometrics as available
        waitForText("Change PIN")
    }

    /** Sends the app to the background, dates its last activity [awayMs] back and brings it back. */
    private fun awayFor(awayMs: Long) {
        // Zeroing the timestamp first lets the wait below detect the fresh value the app writes on
        // going to the background.
        runBlocking { ctx.appPrefs.edit { it[KEY_LAST_ACTIVE] = 0L } }
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        await("backgrounded") { runBlocking { (ctx.appPrefs.data.first()[KEY_LAST_ACTIVE] ?: 0L) > 0L } }
        // Overwrites that value so the app sees an absence of awayMs when it resumes.
        runBlocking { ctx.appPrefs.edit { it[KEY_LAST_ACTIVE] = System.currentTimeMillis() - awayMs } }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    private fun locked() = compose.onAllNodes(hasText("Enter your PIN")).fetchSemanticsNodes().isNotEmpty()

    @Test fun lockAfterTimeoutUnlockWithPin() {
        turnOnLock("1234")
        awayFor(60_000)
        // Gives the app 1.5 seconds after resuming to run its lock check before asserting it
        // stayed open.
        val end = System.currentTimeMillis() + 1_500
        await("resume check") { System.currentTimeMillis() > end }
        check(!locked()) { "locked within the timeout" }

        awayFor(10 * 60_000)
        waitForText("Enter your PIN")
        // A wrong PIN shows an error and leaves the lock on.
        enterPin("1111")
        waitForText("Incorrect PIN")
        check(locked())
        enterPin("1234")
        waitForMenu()
    }

    @Test fun changePinThenUnlockWithNewPin() {
        turnOnLock("1234")
        tap("Change PIN")
        // The current PIN is checked before a new one is asked for.
        waitForText("Enter current PIN"); enterPin("9999")
        waitForText("Incorrect PIN")
        enterPin("1234")
        waitForText("Enter new PIN"); enterPin("5678")
        waitForText("Confirm new PIN"); enterPin("5678")
        waitForText("PIN changed")

        awayFor(10 * 60_000)
        waitForText("Enter your PIN")
        // After the change the old PIN no longer unlocks.
        enterPin("1234")
        waitForText("Incorrect PIN")
        enterPin("5678")
        waitForMenu()

        awayFor(10 * 60_000)
        // Sign out is offered on the lock screen and leads to the login screen.
        tap("Sign out")
        waitForText("Forgot password?")
    }
}
