// Stand-in for hosted Supabase's REST API (PostgREST) at /rest/v1: tables and rpc functions of schema public,
// in PostgREST's query syntax as supabase-kt sends it, each request one transaction run as the caller.
package supabase.standin

import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.postgresql.util.PSQLException

private class Reply(val status: Int, val body: String?, val range: String? = null)

private fun pgrstError(code: String, message: String?, details: String? = null, hint: String? = null) =
    buildJsonObject { put("code", code); put("message", message); put("details", details); put("hint", hint) }.toString()

/** A database error answered with PostgREST's status for its SQLSTATE. */
private fun pgError(e: PSQLException, authenticated: Boolean): Reply {
    val st = e.sqlState ?: ""
    val status = when {
        st == "42501" -> if (authenticated) 403 else 401
        st == "42883" || st == "42P01" || st.take(2) in setOf("3D", "3F") -> 404
        st == "23503" || st == "23505" -> 409
        st == "P0001" -> 400
        st.take(2) in setOf("08", "53") -> 503
        st.take(2) == "28" -> 403
        st.take(2) == "54" -> 413
        st.take(2) in setOf("25", "2D", "2F", "40", "55", "57", "58", "F0", "HV", "P0", "XX") -> 500
        else -> 400
    }
    val m = e.serverErrorMessage
    return Reply(status, pgrstError(st, m?.message ?: e.message, m?.detail, m?.hint))
}

private val OPS = mapOf("eq" to "=", "neq" to "<>", "gt" to ">", "gte" to ">=", "lt" to "<", "lte" to "<=", "like" to "like", "ilike" to "ilike")
private val RESERVED = setOf("select", "order", "limit", "offset", "columns", "on_conflict")

/** `col=op.value` query parameters, and `and=(col.op.value,...)` groups, as a where clause and its parameters. */
private fun filters(q: Parameters): Pair<String, List<String>> {
    val conds = mutableListOf<String>()
    val params = mutableListOf<String>()
    for ((col, values) in q.entries()) if (col !in RESERVED) for (v in values)
        // Only and=(...) groups are read; or=(...) is taken as a column named or and ends in 400,
        // though PostgREST supports or groups.
        conds += if (col == "and") inList(v).joinToString(" and ", "(", ")") { condition(it.substringBefore('.'), it.substringAfter('.'), params) }
        else condition(col, v, params)
    return (if (conds.isEmpty()) "" else " where " + conds.joinToString(" and ")) to params
}

/** One filter `col=[not.]op.value` as SQL, its value added to [params]. */
private fun condition(col: String, v: String, params: MutableList<String>): String {
    val expr = v.removePrefix("not.")
    val op = expr.substringBefore('.')
    val arg = expr.substringAfter('.', "")
    val c = "_t." + ident(col)
    // Operators beyond eq, neq, gt, gte, lt, lte, like, ilike, in and is, such as cs, cd, ov or
    // fts, throw and answer 400, though PostgREST has them.
    val sql = when (op) {
        in OPS -> { params += if (op.endsWith("like")) arg.replace('*', '%') else arg; "$c ${OPS[op]} ?" }
        "in" -> inList(arg).let { params += it; if (it.isEmpty()) "false" else "$c in (${it.joinToString { "?" }})" }
        "is" -> "$c is " + when (arg.lowercase()) {
            "null", "true", "false", "unknown" -> arg.lowercase()
            "not_null" -> "not null"
            else -> throw IllegalArgumentException("invalid is value: $arg")
        }
        else -> throw IllegalArgumentException("unsupported operator: $op")
    }
    return if (v.startsWith("not.")) "not ($sql)" else sql
}

/** `(a,"b,c")` to its items. */
private fun inList(arg: String): List<String> {
    val s = arg.removePrefix("(").removeSuffix(")")
    if (s.isEmpty()) return emptyList()
    val out = mutableListOf<String>()
    val cur = StringBuilder()
    var quoted = false
    var i = 0
    while (i < s.length) {
        val ch = s[i]
        when {
            ch == '\\' && i + 1 < s.length -> cur.append(s[++i])
            ch == '"' -> quoted = !quoted
            ch == ',' && !quoted -> { out += cur.toString(); cur.clear() }
            else -> cur.append(ch)
        }
        i++
    }
    return out + cur.toString()
}

