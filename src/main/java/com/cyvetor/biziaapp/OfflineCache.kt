/*
 * Saves and reads JSON copies of data as files named after a key under filesDir/cache. A failed
 * save is logged and ignored. A load returns null when the file is missing or cannot be read or
 * decoded, and otherwise returns the value with the file's last-modified time.
 */
package com.cyvetor.biziaapp

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** Saved copies of screen data in the app's own storage, for showing while offline. */
private val cacheJson = Json { ignoreUnknownKeys = true }

/**
 * The key becomes the file name, so the key profile maps to cache/profile.json.
 */
private fun cacheFile(key: String) = File(File(BiziaApplication.appContext.filesDir, "cache"), "$key.json")

fun <T> saveCache(key: String, serializer: KSerializer<T>, value: T) {
    try {
        val file = cacheFile(key)
        file.parentFile?.mkdirs()
        file.writeText(cacheJson.encodeToString(serializer, value))
    } catch (e: Exception) {
        android.util.Log.w("OfflineCache", "save $key failed", e)
    }
}

fun <T> loadCache(key: String, serializer: KSerializer<T>): CachedResult<T>? = try {
    val file = cacheFile(key)
    if (!file.exists()) null
    else CachedResult(cacheJson.decodeFromString(serializer, file.readText()), file.lastModified())
} catch (e: Exception) {
    null
}
