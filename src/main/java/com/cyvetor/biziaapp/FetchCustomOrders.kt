package com.cyvetor.biziaapp

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order

// ── Cloud sync ────────────────────────────────────────────────────────────────

internal suspend fun fetchCustomOrders(): List<CustomOrderCloud> =
    supabase.from("custom_orders")
        .select { order("created_at", Order.DESCENDING) }
        .decodeList()
