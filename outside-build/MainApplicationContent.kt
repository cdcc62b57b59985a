package com.calrolin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.calrolin.engine.AppEngine
import com.calrolin.engine.WorkspaceSyncEngine
import com.calrolin.ui.App
import com.calrolin.ui.AppState
import com.calrolin.ui.components.WelcomeScreen
import com.calrolin.ui.components.pickSpacesDirectory
import com.calrolin.workspace.AppConfig
import com.calrolin.workspace.WorkspaceResolver
import java.io.File
import javax.imageio.ImageIO

internal object MainApplicationContent {
    @Composable
    operator fun invoke(application: ApplicationScope) {
        // A null config starts on the WelcomeScreen.
        val config = remember { AppConfig.load() }
        // spacesDir decides which window is shown: null shows the
        // WelcomeScreen, non-null opens the App for that spaces directory
        // (or a fallback welcome window if it holds no spaces).
        val spacesDir = remember { mutableStateOf(config?.let { File(it.spacesDirectory) }) }

        // Load the Synapse logo for window icons (taskbar, title bar).
        // Shipped as a resource at icons/synapse-app-logo.png.
        val appIcon = remember {
            // Both `!!` calls throw if the resource is missing or cannot be decoded as an image;
            // remember loads it only once.
            Thread.currentThread().contextClassLoader
                .getResourceAsStream("icons/synapse-app-logo.png")!!
                .use { ImageIO.read(it)!! }
                .toComposeImageBitmap()
                .let { BitmapPainter(it) }
        }

        val currentSpacesDir = spacesDir.value
        if (currentSpacesDir == null) {
            val welcomeState = WindowState(width = 1000.dp, height = 700.dp)
            // Remembered so the close handler stays stable across recompositions.
            val closeHandler = remember(application) { { application.exitApplication() } }
            Window(
                onCloseRequest = closeHandler,
                state = welcomeState,
                title = "Synapse — Welcome",
                icon = appIcon
            ) {
                WelcomeScreen { selectedDir ->
                    AppConfig.save(AppConfig.Config(selectedDir.absolutePath))
                    spacesDir.value = selectedDir
                }
            }
        } else {
            // Resolve the spaces inside the saved directory; the directory
            // may no longer contain a usable workspace.
            val resolution = remember(currentSpacesDir) {
                // Keyed on the directory, so resolution reruns only when the directory changes.
                WorkspaceResolver.resolve(currentSpacesDir)
            }
            if (resolution == null) {
                // Switch back to WelcomeScreen rather than crashing. Clearing
                // the saved config means a stale path is not shown again on
                // the next launch.
                val noWorkspacesClose = remember(application) { { application.exitApplication() } }
                Window(
                    onCloseRequest = noWorkspacesClose,
                    state = WindowState(width = 1000.dp, height = 700.dp),
                    title = "Synapse — Welcome",
                    icon = appIcon
                ) {
                    // Runs once when this window enters composition; setting spacesDir to null
                    // swaps this window for the WelcomeScreen branch.
                    LaunchedEffect(Unit) {
                        AppConfig.clear()
                        spacesDir.value = null
                    }
                }
            } else {
                // Everything after this point runs against a resolved workspace.
                val syncEngine = remember(resolution) {
                    WorkspaceSyncEngine(
                        workspaceDir = resolution.selectedSpace.directory,
                        spaces = resolution.spaces,
                        selectedSpace = resolution.selectedSpace
                    )
                }
                // The remember keys form a chain: a new resolution builds a new sync engine, which
                // builds a new AppEngine and AppState, so nothing from the previous directory is
                // reused.
                val appEngine = remember(syncEngine) { AppEngine(syncEngine) }
                val appState = remember(appEngine) { AppState(appEngine) }

                // Observe activeSpace in the window-title scope so it
                // recomposes when the user toggles into another Space.
                val activeSpace by appEngine.activeSpace.collectAsState()
                // Open maximized so the desktop window fills the screen by
                // default on launch; remembered so a recomposition keeps the user's size.
                val mainWindowState = remember { WindowState(placement = WindowPlacement.Maximized) }
                val mainCloseHandler = remember(appEngine, application) {
                    {
                        // The engine is shut down before the application exits.
                        appEngine.shutdown()
                        application.exitApplication()
                    }
                }
                Window(
                    onCloseRequest = mainCloseHandler,
                    state = mainWindowState,
                    title = "Synapse — ${activeSpace.name}",
                    icon = appIcon
                ) {
                    // Remembered so the callback stays stable across recompositions.
                    val onPickSpacesDir: () -> Unit = remember(currentSpacesDir, appEngine) {
                        {
                            // A picked directory is accepted only if it has at least one
                            // subdirectory containing workspace.json; cancelling or picking
                            // anything else, the open directory included, leaves the current
                            // workspace running unchanged.
                            pickSpacesDirectory(currentSpacesDir)?.let { newDir ->
                                if (newDir != currentSpacesDir && newDir.isDirectory && (
                                        newDir.listFiles()?.any { entry ->
                                            entry.isDirectory && File(entry, "workspace.json").exists()
                                        } == true
                                        )
                                ) {
                                    // The order matters: the config is saved first, then the old
                                    // engine is shut down before spacesDir changes, so the old
                                    // engine stops before the engines for the new directory are
                                    // built.
                                    AppConfig.save(AppConfig.Config(newDir.absolutePath))
                                    appEngine.shutdown()
                                    spacesDir.value = newDir  // triggers recomposition: drops App, rebuilds for new dir
                                }
                            }
                        }
                    }
                    App(appState = appState, onPickSpacesDir = onPickSpacesDir)
                }
            }
        }
    }
}
