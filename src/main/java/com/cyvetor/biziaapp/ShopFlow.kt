/*
 * Onboarding screens shown after sign-in, plus helpers for user-facing error text and for retrying
 * network calls. CreateOrJoinScreen keeps a local three-state choice and reads vm.createdCode,
 * vm.busy and vm.message to pick one of three views: the join code, the role picker or the
 * create/join form. The form buttons call vm.createShop or vm.joinShop, while Continue and Check
 * Again call vm.loadProfile. friendlyError turns an exception into one short sentence, using known
 * Supabase auth types and codes first and falling back to keyword matching on the message.
 * withRetry reruns a suspending block with doubling delays, but rethrows at once when the message
 * looks like an auth or permission failure.
 */
package com.cyvetor.biziaapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.jan.supabase.auth.exception.AuthErrorCode
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.auth.exception.AuthSessionMissingException
import io.github.jan.supabase.auth.exception.AuthWeakPasswordException
import io.github.jan.supabase.exceptions.HttpRequestException

@Composable
fun CreateOrJoinScreen(vm: ShopViewModel, onLogout: () -> Unit = {}) {
    // The nullable Boolean gives three states, and null means the user has not picked a role yet,
    // so the picker is shown.
    var choice by remember { mutableStateOf<Boolean?>(null) } // true = create, false = join
    // The effect is keyed on choice, so it runs on first composition and again on every change of
    // choice. This clears an error left over from the other path.
    LaunchedEffect(choice) { vm.message = "" }
    // Both fields are remembered at this level rather than inside a branch, so typed text survives
    // going Back and picking a role again.
    var createName by remember { mutableStateOf("") }
    var joinCode by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // The value is copied into a local val so Kotlin can smart-cast it to non-null for
        // Text(created). A property read through vm cannot be smart-cast.
        val created = vm.createdCode
        // A non-null created code takes precedence over choice, so this view shows whatever role
        // step the user was on.
        if (created != null) {
            // Celebration / join code screen after creating a business.
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Business created", color = MaterialTheme.colorScheme.primary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Text("This is your join code. Share it with your staff so they can join.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                Spacer(Modifier.height(24.dp))
                Text(created, color = MaterialTheme.colorScheme.primary, fontSize = 36.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("You can find it again in Settings.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Spacer(Modifier.height(36.dp))
                // The button does not clear createdCode itself; leaving this view depends on what
                // loadProfile changes in the view model.
                Button(onClick = { vm.loadProfile() }, Modifier.fillMaxWidth()) { Text("Continue") }
            }
        } else if (choice == null) {
            // Step 1 screen — role picker
            Text("Welcome to Bizia", color = MaterialTheme.colorScheme.primary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("One last step. Which of these are you?",
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(32.dp))
            Card(
                modifier = Modifier.fillMaxWidth().clickable { choice = true },
                shape = RoundedCornerShape(12.dp),
            ) {
                Column(Modifier.padding(20.dp)) {
                    Text("I run a business", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("I'm the owner or admin. I want to set up a shop and add staff.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            Card(
                modifier = Modifier.fillMaxWidth().clickable { choice = false },
                shape = RoundedCornerShape(12.dp),
            ) {
                Column(Modifier.padding(20.dp)) {
                    Text("I work for a business", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("My admin has given me a join code. I need to enter it to join.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(24.dp))
            // onLogout defaults to an empty lambda, so this button does nothing unless the caller
            // supplies a handler.
            TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
                Text("Use a different account",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // Step 2 screen — role-specific form
            TextButton(onClick = { choice = null; vm.message = "" }) {
                Text("← Back")
            }
            Spacer(Modifier.height(8.dp))
            // true selects the create-business variant of the card, matching the choice == true
            // branch below.
            GettingStartedCard(choice == true)
            Spacer(Modifier.height(24.dp))
            if (choice == true) {
                OutlinedTextField(createName, { createName = it },
                    label = { Text("Business name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(16.dp))
                // isNotBlank already ignores whitespace, so the trimmed name sent is never empty.
                // For example, "  Acme " is sent as "Acme". The busy check also stops a second
                // create while one is running.
                Button(onClick = { vm.createShop(createName.trim()) }, enabled = !vm.busy && createName.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()) { Text(if (vm.busy) "Creating..." else "Create Business") }
            } else {
                // Each keystroke is uppercased, so the stored code is always upper case: typing
                // "ab12" stores "AB12". It is trimmed only when sent.
                OutlinedTextField(joinCode, { joinCode = it.uppercase() },
                    label = { Text("Join code") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(16.dp))
                Button(onClick = { vm.joinShop(joinCode.trim()) }, enabled = !vm.busy && joinCode.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()) { Text(if (vm.busy) "Joining..." else "Join Business") }
            }
            // One shared vm.message serves both forms and is always drawn in the error colour.
            if (vm.message.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(vm.message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        }
    }
}

@Composable
fun PendingApprovalScreen(vm: ShopViewModel, onLogout: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Waiting for approval", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("You've requested to join the shop. An Admin needs to approve your account before you can start.",
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))
        // There is no busy guard here, so repeated taps each trigger another loadProfile.
        Button(onClick = { vm.loadProfile() }) { Text("Check Again") }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onLogout) { Text("Log Out") }
    }
}

@Composable
fun ShopLoadingScreen() {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator()
    }
}

// Maps raw exceptions to messages a non-technical user would possibly understand.
// Always returns a single short sentence (no "software nonsense").
fun friendlyError(e: Exception): String {
    // A when statement takes the first matching branch, so the two specific auth exception types
    // are tested before the broader AuthRestException branch.
    return when (e) {
        is AuthWeakPasswordException ->
            "That password is too weak. Use at least 6 characters, mixing letters and numbers."
        is AuthSessionMissingException ->
            "Your session has expired. Please log in again."
        is AuthRestException -> when (e.errorCode) {
            // Each listed code maps to a fixed sentence. Any AuthRestException code not listed
            // falls through to the keyword matching in genericFriendlyMessage.
            AuthErrorCode.WeakPassword ->
                "That password is too weak. Use at least 6 characters, mixing letters and numbers."
            AuthErrorCode.UserAlreadyExists,
            AuthErrorCode.EmailExists ->
                "An account with this email already exists. Try logging in instead."
            AuthErrorCode.InvalidCredentials ->
                "Invalid email or password."
            AuthErrorCode.UserNotFound ->
                "No account found with that email."
            AuthErrorCode.EmailNotConfirmed ->
                "Please confirm your email first. Check your inbox for the code we sent you."
            AuthErrorCode.OtpExpired ->
                "That code has expired or is invalid. Request a new one."
            AuthErrorCode.OverRequestRateLimit,
            AuthErrorCode.OverEmailSendRateLimit,
            AuthErrorCode.OverSmsSendRateLimit ->
                "Too many attempts. Please wait a bit and try again."
            AuthErrorCode.UserBanned ->
                "This account has been disabled. Contact support for help."
            AuthErrorCode.CaptchaFailed ->
                "Verification failed. Please try again."
            AuthErrorCode.SignupDisabled,
            AuthErrorCode.EmailProviderDisabled ->
                "Sign-ups are currently unavailable. Please try again later."
            AuthErrorCode.ValidationFailed ->
                "Please enter a valid email address and password."
            else -> genericFriendlyMessage(e)
        }
        is HttpRequestException ->
            "Can't reach the server. Check your internet connection and try again."
        else -> genericFriendlyMessage(e)
    }
}

private fun genericFriendlyMessage(e: Exception): String {
    // A null message becomes empty, which contains no keyword and so yields the final catch-all
    // sentence. Lowercasing makes each keyword test case-insensitive.
    val msg = (e.message ?: "").lowercase()
    // Checks run top to bottom and the first hit wins. For example, "Request timeout: 401"
    // contains "timeout" and reports a connection problem, not an expired session.
    return when {
        "unable to resolve host" in msg || "failed to connect" in msg ||
            "timeout" in msg || "network" in msg ->
            "Can't reach the server. Check your internet connection and try again."
        "jwt" in msg || "expired" in msg || "401" in msg ->
            "Your session has expired. Please log in again."
        "already registered" in msg || "already exists" in msg ->
            "An account with this email already exists. Try logging in instead."
        "invalid login" in msg || "invalid credentials" in msg ->
            "Invalid email or password."
        "empty" in msg || "not found" in msg ->
            "That information could not be found."
        else ->
            "Something went wrong. Please try again."
    }
}

// Retry a suspending query with exponential backoff.
suspend fun <T> withRetry(
    attempts: Int = 3,
    initialDelayMs: Long = 400L,
    block: suspend () -> T,
): T {
    // With the defaults, the first failure waits 400 ms and the second waits 800 ms. The third
    // failure rethrows with no wait, so at most 1200 ms is spent sleeping.
    var delay = initialDelayMs
    var lastError: Exception? = null
    // repeat is inline, so the return inside the lambda returns from withRetry itself on the first
    // success.
    repeat(attempts) { i ->
        try {
            return block()
        } catch (e: Exception) {
            lastError = e
            // Don't retry auth errors — they won't fix themselves
            val msg = (e.message ?: "").lowercase()
            // These substring tests are not the same list as in genericFriendlyMessage. A message
            // containing "permission" or "denied" is rethrown at once, with no further attempts.
            if ("jwt" in msg || "401" in msg || "permission" in msg || "denied" in msg) throw e
            // Skipping the delay after the final attempt avoids sleeping before an error that will
            // be thrown anyway.
            if (i < attempts - 1) {
                kotlinx.coroutines.delay(delay)
                delay *= 2
            }
        }
    }
    // lastError is null only when attempts is zero or negative, because then repeat never runs the
    // block. In that case a plain "Request failed" exception is thrown.
    throw lastError ?: Exception("Request failed")
}
