/*
 * Carries one custom order's shop, customer, item, payment and collection details as a plain
 * serializable record.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys as written, so renaming one changes the encoded
 * output.
 */
@Serializable
data class CustomOrderInsert(
    val shop_id: String,
    val customer_id: String,
    val customer_name: String,
    val customer_phone: String,
    val items_description: String,
    val measurements: String,
    val total_price: Double,
    val deposit_paid: Double,
    val balance_due: Double,
    val payment_method: String,
    val status: String,
    val collection_date: String
)
