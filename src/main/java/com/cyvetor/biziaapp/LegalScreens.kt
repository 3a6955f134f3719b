package com.cyvetor.biziaapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These constants are interpolated into both documents. Changing one here updates every place it
 * appears in the Privacy Policy and the Terms at the same time.
 */
const val LEGAL_LAST_UPDATED = "20 September 2026"
const val LEGAL_SUPPORT_EMAIL = "support@help-desk.example"
const val LEGAL_GOVERNING_LAW = "Kenya"

/**
 * The first entry has an empty heading and renders as an untitled lead paragraph. The section
 * numbers are literal text inside the headings, so inserting or reordering sections means
 * renumbering the later headings by hand. A new list is built on every call.
 */
fun privacyPolicySections(): List<LegalSection> = listOf(
    LegalSection(
        "",
        "Bizia (\"the App\", \"we\", \"us\") is a business management app that helps shop owners and their staff manage inventory, sales, custom orders, expenses, invoices, and reports in one place. This Privacy Policy explains what information we collect, how we use it, and the choices you have. Last updated: $LEGAL_LAST_UPDATED."
    ),
    LegalSection(
        "1. Information We Collect",
        "Account information: full name, email address, and password. Your password is handled by our authentication provider, Supabase — we never see or store it in plain text.\n\nBusiness & shop information: your shop name and logo, and the staff you invite along with their role (Admin/CEO, Manager, Assistant) and account status.\n\nBusiness records you enter: product/inventory details and photos, sales records, custom order and customer details (including customer name, phone number, and garment measurements you record for fitting purposes), expense records, invoices, and the reports generated from this data.\n\nDevice & usage data: your network connectivity status (used only to show cached data while offline), camera access (only when you choose to attach a product photo), and app security preferences such as your App Lock PIN (stored as a hash) and biometric-unlock toggle — these stay on your device and are never sent to our servers."
    ),
    LegalSection(
        "2. What We Don't Collect",
        "We do not access your contacts, location, SMS, or call data. We do not process payment card details — payment method fields (e.g. \"M-Pesa\", \"Cash\") are labels you enter for your own records, not a payment integration. We do not use advertising or tracking SDKs, and we do not sell your data."
    ),
    LegalSection(
        "3. How We Use Your Information",
        "We use the information above to create and secure your account, provide the App's core features, sync your data across devices and keep an offline cache for when you lose connectivity, communicate with you about your account (e.g. password reset codes, in-app notifications), and maintain and improve the App."
    ),
    LegalSection(
        "4. How Your Information Is Shared",
        "Within your shop: data entered by you or your staff is visible to other members of the same shop according to their role — for example, financial totals can be hidden from Assistant-level staff.\n\nService providers: we use Supabase, our backend and database provider, to store and process data on our behalf. We do not sell or rent your personal information to third parties for marketing purposes.\n\nLegal requirements: we may disclose information if required by law, or to protect the rights, safety, and property of Bizia, our users, or others."
    ),
    LegalSection(
        "5. Data Storage & Security",
        "Your data is stored on Supabase's cloud infrastructure and transmitted over encrypted (HTTPS) connections. A local, offline cache of recent data is kept on your device so the App remains usable without an internet connection. If you enable App Lock, your PIN (hashed) and biometric preference are stored only on your device. If you choose to save your password during sign-in, it is stored by your device's own credential manager (e.g. Google Password Manager) — Bizia does not store your password."
    ),
    LegalSection(
        "6. Data Retention",
        "We retain your account and business data for as long as your account is active. If you delete your account, we will delete or anonymize your personal data within a reasonable period, except where we are required to retain it by law."
    ),
    LegalSection(
        "7. Your Rights",
        "Depending on your location, you may have the right to access the personal data we hold about you, correct inaccurate data, request deletion of your account and data, or export your data. To exercise these rights, contact us at $LEGAL_SUPPORT_EMAIL."
    ),
    LegalSection(
        "8. Children's Privacy",
        "Bizia is intended for business owners and staff and is not directed at children under 18. We do not knowingly collect data from children."
    ),
    LegalSection(
        "9. Changes to This Policy",
        "We may update this Privacy Policy from time to time. We will notify you of material changes within the App. Continuing to use the App after a change means you accept the revised policy."
    ),
    LegalSection(
        "10. Contact Us",
        "If you have questions about this Privacy Policy, contact us at $LEGAL_SUPPORT_EMAIL."
    )
)

/**
 * These follow the same rules as privacyPolicySections. The empty-heading entry is the lead
 * paragraph, and the heading numbers from "1." through "12." must be kept in sequence by hand.
 */
