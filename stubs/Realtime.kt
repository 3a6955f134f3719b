// Stand-in for hosted Supabase Realtime at /realtime/v1/websocket: the Phoenix channel protocol realtime-kt speaks
// (vsn 2.0.0 arrays, 1.0.0 objects), with postgres_changes fed by the change triggers through LISTEN/NOTIFY.
// A change goes to a channel only for rows of the subscriber's own shop (the row's shop_id against the subscriber's
// profile; rows without shop_id: user_id against the subscriber).
package supabase.standin

import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.postgresql.PGConnection
import java.sql.Connection
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** A joined channel: its postgres_changes (each with the id the client matches on) and the subscriber. */
internal class RtChannel(val joinRef: String?, val changes: List<JsonObject>, @Volatile var user: String?)

internal class RtSocket(private val ws: DefaultWebSocketServerSession, private val v2: Boolean) {
    val channels = ConcurrentHashMap<String, RtChannel>()

    suspend fun send(joinRef: String?, ref: String?, topic: String, event: String, payload: JsonObject) {
        val msg = if (v2) buildJsonArray { add(joinRef); add(ref); add(topic); add(event); add(payload) }
        else buildJsonObject { put("topic", topic); put("event", event); put("payload", payload); put("ref", ref); put("join_ref", joinRef) }
        ws.outgoing.send(Frame.Text(msg.toString()))
    }
}

internal class Realtime(private val s: SupabaseStandIn) {
    private val sockets = ConcurrentHashMap.newKeySet<RtSocket>()
    private val ids = AtomicInteger()
    @Volatile private var listener: Connection? = null
    private val columns = ConcurrentHashMap<String, JsonArray>()

    /** Listens on `bizia_changes` on its own connection and hands each change to [dispatch]. */
    fun start() {
        val c = s.db.connect().also { listener = it }
        c.createStatement().use { st ->
            st.executeQuery("select table_name, json_agg(json_build_object('name', column_name, 'type', udt_name) order by ordinal_position)::text from information_schema.columns where table_schema = 'public' group by 1").use {
                while (it.next()) columns[it.getString(1)] = Json.parseToJsonElement(it.getString(2)).jsonArray
            }
            st.execute("listen bizia_changes")
        }
        thread(isDaemon = true, name = "standin-realtime") {
            try {
                while (true) c.unwrap(PGConnection::class.java).getNotifications(500)?.forEach {
                    runCatching { dispatch(Json.parseToJsonElement(it.parameter).jsonObject) }.onFailure { e -> println("[supabase stand-in] realtime: $e") }
                }
            } catch (_: Exception) { } // the connection was closed by stop()
        }
    }

    fun stop() { listener?.close() }

    private fun dispatch(change: JsonObject) {
        val table = change.str("table")!!
        val type = change.str("type")!!
        val row = (change["record"] ?: change["old_record"]) as JsonObject
        val key = row.str("shop_id") ?: if (table == "shops") row.str("id") else null
        val shops = HashMap<String, String?>()
        for (sock in sockets) for ((topic, ch) in sock.channels) {
            // A channel joined with a token that has no sub, such as the anon key, gets no changes
            // at all here, whereas hosted Realtime decides by the table's RLS policies for that
            // role.
            val user = ch.user ?: continue
            val matching = ch.changes.filter { cfg ->
                cfg.str("schema") in setOf("public", "*") && cfg.str("table").let { it == null || it == "*" || it == table } &&
                    cfg.str("event").let { it == "*" || it == type } && cfg.str("filter").let { it == null || matches(it, row) }
            }
            if (matching.isEmpty()) continue
            // Delivery is decided by the row's shop_id against the subscriber's active profile, or
            // by user_id against the subscriber when the row has no shop_id column, not by the
            // table's RLS policies as hosted Realtime does; a row with neither column reaches
            // nobody.
            val allowed = if (key != null || "shop_id" in row) key != null && key == shops.getOrPut(user) {
                s.db.tx { it.value("select shop_id::text from public.profiles where id = ? and status = 'active'", user) }
            } else row.str("user_id") == user
            if (!allowed) continue
            val payload = buildJsonObject {
                putJsonArray("ids") { matching.forEach { add(it["id"]!!) } }
                putJsonObject("data") {
                    put("schema", "public"); put("table", table); put("type", type)
                    // This is the time of dispatch, not the transaction's commit time that hosted
                    // Realtime sends.
                    put("commit_timestamp", Instant.now().toString())
                    put("columns", columns[table] ?: JsonArray(emptyList()))
                    change["record"]?.let { put("record", it) }
                    change["old_record"]?.let { put("old_record", it) }
                    put("errors", null as String?)
                }
            }
            runCatching { runBlocking { sock.send(ch.joinRef, null, topic, "postgres_changes", payload) } }
        }
    }

