// Stand-in for hosted Supabase: a small local server (Ktor CIO + PostgreSQL over JDBC) answering what the
// supabase-kt client sends to /auth/v1, /rest/v1, /storage/v1 and /realtime/v1, so the app and its tests run
// on this machine. This file: start/stop, database setup, JWTs and the callers' roles.
package supabase.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.sql.Types
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** A setting from a system property (`bizia.pg.host`) or the environment (`BIZIA_PG_HOST`), else [default]. */
fun setting(name: String, default: String): String =
    System.getProperty(name) ?: System.getenv(name.uppercase().replace('.', '_')) ?: default

/**
 * Supabase on 127.0.0.1:[port]. [start] creates a fresh database ([database], or `bizia_<random>` which [stop]
 * drops again), installs the platform part (roles, `auth`, change triggers) and loads [schemaPath].
 */
class SupabaseStandIn(
    val port: Int = setting("bizia.standin.port", "54321").toInt(),
    private val database: String? = System.getProperty("bizia.db"),
    private val schemaPath: String = setting("bizia.schema", "supabase/schema.sql"),
    internal val storageDir: File = File(setting("bizia.storage.dir", Files.createTempDirectory("standin-storage").toString())),
) {
    val url get() = "http://127.0.0.1:$port"
    private val dbName = database ?: "bizia_" + UUID.randomUUID().toString().replace("-", "").take(12)
    private val pg = "jdbc:postgresql://${setting("bizia.pg.host", "127.0.0.1")}:${setting("bizia.pg.port", "5432")}/"
    internal val db = Db("$pg$dbName?stringtype=unspecified")
    internal val jwt = Jwt(JWT_SECRET)
    internal val otps = ConcurrentHashMap<String, Otp>()
    private val lastCodes = ConcurrentHashMap<String, String>()
    internal val refreshTokens = ConcurrentHashMap<String, Pair<String, String>>()
    internal val realtime = Realtime(this)
    private var server: EmbeddedServer<*, *>? = null

    /** The last 6-digit code "e-mailed" to [email] (sign-up or recovery), as also written to the log. */
    fun lastCode(email: String): String? = lastCodes[email.trim().lowercase()]

    internal fun sendCode(email: String, kind: String) {
        val code = "%06d".format(java.security.SecureRandom().nextInt(1_000_000))
        otps[email] = Otp(code, kind, System.currentTimeMillis() + 3_600_000)
        lastCodes[email] = code
        // The code is only logged and kept for lastCode; no e-mail is sent.
        println("[supabase stand-in] $kind code for $email: $code")
    }

    fun start(): SupabaseStandIn {
        DriverManager.getConnection("${pg}postgres", setting("bizia.pg.user", "postgres"), setting("bizia.pg.password", "postgres")).use {
            it.createStatement().execute("drop database if exists ${ident(dbName)} with (force)")
            it.createStatement().execute("create database ${ident(dbName)}")
        }
        val schema = File(schemaPath)
        check(schema.isFile) { "schema not found: ${schema.absolutePath} (setting bizia.schema)" }
        db.tx { c ->
            c.createStatement().execute(PLATFORM_SQL)
            c.createStatement().execute(schema.readText())
            c.createStatement().execute(TRIGGERS_SQL)
        }
        realtime.start()
        server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing { authRoutes(this@SupabaseStandIn); restRoutes(this@SupabaseStandIn); storageRoutes(this@SupabaseStandIn); realtimeRoutes(this@SupabaseStandIn) }
        }.start(wait = false)
        println("[supabase stand-in] listening on $url, database $dbName")
        return this
    }

    fun stop() {
        server?.stop(100, 1000)
        realtime.stop()
        db.close()
        if (database == null) runCatching {
            DriverManager.getConnection("${pg}postgres", setting("bizia.pg.user", "postgres"), setting("bizia.pg.password", "postgres")).use {
                it.createStatement().execute("drop database if exists ${ident(dbName)} with (force)")
            }
        }
    }

    companion object {
        const val JWT_SECRET = "super-secret-jwt-token-with-at-least-32-characters-long"

        /** The anon key the app sends as `apikey`: a JWT with role anon signed with [JWT_SECRET]. */
        val ANON_KEY = Jwt(JWT_SECRET).sign(buildJsonObject { put("iss", "supabase-demo"); put("role", "anon"); put("exp", 1983812996) })
    }
}

