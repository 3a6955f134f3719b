/*
 * Keeps a table's rows live by opening a realtime channel and calling back on every insert, update
 * or delete in the public schema. The returned Job makes up to three subscribe attempts, two
 * seconds apart, and delivers change events and errors to the callbacks on the main thread. Auth
 * failures, found by "unauthorized", "jwt" or "token" in the lowercased message, stop retrying at
 * once and ask the user to sign in again.
 */
package com.cyvetor.biziaapp

import android.util.Log
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val MAX_RETRIES = 3
private const val RETRY_DELAY_MS = 2000L

fun CoroutineScope.subscribeToTable(
    table: String,
    onError: ((String) -> Unit)? = null,
    onChange: () -> Unit
): Job = launch {
    for (attempt in 1..MAX_RETRIES) {
        try {
            // A random UUID suffix gives each attempt and each call for the same table its own
            // channel name.
            val channel = supabase.channel("bizia:$table:${UUID.randomUUID()}")
            merge(
                channel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") {
                    this.table = table
                },
                channel.postgresChangeFlow<PostgresAction.Update>(schema = "public") {
                    this.table = table
                },
                channel.postgresChangeFlow<PostgresAction.Delete>(schema = "public") {
                    this.table = table
                }
            ).onEach {
                withContext(Dispatchers.Main) { onChange() }
            }.catch { e ->
                Log.e("BiziaRealtime", "Flow error for $table", e)
                // A null message becomes empty, which matches no keyword and so gives the generic
                // refresh hint.
                val msg = e.message?.lowercase() ?: ""
                val userMsg = when {
                    "unauthorized" in msg || "jwt" in msg || "token" in msg ->
                        "Session expired. Please sign out and sign back in."
                    else -> "Live updates interrupted. Pull down to refresh."
                }
                withContext(Dispatchers.Main) { onError?.invoke(userMsg) }
            }.launchIn(this)

            channel.subscribe()
            Log.d("BiziaRealtime", "Subscribed to $table")
            return@launch
        } catch (e: Exception) {
            Log.e("BiziaRealtime", "Subscribe failed for $table (attempt $attempt/$MAX_RETRIES)", e)
            val msg = e.message?.lowercase() ?: ""
            // Auth failures are not retried
            if ("unauthorized" in msg || "jwt" in msg || "token" in msg) {
                withContext(Dispatchers.Main) {
                    onError?.invoke("Session expired. Please sign out and sign back in.")
                }
                return@launch
            }
            if (attempt == MAX_RETRIES) {
                withContext(Dispatchers.Main) {
                    onError?.invoke("Could not connect to live updates. Pull down to refresh.")
                }
                return@launch
            }
            // Only reached for non-auth failures before the last attempt, so attempts 1 and 2 each
            // wait 2000 ms before the next one.
            delay(RETRY_DELAY_MS)
        }
    }
}
