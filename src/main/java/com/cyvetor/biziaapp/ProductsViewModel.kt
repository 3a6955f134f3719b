package com.cyvetor.biziaapp

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Holds the product list plus loading, saving and error flags for the UI. Every successful write
 * calls load() afterwards, so the list is always refetched rather than patched locally.
 */
class ProductsViewModel : ViewModel() {

    var products by mutableStateOf<List<ProductCloud>>(emptyList())
        private set
    var loading by mutableStateOf(false)
    var saving by mutableStateOf(false)
    var errorMessage by mutableStateOf("")
    // Shown when the list couldn't be fetched live and is being served from the
    // on-device offline cache instead (null = live or showing a normal error).
    var offlineNotice by mutableStateOf<String?>(null)
        private set

    /**
     * Loads once on creation. After that, every change to the products table triggers a full
     * reload.
     */
    init {
        load()
        // Reload whenever the products table changes.
        viewModelScope.subscribeToTable("products") { load() }
    }

    /**
     * Load strategy: if online, fetch live from Supabase with retry and refresh the
     * on-device cache. If offline, or the fetch fails, fall back to the last saved
     * snapshot so the user keeps seeing their data. Only when there is no cache
     * either do we show the normal error.
     */
    fun load() {
        loading = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                // The offline check comes before any network call, so no retry delay is spent when
                // the monitor already reports no connection.
                if (!NetworkMonitor.isOnline().value) {
                    // Offline: serve the saved snapshot immediately, no network attempt.
                    fallBackToCache()
                    return@launch
                }

                try {
                    // Fetch live, retrying on failure.
                    val rows = withRetry {
                        // Rows come back sorted by product name, ascending.
                        supabase.postgrest["products"].select {
                            order(column = "product", order = Order.ASCENDING)
                        }.decodeList<ProductCloud>()
                    }
                    products = rows
                    offlineNotice = null
                    // The cache is written only from a successful live fetch, so the snapshot
                    // always mirrors the last list shown from the server.
                    saveCache("products", ListSerializer(ProductCloud.serializer()), rows)
                } catch (e: Exception) {
                    // Live fetch or cache write failed: fall back to the saved
                    // snapshot rather than a blank error.
                    fallBackToCache(e)
                }
            } finally {
                // Also runs after the offline early return, so loading is always cleared whichever
                // branch ends the coroutine.
                loading = false
            }
        }
    }

    /** Show the last saved snapshot, or fall back to [causeOrNull]'s friendly error. */
    private suspend fun fallBackToCache(causeOrNull: Exception? = null) {
        val cached = loadCache("products", ListSerializer(ProductCloud.serializer()))
        if (cached != null) {
            products = cached.value
            // The notice carries the snapshot's save time, so the user can tell how old the shown
            // list is.
            offlineNotice = "Showing saved data from ${localTimeOfMillis(cached.savedAtMillis)}"
            errorMessage = ""
        } else {
            offlineNotice = null
            // A non-null cause means a live fetch was attempted and failed. A null cause only
            // comes from the offline path, hence the offline wording.
            errorMessage = causeOrNull?.let { friendlyError(it) }
                ?: "You're offline and no saved inventory is available yet."
        }
    }

    fun addVariants(
        product: String, category: String, design: String,
        sellingPrice: Double, costPrice: Double, minStock: Int, notes: String,
        variants: List<Triple<String, String, Int>>,
        photos: Map<String, String>,
        onDone: (Boolean) -> Unit
    ) {
        saving = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                supabase.postgrest.rpc("add_variants", buildJsonObject {
                    put("p_product", product)
                    put("p_category", category)
                    put("p_design", design)
                    put("p_selling", sellingPrice)
                    put("p_cost", costPrice)
                    put("p_min", minStock)
                    put("p_notes", notes)
                    putJsonArray("p_variants") {
                        variants.forEach { (color, size, qty) ->
                            addJsonObject {
                                put("color", color)
                                put("size", size)
                                put("qty", qty)
                                // Photo URL for this colour (empty if none)
                                put("photo_url", photos[color] ?: "")
                            }
                        }
                    }
                })
                // load() launches its own coroutine and returns at once, so onDone(true) fires
                // before the refreshed list arrives.
                load()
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
     * Uploads a photo only — no DB write.
     * onDone receives the uploaded photo URL (or null on failure).
     */
    fun uploadPhotoOnly(
        context: Context,
        shopId: String,
        design: String,
        color: String,
        uri: Uri,
        onDone: (String?) -> Unit
    ) {
        viewModelScope.launch {
            // Unlike the other actions, this touches neither saving nor errorMessage; failure is
            // reported only through the null passed to onDone.
            val url = uploadProductPhoto(context, shopId, design, color, uri)
            onDone(url)
        }
    }

    /**
     * Full upload+DB-write flow: uploads a single photo scoped to one colour,
     * then calls the update_colour_photo RPC to persist the URL for that colour.
     * onDone receives the URL (or null on failure).
     */
    fun uploadAndSetColourPhoto(
        context: Context,
        shopId: String,
        product: String,
        category: String,
        design: String,
        color: String,
        uri: Uri,
        onDone: (String?) -> Unit
    ) {
        viewModelScope.launch {
            val url = uploadProductPhoto(context, shopId, design, color, uri)
            // A null URL means the upload failed, so the update_colour_photo RPC is never called.
            if (url == null) {
                errorMessage = "Failed to upload photo. Please try again."
                onDone(null)
                return@launch
            }
            // Persist the URL for this colour in the DB immediately
            try {
                supabase.postgrest.rpc("update_colour_photo", buildJsonObject {
                    put("p_product", product)
                    put("p_category", category)
                    put("p_design", design)
                    put("p_color", color)
                    put("p_url", url)
                })
                load()
                onDone(url)
            } catch (e: Exception) {
                // Reached only after a successful upload. onDone still gets null, so callers treat
                // this the same as an upload failure.
                errorMessage = "Photo uploaded but failed to save: ${e.message ?: "Unknown error"}"
                onDone(null)
            }
        }
    }

    fun updateVariant(item: ProductCloud, onDone: (Boolean) -> Unit) {
        val id = item.id
        // Checked before saving is set, so a missing or blank ID returns without leaving the
        // saving flag on.
        if (id.isNullOrBlank()) {
            errorMessage = "Cannot update: item has no ID."
            onDone(false)
            return
        }
        saving = true
        viewModelScope.launch {
            try {
                supabase.postgrest["products"].update(buildJsonObject {
                    put("color", item.color)
                    put("size", item.size)
                    put("selling_price", item.selling_price)
                    put("cost_price", item.cost_price)
                    put("quantity", item.quantity)
                    put("min_stock_level", item.min_stock_level)
                    put("notes", item.notes)
                }) {
                    // Matches on id only, so exactly the variant identified by item.id is changed;
                    // the other fields are overwritten with the item's current values.
                    filter { eq("id", id) }
                }
                load()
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
     * Updates style-level fields for the given (product, category, design)
     * via the update_style RPC.
     */
    fun updateStyle(
        product: String, category: String, design: String,
        sellingPrice: Double, costPrice: Double, minStock: Int, notes: String,
        onDone: (Boolean) -> Unit
    ) {
        saving = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                supabase.postgrest.rpc("update_style", buildJsonObject {
                    put("p_product", product)
                    put("p_category", category)
                    put("p_design", design)
                    put("p_selling", sellingPrice)
                    put("p_cost", costPrice)
                    put("p_min", minStock)
                    put("p_notes", notes)
                })
                load()
                onDone(true)
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
                onDone(false)
            } finally { saving = false }
        }
    }

    /** Sets stock to an absolute [quantity] for a variant. */
    fun setQuantity(productId: String, quantity: Int, onDone: (Boolean) -> Unit) {
        saving = true
        viewModelScope.launch {
            try {
                supabase.postgrest.rpc("set_variant_quantity", buildJsonObject {
                    // The quantity is sent as an absolute value, unlike restockVariant, which
                    // sends an amount to add.
                    put("p_product_id", productId); put("p_quantity", quantity)
                })
                load(); onDone(true)
            } catch (e: Exception) {
                errorMessage = friendlyError(e); onDone(false)
            } finally { saving = false }
        }
    }

    /** Adds [add] to a variant's stock. */
    fun restockVariant(productId: String, add: Int, onDone: (Boolean) -> Unit) {
        saving = true
        viewModelScope.launch {
            try {
                supabase.postgrest.rpc("restock_variant", buildJsonObject {
                    // The amount is sent as a delta, so the new stock is computed from the stored
                    // value, not from the local list.
                    put("p_product_id", productId); put("p_add", add)
                })
                load(); onDone(true)
            } catch (e: Exception) {
                errorMessage = friendlyError(e); onDone(false)
            } finally { saving = false }
        }
    }

    fun deleteVariant(id: String, onResult: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // The delete_variant RPC answers with a status string; "ok" means deleted.
                val res = supabase.postgrest.rpc("delete_variant", buildJsonObject {
                    put("p_product_id", id)
                })
                val result = res.decodeAs<String>()
                // Any result other than "ok" leaves the current list untouched and is handed to
                // the caller unchanged.
                if (result == "ok") load()
                onResult(result)
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
                // "error" is passed on when the RPC call itself throws, alongside the friendly
                // message.
                onResult("error")
            }
        }
    }
}