/** Standalone: `[port] [database]`, defaults from the settings (port 54321, a fresh random database). */
fun main(args: Array<String>) {
    val s = SupabaseStandIn(port = args.getOrNull(0)?.toInt() ?: setting("bizia.standin.port", "54321").toInt(),
        database = args.getOrNull(1) ?: System.getProperty("bizia.db")).start()
    println("[supabase stand-in] anon key: ${SupabaseStandIn.ANON_KEY}")
    Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
    Thread.currentThread().join()
}

internal class Otp(val code: String, val kind: String, val expires: Long)

/** Who a request comes from: role anon / authenticated / service_role, the user id, the JWT claims. */
internal class Caller(val role: String, val sub: String?, val claims: JsonObject)

/** The caller from `Authorization: Bearer` (else `apikey`); a String is the reason when the token is refused. */
internal fun SupabaseStandIn.caller(call: ApplicationCall, token: String? = null): Any {
    val t = token ?: call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim() ?: call.request.headers["apikey"]
        ?: return Caller("anon", null, buildJsonObject { put("role", "anon") })
    val claims = jwt.verify(t) ?: return "JWT invalid"
    if ((claims["exp"]?.jsonPrimitive?.longOrNull ?: Long.MAX_VALUE) < System.currentTimeMillis() / 1000) return "JWT expired"
    val role = claims.str("role")?.takeIf { it in setOf("anon", "authenticated", "service_role") } ?: return "JWT invalid role"
    return Caller(role, claims.str("sub"), claims)
}

/** Runs [block] in one transaction as the caller: its role and JWT claims set, so RLS and auth.uid() decide. */
internal suspend fun <T> SupabaseStandIn.asCaller(caller: Caller, block: (Connection) -> T): T = withContext(Dispatchers.IO) {
    db.tx { c ->
        c.createStatement().execute("set local role ${caller.role}")
        c.value("select set_config('request.jwt.claims', ?, true), set_config('request.jwt.claim.sub', ?, true), set_config('request.jwt.claim.role', ?, true)",
            caller.claims.toString(), caller.sub ?: "", caller.role)
        block(c)
    }
}

internal class Db(private val url: String) {
    private val pool = ConcurrentLinkedQueue<Connection>()
    // Sessions run in UTC, as on hosted Supabase, whatever the JVM's zone.
    fun connect(): Connection = DriverManager.getConnection(url, setting("bizia.pg.user", "postgres"), setting("bizia.pg.password", "postgres"))
        .apply { createStatement().use { it.execute("set timezone = 'UTC'") } }

    fun <T> tx(block: (Connection) -> T): T {
        val c = pool.poll() ?: connect()
        c.autoCommit = false
        try {
            return block(c).also { c.commit(); pool.add(c) }
        } catch (e: Throwable) {
            try { c.rollback(); pool.add(c) } catch (_: SQLException) { c.close() }
            throw e
        }
    }

    fun close() { while (true) (pool.poll() ?: break).close() }
}

/** Runs [sql] with text parameters (typed by PostgreSQL, stringtype=unspecified); the first column of the first row. */
internal fun Connection.value(sql: String, vararg params: Any?): String? = prepareStatement(sql).use { st ->
    params.forEachIndexed { i, p -> if (p == null) st.setNull(i + 1, Types.VARCHAR) else st.setString(i + 1, p.toString()) }
    if (st.execute()) st.resultSet.use { if (it.next()) it.getString(1) else null } else null
}

