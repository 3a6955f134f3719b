package com.cyvetor.biziaapp

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel

// PLACEHOLDER until its issue is done: replaced by the real code.
@Composable fun SalesCloudScreen(role: String, openDrawer: () -> Unit, bell: @Composable () -> Unit, vm: SalesViewModel) { Text("Sales") }
@Composable fun SaleCloudCard(sale: SaleCloud, imageUrl: String?, onVoid: () -> Unit) {}
fun salesRange(period: SalesPeriod, from: String, to: String): Pair<String, String> = "" to ""
fun salesCacheKey(period: SalesPeriod): String = "sales_" + period.name
