package com.cyvetor.biziaapp

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel

import androidx.compose.runtime.MutableState
import kotlinx.serialization.Serializable
// PLACEHOLDER until its issue is done: replaced by the real code.
@Serializable data class StaffProfile(val id: String = "")
@Composable fun staffCardContent6(profile: StaffProfile, vm: SettingsViewModel, approving: MutableState<Boolean>) {}
@Composable fun staffCardContent8(profile: StaffProfile, isCurrentUser: Boolean) {}
@Composable fun staffCardContent10(profile: StaffProfile, reactivating: MutableState<Boolean>) {}
suspend fun uploadShopLogo(context: Context, shopId: String, uri: Uri): String? = null
@Composable fun SettingsCloudScreen(currentUserId: String, role: String, openDrawer: () -> Unit, bell: @Composable () -> Unit, vm: SettingsViewModel) { Text("Settings") }
@Composable fun ProfileScreen(fullName: String, role: String, openDrawer: () -> Unit, onLogout: () -> Unit) { Text("Profile") }
