package com.cyvetor.biziaapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val welcomeSlides = listOf(
    WelcomeSlide(Icons.Default.Storefront, "Welcome",
        "Bizia keeps your shop's stock, sales, money and orders in one place, shared with your team."),
    WelcomeSlide(Icons.Default.Inventory2, "Know your stock",
        "Add each style with its colours and sizes, restock in a tap and see what is running low."),
    WelcomeSlide(Icons.Default.PointOfSale, "Record every sale",
        "Sell in a few taps: stock goes down on its own, and a mistaken sale can be voided."),
    WelcomeSlide(Icons.Default.Receipt, "Expenses and invoices",
        "Log what you spend, bill customers with invoices, take deposits and share them as PDF."),
    WelcomeSlide(Icons.Default.ContentCut, "Custom orders",
        "Keep tailoring orders with measurements, payments and collection dates."),
    WelcomeSlide(Icons.Default.BarChart, "Dashboard and reports",
        "Compare your figures with the last period, find top sellers and slow movers, and read your profit and loss."),
    WelcomeSlide(Icons.Default.Groups, "Your team, your rules",
        "Staff join with your shop's code. You approve them and choose each one's role: Admin, CEO, Manager or Assistant."),
)

/** The intro slides: on first run before sign-in, and again from the drawer's "How It Works" (firstRun = false). */
@Composable
fun WelcomeScreen(onComplete: () -> Unit, firstRun: Boolean = true) {
    val pager = rememberPagerState { welcomeSlides.size }
    val scope = rememberCoroutineScope()
    val last = pager.currentPage == welcomeSlides.lastIndex
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth().height(48.dp), horizontalArrangement = Arrangement.End) {
            if (!last) TextButton(onClick = onComplete) { Text("Skip") }
        }
        HorizontalPager(pager, Modifier.weight(1f)) { i ->
            val slide = welcomeSlides[i]
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(120.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape), contentAlignment = Alignment.Center) {
                    Icon(slide.icon, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
                }
                Spacer(Modifier.height(32.dp))
                Text(slide.title, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                Text(slide.body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            }
        }
        Row(Modifier.padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            repeat(welcomeSlides.size) { i ->
                val on = i == pager.currentPage
                Box(Modifier.padding(4.dp).size(if (on) 10.dp else 8.dp)
                    .background(if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, CircleShape))
            }
        }
        Button(
            onClick = { if (last) onComplete() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (!last) "Next" else if (firstRun) "Get Started" else "Done") }
    }
}

/** The steps ahead, above the create (owner) and join (staff) forms. */
@Composable
fun GettingStartedCard(isOwner: Boolean) {
    val steps = if (isOwner) listOf(
        "Name your business below.",
        "Share the join code you get with your staff.",
        "Approve them in Settings and give each a role.",
    ) else listOf(
        "Ask your admin for your shop's join code.",
        "Enter it below to send your request.",
        "Start once an admin approves you.",
    )
    Card(
        Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(if (isOwner) "Set up your business" else "Join your team", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            steps.forEachIndexed { i, s ->
                Spacer(Modifier.height(6.dp))
                Text("${i + 1}. $s", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** The role as the drawer's profile row shows it. */
fun roleLabel(role: String): String = when (role) {
    "ADMIN" -> "Admin"
    "CEO" -> "CEO"
    "MANAGER" -> "Manager"
    "ASSISTANT" -> "Assistant"
    else -> role
}
