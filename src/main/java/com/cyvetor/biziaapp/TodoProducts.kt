package com.cyvetor.biziaapp

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel

// PLACEHOLDER until its issue is done: replaced by the real code.
class StyleGroup
@Composable fun StyleCard(style: StyleGroup, onClick: () -> Unit) {}
suspend fun uploadProductPhoto(context: Context, shopId: String, design: String, color: String, uri: Uri): String? = null
@Composable fun ProductsCloudScreen(shopId: String, role: String, openDrawer: () -> Unit, bell: @Composable () -> Unit, vm: ProductsViewModel) { Text("Inventory") }
