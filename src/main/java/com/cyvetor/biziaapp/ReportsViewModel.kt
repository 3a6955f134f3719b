/*
 * Loads date-ranged sales and expense reports plus shop and product data from Supabase and exposes
 * them as Compose state for a screen to observe. Each load call runs the queries one after another
 * in one coroutine, each wrapped in withRetry. If a query throws, the remaining ones are skipped,
 * earlier results stay assigned, and errorMessage is set.
 */
package com.cyvetor.biziaapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ReportsViewModel : ViewModel() {
    var topSellers by mutableStateOf<List<TopSellerRow>>(emptyList()); private set
    var slowMovers by mutableStateOf<List<SlowMoverRow>>(emptyList()); private set
    /**
     * Starts as a default row so the screen never sees null, and the same default is used when the
     * RPC returns no rows.
     */
    var profitLoss by mutableStateOf(ProfitLossRow()); private set
    var expenseCats by mutableStateOf<List<ExpenseCategoryRow>>(emptyList()); private set
    var shop by mutableStateOf<ShopRow?>(null); private set
    var products by mutableStateOf<List<ProductCloud>>(emptyList()); private set
    var loading by mutableStateOf(false)
    var errorMessage by mutableStateOf("")

    fun load(from: String, to: String) {
        // Cleared before launching so an error from a previous call is not shown during the new
        // load.
        loading = true; errorMessage = ""
        viewModelScope.launch {
            try {
                val dateParams = buildJsonObject {
                    put("p_from", from)
                    put("p_to", to)
                }
                topSellers = withRetry { supabase.postgrest.rpc("report_top_sellers", dateParams).decodeList<TopSellerRow>() }
                slowMovers = withRetry { supabase.postgrest.rpc("report_slow_movers", dateParams).decodeList<SlowMoverRow>() }
                profitLoss = withRetry {
                    supabase.postgrest.rpc("report_profit_loss", dateParams).decodeList<ProfitLossRow>()
                }.firstOrNull() ?: ProfitLossRow()
                expenseCats = withRetry { supabase.postgrest.rpc("report_expenses_by_category", dateParams).decodeList<ExpenseCategoryRow>() }
                shop = withRetry {
                    // Keeps only the first shop row, or null if none, and is not limited by the
                    // date range.
                    supabase.postgrest["shops"].select().decodeList<ShopRow>().firstOrNull()
                }
                products = withRetry {
                    supabase.postgrest["products"].select().decodeList<ProductCloud>()
                }
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
            } finally { loading = false }
        }
    }
}
