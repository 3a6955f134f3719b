package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

// ── Read receipts ───────────────────────────────────────────────────
@Serializable
data class ReadInsert(val notification_id: String, val user_id: String)
