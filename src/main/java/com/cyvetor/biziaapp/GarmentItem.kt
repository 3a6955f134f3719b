/*
 * Garment record; unless given, each instance gets a fresh random UUID id.
 */
package com.cyvetor.biziaapp

import java.util.UUID

data class GarmentItem(
    val id: String = UUID.randomUUID().toString(),
    val gender: String = "Female",
    val clothingType: String = "",
    val measurements: Map<String, String> = emptyMap()
)
