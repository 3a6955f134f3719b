/*
 * Serializable per-SKU stock row whose property names serve as its keys; any field missing from
 * input decodes to its empty or zero default.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable
data class SlowMoverRow(
    val sku: String = "",
    val item_label: String = "",
    val quantity: Int = 0,
    val units_sold: Long = 0L,
    val stock_value: Double = 0.0
)
