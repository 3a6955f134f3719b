package com.cyvetor.biziaapp

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import supabase.standin.SupabaseStandIn

/**
 * Base of the app's tests: the Supabase stand-in runs in-process on a fresh database, and before
 * MainActivity starts each test gets a signed-in member of a new shop, made through the app's own
 * view models (sign-up with the logged code, create_shop, join and approval).
 */
@RunWith(AndroidJUnit4::class)
abstract class BiziaTest {
    /** The role of the member signed in at launch; null starts signed out. */
    open val role: String? = "ADMIN"
    /** Whether the welcome slides count as seen at launch. */
    open val welcomeSeen = true
    lateinit var me: Account
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            lastCode
            runBlocking {
                // The app's preferences store lives as long as the test JVM: start each test from a clean one.
                BiziaApplication.appContext.appPrefs.edit { it.clear() }
                if (welcomeSeen) markWelcomeSeen(BiziaApplication.appContext)
                supabase.auth.clearSession()
            }
            // FileProvider keeps its paths for the process, but each test has its own cache dir.
            FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
            role?.let { me = member(it) }
            beforeLaunch()
            if (role != null) signIn(me)
        }
    }).around(compose)

    /** More accounts a test needs, made before MainActivity starts (the app is then signed in as [me]). */
    open fun beforeLaunch() {}

    data class Account(val name: String, val email: String, val password: String, var id: String = "", var joinCode: String = "")

    /** Runs the main looper until [done], failing after [timeoutMs]. */
    fun await(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A new confirmed account, left signed in. */
    fun account(name: String): Account {
        val a = Account(name, "${name.lowercase().replace(' ', '.')}.${java.util.UUID.randomUUID().toString().take(8)}@example.com", "Secret-pass1")
        runBlocking { supabase.auth.clearSession() }
        val auth = SupabaseAuthViewModel()
        auth.signUp(a.name, a.email, a.password)
        await("sign-up") { !auth.busy }
        check(auth.needsEmailVerification) { auth.errorMessage }
        var ok: Boolean? = null
        auth.confirmSignup(lastCode.apply(a.email)!!) { ok = it }
        await("confirm") { ok != null }
        check(ok == true) { auth.errorMessage }
        a.id = supabase.auth.currentUserOrNull()!!.id
        return a
    }

    fun signIn(a: Account) {
        val auth = SupabaseAuthViewModel()
        var ok: Boolean? = null
        auth.signIn(a.email, a.password) { ok = it }
        await("sign-in") { ok != null }
        check(ok == true) { auth.errorMessage }
    }

    /** A signed-in account with a shop of its own, as its ADMIN. */
    fun owner(name: String = "Olive Owner"): Account {
        val a = account(name)
        val shop = ShopViewModel()
        await("profile") { shop.state != ShopState.LOADING }
        shop.createShop("Test Shop")
        await("create shop") { !shop.busy }
        a.joinCode = checkNotNull(shop.createdCode) { shop.message }
        return a
    }

    /** An account that asked to join [owner]'s shop, left signed in and pending. */
    fun joiner(owner: Account, name: String): Account {
        val a = account(name)
        val shop = ShopViewModel()
        await("profile") { shop.state != ShopState.LOADING }
        shop.joinShop(owner.joinCode)
        await("join") { shop.state == ShopState.PENDING }
        return a
    }

    /** A signed-in member of a new shop with [role], approved by the shop's owner. */
    fun member(role: String): Account {
        val owner = owner()
        if (role == "ADMIN") return owner
        val a = joiner(owner, role.lowercase().replaceFirstChar { it.uppercase() } + " Member")
        signIn(owner)
        val settings = SettingsViewModel()
        settings.approve(a.id, role)
        await("approve") { !settings.loading && settings.staff.any { it.id == a.id && it.status == "active" } }
        signIn(a)
        a.joinCode = owner.joinCode
        return a
    }

    fun waitForText(text: String, timeoutMs: Long = 20_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    fun clickText(text: String) {
        waitForText(text)
        compose.onAllNodes(hasText(text))[0].performClick()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        waitForText(label)
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    }

    companion object {
        /**
         * The stand-in at the address the surefire settings give the app, started once per test JVM and shared by
         * the Robolectric sandboxes (each graphics mode loads its own classes), so it is kept as a plain Java
         * function: an e-mail address to the last code the stand-in "sent" to it.
         */
        @Suppress("UNCHECKED_CAST")
        val lastCode: java.util.function.Function<String, String?> by lazy {
            System.getProperties().getOrPut("bizia.standin") {
                Class.forName("org.postgresql.Driver")
                val s = SupabaseStandIn().start()
                java.util.function.Function<String, String?> { s.lastCode(it) }
            } as java.util.function.Function<String, String?>
        }
    }
}
