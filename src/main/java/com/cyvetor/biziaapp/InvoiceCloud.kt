/*
 * Holds one invoice as a serializable data class; absent keys decode to their defaults: empty
 * text, zero amounts, null dates, unpaid status.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

/**
 * Total is stored as given, never derived here from subtotal, discount or deposit.
 */
@Serializable
data class InvoiceCloud(
    val id: String = "",
    val invoice_no: String = "",
    val customer_name: String = "",
    val customer_phone: String = "",
    val status: String = "unpaid",
    val due_date: String? = null,
    val notes: String = "",
    val subtotal: Double = 0.0,
    val discount: Double = 0.0,
    val deposit: Double = 0.0,
    val total: Double = 0.0,
    val created_at: String? = null
)
