/*
 * Holds Compose-observable state for a profile screen and loads, renames and deletes the signed-in
 * account through Supabase. load fills email and join date from the current auth user, then
 * fetches a shop row with retries; updateName writes full_name to the caller's "profiles" row;
 * deleteAccount calls an RPC. Each action runs in viewModelScope, reports exceptions through
 * errorMessage via friendlyError, and the two write actions clear their busy flag in finally.
 */
package com.cyvetor.biziaapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ProfileViewModel : ViewModel() {

    var shop by mutableStateOf<ShopRow?>(null)
        private set
    var email by mutableStateOf("")
        private set
    /** Pre-formatted join date. */
    var memberSince by mutableStateOf("")
        private set

    /**
     * Unlike the loaded fields, saving and errorMessage keep public setters.
     */
    var saving by mutableStateOf(false)
    var errorMessage by mutableStateOf("")

    var deleting by mutableStateOf(false)
    /** Set when account deletion was refused. */
    var deleteBlockedMessage by mutableStateOf<String?>(null)

    fun load() {
        viewModelScope.launch {
            try {
                // The signed-in user is read first, so email and memberSince are set even if the
                // shop fetch throws.
                val user = supabase.auth.currentUserOrNull()
                email = user?.email.orEmpty()
                memberSince = localPrettyDate(user?.createdAt?.toString())
                // Only the first decoded row is kept, so an empty result leaves shop null without
                // raising an error.
                shop = withRetry { supabase.postgrest
                    .from("shops")
                    .select()
                    .decodeList<ShopRow>()
                    .firstOrNull() }
            } catch (e: Exception) {
                // header shows whatever we have
                errorMessage = friendlyError(e)
            }
        }
    }

    fun updateName(newName: String, onDone: (Boolean) -> Unit) {
        // With no signed-in user the method returns before touching saving, and onDone is never
        // called.
        val uid = supabase.auth.currentUserOrNull()?.id ?: return
        saving = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                supabase.postgrest
                    .from("profiles")
                    .update(buildJsonObject { put("full_name", newName) }) {
                        filter { eq("id", uid) }
                    }
                // The callback runs before finally resets saving, so saving is still true while
                // onDone(true) executes.
                onDone(true)
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
                onDone(false)
            } finally {
                saving = false
            }
        }
    }

    /**
     * Deletes the user's account through the "delete_own_account" RPC.
     * If the backend refuses, the returned message (or a generic one) is shown.
     */
    fun deleteAccount(onDeleted: () -> Unit) {
        deleting = true
        errorMessage = ""
        // Cleared up front so a message from an earlier refused attempt does not linger.
        deleteBlockedMessage = null
        viewModelScope.launch {
            try {
                val result = supabase.postgrest
                    .rpc("delete_own_account")
                    .decodeAs<DeleteAccountResult>()

                // A refusal with ok false is not an exception, so errorMessage stays empty and
                // only deleteBlockedMessage is set.
                if (result.ok) {
                    onDeleted()
                } else {
                    deleteBlockedMessage = result.message
                        ?: "Your account can't be deleted right now. Please contact support."
                }
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
            } finally {
                deleting = false
            }
        }
    }
}
