package com.cyvetor.biziaapp

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel

// PLACEHOLDER until its issue is done: replaced by the real code.
@Composable fun DashboardCloudScreen(openDrawer: () -> Unit, bell: @Composable () -> Unit, vm: DashboardViewModel) { Text("Home") }
fun dashRanges(period: DashPeriod, from: String, to: String): List<String> = listOf("", "", "", "")
fun dashboardCacheKey(period: DashPeriod): String = "dashboard_" + period.name
fun groupTopSellers(tops: List<TopSellerRow>, productsById: Map<String, ProductCloud>, productsBySku: Map<String, ProductCloud>, sortMode: TopSortMode = TopSortMode.REVENUE): List<TopCategoryGroup> = emptyList()
