/*
 * PIN and biometric lock screens: the unlock screen, a setup flow that creates a PIN, confirms it
 * and may offer biometrics, and a change flow that checks the current PIN before taking a new one.
 * All three draw the shared PinPad. PinPad appends digits to a pin state owned by the caller and
 * launches the caller's suspend onEntered once four digits are in. Each caller decides what a full
 * entry means and resets or advances its own step state. The availability check and the prompt
 * both use the weak biometric class, so they agree on what counts as usable.
 */
package com.cyvetor.biziaapp

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.launch

/**
 * The dot row, the digit guard and the completion check in PinPad all use this value, so the PIN
 * holds exactly this many digits at the moment onEntered is launched.
 */
private const val PIN_LENGTH = 4

/**
 * True only when a weak-class biometric can be used right now. Any other status, such as no
 * hardware or nothing enrolled, counts as unavailable.
 */
private fun biometricAvailable(context: Context): Boolean =
    BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
        BiometricManager.BIOMETRIC_SUCCESS

/** Shows the system biometric prompt over the activity; onSuccess runs on the main thread. */
private fun showBiometricPrompt(context: Context, onSuccess: () -> Unit) {
    // BiometricPrompt needs a FragmentActivity host. From any other context no prompt appears,
    // onSuccess never runs, and the PIN pad is the only way in.
    val activity = context as? FragmentActivity ?: return
    // A negative button is required when only biometric authenticators are allowed; here it just
    // closes the prompt and returns to the PIN pad.
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Unlock")
        .setSubtitle("Confirm it's you")
        .setNegativeButtonText("Use PIN")
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        .build()
    // Only success is overridden, so errors, cancellation and failed attempts get the callback's
    // empty defaults and leave the screen as it is.
    BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
    }).authenticate(info)
}

/** PIN dots, the error line and a digit pad; onEntered runs once all digits are in. */
@Composable
private fun PinPad(
    prompt: String,
    pin: MutableState<String>,
    error: MutableState<String>,
    onEntered: suspend () -> Unit,
    modifier: Modifier = Modifier,
    footer: @Composable ColumnScope.() -> Unit = {},
) {
    val context = LocalContext.current
    // onEntered is a suspend function, so this scope lets a plain click handler launch it.
    val scope = rememberCoroutineScope()
    // Centred when it fits, scrollable on short screens.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.Lock, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(12.dp))
        Text(prompt, style = MaterialTheme.typography.titleLarge)
        Row(Modifier.padding(vertical = 20.dp)) {
            // Draws one dot per PIN position, filled for each digit already typed; for example,
            // pin "37" fills the first two of four dots.
            repeat(PIN_LENGTH) { i ->
                val filled = i < pin.value.length
                Box(
                    Modifier.padding(horizontal = 8.dp).size(14.dp).background(
                        if (filled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                        CircleShape,
                    )
                )
            }
        }
        // Composed even when empty, so the keypad does not shift when an error appears or clears.
        Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        // Each string is one keypad row, read character by character. A space leaves a blank 72 dp
        // cell and '<' becomes the delete key, which puts 0 in the middle under 8.
        for (row in listOf("123", "456", "789", " 0<")) {
            Row {
                for (key in row) {
                    Box(Modifier.size(72.dp), contentAlignment = Alignment.Center) {
                        // The delete key uses dropLast, which leaves an empty PIN empty, so
                        // pressing delete with no digits does nothing.
                        when (key) {
                            ' ' -> Unit
                            '<' -> IconButton(onClick = {
                                performHaptic(context, HapticType.LIGHT)
                                pin.value = pin.value.dropLast(1)
                            }) { Icon(Icons.AutoMirrored.Filled.Backspace, "Delete") }
                            else -> TextButton(onClick = {
                                if (pin.value.length < PIN_LENGTH) {
                                    performHaptic(context, HapticType.LIGHT)
                                    // Any new digit clears the last error, so a failure message
                                    // stays only until the user starts typing again.
                                    error.value = ""
                                    pin.value += key
                                    // onEntered is launched and not awaited, so the pad keeps
                                    // responding. Further digit taps are ignored by the length
                                    // guard until the caller shortens or clears pin.
                                    if (pin.value.length == PIN_LENGTH) scope.launch { onEntered() }
                                }
                            }) { Text(key.toString(), fontSize = 28.sp) }
                        }
                    }
                }
            }
        }
        // The caller's extra buttons go under the keypad, inside the same scrolling column.
        footer()
    } }
}

