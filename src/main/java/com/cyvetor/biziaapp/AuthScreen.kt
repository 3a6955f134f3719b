package com.cyvetor.biziaapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Sign in, sign up, the e-mailed code after sign-up (or after signing in unconfirmed) and the
 * password reset. A successful sign-in moves BiziaRoot on to the shop gate by itself.
 */
@Composable
fun SupabaseAuthScreen(model: SupabaseAuthViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // "signin", "signup" or "forgot"; legal is "privacy" or "terms" while one is open.
    var mode by rememberSaveable { mutableStateOf("signin") }
    var legal by rememberSaveable { mutableStateOf<String?>(null) }
    var fullName by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var codeSent by rememberSaveable { mutableStateOf(false) }
    var info by rememberSaveable { mutableStateOf("") }
    fun go(m: String) { mode = m; code = ""; codeSent = false; info = ""; model.errorMessage = "" }
    // Saved in the ViewModel's scope: this screen leaves the composition as soon as the session starts.
    fun saveLogin() { val e = email; val p = password; model.viewModelScope.launch { saveLoginCredential(context, e, p) } }
    val verifying = model.needsEmailVerification

    BackHandler(legal != null || verifying || mode != "signin") {
        when {
            legal != null -> legal = null
            verifying -> { model.cancelSignupVerification(); code = ""; info = "" }
            else -> go("signin")
        }
    }
    if (legal != null) {
        if (legal == "privacy") PrivacyPolicyScreen { legal = null } else TermsScreen { legal = null }
        return
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        if (verifying || mode == "forgot") {
            IconButton(onClick = {
                if (verifying) { model.cancelSignupVerification(); code = ""; info = "" } else go("signin")
            }) { ComposableSingletonsLegalScreens.backIcon() }
        }
        val (title, subtitle) = when {
            verifying -> "Check your email" to "Enter the 6-digit code we sent to ${model.pendingVerifyEmail}."
            mode == "signup" -> "Create your account" to "Set up your login, then create or join a business."
            mode == "forgot" && codeSent -> "Reset your password" to "Enter the code we sent to ${email.trim()} and choose a new password."
            mode == "forgot" -> "Reset your password" to "Enter your email and we'll send you a code."
            else -> "Bizia" to "Sign in to your shop"
        }
        Text(title, color = MaterialTheme.colorScheme.primary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))
        val busy = model.busy
        when {
            verifying -> {
                AuthField(code, { code = it }, "Code", KeyboardType.Number)
                Spacer(Modifier.height(16.dp))
                Button(onClick = { model.confirmSignup(code) { if (it && password.isNotBlank()) saveLogin() } },
                    enabled = !busy && code.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Checking..." else "Confirm") }
                TextButton(onClick = { info = ""; model.resendSignupCode { if (it) info = "A new code is on its way." } },
                    enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Resend code") }
                TextButton(onClick = { model.cancelSignupVerification(); code = ""; info = "" },
                    modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
            }
            mode == "forgot" -> {
                if (!codeSent) {
                    AuthField(email, { email = it }, "Email", KeyboardType.Email)
                } else {
                    AuthField(code, { code = it }, "Code", KeyboardType.Number)
                    Spacer(Modifier.height(8.dp))
                    AuthField(password, { password = it }, "New password", KeyboardType.Password)
                }
                Spacer(Modifier.height(16.dp))
                if (!codeSent) {
                    Button(onClick = { model.sendResetCode(email) { codeSent = it } }, enabled = !busy && email.isNotBlank(),
                        modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Sending..." else "Send Code") }
                } else {
                    // A valid code signs the user in with the new password, so BiziaRoot moves on.
                    Button(onClick = { model.confirmReset(email, code, password) { if (it) saveLogin() } },
                        enabled = !busy && code.isNotBlank() && password.isNotBlank(),
                        modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Saving..." else "Reset Password") }
                    TextButton(onClick = { info = ""; model.sendResetCode(email) { if (it) info = "A new code is on its way." } },
                        enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Resend code") }
                }
            }
            mode == "signup" -> {
                AuthField(fullName, { fullName = it }, "Full name")
                Spacer(Modifier.height(8.dp))
                AuthField(email, { email = it }, "Email", KeyboardType.Email)
                Spacer(Modifier.height(8.dp))
                AuthField(password, { password = it }, "Password", KeyboardType.Password)
                Spacer(Modifier.height(8.dp))
                Row {
                    TextButton(onClick = { legal = "privacy" }) { Text("Privacy Policy") }
                    TextButton(onClick = { legal = "terms" }) { Text("Terms & Conditions") }
                }
                Spacer(Modifier.height(8.dp))
                Button(onClick = { model.signUp(fullName, email, password) },
                    enabled = !busy && fullName.isNotBlank() && email.isNotBlank() && password.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Creating account..." else "Create Account") }
                TextButton(onClick = { go("signin") }, modifier = Modifier.fillMaxWidth()) { Text("Already have an account? Sign in") }
            }
            else -> {
                AuthField(email, { email = it }, "Email", KeyboardType.Email)
                Spacer(Modifier.height(8.dp))
                AuthField(password, { password = it }, "Password", KeyboardType.Password)
                TextButton(onClick = { go("forgot") }) { Text("Forgot password?") }
                Spacer(Modifier.height(8.dp))
                Button(onClick = { model.signIn(email, password) { if (it) saveLogin() } },
                    enabled = !busy && email.isNotBlank() && password.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Signing in..." else "Sign In") }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = {
                    scope.launch {
                        val saved = getSavedLoginCredential(context)
                        if (saved == null) info = "No saved login on this device."
                        else { email = saved.first; password = saved.second; info = ""; model.signIn(saved.first, saved.second) }
                    }
                }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Use saved login") }
                TextButton(onClick = { go("signup") }, modifier = Modifier.fillMaxWidth()) { Text("New here? Create an account") }
            }
        }
        if (model.errorMessage.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(model.errorMessage, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        if (info.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(info, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
        }
    }
}

@Composable
private fun AuthField(value: String, onChange: (String) -> Unit, label: String, type: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = type),
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None)
}
