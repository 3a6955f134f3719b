/*
 * Holds the expense list for Compose screens and keeps it in step with the Supabase expenses
 * table. Each write runs in viewModelScope and then calls load, which refetches the whole list,
 * newest first, and replaces expenses. The loading and saving flags and errorMessage are Compose
 * state set around that work. Failures from every operation are caught and stored in errorMessage
 * instead of being thrown.
 */
package com.cyvetor.biziaapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.launch

class ExpensesViewModel : ViewModel() {
    var expenses by mutableStateOf<List<ExpenseCloud>>(emptyList())
        private set
    var loading by mutableStateOf(false)
    var saving by mutableStateOf(false)
    var errorMessage by mutableStateOf("")

    init {
        load()
        // Refetch whenever the expenses table changes.
        viewModelScope.subscribeToTable("expenses") { load() }
    }

    fun load() {
        loading = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                // The whole list is read and replaced in one assignment, so expenses never holds a
                // partial result; ordering by created_at descending puts the newest expense first.
                expenses = withRetry { supabase.postgrest["expenses"].select() { order("created_at", Order.DESCENDING) }.decodeList<ExpenseCloud>() }
            } catch (e: Exception) {
                errorMessage = e.message ?: "Could not load expenses."
            } finally {
                loading = false
            }
        }
    }

    fun addExpense(
        shopId: String,
        category: String,
        description: String,
        amount: Double,
        payment: String,
        onDone: (Boolean) -> Unit
    ) {
        saving = true
        viewModelScope.launch {
            try {
                supabase.postgrest["expenses"].insert(
                    ExpenseInsert(
                        shop_id = shopId,
                        category = category,
                        description = description,
                        amount = amount,
                        payment_method = payment
                    )
                )
                // load only launches its own coroutine, so onDone(true) runs before the refreshed
                // list arrives; load also clears errorMessage right away.
                load()
                onDone(true)
            } catch (e: Exception) {
                errorMessage = e.message ?: "Could not save the expense."
                onDone(false)
            } finally {
                saving = false
            }
        }
    }

    /**
     * Unlike addExpense, no flag marks a delete in progress and no callback reports the outcome;
     * failures show only through errorMessage.
     */
    fun deleteExpense(id: String) {
        viewModelScope.launch {
            try {
                supabase.postgrest["expenses"].delete { filter { eq("id", id) } }
                load()
            } catch (e: Exception) {
                errorMessage = e.message ?: "Could not delete."
            }
        }
    }
}