    /** A postgres_changes filter `col=eq.value` (or `in.(a,b)`) against the row. */
    private fun matches(filter: String, row: JsonObject): Boolean {
        val col = filter.substringBefore('=')
        val op = filter.substringAfter('=').substringBefore('.')
        val arg = filter.substringAfter('=').substringAfter('.')
        val v = row.str(col)
        // Operators other than eq, neq and in, such as gt or lte, let every row through here,
        // whereas hosted Realtime applies them.
        return when (op) {
            "eq" -> v == arg
            "neq" -> v != arg
            "in" -> v in arg.removePrefix("(").removeSuffix(")").split(',').map { it.trim('"') }
            else -> true
        }
    }

    suspend fun serve(ws: DefaultWebSocketServerSession, v2: Boolean, apikey: String?) {
        val sock = RtSocket(ws, v2)
        sockets += sock
        try {
            for (frame in ws.incoming) {
                if (frame !is Frame.Text) continue
                val m = Json.parseToJsonElement(frame.readText())
                val (joinRef, ref, topic, event, payload) = if (m is JsonArray) m.map { it }
                else m.jsonObject.let { listOf(it["join_ref"] ?: it["joinRef"], it["ref"], it["topic"], it["event"], it["payload"]) }
                val jr = (joinRef as? JsonPrimitive)?.contentOrNull
                val r = (ref as? JsonPrimitive)?.contentOrNull
                val t = topic!!.jsonPrimitive.content
                val p = payload as? JsonObject ?: JsonObject(emptyMap())
                suspend fun reply(status: String, response: JsonObject) =
                    sock.send(jr, r, t, "phx_reply", buildJsonObject { put("status", status); put("response", response) })
                // Broadcast and presence messages only get an ok reply when they carry a ref and
                // are never passed on to other subscribers, unlike hosted Realtime, which relays
                // them.
                when (event!!.jsonPrimitive.content) {
                    "heartbeat" -> reply("ok", JsonObject(emptyMap()))
                    "phx_join" -> {
                        val config = p["config"] as? JsonObject
                        val user = userOf(p.str("access_token") ?: apikey)
                        if (user == null) { reply("error", buildJsonObject { put("reason", "Invalid JWT: unauthorized") }); continue }
                        val changes = (config?.get("postgres_changes") as? JsonArray).orEmpty().map {
                            JsonObject(it.jsonObject + ("id" to JsonPrimitive(ids.incrementAndGet())))
                        }
                        sock.channels[t] = RtChannel(jr, changes, user.ifEmpty { null })
                        reply("ok", buildJsonObject { put("postgres_changes", JsonArray(changes)) })
                    }
                    "access_token" -> userOf(p.str("access_token"))?.let { u -> sock.channels[t]?.user = u.ifEmpty { null } }
                    "phx_leave" -> { sock.channels.remove(t); reply("ok", JsonObject(emptyMap())) }
                    else -> if (r != null) reply("ok", JsonObject(emptyMap()))
                }
            }
        } finally {
            sockets -= sock
        }
    }

    /** The user id in a valid token, "" for a valid token without a user (the anon key), null for a refused one. */
    private fun userOf(token: String?): String? {
        val claims = token?.let { s.jwt.verify(it) } ?: return null
        if ((claims["exp"]?.jsonPrimitive?.content?.toLongOrNull() ?: Long.MAX_VALUE) < System.currentTimeMillis() / 1000) return null
        return claims.str("sub") ?: ""
    }
}

internal fun Route.realtimeRoutes(s: SupabaseStandIn) = webSocket("/realtime/v1/websocket") {
    s.realtime.serve(this, call.request.queryParameters["vsn"] != "1.0.0", call.request.queryParameters["apikey"])
}
