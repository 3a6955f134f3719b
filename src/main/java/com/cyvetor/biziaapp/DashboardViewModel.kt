package com.cyvetor.biziaapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Loads the owner-dashboard aggregates from server-side functions plus the
 * sold-by-category mix grouped on the client, falling back to a locally saved
 * snapshot per period when offline or when loading fails.
 */
class DashboardViewModel : ViewModel() {
    var summary by mutableStateOf(DashboardSummary()); private set
    var week by mutableStateOf<List<DayTotal>>(emptyList()); private set
    var loading by mutableStateOf(false)
    var errorMessage by mutableStateOf("")
    var channels by mutableStateOf<List<ChannelTotal>>(emptyList()); private set
    var monthly by mutableStateOf<List<MonthTotal>>(emptyList()); private set
    var topCategories by mutableStateOf<List<CategoryUnits>>(emptyList()); private set

    /** Set when the last load fell back to a locally saved snapshot.
     *  Null when the figures are live. */
    var offlineNotice by mutableStateOf<String?>(null); private set

    private var currentPeriod = DashPeriod.MONTH
    private var currentFrom = ""
    private var currentTo = ""
    // The load still running, cancelled when a newer load starts so it cannot overwrite it.
    private var loadJob: Job? = null

    init {
        // Reload the dashboard whenever sales, expenses or products change.
        viewModelScope.subscribeToTable("sales") { load(currentPeriod, currentFrom, currentTo) }
        viewModelScope.subscribeToTable("expenses") { load(currentPeriod, currentFrom, currentTo) }
        viewModelScope.subscribeToTable("products") { load(currentPeriod, currentFrom, currentTo) }
    }

    /**
     * The period and custom dates are kept so the realtime callbacks reload this same view.
     */
    fun load(period: DashPeriod, customFrom: String = "", customTo: String = "") {
        currentPeriod = period
        currentFrom = customFrom
        currentTo = customTo
        loading = true; errorMessage = ""
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // With no signal, show the last saved snapshot for this period
            // instead of nothing.
            if (!NetworkMonitor.isOnline().value) {
                fallBackToCache(period)
                // The offline path returns before the `try`, so its `finally` never runs and
                // `loading` is reset here.
                loading = false
                return@launch
            }
            try {
                // The four values are the current range in [0] and [1] and the comparison range in
                // [2] and [3].
                val range = dashRanges(period, customFrom, customTo)
                val rows = withRetry {
                    supabase.postgrest.rpc("dashboard_summary_compare", buildJsonObject {
                        put("p_since", range[0]); put("p_until", range[1])
                        put("p_prev_since", range[2]); put("p_prev_until", range[3])
                    }).decodeList<DashboardSummary>()
                }
                // No rows from the function leaves an all-default summary rather than an error.
                summary = rows.firstOrNull() ?: DashboardSummary()
                week = withRetry {
                    // The seven-day series takes no range, so it is the same for every period.
                    supabase.postgrest.rpc("sales_last_7_days").decodeList<DayTotal>()
                }
                channels = withRetry {
                    supabase.postgrest.rpc("sales_by_channel", buildJsonObject {
                        put("p_since", range[0]); put("p_until", range[1])
                    }).decodeList<ChannelTotal>()
                }
                monthly = withRetry {
                    supabase.postgrest.rpc("sales_by_month", buildJsonObject {
                        // The monthly chart always covers six months, whatever period is chosen.
                        put("p_months", 6)
                    }).decodeList<MonthTotal>()
                }
                // Sold-by-category: the period's top sellers grouped by the
                // category of their products.
                val tops = withRetry {
                    supabase.postgrest.rpc("report_top_sellers", buildJsonObject {
                        put("p_from", range[0])
                        put("p_to", range[1])
                    }).decodeList<TopSellerRow>()
                }
                val products = withRetry {
                    supabase.postgrest["products"].select().decodeList<ProductCloud>()
                }
                // Products without an id are dropped first, so the later `!!` never meets a null
                // id.
                val productsById = products.filter { it.id != null }.associateBy { it.id!! }
                // `associateBy` keeps the last product when two share a SKU.
                val productsBySku = products.associateBy { it.sku }
                // Categories are ranked by units sold, and only the first five are kept.
                topCategories = groupTopSellers(tops, productsById, productsBySku, TopSortMode.UNITS)
                    .take(5)
                    .map { CategoryUnits(it.category, it.units) }
                // The notice is cleared only after every request has succeeded.
                offlineNotice = null
                // Save the freshly fetched snapshot for this period so the next
                // offline open has something to show.
                saveCache(
                    dashboardCacheKey(period, customFrom, customTo),
                    DashboardCache.serializer(),
                    DashboardCache(summary, week, channels, monthly, topCategories),
                )
            } catch (e: Exception) {
                // If any request still fails after its retries, show the last
                // saved snapshot for this period instead of only an error. A load cancelled by a
                // newer one stops here and shows nothing.
                ensureActive()
                fallBackToCache(period, e)
            } finally {
                // A cancelled load leaves loading to the newer one.
                if (isActive) loading = false
            }
        }
    }

    /** Loads the last saved dashboard snapshot for [period] as offline data,
     *  or shows an error when none was ever saved. */
    private suspend fun fallBackToCache(period: DashPeriod, e: Exception? = null) {
        val saved = loadCache(dashboardCacheKey(period, currentFrom, currentTo), DashboardCache.serializer())
        if (saved != null) {
            summary = saved.value.summary
            week = saved.value.week
            channels = saved.value.channels
            monthly = saved.value.monthly
            topCategories = saved.value.topCategories
            // The time shown is when the snapshot was saved, not when it was loaded.
            offlineNotice = "Showing saved data from ${localTimeOfMillis(saved.savedAtMillis)}"
            errorMessage = ""
        } else {
            offlineNotice = null
            // A null `e` means the offline path, which gets the fixed message below.
            errorMessage = e?.let { friendlyError(it) }
                ?: "You're offline and no saved dashboard data is available yet."
        }
    }
}
