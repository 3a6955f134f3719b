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

/**
 * Drives the shop-assignment gate. It reads the signed-in user's own
 * profile to decide whether they're assigned to a shop yet, and offers
 * the two onboarding paths — create a shop (owner) or join one with a
 * code (employee).
 */
class ShopViewModel : ViewModel() {
    var state by mutableStateOf(ShopState.LOADING)
        private set

    var profile by mutableStateOf<Profile?>(null)
        private set

    /** Inline message for the setup forms (server errors, etc.). */
    var message by mutableStateOf("")

    /** True while a create/join call is in flight. */
    var busy by mutableStateOf(false)

    /** The employee code returned by [createShop]. */
    var createdCode by mutableStateOf<String?>(null)

    /**
     * Loading starts as soon as the view model is created, so the gate never sits in LOADING
     * without a fetch running.
     */
    init {
        loadProfile()
    }

    /**
     * Load the signed-in user's own profile and route the gate. A missing
     * row means the account is no longer active, which is shown as an error.
     */
    fun loadProfile() {
        state = ShopState.LOADING
        message = ""
        viewModelScope.launch {
            try {
                // With no signed-in user the gate shows the setup path, not an error.
                val uid = supabase.auth.currentUserOrNull()?.id ?: run {
                    state = ShopState.NO_SHOP
                    return@launch
                }
                // An empty result becomes null through firstOrNull, which is handled as an
                // inactive account.
                val row: Profile? = withRetry {
                    supabase.postgrest["profiles"]
                        .select { filter { eq("id", uid) } }
                        .decodeList<Profile>()
                }.firstOrNull()

                if (row == null) {
                    state = ShopState.ERROR
                    message = "Your account is no longer active. Please contact your administrator."
                    return@launch
                }
                // A blank shop_id is checked before status, so an unassigned user reaches NO_SHOP
                // whatever their status.
                if (row.shop_id.isNullOrBlank()) {
                    profile = row
                    state = ShopState.NO_SHOP
                } else if (row.status == "pending") {
                    profile = row
                    state = ShopState.PENDING
                } else if (row.status == "disabled") {
                    state = ShopState.ERROR
                    message = "Your access has been disabled. Please contact your administrator."
                } else {
                    profile = row
                    state = ShopState.READY
                }
            } catch (e: Exception) {
                state = ShopState.ERROR
                message = friendlyError(e)
            }
        }
    }

    /** Create a shop we own and keep the returned employee code. */
    fun createShop(shopName: String) {
        busy = true
        message = ""
        viewModelScope.launch {
            try {
                val response = supabase.postgrest.rpc(
                    "create_shop",
                    buildJsonObject { put("shop_name", shopName.trim()) },
                )
                createdCode = response.decodeAs<String>()
            } catch (e: Exception) {
                // Unlike loadProfile, the raw exception text is shown here.
                message = e.message ?: "Could not create the shop."
            } finally {
                busy = false
            }
        }
    }

    /** Join an existing shop by its employee code, then reload. */
    fun joinShop(code: String) {
        busy = true
        message = ""
        viewModelScope.launch {
            try {
                val response = supabase.postgrest.rpc(
                    "join_shop",
                    buildJsonObject { put("code", code.trim()) },
                )
                val status = response.decodeAs<String>()
                // Any reply other than "not_found" is treated as joined.
                if (status == "not_found") {
                    message = "No shop found with that code. Check and try again."
                } else {
                    // This starts its own coroutine, so busy is cleared before the reload
                    // finishes.
                    loadProfile()
                }
            } catch (e: Exception) {
                message = e.message ?: "Could not join the shop."
            } finally {
                busy = false
            }
        }
    }
}
