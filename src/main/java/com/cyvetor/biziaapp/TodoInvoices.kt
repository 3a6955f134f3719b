package com.cyvetor.biziaapp

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel

// PLACEHOLDER until its issue is done: replaced by the real code.
@Composable fun InvoicesCloudScreen(openDrawer: () -> Unit, bell: @Composable () -> Unit, vm: InvoicesViewModel) { Text("Invoices") }
@Composable fun InvoiceCard(inv: InvoiceCloud, onClick: () -> Unit) {}
