package com.cyvetor.biziaapp

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.security.MessageDigest
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/** The app's own preferences: the welcome gate and the app lock. */
internal val Context.appPrefs by preferencesDataStore(name = "bizia_prefs")

private val KEY_WELCOME_SEEN = booleanPreferencesKey("welcome_seen")
val KEY_APP_LOCK_ENABLED = booleanPreferencesKey("app_lock_enabled")
val KEY_BIOMETRIC_ENABLED = booleanPreferencesKey("biometric_enabled")
val KEY_INACTIVITY_TIMEOUT = longPreferencesKey("inactivity_timeout")
val KEY_LAST_ACTIVE = longPreferencesKey("last_active")
val KEY_PIN_HASH = stringPreferencesKey("pin_hash")

private suspend fun <T> Context.readPref(collector: (FlowCollector<T>) -> FlowCollector<Preferences>): T =
    flow { appPrefs.data.collect(collector(this)) }.first()

suspend fun hasSeenWelcome(context: Context): Boolean = context.appPrefs.data.first()[KEY_WELCOME_SEEN] ?: false

suspend fun markWelcomeSeen(context: Context) {
    context.appPrefs.edit { it[KEY_WELCOME_SEEN] = true }
}

suspend fun completeWelcome(context: Context) = markWelcomeSeen(context)

// The PIN is kept only as a salted SHA-256 hash.
private fun hashPin(pin: String): String =
    MessageDigest.getInstance("SHA-256").digest("bizia-pin:$pin".toByteArray()).joinToString("") { "%02x".format(it) }

suspend fun savePin(context: Context, pin: String) {
    context.appPrefs.edit { it[KEY_PIN_HASH] = hashPin(pin) }
}

suspend fun verifyPin(context: Context, pin: String): Boolean {
    val stored = context.readPref { VerifyPinCollector(it) }
    return stored.isNotEmpty() && stored == hashPin(pin)
}

suspend fun hasPin(context: Context): Boolean = context.readPref { PinHashCollector(it) }.isNotEmpty()

suspend fun isAppLockEnabled(context: Context): Boolean = context.readPref { AppLockEnabledCollector(it) }

suspend fun isBiometricEnabled(context: Context): Boolean = context.readPref { BiometricEnabledCollector(it) }

suspend fun setAppLockEnabled(context: Context, enabled: Boolean) {
    context.appPrefs.edit { it[KEY_APP_LOCK_ENABLED] = enabled }
}

suspend fun setBiometricEnabled(context: Context, enabled: Boolean) {
    context.appPrefs.edit { it[KEY_BIOMETRIC_ENABLED] = enabled }
}

suspend fun updateLastActiveTime(context: Context) {
    context.appPrefs.edit { it[KEY_LAST_ACTIVE] = System.currentTimeMillis() }
}

/** The lock shows only when it is on, a PIN is set, and the app was away longer than the timeout. */
suspend fun shouldShowLockScreen(context: Context): Boolean {
    if (!isAppLockEnabled(context) || !hasPin(context)) return false
    val lastActive = context.readPref { LastActiveTimeCollector(it) }
    return System.currentTimeMillis() - lastActive > context.readPref<Long> { InactivityTimeoutCollector(it) }
}

suspend fun markBackgrounded(context: Context) = updateLastActiveTime(context)

suspend fun onUnlockCompleted(context: Context) = updateLastActiveTime(context)
