package com.cyvetor.biziaapp

import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.SessionManager
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage
import java.io.File
import kotlinx.serialization.json.Json

/** Settings: where the app's Supabase project lives (the stand-in on this machine unless overridden). */
val SUPABASE_URL: String = System.getProperty("bizia.supabase.url") ?: "http://127.0.0.1:54321"
val SUPABASE_ANON_KEY: String = System.getProperty("bizia.supabase.anonKey") ?: "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJpc3MiOiJzdXBhYmFzZS1kZW1vIiwicm9sZSI6ImFub24iLCJleHAiOjE5ODM4MTI5OTZ9.CRXP1A7WOeoJeXxjNni43kdQwgnWNReilDMblYTn_I0"

/** The one client every ViewModel talks through. */
val supabase = createSupabaseClient(SUPABASE_URL, SUPABASE_ANON_KEY) {
    install(Auth) { sessionManager = AppSessionManager }
    install(Postgrest)
    install(Realtime)
    install(Storage)
}

/** Keeps the signed-in session in this app install's own files. */
private object AppSessionManager : SessionManager {
    private val file get() = File(BiziaApplication.appContext.filesDir, "supabase_session.json")
    override suspend fun saveSession(session: UserSession) = file.writeText(Json.encodeToString(UserSession.serializer(), session))
    override suspend fun loadSession(): UserSession = Json.decodeFromString(UserSession.serializer(), file.readText())
    override suspend fun deleteSession() { file.delete() }
}
