// Stand-in for hosted Supabase Auth (GoTrue) at /auth/v1: e-mail and password accounts in auth.users, e-mail
// confirmation by 6-digit codes that are written to the log instead of e-mailed, HS256 JWT sessions.
package supabase.standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.sql.Connection
import java.util.UUID

/** The user as GoTrue returns it. */
private const val USER = """json_build_object('id', u.id, 'aud', 'authenticated', 'role', 'authenticated', 'email', u.email,
  'phone', '', 'email_confirmed_at', u.email_confirmed_at, 'confirmed_at', u.email_confirmed_at, 'last_sign_in_at', u.last_sign_in_at,
  'app_metadata', u.raw_app_meta_data, 'user_metadata', u.raw_user_meta_data, 'identities', '[]'::json,
  'created_at', u.created_at, 'updated_at', u.updated_at, 'is_anonymous', false)::text"""
private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

private fun Connection.user(where: String, vararg p: Any?) = value("select $USER from auth.users u where $where", *p)?.let { Json.parseToJsonElement(it).jsonObject }
private suspend fun <T> SupabaseStandIn.authTx(block: (Connection) -> T) = withContext(Dispatchers.IO) { db.tx(block) }
private suspend fun ApplicationCall.body() = Json.parseToJsonElement(receiveText().ifBlank { "{}" }).jsonObject
private fun JsonObject.email() = str("email")?.trim()?.lowercase().orEmpty()

/** GoTrue's error shape; auth-kt reads error_code and msg. */
private suspend fun ApplicationCall.authError(status: Int, code: String, msg: String) =
    json(status, buildJsonObject {
        put("code", status); put("error_code", code); put("msg", msg)
        if (code == "weak_password") putJsonObject("weak_password") { putJsonArray("reasons") { add(JsonPrimitive("length")) } }
    })

private suspend fun ApplicationCall.weakPassword() = authError(422, "weak_password", "Password should be at least 6 characters.")

/** A new session for [user]: an access JWT (sub, role authenticated, email, exp) and a refresh token. */
internal fun SupabaseStandIn.session(user: JsonObject, sid: String = UUID.randomUUID().toString()): JsonObject {
    val now = System.currentTimeMillis() / 1000
    val sub = user.str("id")!!
    val access = jwt.sign(buildJsonObject {
        put("sub", sub); put("aud", "authenticated"); put("role", "authenticated"); put("email", user.str("email"))
        put("exp", now + 3600); put("iat", now); put("session_id", sid); put("user_metadata", user["user_metadata"] ?: JsonNull)
    })
    val refresh = UUID.randomUUID().toString().replace("-", "")
    refreshTokens[refresh] = sub to sid
    return buildJsonObject {
        put("access_token", access); put("token_type", "bearer"); put("expires_in", 3600); put("expires_at", now + 3600)
        put("refresh_token", refresh); put("user", user)
    }
}

/** The user's claims from the bearer JWT, or null after answering 401/403 as GoTrue does. */
private suspend fun SupabaseStandIn.claims(call: ApplicationCall): JsonObject? {
    if (call.request.headers["Authorization"] == null) return null.also { call.authError(401, "no_authorization", "This endpoint requires a Bearer token") }
    val c = caller(call)
    if (c !is Caller || c.sub == null) return null.also { call.authError(403, "bad_jwt", "invalid JWT: unable to parse or verify signature, ${c as? String ?: "missing sub claim"}") }
    return c.claims
}

