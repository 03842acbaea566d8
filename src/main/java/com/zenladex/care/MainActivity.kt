/*
 * Runs the whole Compose UI in one activity. The activity feeds the repository's font size into
 * the theme, and MainScreen picks, on each recomposition, the one screen that fills the area above
 * a bottom navigation bar. Navigation is plain saveable state rather than a navigation graph: the
 * selected tab, three nullable customer ids and a settings category, all kept across recreation by
 * rememberSaveable. The pick follows a fixed priority: update screen, lock screen, setup, an open
 * form, an open customer detail, and then the tab's own screen. Screens change this state only
 * through the callbacks passed down, and editCustomer is the one path that loads the shared
 * RegisterViewModel before moving to the Register tab.
 */
package com.zenladex.care

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zenladex.care.account.License
import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.CustomerAddonEntity
import com.zenladex.care.data.CustomerEntity
import com.zenladex.care.ui.CalendarScreen
import com.zenladex.care.ui.customers.CustomerDetailScreen
import com.zenladex.care.ui.customers.CustomersScreen
import com.zenladex.care.ui.forms.FormScreen
import com.zenladex.care.ui.register.RegisterScreen
import com.zenladex.care.ui.register.RegisterViewModel
import com.zenladex.care.ui.settings.AccountCard
import com.zenladex.care.ui.settings.BackupCard
import com.zenladex.care.ui.settings.SettingsCategory
import com.zenladex.care.ui.settings.SettingsScreen
import com.zenladex.care.ui.settings.SetupScreen
import com.zenladex.care.ui.theme.CustomerCareTheme
import com.zenladex.care.ui.theme.FontSize
import com.zenladex.care.ui.today.TodayScreen

/**
 * Takes the repository from the CareApp instance, so the UI uses the same lazily built repository
 * as the app's startup work.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val repository = (application as CareApp).repository

        setContent {
            // Until the font size flow emits, the theme uses FontSize.NORMAL, so the first frames
            // can use the normal size before the stored size arrives.
            val fontSize by repository.fontSize.collectAsStateWithLifecycle(initialValue = FontSize.NORMAL)
            CustomerCareTheme(fontSize = fontSize) {
                MainScreen()
            }
        }
    }
}

/**
 * Takes everything from the CareApp repository found through the application context; the cast
 * throws ClassCastException if the running Application is not CareApp.
 */
