/*
 * Holds the invoice list, the open invoice's line items and payments, and the shop row as Compose
 * state, reading and writing them through Supabase Postgrest table queries and RPCs. The load
 * method fetches invoices and the shop row, caches the list, and falls back to that cache when
 * offline or when the fetch fails, setting offlineNotice. Each write runs in viewModelScope,
 * reports success through an onDone callback and then calls load so the list matches the server.
 * Failures become text in errorMessage through friendlyError, while a server-refused edit goes to
 * editBlockedMessage instead.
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
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class InvoicesViewModel : ViewModel() {
    /**
     * Newest first, because load orders by created_at descending.
     */
    var invoices by mutableStateOf<List<InvoiceCloud>>(emptyList()); private set
    /**
     * Holds the items of whichever invoice was last passed to loadItems.
     */
    var items by mutableStateOf<List<InvoiceItemCloud>>(emptyList()); private set
    /**
     * Holds the payments of whichever invoice was last passed to loadPayments.
     */
    var payments by mutableStateOf<List<InvoicePayment>>(emptyList()); private set
    /** Current shop row, loaded alongside invoices. */
    var shop by mutableStateOf<ShopRow?>(null); private set
    /**
     * True while a load is in flight; load always resets it in its finally block, including on the
     * early offline return.
     */
    var loading by mutableStateOf(false)
    /**
     * True while recordPayment, updateInvoice or createInvoice runs; setStatus and delete leave it
     * untouched.
     */
    var saving by mutableStateOf(false)
    /**
     * Empty means no error; load and the three saving writes clear it before starting.
     */
    var errorMessage by mutableStateOf("")

    /** Set when the server refuses an invoice edit; holds the server's message
     *  or a default one. */
    var editBlockedMessage by mutableStateOf<String?>(null)
        private set

    /** Set when [load] has fallen back to cached data; holds the
     *  "Showing saved data from …" line. Null after a fresh load. */
    var offlineNotice by mutableStateOf<String?>(null); private set

    /**
     * Loads once on creation, then reloads whenever the invoices table subscription fires, so
     * changes made elsewhere reach the screen.
     */
    init {
        load()
        viewModelScope.subscribeToTable("invoices") { load() }
    }

    fun load() {
        loading = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                // Offline skips the network entirely and passes no cause, so a missing cache shows
                // the generic offline message rather than a network error.
                if (!NetworkMonitor.isOnline().value) { fallBackToCache(); return@launch }
                try {
                    val list = withRetry {
                        supabase.postgrest["invoices"].select { order("created_at", Order.DESCENDING) }
                            .decodeList<InvoiceCloud>()
                    }
                    invoices = list
                    offlineNotice = null
                    // Invoices are cached before the shop request. A failure fetching the shop
                    // keeps the fresh list on screen and shows its error, with no offline notice.
                    saveCache("invoices", ListSerializer(InvoiceCloud.serializer()), list)
                    // If the shop fetch fails, the catch returns the current shop, so an earlier
                    // shop row stays in place instead of becoming null.
                    shop = try { withRetry {
                        supabase.postgrest["shops"].select().decodeList<ShopRow>().firstOrNull()
                    } } catch (e: Exception) { errorMessage = friendlyError(e); shop }
                } catch (e: Exception) {
                    // Any failure in the invoice fetch or the cache write lands here, and the
                    // exception becomes the message if nothing is cached.
                    fallBackToCache(e)
                }
            } finally {
                loading = false
            }
        }
    }

    /**
     * On a cache hit, the error is cleared even when a fetch failed, so the user sees cached data
     * plus the notice, not an error.
     */
    private suspend fun fallBackToCache(cause: Exception? = null) {
        val cached = loadCache("invoices", ListSerializer(InvoiceCloud.serializer()))
        if (cached != null) {
            invoices = cached.value
            // The notice uses the cache's own save time, not the time of this call.
            offlineNotice = "Showing saved data from ${localTimeOfMillis(cached.savedAtMillis)}"
            errorMessage = ""
        } else {
            offlineNotice = null
            // With a cause, e.g. a timeout, the friendly text of that failure is shown; without
            // one, the offline fallback text is shown.
            errorMessage = cause?.let { friendlyError(it) } ?: "You're offline and no saved invoices are available yet."
        }
    }

    fun loadItems(invoiceId: String) {
        // Cleared at once so the previous invoice's items never show under a new invoice; on
        // failure the list stays empty.
        items = emptyList()
        viewModelScope.launch {
            try {
                items = supabase.postgrest["invoice_items"]
                    .select { filter { eq("invoice_id", invoiceId) } }
                    .decodeList<InvoiceItemCloud>()
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
            }
        }
    }

    fun loadPayments(invoiceId: String) {
        // Unlike loadItems, old payments stay visible until the new list arrives or the call
        // fails.
        viewModelScope.launch {
            try {
                payments = supabase.postgrest.rpc(
                    "list_invoice_payments",
                    buildJsonObject { put("p_invoice_id", invoiceId) },
                ).decodeList<InvoicePayment>()
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
            }
        }
    }

    /** Records a payment against an invoice via the record_invoice_payment RPC. */
    fun recordPayment(invoiceId: String, amount: Double, notes: String = "", onDone: (Boolean) -> Unit = {}) {
        saving = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                try {
                    // Decoding into RecordPaymentResult makes a reply of another shape throw, so
                    // the catch reports it as a failure.
                    supabase.postgrest.rpc(
                        "record_invoice_payment",
                        buildJsonObject {
                            put("p_invoice_id", invoiceId)
                            put("p_amount", amount)
                            put("p_notes", notes)
                        },
                    ).decodeAs<RecordPaymentResult>()
                    // load and loadPayments start their own coroutines, so onDone(true) runs
                    // before the refreshed data arrives.
                    load()
                    loadPayments(invoiceId)
                    onDone(true)
                } catch (e: Exception) {
                    errorMessage = friendlyError(e)
                    onDone(false)
                }
            } finally {
                saving = false
            }
        }
    }

    /** Updates an invoice via the update_invoice RPC. */
    fun updateInvoice(
        invoiceId: String, name: String, phone: String, dueDate: String?,
        discount: Double, notes: String, lines: List<DraftItem>,
        onDone: (Boolean) -> Unit,
    ) {
        saving = true
        errorMessage = ""
        editBlockedMessage = null
        viewModelScope.launch {
            try {
                try {
                    val payload = buildJsonObject {
                        put("p_invoice_id", invoiceId)
                        put("p_customer_name", name)
                        put("p_customer_phone", phone)
                        // A blank due date is sent as JSON null rather than an empty string.
                        put("p_due_date", dueDate?.ifBlank { null })
                        put("p_discount", discount)
                        put("p_notes", notes)
                        put("p_items", buildJsonArray {
                            lines.forEach { itm ->
                                add(buildJsonObject {
                                    put("description", itm.description.trim())
                                    // Unparseable input falls back silently: quantity "2x" is sent
                                    // as 1, and unit price "abc" as 0.0.
                                    put("quantity", itm.quantity.toIntOrNull() ?: 1)
                                    put("unit_price", itm.unitPrice.toDoubleOrNull() ?: 0.0)
                                })
                            }
                        })
                    }
                    val result = supabase.postgrest.rpc("update_invoice", payload).decodeAs<UpdateInvoiceResult>()
                    // A reply with ok false is a refusal, not an error, so it goes to
                    // editBlockedMessage and errorMessage stays empty.
                    if (result.ok) {
                        load()
                        // Reloads items because the edit replaces the invoice's lines.
                        loadItems(invoiceId)
                        onDone(true)
                    } else {
                        editBlockedMessage = result.message ?: "This invoice can no longer be edited."
                        onDone(false)
                    }
                } catch (e: Exception) {
                    errorMessage = friendlyError(e)
                    onDone(false)
                }
            } finally {
                saving = false
            }
        }
    }

    fun createInvoice(
        name: String,
        phone: String,
        status: String,
        dueDate: String?,
        discount: Double,
        deposit: Double,
        notes: String,
        lines: List<DraftItem>,
        onDone: (Boolean) -> Unit,
    ) {
        saving = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                try {
                    val payload = buildJsonObject {
                        put("p_customer_name", name)
                        put("p_customer_phone", phone)
                        put("p_status", status)
                        put("p_due_date", dueDate?.ifBlank { null })
                        put("p_discount", discount)
                        put("p_deposit", deposit)
                        put("p_notes", notes)
                        put("p_items", buildJsonArray {
                            lines.forEach { itm ->
                                val qty = itm.quantity.toIntOrNull()
                                val price = itm.unitPrice.toDoubleOrNull()
                                // Only logs the bad values; the item is still sent with the same
                                // defaults updateInvoice uses, 1 and 0.0.
                                if (qty == null || price == null) {
                                    Log.w("BiziaInvoice", "Invalid item data - qty: ${itm.quantity}, price: ${itm.unitPrice}")
                                }
                                add(buildJsonObject {
                                    put("description", itm.description.trim())
                                    put("quantity", qty ?: 1)
                                    put("unit_price", price ?: 0.0)
                                })
                            }
                        })
                    }
                    // The reply is not read, so any call that does not throw counts as success.
                    supabase.postgrest.rpc("create_invoice", payload)
                    load()
                    onDone(true)
                } catch (e: Exception) {
                    errorMessage = friendlyError(e)
                    onDone(false)
                }
            } finally {
                saving = false
            }
        }
    }

    /**
     * Writes the status column directly on the invoices table rather than through an RPC, and
     * leaves errorMessage as it is until a failure.
     */
    fun setStatus(id: String, status: String, onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            try {
                // The filter limits the update to the row whose id matches.
                supabase.postgrest["invoices"]
                    .update(buildJsonObject { put("status", status) }) { filter { eq("id", id) } }
                load()
                onDone(true)
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
                onDone(false)
            }
        }
    }

    /** Clears any edit-blocked message. */
    fun clearEditBlockedMessage() { editBlockedMessage = null }

    fun delete(id: String, onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            try {
                // Deletes only the row matching id; a successful call still reloads and reports
                // true.
                supabase.postgrest["invoices"].delete { filter { eq("id", id) } }
                load()
                onDone(true)
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
                onDone(false)
            }
        }
    }
}
