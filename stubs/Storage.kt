// Stand-in for hosted Supabase Storage at /storage/v1: objects kept as files on disk under storageDir/<bucket>/<path>,
// uploads and removals by signed-in users, public download of every object.
package supabase.standin

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondFile
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.util.UUID

private suspend fun ApplicationCall.storageError(status: Int, error: String, message: String) =
    json(status, buildJsonObject { put("statusCode", status); put("error", error); put("message", message) })

private fun SupabaseStandIn.objectFile(bucket: String, path: String): File {
    require((listOf(bucket) + path.split('/')).none { it.isEmpty() || it == "." || it == ".." }) { "invalid object path" }
    return File(storageDir, "$bucket/$path")
}

private val ApplicationCall.objectPath get() = parameters.getAll("path").orEmpty().joinToString("/")

/** True for a signed-in caller; otherwise answers 403 as storage's RLS would. */
private suspend fun SupabaseStandIn.signedIn(call: ApplicationCall) =
    ((caller(call) as? Caller)?.sub != null).also { if (!it) call.storageError(403, "Unauthorized", "new row violates row-level security policy") }

internal fun Route.storageRoutes(s: SupabaseStandIn) = route("/storage/v1/object") {
    get("/public/{bucket}/{path...}") {
        // Any object is served here whatever its bucket's public setting; hosted Storage serves
        // this path only for public buckets.
        val f = s.objectFile(call.parameters["bucket"]!!, call.objectPath)
        if (f.isFile) call.respondFile(f) else call.storageError(404, "not_found", "Object not found")
    }

    suspend fun upload(call: ApplicationCall, update: Boolean) {
        // Any signed-in user may write or remove any object, with no storage.objects policies
        // consulted as hosted Storage does.
        if (!s.signedIn(call)) return
        val bucket = call.parameters["bucket"]!!
        val f = s.objectFile(bucket, call.objectPath)
        val bytes = call.receive<ByteArray>()
        if (f.exists() && !update && call.request.headers["x-upsert"] != "true") return call.storageError(409, "Duplicate", "The resource already exists")
        withContext(Dispatchers.IO) { f.parentFile.mkdirs(); f.writeBytes(bytes) }
        // The Id is a new random UUID on every upload and is not kept anywhere.
        call.json(200, buildJsonObject { put("Key", "$bucket/${call.objectPath}"); put("Id", UUID.randomUUID().toString()) })
    }
    post("/{bucket}/{path...}") { upload(call, false) }
    put("/{bucket}/{path...}") { upload(call, true) }

    // Bulk removal as the client sends it: {"prefixes": [paths]}; answers the removed objects.
    delete("/{bucket}") {
        if (!s.signedIn(call)) return@delete
        val bucket = call.parameters["bucket"]!!
        val paths = Json.parseToJsonElement(call.receiveText()).jsonObject["prefixes"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
        val removed = paths.filter { withContext(Dispatchers.IO) { s.objectFile(bucket, it).delete() } }
        call.json(200, buildJsonArray { removed.forEach { add(buildJsonObject { put("name", it); put("bucket_id", bucket) }) } })
    }
}
