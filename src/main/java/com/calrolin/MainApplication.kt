/*
 * Chooses which window the desktop app shows and builds the engine stack behind the main one. The
 * saved config is read once, and its spaces directory, held in state, selects the welcome,
 * invalid-spaces or main window; either picker screen can set that directory. Resolved spaces feed
 * a remember chain of sync engine, app engine and AppState, each keyed on the one before, so a
 * change at the top rebuilds everything below while the main window state and notification center
 * stay. A reload records the active space and bumps a counter, forcing a re-resolve that keeps
 * that space selected.
 */
package com.calrolin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowDecoration
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.calrolin.engine.AppEngine
import com.calrolin.engine.NotificationCenter
import com.calrolin.engine.WorkspaceSyncEngine
import com.calrolin.ui.AppState
import com.calrolin.ui.components.AppContent
import com.calrolin.ui.components.InvalidSpacesScreen
import com.calrolin.ui.components.WelcomeScreen
import com.calrolin.ui.handleAppShortcut
import com.calrolin.ui.components.nativeChromeExpected
import com.calrolin.workspace.AppConfig
import com.calrolin.workspace.SpaceStateStore
import com.calrolin.workspace.WorkspaceResolver
import java.io.File
import javax.imageio.ImageIO

internal object MainApplication {
    /**
     * Three stages drive the UI: with no spaces directory the welcome window shows, a directory
     * that fails to resolve shows the invalid-spaces window, and anything else opens the main
     * window.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    val content: @Composable ApplicationScope.() -> Unit = {
        val initialConfig = remember { AppConfig.load() }
        var spacesDir by remember { mutableStateOf(initialConfig?.let { File(it.spacesDirectory) }) }
        var spacesReload by remember { mutableStateOf(0) }
        var reloadActiveSpaceId by remember { mutableStateOf<String?>(null) }
        val appIcon = remember {
            // A missing or unreadable icon resource throws at startup.
            val stream = Thread.currentThread().getContextClassLoader().getResourceAsStream("icons/synapse-app-logo.png")!!
            // ImageIO.read returns null when no reader knows the format, so a resource that is not
            // a decodable image also fails here; use closes the stream either way.
            val image = stream.use { ImageIO.read(it)!! }.toComposeImageBitmap()
            // Remembered above the stage branches, so every window opened here shares this one
            // painter.
            BitmapPainter(image)
        }
        val nativeChrome = remember { nativeChromeExpected() }
        val currentSpacesDir = spacesDir
        if (currentSpacesDir == null) {
            val welcomeState = rememberWindowState(
                position = WindowPosition(Alignment.Center),
                size = welcomeWindowSize(),
            )
            // Keying on the scope keeps the same close handler across recompositions.
            val onCloseRequest = remember(this) { this::exitApplication }
            Window(
                onCloseRequest = onCloseRequest,
                state = welcomeState,
                title = "",
                icon = appIcon,
                undecorated = !nativeChrome,
                resizable = false,
            ) {
                // Choosing a directory sets spacesDir, which moves composition into the resolve
                // branch.
                WelcomeScreen(nativeChrome, welcomeState, { exitApplication() }) { dir -> spacesDir = dir }
            }
        } else {
            // The active space id, if set by a reload, wins over the resolver's default selection.
            val spaces = remember(currentSpacesDir, spacesReload) {
                // A null result from resolve selects the invalid-spaces window below. Because
                // spacesReload is a key, incrementing it forces a fresh resolve of the same
                // directory.
                WorkspaceResolver.resolve(currentSpacesDir)?.let { resolved ->
                    resolved.spaces.find { space -> space.id == reloadActiveSpaceId }?.let { preferred ->
                        resolved.copy(selectedSpace = preferred)
                    } ?: resolved
                }
            }
            // Composition stays on this branch until a new directory is picked; spacesReload is
            // only bumped from the main window, so from here only a new directory retries.
            if (spaces == null) {
                val invalidState = rememberWindowState(
                    position = WindowPosition(Alignment.Center),
                    size = welcomeWindowSize(),
                )
                val onCloseRequest = remember(this) { this::exitApplication }
                Window(
                    onCloseRequest = onCloseRequest,
                    state = invalidState,
                    title = "",
                    icon = appIcon,
                    undecorated = !nativeChrome,
                    resizable = false,
                ) {
                    // Picking the same path again sets an equal File, which the default structural
                    // policy of mutableStateOf treats as no change, so that directory is not
                    // resolved again.
                    InvalidSpacesScreen(nativeChrome, invalidState, { exitApplication() }) { dir -> spacesDir = dir }
                }
            } else {
                // Not keyed, so one notification center outlives reloads while the main branch
                // stays composed, and each rebuilt engine posts to it.
                val notifications = remember { NotificationCenter() }
                // A reload or a new directory yields new spaces, which rebuild the sync engine,
                // app engine and app state in turn.
                val syncEngine = remember(spaces) {
                    // selectedSpace is the space named by reloadActiveSpaceId when the re-resolve
                    // still finds it; an id that has vanished leaves the resolver's own choice.
                    WorkspaceSyncEngine(spaces.selectedSpace.directory, spaces.spaces, spaces.selectedSpace, notifications)
                }
                val appEngine = remember(syncEngine) {
                    AppEngine(syncEngine, notifications)
                }
                val appState = remember(appEngine) {
                    // Config is reloaded here rather than reusing initialConfig, so a layout saved
                    // since startup applies after a reload. Missing config defaults to horizontal.
                    AppState(appEngine, AppConfig.load()?.horizontalLayout ?: true, { layout -> AppConfig.saveHorizontalLayout(layout) }, SpaceStateStore())
                }
                // Collected as state, so the title and AppContent recompose whenever the engine's
                // active space flow emits.
                val activeSpace by appEngine.activeSpace.collectAsState()
                // Disposal runs when appEngine is replaced or the window leaves composition, so an
                // engine dropped on reload is shut down too.
                DisposableEffect(appEngine) {
                    onDispose {
                        appEngine.shutdown()
                    }
                }
                // Not keyed on the engines, so size, position and placement survive a reload; only
                // leaving the main branch drops them.
                val mainState = rememberWindowState(
                    position = WindowPosition(Alignment.Center),
                    size = defaultMainWindowSize(),
                )
                // Route the window close through AppState's quit guard; the engine
                // is shut down before the application exits.
                val requestClose = remember(appState, appEngine, this) {
                    {
                        // requestCloseAll decides whether this callback runs; the same lambda
                        // serves the system close request and AppContent's own close control.
                        appState.requestCloseAll {
                            appEngine.shutdown()
                            exitApplication()
                        }
                    }
                }
                // The key handler reads the latest appState without the Window being rebuilt when
                // appState changes.
                val shortcutState by rememberUpdatedState(appState)
                // The title joins a fixed name and the active space's name, so switching spaces
                // retitles the window in place.
                Window(
                    onCloseRequest = requestClose,
                    state = mainState,
                    title = "Synapse" + " — " + activeSpace.name,
                    icon = appIcon,
                    // Compose's own edge resizer would lie over AppContent's resize edges, which
                    // keep the window's minimum size, so it gets no thickness.
                    decoration = if (nativeChrome) WindowDecoration.SystemDefault else WindowDecoration.Undecorated(0.dp),
                    onPreviewKeyEvent = { event -> handleAppShortcut(shortcutState, event) },
                ) {
                    // The reload callback records the current space id before bumping
                    // spacesReload, so the re-resolved spaces keep that space selected.
                    AppContent(nativeChrome, requestClose, mainState, appState, currentSpacesDir, activeSpace, notifications, { id -> appEngine.switchSpace(id) }, { reloadActiveSpaceId = activeSpace.id; spacesReload++ })
                }
            }
        }
    }
}
