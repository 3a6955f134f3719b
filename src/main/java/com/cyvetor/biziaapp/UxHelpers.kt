/*
 * Small pieces the screens share: the offline banner, the snackbar host, placeholder rows while a
 * list loads, the empty-list message and the custom date-range dialog of the period screens.
 */
package com.cyvetor.biziaapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Shown above every screen of the shell while the device has no network. */
@Composable
fun OfflineBanner() {
    Text("No internet connection. Showing saved data where available.", Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 13.sp, textAlign = TextAlign.Center)
}

/** Grey placeholder cards standing in for a list that is still loading. */
@Composable
fun SkeletonList(rows: Int) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        repeat(rows) { Box(Modifier.fillMaxWidth().height(64.dp).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))) }
    }
}

@Composable
fun EmptyState(title: String, subtitle: String, action: @Composable () -> Unit = {}) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ComposableSingletonsUxHelpers.inboxIcon()
        Text(title, fontWeight = FontWeight.Bold, fontSize = 17.sp, textAlign = TextAlign.Center)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        action()
    }
}

// Dates are yyyy-MM-dd; the date picker works in UTC millis.
private fun dayFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/** Date-range dialog for the period screens: dates as yyyy-MM-dd. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomRangeDialog(initialFrom: String, initialTo: String, onDismiss: () -> Unit, onApply: (from: String, to: String) -> Unit) {
    var from by remember { mutableStateOf(initialFrom) }; var to by remember { mutableStateOf(initialTo) }
    // 0: no picker open, 1: picking From, 2: picking To.
    var picking by remember { mutableIntStateOf(0) }
    val s = ComposableSingletonsUxHelpers
    AlertDialog(onDismissRequest = onDismiss, title = s.customRange,
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The transparent box over each read-only field catches the tap and opens its picker.
            Box { OutlinedTextField(from, {}, readOnly = true, label = s.from, trailingIcon = s.calendarIconFrom, modifier = Modifier.fillMaxWidth()); Box(Modifier.matchParentSize().clickable { picking = 1 }) }
            Box { OutlinedTextField(to, {}, readOnly = true, label = s.to, trailingIcon = s.calendarIconTo, modifier = Modifier.fillMaxWidth()); Box(Modifier.matchParentSize().clickable { picking = 2 }) }
        } },
        confirmButton = { TextButton(onClick = { onApply(from, to) }, enabled = from.isNotEmpty() && to.isNotEmpty() && from <= to, content = s.apply) },
        dismissButton = { TextButton(onClick = onDismiss, content = s.cancelRange) })
    if (picking == 1) {
        val state = rememberDatePickerState(runCatching { dayFormat().parse(from)?.time }.getOrNull())
        DatePickerDialog(onDismissRequest = { picking = 0 },
            confirmButton = { TextButton(onClick = { state.selectedDateMillis?.let { from = dayFormat().format(java.util.Date(it)) }; picking = 0 }, content = s.ok) },
            dismissButton = { TextButton(onClick = { picking = 0 }, content = s.cancel) }) { DatePicker(state) }
    }
    if (picking == 2) {
        val state = rememberDatePickerState(runCatching { dayFormat().parse(to)?.time }.getOrNull())
        DatePickerDialog(onDismissRequest = { picking = 0 },
            confirmButton = { TextButton(onClick = { state.selectedDateMillis?.let { to = dayFormat().format(java.util.Date(it)) }; picking = 0 }, content = s.okDialog) },
            dismissButton = { TextButton(onClick = { picking = 0 }, content = s.cancelDialog) }) { DatePicker(state) }
    }
}
