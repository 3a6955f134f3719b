/*
 * Reports an account-deletion outcome; a missing ok decodes as false, with reason and message
 * null.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountResult(
    val ok: Boolean = false,
    val reason: String? = null,
    val message: String? = null
)
