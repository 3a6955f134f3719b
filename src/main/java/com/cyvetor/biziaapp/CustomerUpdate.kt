/*
 * Serializable payload of a customer's editable name, phone and notes, without shop id.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable data class CustomerUpdate(val name: String, val phone: String, val notes: String)
