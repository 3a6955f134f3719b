package com.cyvetor.biziaapp

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : BiziaTest() {
    override val role: String? = null

    // The base marks the welcome seen in the app's one preferences store (kept for the JVM): forget it.
    override fun beforeLaunch() {
        @Suppress("UNCHECKED_CAST")
        val prefs = Class.forName("com.cyvetor.biziaapp.AppPrefsKt").getDeclaredField("appPrefs\$delegate")
            .apply { isAccessible = true }.get(null) as ReadOnlyProperty<Context, DataStore<Preferences>>
        runBlocking { prefs.getValue(BiziaApplication.appContext, ::role).edit { it.remove(booleanPreferencesKey("welcome_seen")) } }
    }

    fun gone(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    // Issue 2, job 1: the first launch shows the welcome slides, Get Started leads to sign-in; the next launch skips them.
    @Test fun firstLaunchShowsWelcomeOnce() {
        waitForText("Welcome"); waitForText("Skip")
        listOf("Know your stock", "Record every sale", "Expenses and invoices", "Custom orders", "Dashboard and reports", "Your team, your rules")
            .forEach { clickText("Next"); waitForText(it) }
        gone("Skip"); clickText("Get Started"); waitForText("Sign in to your shop")
        assertTrue(runBlocking { hasSeenWelcome(compose.activity) })
        compose.activityRule.scenario.recreate()
        waitForText("Sign in to your shop"); gone("Skip"); gone("Welcome")
    }
}
