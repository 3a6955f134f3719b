package com.cyvetor.biziaapp

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel

// PLACEHOLDER until its issue is done: replaced by the real code.
@Composable fun LockScreen(onUnlock: () -> Unit, onSignOut: () -> Unit) { Text("Locked") }
@Composable fun PinSetupScreen(onComplete: () -> Unit, onCancel: () -> Unit) { Text("Set PIN") }
@Composable fun ChangePinScreen(onComplete: () -> Unit, onCancel: () -> Unit) { Text("Change PIN") }
