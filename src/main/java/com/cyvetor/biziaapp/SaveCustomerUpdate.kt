/*
 * Updates the customer row matching customerId with trimmed fields, reloads that customer into the
 * model, and reports the outcome through onDone.
 */
package com.cyvetor.biziaapp

import io.github.jan.supabase.postgrest.postgrest

suspend fun saveCustomerUpdate(
    name: String,
    phone: String,
    notes: String,
    model: CustomOrdersViewModel,
    customerId: String,
    onDone: (Boolean) -> Unit
) {
    try {
        supabase.postgrest["customers"].update(
            CustomerUpdate(name.trim(), phone.trim(), notes.trim())
        ) { filter { eq("id", customerId) } }
        model.loadCustomer(customerId)
        onDone(true)
    } catch (e: Exception) {
        model.errorMessage = friendlyError(e)
        onDone(false)
    } finally {
        // Cleared on both the success and failure paths.
        model.saving = false
    }
}