internal fun Route.authRoutes(s: SupabaseStandIn) = route("/auth/v1") {
    post("/signup") {
        val b = call.body()
        val email = b.email()
        val password = b.str("password").orEmpty()
        if (!EMAIL.matches(email)) return@post call.authError(400, "validation_failed", "Unable to validate email address: invalid format")
        if (password.isEmpty()) return@post call.authError(422, "validation_failed", "Signup requires a valid password")
        if (password.length < 6) return@post call.weakPassword()
        val user = s.authTx { c ->
            c.user("u.email = ?", email) ?: c.value("""insert into auth.users as u (email, encrypted_password, raw_user_meta_data, raw_app_meta_data)
                values (?, crypt(?, gen_salt('bf')), ?::jsonb, '{"provider":"email","providers":["email"]}') returning $USER""",
                email, password, (b["data"] as? JsonObject ?: JsonObject(emptyMap())).toString())!!.let { Json.parseToJsonElement(it).jsonObject }
        }
        // Confirmation is on: an unconfirmed user gets a code and the user object, no session.
        if (user["email_confirmed_at"] !is JsonNull) return@post call.authError(422, "user_already_exists", "User already registered")
        s.sendCode(email, "signup")
        call.json(200, user)
    }

    post("/verify") {
        val b = call.body()
        val email = b.email()
        val otp = s.otps[email]
        val ok = otp != null && otp.code == b.str("token")?.trim() && otp.expires > System.currentTimeMillis() &&
            (otp.kind == "recovery") == (b.str("type") == "recovery")
        val user = if (!ok) null else s.authTx { c ->
            c.value("update auth.users set email_confirmed_at = coalesce(email_confirmed_at, now()), last_sign_in_at = now(), updated_at = now() where email = ?", email)
            c.user("u.email = ?", email)
        }
        if (user == null) return@post call.authError(403, "otp_expired", "Token has expired or is invalid")
        s.otps.remove(email)
        call.json(200, s.session(user))
    }

    post("/resend") {
        val email = call.body().email()
        if (s.authTx { it.user("u.email = ? and u.email_confirmed_at is null", email) } != null) s.sendCode(email, "signup")
        call.json(200, "{}")
    }

    post("/recover") {
        val email = call.body().email()
        if (s.authTx { it.user("u.email = ?", email) } != null) s.sendCode(email, "recovery")
        call.json(200, "{}")
    }

    post("/token") {
        val b = call.body()
        when (call.request.queryParameters["grant_type"]) {
            "password" -> {
                val email = b.email()
                val user = s.authTx { c ->
                    c.user("u.email = ? and u.encrypted_password = crypt(?, u.encrypted_password)", email, b.str("password").orEmpty())?.also {
                        if (it["email_confirmed_at"] !is JsonNull) c.value("update auth.users set last_sign_in_at = now() where email = ?", email)
                    }
                } ?: return@post call.authError(400, "invalid_credentials", "Invalid login credentials")
                if (user["email_confirmed_at"] is JsonNull) return@post call.authError(400, "email_not_confirmed", "Email not confirmed")
                call.json(200, s.session(user))
            }
            "refresh_token" -> {
                // The refresh token is removed on first use, so a second use fails at once, unlike
                // GoTrue, which by default accepts a token that was just rotated again for a short
                // reuse interval.
                val (sub, sid) = s.refreshTokens.remove(b.str("refresh_token").orEmpty())
                    ?: return@post call.authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                val user = s.authTx { it.user("u.id = ?", sub) }
                    ?: return@post call.authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                call.json(200, s.session(user, sid))
            }
            else -> call.authError(400, "validation_failed", "Unsupported grant type")
        }
    }

    get("/user") {
        val claims = s.claims(call) ?: return@get
        val user = s.authTx { it.user("u.id = ?", claims.str("sub")) }
            ?: return@get call.authError(403, "user_not_found", "User from sub claim in JWT does not exist")
        call.json(200, user)
    }

    put("/user") {
        val claims = s.claims(call) ?: return@put
        val b = call.body()
        val password = b.str("password")
        if (password != null && password.length < 6) return@put call.weakPassword()
        val user = s.authTx { c ->
            c.value("""update auth.users set encrypted_password = coalesce(crypt(?, gen_salt('bf')), encrypted_password),
                raw_user_meta_data = raw_user_meta_data || coalesce(?::jsonb, '{}'), updated_at = now() where id = ?""",
                password, (b["data"] as? JsonObject)?.toString(), claims.str("sub"))
            c.user("u.id = ?", claims.str("sub"))
        } ?: return@put call.authError(403, "user_not_found", "User from sub claim in JWT does not exist")
        call.json(200, user)
    }

    post("/logout") {
        val c = s.caller(call)
        if (c is Caller && c.sub != null) {
            // Any scope other than "local" removes every refresh token of the user; GoTrue's scope
            // "others" instead keeps the current session and ends only the rest.
            val local = call.request.queryParameters["scope"] == "local"
            s.refreshTokens.entries.removeIf { it.value.first == c.sub && (!local || it.value.second == c.claims.str("session_id")) }
        }
        call.respond(HttpStatusCode.NoContent)
    }
}
