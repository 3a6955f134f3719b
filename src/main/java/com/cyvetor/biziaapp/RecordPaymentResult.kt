/*
 * Holds the serializable result of recording a payment, defaulting to not ok with zero amounts.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is missing.
 */
@Serializable
data class RecordPaymentResult(
    val ok: Boolean = false,
    val deposit: Double = 0.0,
    val total: Double = 0.0,
)
