package com.cyvetor.biziaapp

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel

// PLACEHOLDER until its issue is done: replaced by the real code.
@Composable fun ReportsCloudScreen(openDrawer: () -> Unit, bell: @Composable () -> Unit, vm: ReportsViewModel) { Text("Reports") }
fun groupSlowMovers(rows: List<SlowMoverRow>, productsBySku: Map<String, ProductCloud>): List<SlowCategoryGroup> = emptyList()
fun periodLabel(period: ReportPeriod, from: String, to: String): String = period.label
suspend fun downloadBitmap(url: String?): android.graphics.Bitmap? = null
