package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

// ── DATA CLASSES ────────────────────────────────────────────────────────────
@Serializable
data class ShopRow(
    val id: String,
    val name: String = "",
    val join_code: String = "",
    val phone: String = "",
    val address: String = "",
    val payment_details: String = "",
    val logo_url: String? = null
)
