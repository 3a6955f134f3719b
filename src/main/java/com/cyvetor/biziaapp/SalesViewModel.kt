package com.cyvetor.biziaapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds the sales list and product list for one period, and keeps them current through realtime
 * table changes.
 */
class SalesViewModel : ViewModel() {

    var sales by mutableStateOf<List<SaleCloud>>(emptyList())
        private set
    var products by mutableStateOf<List<ProductCloud>>(emptyList())
        private set
    var loading by mutableStateOf(false)
    var saving by mutableStateOf(false)
    var errorMessage by mutableStateOf("")
    var hasMoreSales by mutableStateOf(false)
        private set

    var offlineNotice by mutableStateOf<String?>(null)
        private set

    private var currentPeriod = SalesPeriod.TODAY
    private var currentFrom = ""
    private var currentTo = ""
    // The load still running, cancelled when a newer load starts so it cannot overwrite it.
    private var loadJob: Job? = null

    init {
        // A change to either table reloads with the last period and custom range that was
        // requested.
        viewModelScope.subscribeToTable("sales") { load(currentPeriod, currentFrom, currentTo) }
        viewModelScope.subscribeToTable("products") { load(currentPeriod, currentFrom, currentTo) }
    }

    /**
     * Loads sales + products for [period]. On failure we show the last cached
     * sales for this period instead of a blank error.
     */
    fun load(period: SalesPeriod, customFrom: String = "", customTo: String = "") {
        // The period and range are stored before the query so realtime events and post-sale
        // reloads repeat the same query.
        currentPeriod = period
        currentFrom = customFrom
        currentTo = customTo
        loading = true
        errorMessage = ""
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                // Online-first check: only reach for the cache when the device
                // has no connectivity. A failed query below still falls back.
                if (!NetworkMonitor.isOnline().value) {
                    fallBackToCache(period)
                } else {
                    try {
                        val (since, until) = salesRange(period, customFrom, customTo)
                        val fetched = withRetry {
                            supabase.postgrest["sales"].select {
                                filter {
                                    // The range is half-open: a sale stamped exactly at until
                                    // belongs to the next range. Both bounds go in one and-group, as
                                    // the client sends one filter per column.
                                    and {
                                        gte("created_at", since)
                                        lt("created_at", until)
                                    }
                                    eq("voided", false)
                                }
                                order("created_at", Order.DESCENDING)
                                // One extra row tells whether more than 500 sales exist
                                limit(501)
                            }.decodeList<SaleCloud>()
                        }
                        // With 501 rows back, hasMoreSales is true and only the newest 500 are
                        // shown.
                        hasMoreSales = fetched.size > 500
                        sales = fetched.take(500)
                        offlineNotice = null
                        // Only the trimmed list is cached, under a key for this period (and its dates, for a custom range).
                        saveCache(salesCacheKey(period, customFrom, customTo), ListSerializer(SaleCloud.serializer()), sales)

                        // Load products (for the "sell" form)
                        products = withRetry {
                            supabase.postgrest["products"].select {
                                order("product", Order.ASCENDING)
                            }.decodeList<ProductCloud>()
                        }
                        saveCache("products", ListSerializer(ProductCloud.serializer()), products)
                    } catch (e: Exception) {
                        // If products fail after sales succeeded, the sales cache was already
                        // written, so the fallback shows those same sales with an offline notice.
                        // A load cancelled by a newer one stops here and shows nothing.
                        ensureActive()
                        fallBackToCache(period, e)
                    }
                }
            } finally {
                // Runs after both the fallback and the fetch paths; a cancelled load leaves
                // loading to the newer one.
                if (isActive) loading = false
            }
        }
    }

    /** Serves last saved sales for [period] plus recently cached products.
     *  Shows an error message when no sales are cached. */
    private suspend fun fallBackToCache(period: SalesPeriod, cause: Exception? = null) {
        val cached = loadCache(salesCacheKey(period, currentFrom, currentTo), ListSerializer(SaleCloud.serializer()))
        val cachedProducts = loadCache("products", ListSerializer(ProductCloud.serializer()))
        if (cached != null) {
            sales = cached.value
            // The cache does not record whether more rows existed, so the flag is cleared.
            hasMoreSales = false
            // Without cached products, whatever products are already loaded stay in place.
            products = cachedProducts?.value ?: products
            offlineNotice = "Showing saved data from " + localTimeOfMillis(cached.savedAtMillis)
            errorMessage = ""
        } else {
            offlineNotice = null
            // When a query failed, its error is shown; the offline wording is used only when there
            // is no cause.
            errorMessage = cause?.let { friendlyError(it) } ?: "You're offline and no saved sales are available yet for ${period.label.lowercase()}."
        }
    }

    fun recordSale(productId: String, quantity: Int, discount: Double, payment: String, channel: String, onResult: (String) -> Unit) {
        saving = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                val result = supabase.postgrest.rpc("record_sale", buildJsonObject {
                    put("p_product_id", productId)
                    put("p_quantity", quantity)
                    put("p_discount", discount)
                    put("p_payment", payment)
                    put("p_channel", channel)
                }).decodeAs<String>()
                // Any result other than "ok" is passed to onResult unchanged, without a reload.
                // "error" is passed when the call throws.
                if (result == "ok") load(currentPeriod, currentFrom, currentTo)
                onResult(result)
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
                onResult("error")
            } finally {
                saving = false
            }
        }
    }

    fun voidSale(saleId: String, onResult: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val result = supabase.postgrest.rpc("void_sale", buildJsonObject {
                    put("p_sale_id", saleId)
                }).decodeAs<String>()
                if (result == "ok") load(currentPeriod, currentFrom, currentTo)
                onResult(result)
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
                onResult("error")
            }
        }
    }
}