@Composable
fun MainScreen() {
    // Starts on Today and keeps the chosen tab across configuration changes and process
    // recreation.
    var tab by rememberSaveable { mutableStateOf(Tab.TODAY) }
    val repo = (LocalContext.current.applicationContext as CareApp).repository
    // Null until the repository emits. While it is null, neither the lock branch nor the setup
    // branch matches, so the tab content shows, and the bottom bar stays hidden because it needs
    // true.
    val onboarded by repo.onboarded.collectAsStateWithLifecycle(null)
    // Observed so the app recomposes when the license state changes; the block
    // check itself also depends on the current time, which has no State to observe.
    val licenseState by License.state.collectAsStateWithLifecycle()
    // viewModel() scopes this to the activity, so a half-filled Register form survives tab
    // switches and rotation; the factory passes in the same repository.
    val registerVm = viewModel<RegisterViewModel>(
        factory = viewModelFactory { initializer { RegisterViewModel(repo) } },
    )
    // Customer whose form is open, if any.
    var formCustomerId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Customer whose detail screen is open; null means the current tab's screen shows.
    var selectedCustomerId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Customer being edited in the Register tab; null for a new registration.
    var registerOpenCustomerId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Open category on the Settings tab — null shows the category menu.
    var settingsCategory by rememberSaveable {
        mutableStateOf<SettingsCategory?>(null)
    }
    // Both lists start empty. Until data loads, a saved formCustomerId or selectedCustomerId finds
    // no match and the tab screen shows instead, which also happens once that customer is gone
    // from the list.
    val customers by repo.customers.collectAsStateWithLifecycle(emptyList())
    val customerAddons by repo.customerAddons.collectAsStateWithLifecycle(emptyList())

    // Scans the whole add-on list on each call; e.g. with add-on rows for customers 3, 3 and 5,
    // addonsOf for customer 3 returns the two rows with id 3.
    fun addonsOf(c: CustomerEntity): List<CustomerAddonEntity> =
        customerAddons.filter { it.customerId == c.id }

    // Begin editing [c] in the Register tab; shared by the form and detail screens.
    fun editCustomer(c: CustomerEntity, addons: List<CustomerAddonEntity>) {
        // Fills the shared view model first, so the Register tab shows this customer's values
        // instead of the previous form.
        registerVm.load(c, addons)
        // Remembered so that onDone in the Register tab can return to this customer's detail
        // screen.
        registerOpenCustomerId = c.id
        // Both overlays must be cleared because the form and detail screens win over the tabs in
        // the when below; otherwise the Register tab would stay hidden behind them.
        selectedCustomerId = null
        formCustomerId = null
        tab = Tab.REGISTER
    }

    Scaffold(
        bottomBar = {
            if (onboarded == true) {
                // Shown only when onboarded is exactly true. It is hidden during setup and while
                // the flag is loading, and it stays visible on the lock and update screens.
                NavigationBar {
                    // Entries order is the bar order. A click also closes any open customer detail
                    // and returns Settings to its category menu.
                    Tab.entries.forEach { t ->
                        NavigationBarItem(
                            selected = tab == t,
                            onClick = {
                                tab = t
                                selectedCustomerId = null
                                if (t == Tab.SETTINGS) settingsCategory = null
                            },
                            icon = {
                                // The Register tab shows a filled circular "+" instead of a text icon.
                                if (t == Tab.REGISTER) {
                                    // A 48 dp primary-colored circle with a white + stands in for
                                    // the text icon the other tabs use.
                                    Box(
                                        modifier = Modifier
                                            .size(48.dp)
                                            .clip(CircleShape)
                                            .background(MaterialTheme.colorScheme.primary),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text("+", color = Color.White, fontSize = 30.sp)
                                    }
                                } else {
                                    Text(t.icon, fontSize = 22.sp)
                                }
                            },
                            label = { Text(t.label, style = MaterialTheme.typography.labelMedium) },
                            colors = if (t == Tab.REGISTER) {
                                // A transparent indicator stops the selection pill from drawing
                                // behind the round + button.
                                NavigationBarItemDefaults.colors(
                                    indicatorColor = Color.Transparent,
                                )
                            } else {
                                NavigationBarItemDefaults.colors()
                            },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                // Shrink this Box's layout area by the keyboard's height as it
                // opens, so content anchored to the bottom of the screen is
                // lifted above the IME instead of rendered underneath it — this
                // Box is what absorbs the Scaffold's innerPadding.
                .imePadding(),
            contentAlignment = Alignment.Center,
        ) {
            // The order decides precedence: the update screen beats everything, and the lock
            // screen needs onboarded true, so a phone that has not finished setup sees setup even
            // when blocked.
            when {
                License.needsUpdate() -> UpdateRequired()
                // The let drops licenseState; reading it only ties this branch to the flow, while
                // the decision comes from blockReason with the current time.
                onboarded == true && licenseState.let { License.blockReason() != null } -> LockedScreen(repo)
                onboarded == false -> SetupScreen(repo)
                else -> {
                    // An open form or customer detail screen takes the place of the tabs.
                    val formSel = formCustomerId?.let { id -> customers.firstOrNull { it.id == id } }
                    // The form beats the detail screen. Closing it clears only formCustomerId, so
                    // the user returns to whatever detail screen or tab was underneath.
                    if (formSel != null) {
                        val formAddons = addonsOf(formSel)
                        FormScreen(
                            repo, formSel, formAddons,
                            { editCustomer(formSel, formAddons) },
                            { formCustomerId = null },
                        )
                    } else {
                        val sel = selectedCustomerId?.let { id -> customers.firstOrNull { it.id == id } }
                        if (sel != null) {
                            val addons = addonsOf(sel)
                            // The trailing lambda opens the form and leaves selectedCustomerId
                            // set, so closing the form comes back to this detail screen.
                            CustomerDetailScreen(
                                repository = repo, customer = sel,
                                addons = addons,
                                onBack = { selectedCustomerId = null },
                                onEdit = { editCustomer(sel, addons) },
                            ) { formCustomerId = sel.id }
                        } else when (tab) {
                            // The permission and account callbacks set settingsCategory before
                            // changing tab, so Settings opens on that category; a bottom-bar click
                            // resets it to null instead.
                            Tab.TODAY -> TodayScreen(
                                repo = repo,
                                onOpen = { selectedCustomerId = it.id },
                                // Opens Settings directly at the permissions category.
                                onFixPermissions = {
                                    settingsCategory = SettingsCategory.PERMISSIONS
                                    tab = Tab.SETTINGS
                                },
                                onOpenAccount = {
                                    settingsCategory = SettingsCategory.ACCOUNT
                                    tab = Tab.SETTINGS
                                },
                            )
                            Tab.CUSTOMERS -> CustomersScreen(
                                repo,
                                onOpenCustomer = { selectedCustomerId = it.id },
                            )
                            Tab.CALENDAR -> CalendarScreen(repo)
                            // E.g. after editing customer 42, registerOpenCustomerId is 42, so the
                            // Customers tab opens with 42's detail on top. A new registration
                            // leaves null and shows the list. Resetting to null makes the next
                            // registration count as new.
                            Tab.REGISTER -> RegisterScreen(registerVm, onDone = {
                                // After an edit, land on that customer's detail screen;
                                // after a new registration, on the Customers list.
                                selectedCustomerId = registerOpenCustomerId
                                registerOpenCustomerId = null
                                tab = Tab.CUSTOMERS
                            })
                            // A null category shows the menu, and the screen opens or closes
                            // categories through onOpenChange.
                            Tab.SETTINGS -> SettingsScreen(
                                repository = repo,
                                category = settingsCategory,
                                onOpenChange = { settingsCategory = it },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Replaces every other screen while License.needsUpdate() is true. It offers no action, so it
 * stays until the stored minimum version is at or below this build.
 */
@Composable
private fun UpdateRequired() {
    Column(
        Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("📲 새 버전으로 업데이트해 주세요", style = MaterialTheme.typography.headlineMedium)
        Text(
            "지금 버전(0.32)은 더 이상 쓸 수 없어요. 판매처에서 받은 새 설치 파일로 " +
                "덮어 설치하면 고객 정보는 그대로 남아요.",
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Shown to an onboarded user while blockReason returns a reason. The account card and backup stay
 * reachable, so a blocked user can sign in again or back up customer data.
 */
@Composable
private fun LockedScreen(repository: CareRepository) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("⛔ 지금은 쓸 수 없어요", style = MaterialTheme.typography.headlineMedium)
        // The empty fallback keeps the text blank if the block cleared between the when check and
        // this read.
        Text(
            License.blockReason() ?: "",
            style = MaterialTheme.typography.bodyLarge,
        )
        AccountCard()
        Text(
            "💾 고객 정보 백업",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 12.dp),
        )
        BackupCard(repository)
    }
}
