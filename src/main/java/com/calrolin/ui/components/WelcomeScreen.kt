/*
 * Runs the first-run window. WelcomeScreen keeps the page index and all per-page state in
 * remembered state and passes it to WelcomePageContent inside AnimatedContent. Pages report
 * problems and results by writing into the shared error and success states. WelcomeMessages shows
 * them below the page, and goTo clears both on every page change. WelcomeFrame supplies the theme,
 * the background and an optional custom title bar. Every page leaves through
 * chooseSpacesDirectory, which records the directory first and then calls onDirectorySelected.
 */
package com.calrolin.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import com.calrolin.ui.AppRadius
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.getAppColorScheme
import com.calrolin.workspace.AppConfig
import java.io.File

/** The number of pages [WelcomePageContent] shows: samples, open a folder, start from scratch. */
private const val WELCOME_PAGE_COUNT = 3

/**
 * The first-run window: three pages that each end in a spaces directory holding a project
 * (samples exported, a folder opened, a project created). The directory is saved before it
 * goes to [onDirectorySelected], so the next start opens the main window directly.
 */
@Composable
fun WindowScope.WelcomeScreen(
    nativeChrome: Boolean,
    state: WindowState,
    onClose: () -> Unit,
    onDirectorySelected: (File) -> Unit,
) {
    // The chosen folders and the new name are held here, not inside the pages. AnimatedContent
    // drops a page's own remembered state when the page leaves, so keeping them here lets them
    // survive moving between pages.
    var currentPage by remember { mutableStateOf(0) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val existingHomeDir = remember { mutableStateOf<File?>(null) }
    val newWorkspaceHomeDir = remember { mutableStateOf<File?>(null) }
    val newWorkspaceName = remember { mutableStateOf("") }
    // A message belongs to the page that set it.
    val goTo = { page: Int -> currentPage = page; errorMessage.value = null; successMessage.value = null }
    WelcomeFrame(nativeChrome, state, onClose) {
        // The weight(1f) gives the page all the height the messages and the navigation row do not
        // use, which keeps the navigation row at the bottom. Each page receives the same exit:
        // saving the directory and then handing it on.
        AnimatedContent(targetState = currentPage, modifier = Modifier.weight(1f)) { page ->
            WelcomePageContent(
                page, { dir -> chooseSpacesDirectory(dir, onDirectorySelected) }, errorMessage, successMessage,
                existingHomeDir, newWorkspaceHomeDir, newWorkspaceName,
            )
        }
        // The message is read here, outside the animated page, so a page that sets a message makes
        // it appear under the card at once.
        WelcomeMessages(errorMessage.value, successMessage.value)
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            // Previous is disabled on page 0 and Next on page WELCOME_PAGE_COUNT - 1 (page 2).
            // goTo therefore only ever receives an index from 0 to 2.
            TextButton(onClick = { goTo(currentPage - 1) }, enabled = currentPage > 0) { Text("Previous") }
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                // One 8 dp dot is drawn per page, and the current page's dot takes the accent
                // colour.
                repeat(WELCOME_PAGE_COUNT) { page ->
                    val color = if (page == currentPage) AppThemeColors.accent else AppThemeColors.border
                    Box(Modifier.size(8.dp).clip(AppRadius.pill).background(color))
                }
            }
            TextButton(onClick = { goTo(currentPage + 1) }, enabled = currentPage < WELCOME_PAGE_COUNT - 1) { Text("Next") }
        }
    }
}

/** Saves [dir] as the spaces directory, so the next start opens the main window, and hands it on. */
internal fun chooseSpacesDirectory(dir: File, onDirectorySelected: (File) -> Unit) {
    // The path is stored as an absolute path, so reading it back at the next start does not depend
    // on the working directory. It is saved before the callback runs, so the choice is already
    // recorded whatever onDirectorySelected does with this window.
    AppConfig.saveSpacesDirectory(dir.absolutePath)
    onDirectorySelected(dir)
}

/**
 * The Welcome-style window body in the app's theme: without [nativeChrome] a title bar that
 * drags the window, minimizes it through [state] and closes it through [onClose]; then [content].
 */
@Composable
internal fun WindowScope.WelcomeFrame(
    nativeChrome: Boolean,
    state: WindowState,
    onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // This theme gives MaterialTheme.colorScheme reads inside the pages, such as WelcomeButton's
    // text colour, the app's colours. NeuronBackground is drawn first in the Box, so it sits
    // behind the column.
    MaterialTheme(colorScheme = getAppColorScheme()) {
        Box(Modifier.fillMaxSize().background(AppThemeColors.bg)) {
            NeuronBackground()
            Column(Modifier.fillMaxSize().padding(bottom = 16.dp)) {
                // With native chrome, the operating system draws the title bar, so this custom one
                // is left out. In onControl, any control other than CLOSE minimizes; only MINIMIZE
                // and CLOSE are offered.
                if (!nativeChrome) {
                    WindowTitleBar(
                        this@WelcomeFrame,
                        nativeChrome = false,
                        controls = listOf(WindowControl.MINIMIZE, WindowControl.CLOSE),
                        onControl = { control -> if (control == WindowControl.CLOSE) onClose() else state.isMinimized = true },
                        // The Welcome window has a fixed size, so a double click does nothing.
                        onDoubleClick = null,
                    ) {
                        Image(rememberSynapseLogo(18.dp), contentDescription = null, modifier = Modifier.size(18.dp))
                        Text("Welcome to Synapse", color = AppThemeColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                }
                content()
            }
        }
    }
}

/** The page's error (or else success) message under the card. */
@Composable
internal fun ColumnScope.WelcomeMessages(error: String?, success: String?) {
    // The error wins when both messages are set. For example, error "x" with success "y" shows "x"
    // in rose. With neither set, the function returns early and draws nothing.
    val (text, color) = when {
        error != null -> error to AppThemeColors.rose
        success != null -> success to AppThemeColors.teal
        else -> return
    }
    Text(text, color = color, fontSize = 13.sp, modifier = Modifier.align(Alignment.CenterHorizontally).padding(8.dp))
}