private fun order(s: String?) = if (s.isNullOrBlank()) "" else " order by " + s.split(',').joinToString { term ->
    val p = term.trim().split('.')
    "_t." + ident(p[0]) + p.drop(1).joinToString("") {
        mapOf("asc" to " asc", "desc" to " desc", "nullsfirst" to " nulls first", "nullslast" to " nulls last")[it]
            ?: throw IllegalArgumentException("invalid order: $term")
    }
}

/**
 * Each select item must be a plain column name, so embedded resources like other_table(*), renames
 * and casts, which PostgREST accepts, end in 400 here.
 */
private fun columns(s: String?) = if (s == null || s.trim() == "*") "_t.*" else s.split(',').joinToString { "_t." + ident(it.trim()) }

/** Rows of [source] (aliased `_t`) as a JSON array of the selected columns. */
private fun agg(cols: String, source: String) = "select coalesce(json_agg(_x), '[]')::text from (select $cols from $source) _x"

internal fun Route.restRoutes(s: SupabaseStandIn) = route("/rest/v1") {
    // Functions are called by POST only; PostgREST also accepts GET for stable or immutable
    // functions.
    post("/rpc/{fn}") { s.rest(call) { caller -> s.rpc(call, caller) } }
    route("/{table}") { handle { s.rest(call) { caller -> s.table(call, caller) } } }
}

private suspend fun SupabaseStandIn.rest(call: ApplicationCall, block: suspend (Caller) -> Reply) {
    val caller = caller(call)
    val r = if (caller !is Caller) Reply(401, pgrstError(if (caller == "JWT expired") "PGRST303" else "PGRST301", caller.toString()))
    else try {
        block(caller)
    } catch (e: PSQLException) {
        pgError(e, caller.sub != null)
    } catch (e: IllegalArgumentException) { // also bad JSON bodies
        Reply(400, pgrstError("PGRST100", e.message))
    }
    r.range?.let { call.response.header("Content-Range", it) }
    if (r.body == null) call.respond(HttpStatusCode.fromValue(r.status)) else call.json(r.status, r.body)
}

private suspend fun SupabaseStandIn.table(call: ApplicationCall, caller: Caller): Reply {
    val q = call.request.queryParameters
    val t = "public." + ident(call.parameters["table"]!!)
    val prefer = call.request.headers.getAll("Prefer").orEmpty().flatMap { it.split(',') }.map { it.trim() }
    val method = call.request.httpMethod
    val (where, params) = filters(q)
    val cols = columns(q["select"])
    val representation = "return=representation" in prefer
    val body = if (method == HttpMethod.Post || method == HttpMethod.Patch) Json.parseToJsonElement(call.receiveText()) else null
    val reply = when (method) {
        HttpMethod.Get -> {
            val limit = q["limit"]?.toLong()?.let { " limit $it" }.orEmpty()
            val offset = q["offset"]?.toLong() ?: 0
            // Any count= preference, planned and estimated included, runs an exact count(*) here,
            // whereas PostgREST answers those two from planner estimates.
            val counted = prefer.any { it.startsWith("count=") }
            val (rows, total) = asCaller(caller) { c ->
                c.value(agg(cols, "$t _t$where${order(q["order"])}$limit offset $offset"), *params.toTypedArray()) to
                    (if (counted) c.value("select count(*) from $t _t$where", *params.toTypedArray()) else "*")
            }
            val n = Json.parseToJsonElement(rows!!).jsonArray.size
            Reply(200, rows, (if (n == 0) "*" else "$offset-${offset + n - 1}") + "/$total")
        }
        HttpMethod.Post -> {
            val rows = body as? JsonArray ?: JsonArray(listOf(body!!))
            val keys = q["columns"]?.split(',')?.map { it.trim() } ?: rows.flatMap { it.jsonObject.keys }.distinct()
            val list = keys.joinToString { ident(it) }
            val conflict = if (prefer.none { it.startsWith("resolution=") }) "" else {
                val target = q["on_conflict"]?.split(',')?.joinToString { ident(it.trim()) }
                    ?: asCaller(caller) { primaryKey(it, t) }
                if ("resolution=ignore-duplicates" in prefer || keys.isEmpty()) " on conflict ($target) do nothing"
                else " on conflict ($target) do update set " + keys.joinToString { "${ident(it)} = excluded.${ident(it)}" }
            }
            val insert = "insert into $t as _t${if (keys.isEmpty()) "" else " ($list)"} select ${list} from jsonb_populate_recordset(null::$t, ?::jsonb)$conflict"
            write(caller, insert, listOf(rows.toString()), representation, cols, 201)
        }
        HttpMethod.Patch -> {
            val set = body!!.jsonObject.keys.joinToString { "${ident(it)} = _r.${ident(it)}" }
            write(caller, "update $t as _t set $set from jsonb_populate_record(null::$t, ?::jsonb) _r$where", listOf(body.toString()) + params, representation, cols, 200)
        }
        HttpMethod.Delete -> write(caller, "delete from $t as _t$where", params, representation, cols, 200)
        else -> Reply(405, pgrstError("PGRST117", "Unsupported HTTP method: ${method.value}"))
    }
    // Accept: application/vnd.pgrst.object+json asks for exactly one row, as an object.
    if (call.request.headers["Accept"]?.contains("vnd.pgrst.object") != true || reply.body == null || reply.status >= 300) return reply
    val arr = Json.parseToJsonElement(reply.body).jsonArray
    return if (arr.size == 1) Reply(reply.status, arr[0].toString())
    else Reply(406, pgrstError("PGRST116", "JSON object requested, multiple (or no) rows returned", "The result contains ${arr.size} rows"))
}

