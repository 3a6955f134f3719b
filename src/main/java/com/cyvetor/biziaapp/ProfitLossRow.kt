package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

// ── Profit/loss stats ───────────────────────────────────────────────
@Serializable
data class ProfitLossRow(
    val revenue: Double = 0.0,
    val cost_of_goods: Double = 0.0,
    val gross_profit: Double = 0.0,
    val total_expenses: Double = 0.0,
    val net_profit: Double = 0.0,
    val transactions: Long = 0
)
