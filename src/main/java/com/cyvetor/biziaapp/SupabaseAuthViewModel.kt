package com.cyvetor.biziaapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.exception.AuthErrorCode
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Autenticación contra Supabase Auth: expone el estado de la sesión, un contador de
 * logins y el estado de los formularios (error, ocupado y verificación de email pendiente).
 */
class SupabaseAuthViewModel : ViewModel() {

    /**
     * Stays LOADING until sessionStatus emits for the first time.
     */
    private val _status = MutableStateFlow(AuthStatus.LOADING)
    val status: StateFlow<AuthStatus> = _status

    // Se incrementa en 1 cada vez que la sesión pasa de "no autenticado" a "autenticado".
    private val _loginEpoch = MutableStateFlow(0)
    val loginEpoch: StateFlow<Int> = _loginEpoch

    var errorMessage by mutableStateOf("")

    var busy by mutableStateOf(false)

    // Email pendiente de confirmar, tras el registro o tras un login rechazado por email no confirmado.
    var needsEmailVerification by mutableStateOf(false)
    var pendingVerifyEmail by mutableStateOf("")

    init {
        viewModelScope.launch {
            var previous: AuthStatus? = null
            supabase.auth.sessionStatus.collect { sessionStatus ->
                val next = when (sessionStatus) {
                    is SessionStatus.Authenticated -> AuthStatus.LOGGED_IN
                    is SessionStatus.NotAuthenticated -> AuthStatus.LOGGED_OUT
                    else -> AuthStatus.LOADING
                }
                // Counts only a direct LOGGED_OUT to LOGGED_IN step. A session restored at startup
                // (previous null or LOADING) is not a new login, and neither is LOGGED_OUT,
                // LOADING, LOGGED_IN, because previous is LOADING by then.
                if (next == AuthStatus.LOGGED_IN && previous == AuthStatus.LOGGED_OUT) {
                    _loginEpoch.value++
                }
                previous = next
                // The epoch is bumped before the status changes, so anyone who sees LOGGED_IN
                // already reads the new epoch.
                _status.value = next
            }
        }
    }

    fun signUp(fullName: String, email: String, password: String) {
        // Set before launching so the UI blocks at once; every path clears it in finally.
        busy = true
        errorMessage = ""
        // Clears any flag left from an earlier attempt; it is set again only when signup returns
        // without a session.
        needsEmailVerification = false
        // Se guarda el email sin espacios para que pendingVerifyEmail (usado
        // después para resend/confirm OTP) coincida con la cuenta creada.
        val normalizedEmail = email.trim()
        viewModelScope.launch {
            try {
                supabase.auth.signUpWith(Email) {
                    this.email = normalizedEmail
                    this.password = password
                    // Se guarda como full_name en los metadatos del usuario.
                    data = JsonObject(
                        mapOf("full_name" to JsonPrimitive(fullName.trim()))
                    )
                }
                // Si el Supabase del proyecto tiene "Confirm email" activado, la sesión
                // queda en null hasta verificar -> pedimos el código al usuario.
                if (supabase.auth.currentSessionOrNull() == null) {
                    pendingVerifyEmail = normalizedEmail
                    needsEmailVerification = true
                }
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
            } finally {
                busy = false
            }
        }
    }

    fun confirmSignup(code: String, onResult: (Boolean) -> Unit) {
        busy = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                // Uses the email stored by signUp or signIn, not user input, so the code is
                // checked against the same account.
                supabase.auth.verifyEmailOtp(OtpType.Email.SIGNUP, pendingVerifyEmail.trim(), code.trim())
                needsEmailVerification = false
                onResult(true)
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
                onResult(false)
            } finally {
                busy = false
            }
        }
    }

    fun resendSignupCode(onResult: (Boolean) -> Unit) {
        busy = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                supabase.auth.resendEmail(OtpType.Email.SIGNUP, pendingVerifyEmail.trim())
                onResult(true)
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
                onResult(false)
            } finally {
                busy = false
            }
        }
    }

    fun cancelSignupVerification() {
        // Does not touch busy, so a request already running still finishes and clears it.
        needsEmailVerification = false
        pendingVerifyEmail = ""
        errorMessage = ""
    }

    fun signIn(email: String, password: String, onResult: (Boolean) -> Unit = {}) {
        busy = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                supabase.auth.signInWith(Email) {
                    this.email = email.trim()
                    this.password = password
                }
                onResult(true)
            } catch (e: Exception) {
                // An unconfirmed email sends the user to the code screen instead of showing an
                // error, so errorMessage stays empty even though onResult gets false.
                if (e is AuthRestException && e.errorCode == AuthErrorCode.EmailNotConfirmed) {
                    pendingVerifyEmail = email.trim()
                    needsEmailVerification = true
                } else {
                    errorMessage = friendlyError(e)
                }
                onResult(false)
            } finally {
                busy = false
            }
        }
    }

    fun signOut() {
        // Does not set busy or errorMessage; the LOGGED_OUT state arrives through the
        // sessionStatus collector in init.
        viewModelScope.launch {
            // Los errores al cerrar sesión se ignoran.
            try { supabase.auth.signOut() } catch (e: Exception) {}
        }
    }

    fun sendResetCode(email: String, onResult: (Boolean) -> Unit) {
        busy = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                supabase.auth.resetPasswordForEmail(email.trim())
                onResult(true)
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
                onResult(false)
            } finally {
                busy = false
            }
        }
    }

    fun confirmReset(email: String, code: String, newPassword: String, onResult: (Boolean) -> Unit) {
        busy = true
        errorMessage = ""
        viewModelScope.launch {
            try {
                // Valida el código contra Supabase Auth (tipo "recovery") y luego fija la nueva contraseña.
                supabase.auth.verifyEmailOtp(OtpType.Email.RECOVERY, email.trim(), code.trim())
                // Runs only if the recovery code was accepted; a rejected code throws first and
                // the password is left unchanged.
                supabase.auth.updateUser { password = newPassword }
                onResult(true)
            } catch (e: Exception) {
                errorMessage = friendlyError(e)
                onResult(false)
            } finally {
                busy = false
            }
        }
    }

}
