/*
 * Serializable invoice line record; line_total is stored as given, never computed from quantity
 * and unit_price.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceItemCloud(
    val id: String = "",
    val invoice_id: String = "",
    val description: String = "",
    val quantity: Int = 1,
    val unit_price: Double = 0.0,
    val line_total: Double = 0.0
)
