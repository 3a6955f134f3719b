/*
 * The signed-in member's profile: name (editable), role, e-mail, member since and shop; the
 * Privacy Policy and Terms; log out; and deleting the account, with the server's refusal shown or,
 * once deleted, the member signed out. ProfileViewModel does the work.
 */
package com.cyvetor.biziaapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun ProfileScreen(fullName: String, role: String, openDrawer: () -> Unit, onLogout: () -> Unit, onNameChanged: (String) -> Unit = {}, vm: ProfileViewModel = viewModel()) {
    LaunchedEffect(Unit) { vm.load() }
    var name by remember(fullName) { mutableStateOf(fullName) }
    // "privacy" or "terms" shows that document over the profile.
    var legal by remember { mutableStateOf<String?>(null) }
    var editName by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    legal?.let { doc ->
        BackHandler { legal = null }
        if (doc == "privacy") PrivacyPolicyScreen { legal = null } else TermsScreen { legal = null }
        return
    }
    Scaffold(topBar = { TopAppBar(title = { Text("My Profile") }, navigationIcon = { IconButton(onClick = openDrawer) { Icon(Icons.Default.Menu, "Menu") } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val initials = name.trim().split(" ").mapNotNull { it.firstOrNull() }.take(2).joinToString("").uppercase()
                Box(Modifier.size(56.dp).background(MaterialTheme.colorScheme.secondary, CircleShape), contentAlignment = Alignment.Center) { Text(initials.ifBlank { "U" }, fontWeight = FontWeight.Bold, fontSize = 20.sp, color = MaterialTheme.colorScheme.onSecondary) }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) { Text(name.ifBlank { "User" }, fontWeight = FontWeight.Bold, fontSize = 20.sp); Text(roleLabel(role), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                IconButton(onClick = { editName = true }) { Icon(Icons.Default.Edit, "Edit name") }
            }
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("Email" to vm.email, "Member since" to vm.memberSince, "Shop" to (vm.shop?.name ?: "")).forEach { (k, v) ->
                    Row { Text(k, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp); Text(v.ifBlank { "—" }, Modifier.weight(1f), textAlign = TextAlign.End, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
                }
            } }
            if (vm.errorMessage.isNotEmpty()) Text(vm.errorMessage, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            Card(Modifier.fillMaxWidth()) {
                ListItem(headlineContent = { Text("Privacy Policy") }, leadingContent = { Icon(Icons.Default.Info, null) }, modifier = Modifier.clickable { legal = "privacy" })
                HorizontalDivider()
                ListItem(headlineContent = { Text("Terms & Conditions") }, leadingContent = { Icon(Icons.Default.Info, null) }, modifier = Modifier.clickable { legal = "terms" })
                HorizontalDivider()
                ListItem(headlineContent = ComposableSingletonsMainActivity.logOutText, leadingContent = ComposableSingletonsMainActivity.logOutIcon, modifier = Modifier.clickable { confirmLogout = true })
                HorizontalDivider()
                ListItem(headlineContent = { Text("Delete account", color = MaterialTheme.colorScheme.error) }, supportingContent = if (vm.deleting) { { Text("Deleting...") } } else null, leadingContent = { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error) }, modifier = Modifier.clickable { confirmDelete = true })
            }
        }
    }
    if (editName) {
        var draft by remember { mutableStateOf(name) }
        AlertDialog(onDismissRequest = { editName = false }, title = { Text("Edit name") },
            text = { OutlinedTextField(draft, { draft = it }, label = { Text("Full name") }, singleLine = true) },
            confirmButton = { TextButton(enabled = !vm.saving && draft.isNotBlank(), onClick = { val n = draft.trim(); vm.updateName(n) { ok -> if (ok) { name = n; onNameChanged(n); editName = false } } }) { Text(if (vm.saving) "Saving..." else "Save") } },
            dismissButton = { TextButton(onClick = { editName = false }) { Text("Cancel") } })
    }
    if (confirmLogout) AlertDialog(onDismissRequest = { confirmLogout = false }, title = { Text("Log out?") },
        confirmButton = { TextButton(onClick = { confirmLogout = false; onLogout() }, content = ComposableSingletonsMainActivity.logOutButtonText) },
        dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text("Cancel") } })
    if (confirmDelete) AlertDialog(onDismissRequest = { confirmDelete = false }, title = { Text("Delete your account?") },
        text = { Text("Your account is removed for good and you are signed out.") },
        confirmButton = { TextButton(onClick = { confirmDelete = false; vm.deleteAccount(onLogout) }) { Text("Delete", color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } })
    vm.deleteBlockedMessage?.let { msg -> AlertDialog(onDismissRequest = { vm.deleteBlockedMessage = null }, title = { Text("Can't delete account") }, text = { Text(msg) },
        confirmButton = { TextButton(onClick = { vm.deleteBlockedMessage = null }) { Text("OK") } }) }
}