private suspend fun SupabaseStandIn.write(caller: Caller, sql: String, params: List<String>, representation: Boolean, cols: String, status: Int): Reply =
    asCaller(caller) { c ->
        if (representation) Reply(status, c.value("with _w as ($sql returning _t.*) " + agg(cols, "_w _t"), *params.toTypedArray()))
        else { c.value(sql, *params.toTypedArray()); Reply(if (status == 201) 201 else 204, null) }
    }

private fun primaryKey(c: java.sql.Connection, table: String) = c.value(
    "select string_agg(quote_ident(a.attname), ', ') from pg_index i join pg_attribute a on a.attrelid = i.indrelid and a.attnum = any(i.indkey) where i.indrelid = ?::regclass and i.indisprimary",
    table.replace("\"", "")) ?: throw IllegalArgumentException("no primary key on $table")

/** `rpc/fn` with named arguments; the answer shaped as PostgREST shapes it for the function's return type. */
private suspend fun SupabaseStandIn.rpc(call: ApplicationCall, caller: Caller): Reply {
    val name = call.parameters["fn"]!!
    val args = Json.parseToJsonElement(call.receiveText().ifBlank { "{}" }).jsonObject
    val fn = "public.${ident(name)}(" + args.keys.joinToString { "${ident(it)} => ?" } + ")"
    val params = args.values.map { if (it is JsonPrimitive) it.contentOrNull else it.toString() }.toTypedArray()
    // The first function with that name is taken, with no choice among overloads by argument names
    // as PostgREST makes.
    return asCaller(caller) { c ->
        when (c.value("""select case when p.proretset then 'set' when t.typtype = 'c' or t.typname = 'record' then 'row'
                when t.typname = 'void' then 'void' else 'scalar' end
                from pg_proc p join pg_type t on t.oid = p.prorettype where p.pronamespace = 'public'::regnamespace and p.proname = ? limit 1""", name)) {
            null -> Reply(404, pgrstError("PGRST202", "Could not find the function public.$name(${args.keys.joinToString(", ")}) in the schema cache"))
            "set" -> Reply(200, c.value("select coalesce(json_agg(_t), '[]')::text from $fn _t", *params))
            "row" -> Reply(200, c.value("select row_to_json(_t)::text from $fn _t", *params))
            "void" -> { c.value("select $fn", *params); Reply(204, null) }
            else -> Reply(200, c.value("select to_json($fn)::text", *params))
        }
    }
}
