/*
 * Keeps the settings screen's shop record and staff profile list as Compose state, read from the
 * Supabase "shops" and "profiles" tables. Each action launches a coroutine in viewModelScope,
 * updates one row matched by id and, on success, calls load() so the state reflects the server.
 * Any failure is put into errorMessage. A subscription on "profiles" also calls load(). Shop edits
 * and logo actions need shop to be loaded first, since they return while it is null.
 */
package com.cyvetor.biziaapp

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SettingsViewModel : ViewModel() {

    var shop by mutableStateOf<ShopRow?>(null)
        private set
    var staff by mutableStateOf<List<StaffProfile>>(emptyList())
        private set
    /**
     * True only while load() runs, not during writes; uploadingLogo covers the logo actions.
     */
    var loading by mutableStateOf(false)
    var uploadingLogo by mutableStateOf(false)
    var errorMessage by mutableStateOf("")

    init {
        load()
        viewModelScope.subscribeToTable("profiles") { load() }
    }

    fun load() {
        loading = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                // Shop is assigned before staff is fetched, so if the profiles query fails the new
                // shop stays while staff keeps its previous list.
                shop = withRetry {
                    // Only the first visible row is used; with no rows shop becomes null and the
                    // shop actions do nothing.
                    supabase.postgrest.from("shops").select().decodeList<ShopRow>().firstOrNull()
                }
                staff = withRetry {
                    supabase.postgrest.from("profiles").select().decodeList<StaffProfile>()
                }
            } catch (e: Exception) {
                errorMessage = e.message ?: "Could not load settings."
            } finally {
                loading = false
            }
        }
    }

    fun updateShop(name: String, phone: String, address: String, paymentDetails: String, onDone: (Boolean) -> Unit) {
        // With no loaded shop this returns without calling onDone, so the caller's callback never
        // fires.
        val id = shop?.id ?: return
        viewModelScope.launch {
            try {
                supabase.postgrest.from("shops").update(buildJsonObject {
                    put("name", name)
                    put("phone", phone)
                    put("address", address)
                    put("payment_details", paymentDetails)
                }) { filter { eq("id", id) } }
                // load() starts its own coroutine and returns at once, so onDone(true) runs before
                // the refreshed shop arrives.
                load()
                onDone(true)
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
                onDone(false)
            }
        }
    }

    /**
     * Status and role go in one update, so the row never shows active without the given role.
     */
    fun approve(userId: String, role: String) = updateProfile(userId) {
        put("status", "active")
        put("role", role)
    }

    fun reject(userId: String) = updateProfile(userId) { put("status", "disabled") }

    /**
     * Writes only the role column and reports errors with its own prefix instead of going through
     * updateProfile.
     */
    fun setRole(userId: String, role: String) {
        viewModelScope.launch {
            try {
                supabase.postgrest.from("profiles").update(buildJsonObject {
                    put("role", role)
                }) { filter { eq("id", userId) } }
                load()
            } catch (e: Exception) {
                errorMessage = "Failed to update role: " + e.message
            }
        }
    }

    fun setStatus(userId: String, status: String) = updateProfile(userId) { put("status", status) }

    /**
     * The build lambda fills the JSON body, and only the keys it puts are sent in the update.
     */
    private fun updateProfile(userId: String, build: JsonObjectBuilder.() -> Unit) {
        viewModelScope.launch {
            try {
                supabase.postgrest.from("profiles").update(buildJsonObject { build() }) { filter { eq("id", userId) } }
                load()
            } catch (e: Exception) {
                errorMessage = e.message ?: "Update failed."
            }
        }
    }

    fun uploadLogo(context: Context, uri: Uri, onDone: (Boolean) -> Unit) {
        val id = shop?.id ?: return
        // The same flag is set by removeLogo, so the UI cannot tell an upload from a removal.
        uploadingLogo = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                // If uploadShopLogo throws, the shop row is not updated and logo_url keeps its old
                // value.
                val url = uploadShopLogo(context, id, uri)
                supabase.postgrest.from("shops").update(buildJsonObject {
                    put("logo_url", url)
                }) { filter { eq("id", id) } }
                load()
                onDone(true)
            } catch (e: Exception) {
                errorMessage = e.message ?: "Failed to upload logo."
                onDone(false)
            } finally {
                uploadingLogo = false
            }
        }
    }

    fun removeLogo(onDone: (Boolean) -> Unit) {
        val id = shop?.id ?: return
        uploadingLogo = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                // A failed file delete is only logged; the shop's logo_url is cleared anyway.
                try {
                    // The file path is built from the shop id, e.g. id 42 gives "42/logo.jpg" in
                    // the "shop-logos" bucket.
                    supabase.storage.from("shop-logos").delete("$id/logo.jpg")
                } catch (e: Exception) {
                    Log.w("BiziaLogo", "Could not delete logo file: ${e.message}")
                }
                
                supabase.postgrest.from("shops").update(buildJsonObject {
                    // The cast selects the nullable put overload, so a JSON null is sent and the
                    // column is cleared.
                    put("logo_url", null as String?)
                }) { filter { eq("id", id) } }
                
                load()
                onDone(true)
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
                onDone(false)
            } finally {
                uploadingLogo = false
            }
        }
    }
}
