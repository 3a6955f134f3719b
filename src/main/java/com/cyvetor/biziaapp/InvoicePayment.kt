/*
 * Serializable payment linked to an invoice by invoice_id; missing created_at decodes as null.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable
data class InvoicePayment(
    val id: String = "",
    val invoice_id: String = "",
    val amount: Double = 0.0,
    val notes: String = "",
    val created_at: String? = null
)