@Composable
fun LockScreen(onUnlock: () -> Unit, onSignOut: () -> Unit) {
    val context = LocalContext.current
    // These states are held here rather than inside PinPad so they can also be handed to
    // checkLockPin.
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Starts false, so the biometric button stays hidden until the check in the effect below has
    // run.
    var biometricOn by remember { mutableStateOf(false) }
    // The success haptic plays before onUnlock, and both run on the main thread through
    // showBiometricPrompt's executor.
    val promptBiometric = {
        showBiometricPrompt(context) { performHaptic(context, HapticType.SUCCESS); onUnlock() }
    }
    // Runs when the screen enters composition, not on recomposition, so the prompt opens by itself
    // at most once per showing; the button below can open it again.
    LaunchedEffect(Unit) {
        // Both the app setting and a usable biometric are needed; if either is missing the screen
        // is PIN only.
        biometricOn = isBiometricEnabled(context) && biometricAvailable(context)
        if (biometricOn) promptBiometric()
    }
    Surface(Modifier.fillMaxSize()) {
        // checkLockPin gets a lambda that passes any HapticType on to performHaptic, so
        // checkLockPin picks the feedback itself.
        PinPad("Enter your PIN", pin, error, onEntered = {
            checkLockPin(context, { performHaptic(context, it) }, onUnlock, pin, error)
        }) {
            if (biometricOn) {
                TextButton(onClick = promptBiometric) {
                    Icon(Icons.Default.Fingerprint, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Use biometrics")
                }
            }
            // Sign out is always shown, so the user can leave this screen without the PIN.
            TextButton(onClick = onSignOut) { Text("Sign out") }
        }
    }
}

/** A PIN step of the setup and change flows, with a back arrow that cancels the flow. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PinFlowStep(
    title: String,
    prompt: String,
    pin: MutableState<String>,
    error: MutableState<String>,
    onCancel: () -> Unit,
    onEntered: suspend () -> Unit,
) {
    // The Scaffold padding goes to PinPad, so the keypad sits below the top bar instead of under
    // it.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = { IconButton(onClick = onCancel) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
        )
    }) { padding ->
        PinPad(prompt, pin, error, onEntered, Modifier.padding(padding))
    }
}

@Composable
fun PinSetupScreen(onComplete: () -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val enableBiometric = remember { mutableStateOf(false) }
    // Checked once, when the screen is first composed; a biometric enrolled while the screen is
    // open is not seen until the screen is recreated.
    val canBiometric = remember { biometricAvailable(context) }
    // 1: enter, 2: confirm, 3: biometric offer
    var step by remember { mutableStateOf(1) }
    // Used by the no-biometric path and by both dialog buttons. In the Enable case,
    // enableBiometric is already true before finish runs.
    val finish: suspend () -> Unit = {
        performHaptic(context, HapticType.SUCCESS)
        finishPinSetup(context, canBiometric, onComplete, pin, enableBiometric)
    }
    // Step 3 falls into the else branch, so the confirm pad stays composed behind the biometric
    // dialog.
    if (step == 1) {
        // The first entry is stored without any check; it is compared only when the second entry
        // completes.
        PinFlowStep("Set up PIN", "Create a PIN", pin, error, onCancel) { step = 2 }
    } else {
        PinFlowStep("Set up PIN", "Confirm your PIN", confirm, error, onCancel) {
            // For example, 1234 then 1243 fails: both entries are cleared and the flow returns to
            // step 1 with the error shown.
            if (confirm.value == pin.value) {
                // finish is called directly because onEntered already runs inside a coroutine.
                if (canBiometric) step = 3 else finish()
            } else {
                performHaptic(context, HapticType.ERROR)
                error.value = "PINs do not match"
                pin.value = ""
                confirm.value = ""
                step = 1
            }
        }
    }
    if (step == 3) {
        // onDismissRequest does nothing, so tapping outside or pressing Back leaves the dialog
        // open; the user must choose one of the two buttons.
        AlertDialog(
            onDismissRequest = {},
            icon = { Icon(Icons.Default.Fingerprint, null) },
            title = { Text("Biometric unlock") },
            text = { Text("Also unlock the app with your fingerprint or face?") },
            confirmButton = {
                TextButton(onClick = { enableBiometric.value = true; scope.launch { finish() } }) { Text("Enable") }
            },
            dismissButton = { TextButton(onClick = { scope.launch { finish() } }) { Text("Not now") } },
        )
    }
}

@Composable
fun ChangePinScreen(onComplete: () -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    val oldPin = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // 1: current PIN, 2: new PIN, 3: confirm (checkOldPin moves 1 -> 2)
    val step = remember { mutableStateOf(1) }
    when (step.value) {
        1 -> PinFlowStep("Change PIN", "Enter current PIN", oldPin, error, onCancel) {
            checkOldPin(context, { performHaptic(context, it) }, oldPin, step, error)
        }
        // The new PIN is taken without comparing it to the old one; only the confirmation step
        // checks it.
        2 -> PinFlowStep("Change PIN", "Enter new PIN", newPin, error, onCancel) { step.value = 3 }
        else -> PinFlowStep("Change PIN", "Confirm new PIN", confirm, error, onCancel) {
            // On a mismatch only the new PIN and its confirmation are cleared and the flow returns
            // to step 2, so the current PIN is not asked for again.
            if (confirm.value == newPin.value) {
                performHaptic(context, HapticType.SUCCESS)
                // Only newPin is passed on; the current PIN was already handled by checkOldPin in
                // step 1.
                finishPinChange(context, onComplete, newPin)
            } else {
                performHaptic(context, HapticType.ERROR)
                error.value = "PINs do not match"
                newPin.value = ""
                confirm.value = ""
                step.value = 2
            }
        }
    }
}