fun termsSections(): List<LegalSection> = listOf(
    LegalSection(
        "",
        "These Terms and Conditions (\"Terms\") govern your access to and use of Bizia (the \"App\"), a business management tool for inventory, sales, custom orders, expenses, invoices, and reporting. By creating an account or using the App, you agree to these Terms. Last updated: $LEGAL_LAST_UPDATED."
    ),
    LegalSection(
        "1. Eligibility",
        "You must be at least 18 years old, or the age of legal majority in your jurisdiction, and able to form a binding contract, to create an account and use the App on behalf of a business."
    ),
    LegalSection(
        "2. Your Account",
        "You are responsible for the accuracy of the information you provide and for keeping your login credentials secure. You are responsible for all activity under your account, including actions taken by staff you invite to your shop. If you believe your account has been compromised, contact us immediately at $LEGAL_SUPPORT_EMAIL."
    ),
    LegalSection(
        "3. Shop Owners & Staff Roles",
        "The person who creates a shop is its owner/administrator and controls staff access via roles (Admin/CEO, Manager, Assistant). Owners are responsible for the staff they invite and the permissions they grant. Removing a staff member's access is the owner's responsibility; Bizia is not responsible for actions taken by staff before their access is revoked."
    ),
    LegalSection(
        "4. Acceptable Use",
        "You agree not to use the App for any unlawful purpose, attempt to access another shop's data without authorization, reverse-engineer, decompile, or interfere with the App's operation or security features, or upload content you do not have the right to upload (for example, customer photos without consent)."
    ),
    LegalSection(
        "5. Your Business Data",
        "You retain ownership of the business data you enter into the App — inventory, sales, customer, financial, and other records. You are solely responsible for the accuracy of your business records, including sales, pricing, and financial figures. Bizia acts as a processor/host for this data and does not use it for any purpose other than providing and improving the App, as described in the Privacy Policy."
    ),
    LegalSection(
        "6. Availability & Changes",
        "We aim to keep the App available but do not guarantee uninterrupted or error-free service. We may update, modify, or discontinue features at any time, with reasonable notice where practical. The App currently has no paid subscription; if we introduce paid plans in the future, we will notify you and update these Terms."
    ),
    LegalSection(
        "7. Disclaimer of Warranties",
        "The App is provided \"as is\" and \"as available,\" without warranties of any kind, express or implied. We do not warrant that the App will be error-free, secure, or uninterrupted."
    ),
    LegalSection(
        "8. Limitation of Liability",
        "To the maximum extent permitted by law, Bizia and its developers are not liable for indirect, incidental, or consequential damages, or for loss of business data, profits, or revenue arising from your use of the App. Nothing in these Terms limits liability that cannot be excluded by law."
    ),
    LegalSection(
        "9. Termination",
        "You may stop using the App and request account deletion at any time. We may suspend or terminate accounts that violate these Terms or that we reasonably believe pose a security risk to other users."
    ),
    LegalSection(
        "10. Governing Law",
        "These Terms are governed by the laws of $LEGAL_GOVERNING_LAW, without regard to conflict-of-law principles."
    ),
    LegalSection(
        "11. Changes to These Terms",
        "We may update these Terms from time to time. Material changes will be communicated within the App. Continuing to use the App after a change means you accept the revised Terms."
    ),
    LegalSection("12. Contact Us", "Questions about these Terms can be sent to $LEGAL_SUPPORT_EMAIL.")
)

/**
 * TopAppBar is marked experimental in Material3, so the opt-in is needed for this file to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegalDocumentScreen(title: String, sections: List<LegalSection>, onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            )
        }
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Sections are laid out in a plain loop inside one scrolling Column, so every section
            // is composed at once. Their order on screen is the list order.
            for (section in sections) {
                // The 4.dp inner spacing keeps a heading close to its own body. The outer 16.dp
                // spacing separates one section from the next.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    // An empty heading marks an intro paragraph: only its body is drawn, with no
                    // blank bold line above it. The first section of both documents depends on
                    // this.
                    if (section.heading.isNotEmpty()) {
                        Text(
                            section.heading,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 15.sp
                        )
                    }
                    // fillMaxWidth makes long bodies wrap at the column width. The 19.sp line
                    // height gives the 13.sp text some room between lines.
                    Text(section.body, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * The section list is rebuilt each time this screen recomposes. The title shown in the top bar is
 * fixed here, not taken from the sections.
 */
@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) = LegalDocumentScreen("Privacy Policy", privacyPolicySections(), onBack)

@Composable
fun TermsScreen(onBack: () -> Unit) = LegalDocumentScreen("Terms & Conditions", termsSections(), onBack)
