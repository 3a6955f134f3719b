/*
 * Hosts the Compose UI. It routes the user through the app lock, the first-run welcome, sign-in
 * and shop membership before showing the main shell. BiziaRoot reads the auth status and login
 * epoch from SupabaseAuthViewModel and rechecks the lock on start and on every resume. It then
 * picks one screen from a when chain whose order sets the priority: lock, welcome, auth, then shop
 * state. MainShell takes the resolved profile fields, builds the role-filtered drawer and bottom
 * bar, and swaps the content area by a string screen key. It keeps its own back stack, so system
 * back returns to the previous key.
 */
package com.cyvetor.biziaapp

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.EditCalendar
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.launch

/** The app's root: theme, surface and BiziaRoot. */
@Composable
fun BiziaApp() {
    ComposableSingletonsMainActivity.themedRoot()
}

/**
 * Sets the Compose content once in onCreate; all screen changes after that happen inside
 * composition.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BiziaApp()
        }
    }
}

/** Root composable: app lock, welcome gate, sign-in and shop routing. */
@Composable
fun BiziaRoot() {
    // Changes in authStatus or loginEpoch recompose the router; loginEpoch is used only to build
    // the ShopViewModel key.
    val context = LocalContext.current
    val model: SupabaseAuthViewModel = viewModel()
    val authStatus by model.status.collectAsState()
    val loginEpoch by model.loginEpoch.collectAsState()

    // First-run welcome gate. Starts as null so nothing is decided until
    // hasSeenWelcome has resolved.
    var showWelcome by remember { mutableStateOf<Boolean?>(null) }

    // App lock state
    val scope = rememberCoroutineScope()
    // isLocked starts false and checkingLock starts true, and the lock branch requires
    // checkingLock to be false. So no lock screen can appear before the first shouldShowLockScreen
    // result arrives.
    var isLocked by remember { mutableStateOf(false) }
    var checkingLock by remember { mutableStateOf(true) }

    // Re-check the lock whenever the app comes back to the foreground.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is tied to this lifecycle owner and removed when the effect leaves composition,
    // so it does not outlive this screen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // On resume, the check can only set isLocked to true, never back to false;
                // unlocking happens only through the LockScreen callbacks.
                Lifecycle.Event.ON_RESUME -> {
                    scope.launch {
                        if (shouldShowLockScreen(context)) isLocked = true
                        checkingLock = false
                    }
                }
                // markBackgrounded runs on each pause, in a coroutine, so the composable's
                // callback does not block.
                Lifecycle.Event.ON_PAUSE -> {
                    scope.launch { markBackgrounded(context) }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Runs once, on first composition. The lock result is stored before the welcome flag, and
    // showWelcome stays null, showing the loading screen, until both suspend calls return.
    LaunchedEffect(Unit) {
        isLocked = shouldShowLockScreen(context)
        checkingLock = false
        showWelcome = !hasSeenWelcome(context)
    }

    when {
        // The lock screen shows only when the lock flag is set, the check has finished and the
        // user is not logged out; a logged-out user goes on to sign-in even when locked. Lock
        // outranks the welcome gate.
        isLocked && !checkingLock && authStatus != AuthStatus.LOGGED_OUT -> {
            // onUnlock clears the flag at once and records completion asynchronously; onSignOut
            // also clears the flag, so the sign-in screen appears next.
            LockScreen(
                onUnlock = {
                    isLocked = false
                    scope.launch { onUnlockCompleted(context) }
                },
                onSignOut = {
                    isLocked = false
                    model.signOut()
                },
            )
        }
        showWelcome == null -> ShopLoadingScreen()
        // showWelcome is set to false only after completeWelcome returns; if that call throws, the
        // welcome screen stays.
        showWelcome == true -> WelcomeScreen(
            onComplete = {
                scope.launch { completeWelcome(context); showWelcome = false }
            },
        )
        else -> {
            // Remember the last known user ID so a briefly null
            // currentUserOrNull() while the session is restored doesn't fall
            // back to the sign-in screen. Saved via rememberSaveable and only
            // cleared on an actual sign-out.
            val sessionUserId = supabase.auth.currentUserOrNull()?.id
            // currentUserOrNull is read on every recomposition of this branch, and the remembered
            // ID is updated from it.
            var lastKnownUserId by rememberSaveable { mutableStateOf<String?>(null) }
            // Example: after recreation, a LOADING status with a null session but a saved ID of a
            // user skips the loading screen and goes straight to that user's shop.
            if (sessionUserId != null) lastKnownUserId = sessionUserId
            if (authStatus == AuthStatus.LOGGED_OUT) lastKnownUserId = null

            when {
                // The loading screen appears only while auth is loading and no user is remembered.
                authStatus == AuthStatus.LOADING && lastKnownUserId == null -> ShopLoadingScreen()
                // A LOGGED_OUT status wins even when a session user ID is still readable, because
                // it also clears lastKnownUserId above.
                authStatus == AuthStatus.LOGGED_OUT || lastKnownUserId == null -> SupabaseAuthScreen(model)
                else -> {
                    // Key the ShopViewModel by user ID and loginEpoch so every
                    // login, even as the same user, gets a freshly loaded profile.
                    key(lastKnownUserId) {
                        // The key combines the user ID and loginEpoch, so a new login as the same
                        // user gets a new ShopViewModel instance. The key(lastKnownUserId) wrapper
                        // also resets any state remembered under it when the user changes.
                        val shopVm: ShopViewModel =
                            viewModel(key = "shop-$lastKnownUserId-$loginEpoch")
                        when (shopVm.state) {
                            ShopState.LOADING -> ShopLoadingScreen()
                            // Every non-ready state offers sign-out through the same model.signOut
                            // call, so the flow returns to the sign-in branch.
                            ShopState.NO_SHOP -> CreateOrJoinScreen(vm = shopVm, onLogout = { model.signOut() })
                            ShopState.PENDING -> PendingApprovalScreen(vm = shopVm, onLogout = { model.signOut() })
                            // A missing role falls back to "ASSISTANT", the role with the smallest
                            // drawer menu; missing IDs and names become empty strings.
                            ShopState.READY -> MainShell(
                                shopId = shopVm.profile?.shop_id.orEmpty(),
                                role = shopVm.profile?.role ?: "ASSISTANT",
                                currentUserId = shopVm.profile?.id.orEmpty(),
                                fullName = shopVm.profile?.full_name.orEmpty(),
                                onLogout = { model.signOut() },
                            )
                            ShopState.ERROR -> Column(
                                modifier = Modifier.fillMaxSize().padding(24.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text("Can't open your shop", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    shopVm.message.ifBlank { "Something went wrong." },
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 13.sp,
                                )
                                Spacer(Modifier.height(24.dp))
                                // Retry reloads the profile on the same ViewModel instance; its
                                // state then drives this when again.
                                Button(onClick = { shopVm.loadProfile() }, modifier = Modifier.fillMaxWidth()) { Text("Retry") }
                                Spacer(Modifier.height(8.dp))
                                OutlinedButton(onClick = { model.signOut() }, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the signed-in app: a drawer, a bottom bar and one content screen chosen by the
 * currentScreen key. Role strings are compared exactly and case-sensitively. shownName is
 * re-initialised whenever fullName changes and otherwise keeps the edits reported by
 * ProfileScreen.
 */
@Composable
fun MainShell(shopId: String, role: String, currentUserId: String, fullName: String, onLogout: () -> Unit) {
    val isAdminOrCeo = role == "ADMIN" || role == "CEO"
    // The name shown in the drawer follows an edit made in Profile.
    var shownName by remember(fullName) { mutableStateOf(fullName) }
    val isManager = role == "MANAGER"
    val isAssistant = role == "ASSISTANT"
    // The drawer starts closed; opening and closing are suspend calls, so they go through
    // scope.launch.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Admins and CEOs start on home, everyone else on sales. currentScreen survives configuration
    // changes via rememberSaveable, but backStack below uses plain remember and starts empty after
    // recreation.
    var currentScreen by rememberSaveable { mutableStateOf(if (isAdminOrCeo) "home" else "sales") }

    // In-app back stack (the system back button won't exit the app from a sub-screen).
    val backStack = remember { mutableStateListOf<String>() }
    // Pushes the current key only when moving to a different one, so tapping the selected item
    // adds nothing; the drawer is closed on every call. Example: sales to stock to notifications
    // leaves the stack [sales, stock].
    fun navigateTo(key: String) {
        if (key != currentScreen) backStack.add(currentScreen)
        currentScreen = key
        scope.launch { drawerState.close() }
    }
    // Pops the last key; with an empty stack, the current screen stays as it is.
    fun navigateBack() {
        currentScreen = backStack.removeLastOrNull() ?: currentScreen
    }

    // Back is intercepted only while the stack has entries; at the root, the system handles back
    // as usual.
    BackHandler(enabled = backStack.isNotEmpty()) { navigateBack() }

    // Notifications feed, filtered by role.
    val notifVm: NotificationsViewModel = viewModel(key = "notif-$currentUserId")
    // setRole is called on every recomposition, with the current role.
    notifVm.setRole(role)
    // The notifications load starts once, when MainShell enters composition.
    LaunchedEffect(Unit) { notifVm.load() }

    // Per-screen ViewModels keyed by user so data survives tab switches.
    val productsVm: ProductsViewModel = viewModel(key = "products-$currentUserId")
    val salesVm: SalesViewModel = viewModel(key = "sales-$currentUserId")
    val expensesVm: ExpensesViewModel = viewModel(key = "expenses-$currentUserId")
    val dashboardVm: DashboardViewModel = viewModel(key = "dashboard-$currentUserId")
    val invoicesVm: InvoicesViewModel = viewModel(key = "invoices-$currentUserId")
    val settingsVm: SettingsViewModel = viewModel(key = "settings-$currentUserId")
    val reportsVm: ReportsViewModel = viewModel(key = "reports-$currentUserId")
    val ordersVm: CustomOrdersViewModel = viewModel(key = "orders-$currentUserId")

    val openDrawer: () -> Unit = { scope.launch { drawerState.open() } }
    // The bell is passed to the screens as a slot, so each screen shows the same unread count and
    // opens notifications through navigateTo.
    val bell: @Composable () -> Unit = {
        NotificationBell(unreadCount = notifVm.unreadCount, onClick = { navigateTo("notifications") })
    }

    // Drawer menu - role-filtered.
    val drawerItems = buildList {
        // Menus by role: ADMIN and CEO see all seven items; MANAGER sees sales, inventory, custom
        // orders, expenses and invoices; any other role sees sales, inventory and custom orders.
        if (isAdminOrCeo) add(NavItem("home", "Home", Icons.Default.Home))
        add(NavItem("sales", "Sales", Icons.Default.ShoppingCart))
        add(NavItem("stock", "Inventory", Icons.AutoMirrored.Filled.List))
        add(NavItem("orders", "Custom Orders", Icons.Default.EditCalendar))
        if (isAdminOrCeo || isManager) add(NavItem("expenses", "Expenses", Icons.Default.Create))
        if (isAdminOrCeo || isManager) add(NavItem("invoices", "Invoices", Icons.Default.Email))
        if (isAdminOrCeo) add(NavItem("reports", "Reports", Icons.Default.Info))
    }
    // Bottom bar: 2-3 main destinations
    val bottomItems = if (isAdminOrCeo)
        // Admins and CEOs get three bottom tabs, and everyone else gets two.
        listOf(NavItem("home", "Home", Icons.Default.Home), NavItem("sales", "Sales", Icons.Default.ShoppingCart), NavItem("stock", "Inventory", Icons.AutoMirrored.Filled.List))
    else
        listOf(NavItem("sales", "Sales", Icons.Default.ShoppingCart), NavItem("stock", "Inventory", Icons.AutoMirrored.Filled.List))

    // Shop branding for drawer header
    val shopLogo = settingsVm.shop?.logo_url
    val shopName = settingsVm.shop?.name

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // Shop branding header — tappable for admins/CEO to open Settings.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f))
                        .clickable(enabled = isAdminOrCeo) { navigateTo("settings") }
                        .padding(20.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A non-blank logo URL is loaded as a circular, cropped image; otherwise a
                    // tinted circle shows the shop's initial.
                    if (!shopLogo.isNullOrBlank()) {
                        AsyncImage(
                            model = shopLogo,
                            contentDescription = "Business logo",
                            modifier = Modifier
                                .size(44.dp)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // With a null name the circle shows "B"; an empty name yields an empty
                            // string.
                            Text(
                                shopName?.take(1)?.uppercase() ?: "B",
                                fontWeight = FontWeight.Bold,
                                fontSize = 18.sp,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(shopName ?: "My Business", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        if (isAdminOrCeo) Text("Tap to manage", fontSize = 11.sp, color = MaterialTheme.colorScheme.primary)
                    }
                    if (isAdminOrCeo) {
                        Icon(Icons.Default.Settings, "Settings", Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                HorizontalDivider()
                Spacer(Modifier.height(8.dp))
                // The item whose key equals currentScreen is highlighted.
                drawerItems.forEach { item ->
                    NavigationDrawerItem(
                        icon = { Icon(item.icon, item.title) },
                        label = { Text(item.title) },
                        selected = currentScreen == item.key,
                        onClick = { navigateTo(item.key) },
                        modifier = Modifier.padding(horizontal = 12.dp)
                    )
                }
                Spacer(Modifier.height(8.dp))
                HorizontalDivider()
                Spacer(Modifier.height(8.dp))
                // "How It Works" / Tutorial - always visible so anyone can re-watch the intro.
                NavigationDrawerItem(
                    icon = {
                        Icon(
                            Icons.Default.PlayArrow,
                            "Getting Started",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    },
                    label = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("How It Works", color = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(6.dp))
                            Badge(containerColor = MaterialTheme.colorScheme.secondary) {
                                Text("TUTORIAL", fontSize = 9.sp, color = MaterialTheme.colorScheme.onSecondary)
                            }
                        }
                    },
                    selected = currentScreen == "howitworks",
                    onClick = { navigateTo("howitworks") },
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
                // The weighted spacer pushes the profile row and logout to the bottom of the
                // sheet.
                Spacer(Modifier.weight(1f))
                HorizontalDivider()
                // User profile - tappable (all roles)
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { navigateTo("profile") }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Trims the name, splits it on single spaces and takes the first letters of
                    // the first two parts; "jo ann lee" gives "JA". mapNotNull drops the empty
                    // parts left by double spaces.
                    val initials = shownName.trim().split(" ").mapNotNull { it.firstOrNull() }.take(2).joinToString("").uppercase()
                    Box(
                        Modifier.size(40.dp).background(MaterialTheme.colorScheme.secondary, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // A blank name gives "U" as the initials and "User" as the label.
                        Text(initials.ifBlank { "U" }, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSecondary)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(shownName.ifBlank { "User" }, fontWeight = FontWeight.Medium, fontSize = 14.sp)
                        Text(roleLabel(role), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "My Profile", Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Logout starts closing the drawer and then calls onLogout without waiting for the
                // animation to end.
                NavigationDrawerItem(
                    icon = { Icon(Icons.Default.ExitToApp, "Logout") },
                    label = { Text("Logout") },
                    selected = false,
                    onClick = {
                        scope.launch { drawerState.close() }
                        onLogout()
                    },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                )
                Spacer(Modifier.height(8.dp))
            }
        }
    ) {
        // Window insets are zeroed, and only the bottom padding reported by the scaffold is
        // applied, so the bar does not cover content.
        Scaffold(
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            bottomBar = {
                if (bottomItems.size >= 2) {
                    // Tabs use navigateTo, just as the drawer does, so switching tabs also pushes
                    // onto the back stack.
                    NavigationBar {
                        bottomItems.forEach { item ->
                            NavigationBarItem(
                                selected = currentScreen == item.key,
                                onClick = { navigateTo(item.key) },
                                icon = { Icon(item.icon, item.title) },
                                label = { Text(item.title) }
                            )
                        }
                    }
                }
            }
        ) { pad ->
            val isOnline by NetworkMonitor.isOnline().collectAsState()
            // The offline banner takes its own height above the screen, and the weighted Box gives
            // the remaining space to the current screen.
            Column(modifier = Modifier.padding(bottom = pad.calculateBottomPadding())) {
                // Shown only when offline.
                if (!isOnline) OfflineBanner()
                Box(Modifier.weight(1f)) {
                    // Any key not listed, including "sales", shows the sales screen. Only the
                    // drawer and bar contents limit which keys a role can reach, and the settings
                    // entry point is the header, which only admins and CEOs can tap. The
                    // notifications and tutorial screens return through navigateBack, and a
                    // profile name edit updates shownName.
                    when (currentScreen) {
                        "stock" -> ProductsCloudScreen(shopId, role, openDrawer, bell, productsVm)
                        "expenses" -> ExpensesCloudScreen(shopId, openDrawer, bell, expensesVm)
                        "reports" -> ReportsCloudScreen(openDrawer, bell, reportsVm)
                        "home" -> DashboardCloudScreen(openDrawer, bell, dashboardVm)
                        "invoices" -> InvoicesCloudScreen(openDrawer, bell, invoicesVm)
                        "settings" -> SettingsCloudScreen(currentUserId, role, openDrawer, bell, settingsVm)
                        "orders" -> CustomOrdersCloudScreen(shopId, role, openDrawer, bell, ordersVm)
                        "profile" -> ProfileScreen(shownName, role, openDrawer, onLogout, onNameChanged = { shownName = it })
                        "notifications" -> NotificationsScreen(notifVm) { navigateBack() }
                        "howitworks" -> WelcomeScreen(onComplete = { navigateBack() }, false)
                        else -> SalesCloudScreen(role, openDrawer, bell, salesVm)
                    }
                }
            }
        }
    }
}