internal class Jwt(secret: String) {
    private val key = SecretKeySpec(secret.toByteArray(), "HmacSHA256")
    private val enc = Base64.getUrlEncoder().withoutPadding()
    private fun mac(data: String) = enc.encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(data.toByteArray()))

    fun sign(claims: JsonObject): String {
        val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + enc.encodeToString(claims.toString().toByteArray())
        return "$head.${mac(head)}"
    }

    /** The claims when the signature is right (expiry is checked by the caller). */
    fun verify(token: String): JsonObject? {
        val i = token.lastIndexOf('.')
        if (i < 0 || !MessageDigest.isEqual(mac(token.substring(0, i)).toByteArray(), token.substring(i + 1).toByteArray())) return null
        return runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(token.substring(0, i).substringAfter('.')))).jsonObject }.getOrNull()
    }
}

private val IDENT = Regex("[A-Za-z_][A-Za-z0-9_]*")
internal fun ident(name: String): String = if (IDENT.matches(name)) "\"$name\"" else throw IllegalArgumentException("invalid name: $name")
internal fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
internal suspend fun ApplicationCall.json(status: Int, body: Any) =
    respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))

// What hosted Supabase provides before the app's schema.sql: roles, the auth schema, the change notifier.
private val PLATFORM_SQL = """
create extension if not exists pgcrypto;
do $$ begin
  if not exists (select from pg_roles where rolname = 'anon') then create role anon nologin noinherit; end if;
  if not exists (select from pg_roles where rolname = 'authenticated') then create role authenticated nologin noinherit; end if;
  if not exists (select from pg_roles where rolname = 'service_role') then create role service_role nologin noinherit bypassrls; end if;
end $$;
create schema auth;
create table auth.users (
  id uuid primary key default gen_random_uuid(), email text unique not null, encrypted_password text,
  email_confirmed_at timestamptz, raw_user_meta_data jsonb not null default '{}', raw_app_meta_data jsonb not null default '{}',
  created_at timestamptz not null default now(), updated_at timestamptz not null default now(), last_sign_in_at timestamptz);
create function auth.uid() returns uuid language sql stable as $$ select nullif(current_setting('request.jwt.claim.sub', true), '')::uuid $$;
create function auth.role() returns text language sql stable as $$ select current_setting('request.jwt.claim.role', true) $$;
create function auth.jwt() returns jsonb language sql stable as $$ select coalesce(nullif(current_setting('request.jwt.claims', true), ''), '{}')::jsonb $$;
grant usage on schema auth to anon, authenticated, service_role;
grant execute on all functions in schema auth to anon, authenticated, service_role;
create schema realtime;
create function realtime.notify_change() returns trigger language plpgsql as $$
declare p jsonb; k jsonb;
begin
  p := jsonb_build_object('schema', tg_table_schema, 'table', tg_table_name, 'type', tg_op);
  if tg_op <> 'DELETE' then p := p || jsonb_build_object('record', to_jsonb(new)); end if;
  if tg_op <> 'INSERT' then p := p || jsonb_build_object('old_record', to_jsonb(old)); end if;
  if octet_length(p::text) > 7800 then -- pg_notify's limit: send only the keys that route the change
    k := (select jsonb_object_agg(key, value) from jsonb_each(to_jsonb(coalesce(new, old))) where key in ('id', 'shop_id', 'user_id'));
    p := p - 'record' - 'old_record';
    if tg_op <> 'DELETE' then p := p || jsonb_build_object('record', k); end if;
    if tg_op <> 'INSERT' then p := p || jsonb_build_object('old_record', k); end if;
  end if;
  perform pg_notify('bizia_changes', p::text);
  return null;
end $$;
grant usage on schema realtime to anon, authenticated, service_role;
grant execute on function realtime.notify_change() to anon, authenticated, service_role;
"""

/**
 * Change triggers go on every public table that exists when the schema is loaded, instead of only
 * the tables in the supabase_realtime publication that hosted Realtime streams; tables created
 * later send no changes.
 */
private val TRIGGERS_SQL = """
do $$ declare r record; begin
  for r in select tablename from pg_tables where schemaname = 'public' loop
    execute format('create trigger zz_realtime_changes after insert or update or delete on public.%I for each row execute function realtime.notify_change()', r.tablename);
  end loop;
end $$;
"""
