package com.cyvetor.biziaapp

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel

// PLACEHOLDER until its issue is done: replaced by the real code.
class NotificationsViewModel : ViewModel() { var unreadCount = 0; fun setRole(role: String) {}; fun load() {} }
@Composable fun NotificationBell(unreadCount: Int, onClick: () -> Unit) {}
@Composable fun NotificationsScreen(vm: NotificationsViewModel, onBack: () -> Unit) { Text("Notifications") }
@Composable fun OfflineBanner() { Text("Offline") }
@Composable fun SkeletonList(rows: Int) {}
@Composable fun EmptyState(title: String, subtitle: String, action: @Composable () -> Unit = {}) { Text(title) }
/** Date-range dialog for the period screens: dates as yyyy-MM-dd. */
@Composable fun CustomRangeDialog(initialFrom: String, initialTo: String, onDismiss: () -> Unit, onApply: (from: String, to: String) -> Unit) {}
