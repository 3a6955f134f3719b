/*
 * Serializable result whose fields all have defaults, so input without a key decodes as false or
 * null.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable
data class UpdateInvoiceResult(
    val ok: Boolean = false,
    val reason: String? = null,
    val message: String? = null
)
