/*
 * Holds a channel's total and count; serialized input missing a field gets its default.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable
data class ChannelTotal(
    val channel: String = "",
    val total: Double = 0.0,
    val count: Long = 0
)
