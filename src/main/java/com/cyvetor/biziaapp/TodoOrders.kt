package com.cyvetor.biziaapp

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel

// PLACEHOLDER until its issue is done: replaced by the real code.
@Composable fun CustomOrdersCloudScreen(shopId: String, role: String, openDrawer: () -> Unit, bell: @Composable () -> Unit, vm: CustomOrdersViewModel) { Text("Custom Orders") }
@Composable fun CustomOrderCard(order: CustomOrderCloud, canSeeFinancials: Boolean, onClick: () -> Unit) {}
