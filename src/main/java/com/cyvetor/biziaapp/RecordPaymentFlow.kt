/*
 * Records a payment on a custom order by inserting the payment row, rewriting the order's
 * deposit_paid and balance_due from the caller's order values, and then reloading orders and that
 * order's payments. Any failure becomes errorMessage, and saving is cleared either way.
 */
package com.cyvetor.biziaapp

import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun CustomOrdersViewModel.recordPayment(
    orderId: String,
    amount: Double,
    order: CustomOrderCloud,
) {
    viewModelScope.launch {
        try {
            val paid = supabase.from("custom_order_payments").insert(
                CustomOrderPaymentInsert(orderId, amount)
            ) { select() }.decodeSingle<CustomOrderPayment>()
            // Computed from the passed-in order, so deposit 50 plus amount 30 gives 80, and a
            // total of 200 leaves a balance of 120.
            val newDeposit = order.deposit_paid + amount
            // If the update fails, the payment is deleted again so it never stands without it.
            try {
                supabase.from("custom_orders").update(
                    buildJsonObject {
                        put("deposit_paid", newDeposit)
                        put("balance_due", order.total_price - newDeposit)
                    }
                ) {
                    filter { eq("id", orderId) }
                }
            } catch (e: Exception) {
                // runCatching keeps a failed delete from replacing the update's error, which is
                // rethrown to the outer catch.
                runCatching { supabase.from("custom_order_payments").delete { filter { eq("id", paid.id ?: "") } } }
                throw e
            }
            load(false)
            loadPayments(orderId)
        } catch (e: Exception) {
            errorMessage = friendlyError(e)
        } finally {
            saving = false
        }
    }
}
