/*
 * The shop's notifications: rows the schema writes for events (join requests, low stock), each
 * addressed to roles. NotificationsViewModel keeps the feed for the user's role and their read
 * marks; NotificationBell shows the unread count in the top bars; NotificationsScreen lists the
 * feed, a tap marks one read and "Mark all read" marks the rest.
 */
package com.cyvetor.biziaapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

@Serializable
data class NotificationCloud(
    val id: String,
    val shop_id: String = "",
    val type: String = "",
    val title: String = "",
    val body: String = "",
    val target_roles: List<String> = emptyList(),
    val created_at: String? = null
)

class NotificationsViewModel : ViewModel() {
    var notifications by mutableStateOf<List<NotificationCloud>>(emptyList())
        private set
    var readIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var loading by mutableStateOf(false)
    var errorMessage by mutableStateOf("")
    private var userRole by mutableStateOf("")

    /** The notifications addressed to the user's role, newest first. */
    val feed: List<NotificationCloud> get() = notifications.filter { userRole in it.target_roles }
    val unreadCount: Int get() = feed.count { it.id !in readIds }

    init {
        // New rows come from the schema's triggers; refetch when the table changes.
        viewModelScope.subscribeToTable("notifications") { load() }
    }

    fun setRole(role: String) { if (userRole != role) userRole = role }

    fun load() {
        loading = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                notifications = withRetry { supabase.postgrest["notifications"].select { order("created_at", Order.DESCENDING) }.decodeList<NotificationCloud>() }
                readIds = withRetry { supabase.postgrest["notification_reads"].select(Columns.list("notification_id", "user_id")).decodeList<ReadInsert>() }.map { it.notification_id }.toSet()
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
            } finally {
                loading = false
            }
        }
    }

    fun markRead(id: String) = mark(listOf(id).filter { it !in readIds })

    fun markAllRead() = mark(feed.map { it.id }.filter { it !in readIds })

    // Only unread ones get a mark: a second mark for the same notification is refused by the table.
    private fun mark(ids: List<String>) {
        val uid = supabase.auth.currentUserOrNull()?.id ?: return
        if (ids.isEmpty()) return
        readIds = readIds + ids
        viewModelScope.launch {
            try {
                supabase.postgrest["notification_reads"].insert(ids.map { ReadInsert(it, uid) })
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
                load()
            }
        }
    }
}

@Composable
fun NotificationBell(unreadCount: Int, onClick: () -> Unit) {
    BadgedBox(badge = { if (unreadCount > 0) Badge { Text(if (unreadCount > 99) "99+" else "$unreadCount") } }) {
        IconButton(onClick = onClick, content = ComposableSingletonsCloudNotifications.notificationsIcon)
    }
}

@Composable
fun NotificationsScreen(vm: NotificationsViewModel, onBack: () -> Unit) {
    Scaffold(topBar = { TopAppBar(title = ComposableSingletonsCloudNotifications.notificationsText,
        navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsCloudNotifications.backIcon) },
        actions = { TextButton(onClick = vm::markAllRead, enabled = vm.unreadCount > 0, content = ComposableSingletonsCloudNotifications.markAllReadText) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) }
    ) { pad -> PullToRefreshBox(isRefreshing = vm.loading, onRefresh = { vm.load() }, modifier = Modifier.fillMaxSize().padding(pad)) { Column(Modifier.fillMaxSize()) {
        if (vm.errorMessage.isNotEmpty()) Text(vm.errorMessage, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        val feed = vm.feed
        when {
            vm.loading && feed.isEmpty() -> SkeletonList(rows = 4)
            feed.isEmpty() -> EmptyState("No notifications", "You're all caught up")
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(feed, key = { it.id }) { n ->
                    val unread = n.id !in vm.readIds
                    Card(Modifier.fillMaxWidth().clickable { vm.markRead(n.id) },
                        colors = CardDefaults.cardColors(containerColor = if (unread) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant)) {
                        Column(Modifier.padding(16.dp)) {
                            Text(n.title, fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal, fontSize = 15.sp)
                            if (n.body.isNotBlank()) Text(n.body, fontSize = 13.sp)
                            Text("${localPrettyDate(n.created_at)} ${localTimeOf(n.created_at)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    } } }
}
