/*
 * Stores and reads back one email-and-password login through the AndroidX Credential Manager. Both
 * suspend functions create a fresh CredentialManager per call and turn cancellations into a quiet
 * return or null, logging only other failures under one tag.
 */
package com.cyvetor.biziaapp

import android.content.Context
import android.util.Log
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

private const val TAG = "CredentialManager"

/**
 * Saves the given credentials to the Android Credential Manager.
 */
suspend fun saveLoginCredential(context: Context, email: String, password: String) {
    val cleanEmail = email.trim()
    // A blank trimmed email or a blank password skips saving and shows no prompt; the password
    // itself is kept untrimmed, so " a " is stored as typed.
    if (cleanEmail.isBlank() || password.isBlank()) return

    try {
        val credentialManager = CredentialManager.create(context)
        val request = CreatePasswordRequest(
            id = cleanEmail,
            password = password
        )
        credentialManager.createCredential(context, request)
    } catch (e: CreateCredentialCancellationException) {
        // user cancelled, nothing to do
    } catch (e: CreateCredentialException) {
        // The cancellation subclass is caught above, so only other save failures reach this log.
        Log.w(TAG, "Could not save credential: ${e.message}")
    }
}

/**
 * Retrieves the saved credentials from Android Credential Manager.
 * Returns a Pair of (email, password) or null if none found / cancelled.
 */
suspend fun getSavedLoginCredential(context: Context): Pair<String, String>? {
    return try {
        val getCredentialRequest = GetCredentialRequest(
            credentialOptions = listOf(GetPasswordOption())
        )
        val credentialManager = CredentialManager.create(context)
        val result = credentialManager.getCredential(
            context = context,
            request = getCredentialRequest
        )

        val credential = result.credential
        // The id is the trimmed email given to saveLoginCredential; any other credential type
        // yields null.
        if (credential is PasswordCredential) {
            credential.id to credential.password
        } else {
            null
        }
    } catch (e: NoCredentialException) {
        // Having no saved password is expected, so null is returned without logging.
        null
    } catch (e: GetCredentialCancellationException) {
        null
    } catch (e: GetCredentialException) {
        Log.w(TAG, "Could not retrieve saved credential: ${e.message}")
        null
    }
}
