/*
 * Builds the main app shell: a Scaffold with a four-tab bottom bar, a header strip and a NavHost
 * holding the four tab screens plus a settings screen. The current back stack route decides both
 * which tab is highlighted and whether settings is showing. In settings the bottom bar is hidden
 * and a header with a back action replaces the main header. The view model state is collected once
 * here, passed to every screen, and its error is shown as a snackbar.
 */
package com.example.belladex.ui.navigation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.example.belladex.data.storage.AppPreferences
import com.example.belladex.ui.CasaViewModel
import com.example.belladex.ui.screens.bills.BillsScreen
import com.example.belladex.ui.screens.dashboard.DashboardScreen
import com.example.belladex.ui.screens.deadlines.DeadlinesScreen
import com.example.belladex.ui.screens.properties.PropertiesScreen
import com.example.belladex.ui.screens.settings.SettingsScreen

/**
 * Each entry's name is also its route, because navigation and selection both use tab.name, so
 * renaming an entry means changing the matching composable route string below.
 */
private enum class Tab(val label: String) {
    HOME("Cruscotto"),
    BILLS("Bollette"),
    DEADLINES("Scadenze"),
    PROPERTIES("Immobili"),
}

@Composable
fun CasaNavigation(model: CasaViewModel, preferences: AppPreferences, hasPassword: Boolean, onPasswordChange: (Boolean) -> Unit, lock: () -> Unit, theme: String, onTheme: (String) -> Unit, onClose: () -> Unit) {
    // Before the NavHost has built its graph, entry is null, so route is null: no tab looks
    // selected and the settings layout is not used.
    val state by model.state.collectAsStateWithLifecycle(); val controller = rememberNavController(); val entry by controller.currentBackStackEntryAsState()
    // captureShortcut is null until Home asks for a new bill and sets it (true opens the camera).
    // Bills receives it and hands it back to null once used.
    val route = entry?.destination?.route; val settings = route == "settings"; var captureShortcut by remember { mutableStateOf<Boolean?>(null) }; val snack = remember { SnackbarHostState() }
    // Keyed on the error value, so each new non-null error shows once; the snackbar call suspends
    // until dismissed, then clearing sets the key back to null so the same message can show again
    // later.
    LaunchedEffect(state.error) { state.error?.let { snack.showSnackbar(it); model.clearError() } }
    // Switches tab keeping one copy of each destination and restoring its saved state
    fun openTab(tab: Tab) = controller.navigate(tab.name) { popUpTo("HOME") { saveState = true }; launchSingleTop = true; restoreState = true }
    Scaffold(bottomBar = { if (!settings) NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) { Tab.entries.forEach { tab ->
        NavigationBarItem(selected = entry?.destination?.route == tab.name, onClick = { openTab(tab) },
            label = { Text(tab.label, maxLines = 1) }, icon = { TabIcon(tab) }) } } }, snackbarHost = { SnackbarHost(snack) }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            Surface(color = MaterialTheme.colorScheme.surfaceContainerLow) {
                // The settings header reuses the Properties label as its title, and its back
                // action just pops settings off the stack.
                if (settings) ScreenHeader(Tab.PROPERTIES.label, { controller.navigateUp() }, state.saving) else CasaHeader(model, { controller.navigate("settings") }, onClose, state.saving)
            }
            NavHost(controller, startDestination = "HOME", modifier = Modifier.weight(1f)) {
                // Home sets the flag before switching tab so Bills gets it on its first
                // composition, and Bills' reset callback keeps a later visit from repeating the
                // shortcut.
                composable("HOME") { DashboardScreen(state) { captureShortcut = it; openTab(Tab.BILLS) } }; composable("BILLS") { BillsScreen(state, model, captureShortcut) { captureShortcut = null } }
                // Properties can also open settings, so settings is reachable from both the main
                // header and this screen.
                composable("DEADLINES") { DeadlinesScreen(state, model) }; composable("PROPERTIES") { PropertiesScreen(state, model) { controller.navigate("settings") } }
                composable("settings") { SettingsScreen(state, model, preferences, hasPassword, onPasswordChange, lock, theme, onTheme) }
            }
        }
    }
}

// Icons are drawn on a 24x24 grid scaled to the canvas width
@Composable private fun TabIcon(tab: Tab) { val c = LocalContentColor.current; Canvas(Modifier.size(24.dp)) { val s = size.width / 24f; val stroke = Stroke(1.65f * s)
    // Coordinates are grid units times s, e.g. on a 72px canvas s is 3, the stroke is about 4.95px
    // and frame(5,3,14,18) spans x 15 to 57px.
    fun segment(x1: Int, y1: Int, x2: Int, y2: Int) = drawLine(c, Offset(x1*s,y1*s), Offset(x2*s,y2*s), stroke.width)
    fun frame(x: Int, y: Int, w: Int, h: Int) = drawRect(c, Offset(x*s,y*s), Size(w*s,h*s), style = stroke)
    // The house outline peaks at (12,3), drops to eaves at x 3 and 21, then steps in to walls at x
    // 5 and 19 down to y 21.
    when (tab) { Tab.HOME -> { val roof = Path().apply { moveTo(3*s,10*s); lineTo(12*s,3*s); lineTo(21*s,10*s); lineTo(19*s,10*s); lineTo(19*s,21*s); lineTo(5*s,21*s); lineTo(5*s,10*s); close() }; drawPath(roof, c, style = stroke)}
        Tab.BILLS -> { frame(5,3,14,18); segment(8,8,16,8); segment(8,12,16,12); segment(8,16,14,16) }
        Tab.DEADLINES -> { frame(3,5,18,16); segment(3,10,21,10); segment(8,3,8,7); segment(16,3,16,7) }
        Tab.PROPERTIES -> { frame(4,9,8,12); frame(12,3,8,18); segment(15,7,17,7); segment(15,12,17,12) }
    } }
}

/**
 * Shared scrolling layout for screens: callers add items through the LazyListScope block, which
 * get 20dp side padding, 16dp top and bottom padding and 12dp gaps.
 */
@Composable fun Page(content: LazyListScope.() -> Unit) { LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp, 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content) }
