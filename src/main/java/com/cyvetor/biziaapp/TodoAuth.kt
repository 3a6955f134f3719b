package com.cyvetor.biziaapp

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel

// PLACEHOLDER until its issue is done: replaced by the real code.
@Composable fun WelcomeScreen(onComplete: () -> Unit, firstRun: Boolean = true) { Text("Welcome") }
@Composable fun SupabaseAuthScreen(model: SupabaseAuthViewModel) { Text("Sign in") }
@Composable fun GettingStartedCard(isOwner: Boolean) {}
fun roleLabel(role: String): String = role
