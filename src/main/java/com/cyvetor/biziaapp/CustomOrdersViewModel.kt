/*
 * Holds the Compose-observable state for a shop's custom orders, one order's payments and one
 * viewed customer, and reads and writes them through Supabase Postgrest tables. Construction
 * starts one order load and subscribes to the orders and payments tables, whose callbacks reload
 * quietly. Each write sends its change, puts a failure in errorMessage, and calls load after
 * success so orders follows the server. When offline, or when a fetch fails while nothing is shown
 * yet, orders come from a local cache and offlineNotice says when that cache was saved.
 */
package com.cyvetor.biziaapp

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CustomOrdersViewModel : ViewModel() {

    /**
     * Newest first by created_at; each successful load or cache fallback replaces the whole list.
     */
    var orders by mutableStateOf<List<CustomOrderCloud>>(emptyList())
        private set
    /**
     * Only one order's payments at a time, as set by loadPayments.
     */
    var payments by mutableStateOf<List<CustomOrderPayment>>(emptyList())
        private set
    /**
     * Only load with isInitial true sets this, so subscription and post-write reloads never show a
     * spinner.
     */
    var loading by mutableStateOf(false)
    var saving by mutableStateOf(false)
    /**
     * An empty string means no error; only addOrder clears it, so a later success leaves an older
     * message in place.
     */
    var errorMessage by mutableStateOf("")
    /**
     * Non-null only while cached orders are shown; a successful live fetch clears it.
     */
    var offlineNotice by mutableStateOf<String?>(null)
        private set

    /**
     * Null when no row matched the id; a failed loadCustomer keeps the previous value.
     */
    var viewingCustomer by mutableStateOf<CustomerCloud?>(null)
        private set

    init {
        load(isInitial = true)
        // Both subscriptions pass isInitial false, so changes from any source refresh the list
        // without touching loading.
        viewModelScope.subscribeToTable("custom_orders") { load(isInitial = false) }
        viewModelScope.subscribeToTable("custom_order_payments") { load(isInitial = false) }
    }

    /**
     * A fetch failure or going offline keeps any orders already on screen, so a brief failure
     * never blanks a filled list. The cache is used only while orders is empty.
     */
    fun load(isInitial: Boolean = true) {
        if (isInitial) {
            loading = true
        }
        viewModelScope.launch {
            // Offline with orders already shown does nothing but clear loading, so stale live data
            // stays in place without a notice.
            if (!NetworkMonitor.isOnline().value) {
                if (orders.isEmpty()) {
                    fallBackToCache()
                }
                loading = false
                return@launch
            }

            try {
                val result = withRetry {
                    supabase.postgrest["custom_orders"]
                        .select { order("created_at", order = Order.DESCENDING) }
                        .decodeList<CustomOrderCloud>()
                }
                orders = result
                offlineNotice = null
                // Each successful fetch overwrites the cache that fallBackToCache reads later.
                saveCache("custom_orders", ListSerializer(CustomOrderCloud.serializer()), result)
            } catch (e: Exception) {
                if (orders.isEmpty()) {
                    fallBackToCache(e)
                } else {
                    // orders keeps its last good value here; only the error is shown.
                    Log.e("CustomOrders", "Refresh failed", e)
                    errorMessage = friendlyError(e)
                }
            } finally {
                loading = false
            }
        }
    }

    fun loadPayments(orderId: String) {
        // Cleared first so an earlier order's payments are never shown as this one's.
        payments = emptyList()
        viewModelScope.launch {
            try {
                // The element type is inferred from payments; on failure the list stays empty from
                // the clearing above.
                payments = supabase.postgrest["custom_order_payments"]
                    .select {
                        filter { eq("order_id", orderId) }
                        order("created_at", order = Order.DESCENDING)
                    }
                    .decodeList()
            } catch (e: Exception) {
                Log.e("SupabasePayments", "Load failed", e)
                errorMessage = friendlyError(e)
            }
        }
    }

    // Shows the locally cached orders; without a cache only an error message is set.
    private suspend fun fallBackToCache(liveError: Exception? = null) {
        liveError?.let { Log.e("CustomOrders", "Live fetch failed, falling back to cache", it) }
        val cached = loadCache("custom_orders", ListSerializer(CustomOrderCloud.serializer()))
        if (cached != null) {
            orders = cached.value
            // With a live error this reads like "Showing saved orders from <time> — retry failed:
            // <message>"; offline without an error the suffix is empty.
            offlineNotice = "Showing saved orders from ${localTimeOfMillis(cached.savedAtMillis)}" +
                if (liveError == null) "" else " — retry failed: ${friendlyError(liveError)}"
        } else {
            // orders is left unchanged, so with an empty list the screen shows only this message.
            errorMessage = if (liveError == null) "Offline and no cached data available." else friendlyError(liveError)
        }
    }

    // Returns the id of the shop's customer with this name, inserting a new customer if none exists.
    private suspend fun findOrCreateCustomer(shopId: String, name: String, phone: String): String? {
        try {
            // With % and _ escaped, ilike becomes a case-insensitive exact match on the trimmed
            // name, so "ama" matches "Ama" but not "Amal". If several rows match, the first
            // returned is used.
            val existing = supabase.postgrest["customers"]
                // % and _ in the name are escaped so they match only themselves.
                .select { filter { eq("shop_id", shopId); ilike("name", name.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")) } }
                .decodeList<CustomerCloud>()
                .firstOrNull()
            if (existing?.id != null) return existing.id
            // select() makes the insert return the new row, so its id can be read back.
            val created = supabase.postgrest["customers"]
                .insert(listOf(CustomerInsert(shop_id = shopId, name = name.trim(), phone = phone.trim()))) {
                    select()
                }
                .decodeList<CustomerCloud>()
                .firstOrNull()
            return created?.id
        } catch (e: Exception) {
            Log.e("Customers", "findOrCreateCustomer failed", e)
            // Any failure, including an insert that returns no row, becomes null, which addOrder
            // reports as a failed customer save.
            return null
        }
    }

    fun loadCustomer(customerId: String) {
        viewModelScope.launch {
            try {
                viewingCustomer = supabase.postgrest["customers"]
                    .select { filter { eq("id", customerId) } }
                    .decodeList<CustomerCloud>()
                    .firstOrNull()
            } catch (e: Exception) {
                Log.e("Customers", "loadCustomer failed", e)
            }
        }
    }

    /**
     * A blank name is rejected before any network call, with onDone(false) called at once. A blank
     * phone is stored as an empty string, but blank notes fall back to viewingCustomer's notes, so
     * notes cannot be cleared here.
     */
    fun updateCustomer(customerId: String, name: String, phone: String, notes: String, onDone: (Boolean) -> Unit) {
        if (name.isBlank()) { errorMessage = "Name cannot be empty."; onDone(false); return }
        saving = true
        viewModelScope.launch {
            try {
                supabase.postgrest["customers"].update({
                    set("name", name.trim())
                    set("phone", phone.trim()  as String?)
                    set("notes", notes.trim().ifBlank { viewingCustomer?.notes })
                }) { filter { eq("id", customerId) } }
                // Both calls launch their own coroutines, so onDone(true) runs before the
                // refreshed customer and orders arrive.
                loadCustomer(customerId)
                load(false)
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
     * Validation runs before saving is set, so a rejected order never shows the saving state. The
     * customer is resolved before the order insert, so every stored order carries a customer_id.
     */
    fun addOrder(
        order: CustomOrderCloud,
        onDone: (Boolean) -> Unit,
    ) {
        if (order.shop_id.isBlank()) {
            errorMessage = "Error: Shop ID is missing. Please restart the app."
            onDone(false)
            return
        }
        if (order.customer_name.isBlank()) {
            errorMessage = "Customer name is required."
            onDone(false)
            return
        }
        saving = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                // A null phone is passed as "", matching what is stored on the order row.
                val customerId = findOrCreateCustomer(order.shop_id, order.customer_name, order.customer_phone ?: "")
                if (customerId == null) {
                    errorMessage = "Could not save the customer record. Please try again."
                    onDone(false)
                    return@launch
                }
                // order.id is not passed; null phone and description are stored as empty strings.
                supabase.postgrest["custom_orders"].insert(
                    CustomOrderInsert(
                        shop_id = order.shop_id,
                        customer_id = customerId,
                        customer_name = order.customer_name,
                        customer_phone = order.customer_phone ?: "",
                        items_description = order.items_description ?: "",
                        measurements = order.measurements,
                        total_price = order.total_price,
                        deposit_paid = order.deposit_paid,
                        balance_due = order.balance_due,
                        payment_method = order.payment_method,
                        status = order.status,
                        collection_date = order.collection_date
                    )
                )
                load(isInitial = false)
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
     * Unlike the other writes, this neither sets saving nor checks newStatus. Any string is
     * written as it is.
     */
    fun updateStatus(orderId: String, newStatus: String) {
        viewModelScope.launch {
            try {
                supabase.postgrest["custom_orders"].update(buildJsonObject { put("status", newStatus) }) {
                    filter { eq("id", orderId) }
                }
                load(isInitial = false)
            } catch (e: Exception) {
                Log.e("SupabaseUpdate", "Status update failed", e)
                errorMessage = friendlyError(e)
            }
        }
    }

    /**
     * A null order id returns silently before saving is set. amount is not checked against the
     * balance.
     */
    fun recordPayment(order: CustomOrderCloud, amount: Double) {
        val orderId = order.id ?: return
        saving = true
        viewModelScope.launch {
            try {
                // The payment row is inserted before the order totals are changed. If the update
                // below throws, the payment row is deleted again, the order keeps its old balance
                // and status, and errorMessage is set.
                val paid = supabase.postgrest["custom_order_payments"].insert(
                    CustomOrderPaymentInsert(
                        order_id = orderId,
                        amount = amount
                    )
                ) { select() }.decodeSingle<CustomOrderPayment>()

                // Worked example: balance_due 300 and amount 500 give newBalance 0, deposit_paid
                // raised by 500, and status "Completed". With balance_due 300, amount 100 and
                // status "Pending", the result is 200 and "In Progress".
                val newBalance = (order.balance_due - amount).coerceAtLeast(0.0)
                // The full amount is added even when it exceeds balance_due, so deposit_paid can
                // grow past total_price.
                val newAmountPaid = order.deposit_paid + amount
                val newStatus = when {
                    newBalance <= 0.0 -> "Completed"
                    order.status == "Pending" -> "In Progress"
                    else -> order.status
                }

                try {
                    supabase.postgrest["custom_orders"].update({
                        set("deposit_paid", newAmountPaid)
                        set("balance_due", newBalance)
                        set("status", newStatus)
                    }) { filter { eq("id", orderId) } }
                } catch (e: Exception) {
                    // Errors from this rollback delete are swallowed, so the exception rethrown is
                    // always the one from the update.
                    runCatching { supabase.postgrest["custom_order_payments"].delete { filter { eq("id", paid.id ?: "") } } }
                    throw e
                }

                // Runs only when both the insert and the update succeed.
                load(isInitial = false)
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
            } finally {
                saving = false
            }
        }
    }

    fun deleteOrder(orderId: String) {
        viewModelScope.launch {
            try {
                // Only the order row is deleted by this call, and the list refreshes afterwards.
                supabase.postgrest["custom_orders"].delete { filter { eq("id", orderId) } }
                load(isInitial = false)
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
            }
        }
    }
}
