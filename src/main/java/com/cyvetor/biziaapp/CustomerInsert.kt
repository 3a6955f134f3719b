/*
 * Serializable payload carrying a new customer's shop id, name and phone.
 */
package com.cyvetor.biziaapp

import kotlinx.serialization.Serializable

@Serializable data class CustomerInsert(val shop_id: String, val name: String, val phone: String)
