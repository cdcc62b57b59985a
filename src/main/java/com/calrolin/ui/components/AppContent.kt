/*
 * Lays out the main window's content and a custom window frame for use when native chrome is not
 * expected. AppContent stacks the title bar and update banner over a sidebar and a column of tab
 * strip, editor and response panel, then draws the close dialog, toasts and resize edges over them
 * in one Box. WindowTitleBar places a draggable strip and, without native chrome, WindowControls
 * on the platform's side, reporting presses through onControl. Maximizing is kept only in the
 * WindowState placement, which AppContent reads both to choose the toggle's action and to hide
 * ResizeEdges.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import com.calrolin.engine.NotificationCenter
import com.calrolin.ui.AppState
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.getAppColorScheme
import com.calrolin.workspace.SpaceDefinition
import java.awt.Cursor
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * The main window's frame: the title bar (logo, [activeSpace]'s name and, without
 * [nativeChrome], the window controls, drag and double-click-to-maximize) above the
 * panels' area, and edge resizing while undecorated and not maximized.
 * Closing goes through [requestClose], the app's quit guard.
 */
@Composable
fun FrameWindowScope.AppContent(
    nativeChrome: Boolean,
    requestClose: () -> Unit,
    mainState: WindowState,
    appState: AppState,
    spacesDir: File,
    activeSpace: SpaceDefinition,
    notifications: NotificationCenter,
    onSwitch: (String) -> Unit,
    onReload: () -> Unit,
) {
    // placement is snapshot state of the WindowState, so a change of placement recomposes this and
    // updates both the toggle and the resize edges.
    val maximized = mainState.placement == WindowPlacement.Maximized
    // Only Maximized goes back to Floating; Floating and Fullscreen both go to Maximized.
    val toggleMaximized = {
        mainState.placement = if (maximized) WindowPlacement.Floating else WindowPlacement.Maximized
    }
    MaterialTheme(colorScheme = getAppColorScheme()) {
        Box(Modifier.fillMaxSize().background(AppThemeColors.bg)) {
            Column(Modifier.fillMaxSize()) {
                WindowTitleBar(
                    this@AppContent,
                    nativeChrome,
                    WindowControl.entries,
                    onControl = { control ->
                        when (control) {
                            // Only isMinimized is set, so the placement stays and a maximized
                            // window is still recorded as maximized.
                            WindowControl.MINIMIZE -> mainState.isMinimized = true
                            WindowControl.MAXIMIZE -> toggleMaximized()
                            // The close dot goes through the same guard as the window's own close
                            // request.
                            WindowControl.CLOSE -> requestClose()
                        }
                    },
                    onDoubleClick = toggleMaximized,
                ) {
                    Image(rememberSynapseLogo(18.dp), contentDescription = null, modifier = Modifier.size(18.dp))
                    ProjectsMenu(appState, spacesDir, activeSpace, onSwitch, onReload)
                    // The only weighted child, so it takes the spare width and pushes TitleBarMenu
                    // to the strip's end.
                    SelectorsBar(appState, Modifier.weight(1f))
                    TitleBarMenu(appState, notifications)
                }
                UpdateBanner(appState, requestClose)
                // Takes all the height left under the title bar and banner.
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    // A fixed 280dp sidebar; the editor column gets the remaining width.
                    CollectionSidebar(appState, Modifier.width(280.dp).fillMaxHeight())
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        RequestTabStrip(appState)
                        // Side by side or stacked, as the layout toggle last left it.
                        if (appState.horizontalLayout) {
                            // Equal weights split the area in half: side by side here, one above
                            // the other in the stacked branch.
                            Row(Modifier.weight(1f).fillMaxWidth()) {
                                RequestEditor(appState, Modifier.weight(1f).fillMaxHeight())
                                ResponsePanel(appState, Modifier.weight(1f).fillMaxHeight())
                            }
                        } else {
                            Column(Modifier.weight(1f).fillMaxWidth()) {
                                RequestEditor(appState, Modifier.weight(1f).fillMaxWidth())
                                ResponsePanel(appState, Modifier.weight(1f).fillMaxWidth())
                            }
                        }
                    }
                }
            }
            // Drawn after the Column inside the Box, so the dialog and the toasts lie over the
            // panels.
            PendingCloseDialog(appState)
            NotificationToasts(notifications, Modifier.align(Alignment.BottomEnd))
            // A maximized window has no edges to drag.
            if (!nativeChrome && !maximized) ResizeEdges(this@AppContent)
        }
    }
}

/**
 * A window's own title bar: [content] on a strip that drags [window] (a double click runs
 * [onDoubleClick]) with [controls] on the platform's side. With [nativeChrome] the system's
 * title bar does both, so the strip only shows [content].
 */
@Composable
internal fun WindowTitleBar(
    window: WindowScope,
    nativeChrome: Boolean,
    controls: List<WindowControl>,
    onControl: (WindowControl) -> Unit,
    onDoubleClick: (() -> Unit)?,
    content: @Composable RowScope.() -> Unit,
) {
    // macOS keeps window controls at the left; other desktops at the right.
    val side = remember {
        // Matched case-insensitively against os.name and remembered without keys, so it is read
        // once per title bar.
        if (System.getProperty("os.name").contains("Mac", true)) WindowControlsSide.LEFT else WindowControlsSide.RIGHT
    }
    // Read inside the gesture loop, so a new onDoubleClick takes effect without restarting
    // pointerInput, which would also lose the last click time.
    val currentDoubleClick by rememberUpdatedState(onDoubleClick)
    Row(
        Modifier.fillMaxWidth().height(38.dp).background(AppThemeColors.titleBar).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At most one of this and the trailing call draws the controls; with native chrome neither
        // does.
        if (!nativeChrome && side == WindowControlsSide.LEFT) WindowControls(controls, onControl)
        // Only this strip drags, so a press on a control never starts a drag or a double click.
        Row(
            Modifier.weight(1f).fillMaxHeight().padding(horizontal = 10.dp).then(
                if (nativeChrome) Modifier else Modifier.pointerInput(window) {
                    // Kept across gestures, so two quick clicks make a double click.
                    val lastClickAt = AtomicLong()
                    // A new window key restarts this block with a fresh AtomicLong.
                    awaitEachGesture { dragRegionGesture(window, currentDoubleClick, lastClickAt) }
                },
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
        if (!nativeChrome && side == WindowControlsSide.RIGHT) WindowControls(controls, onControl)
    }
}

/** The window controls as coloured dots; hovering one shows its glyph. */
@Composable
private fun WindowControls(controls: List<WindowControl>, onControl: (WindowControl) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        controls.forEach { control ->
            val interaction = remember { MutableInteractionSource() }
            // One interaction source feeds hoverable and clickable, and clickable has no
            // indication, so hover shows only as the glyph and a press leaves no ripple.
            val hovered by interaction.collectIsHoveredAsState()
            Canvas(
                Modifier.size(13.dp).clip(CircleShape).hoverable(interaction)
                    .clickable(interactionSource = interaction, indication = null) { onControl(control) },
            ) {
                drawCircle(
                    when (control) {
                        WindowControl.MINIMIZE -> AppThemeColors.controlMinimize
                        WindowControl.MAXIMIZE -> AppThemeColors.controlMaximize
                        WindowControl.CLOSE -> AppThemeColors.controlClose
                    },
                )
                drawCircle(AppThemeColors.controlEdge, style = Stroke(1.dp.toPx()))
                if (hovered) {
                    val glyph = AppThemeColors.controlGlyph
                    val stroke = 1.4.dp.toPx()
                    // Glyph points at 30, 50 and 70 percent of the width, used for both axes since
                    // the dot is square; on a 13dp dot the glyph spans about 5.2dp.
                    val (lo, mid, hi) = Triple(size.width * 0.3f, size.width * 0.5f, size.width * 0.7f)
                    when (control) {
                        WindowControl.MINIMIZE -> drawLine(glyph, Offset(lo, mid), Offset(hi, mid), stroke)
                        // A plus sign: the minimize bar with a vertical bar through its middle.
                        WindowControl.MAXIMIZE -> {
                            drawLine(glyph, Offset(lo, mid), Offset(hi, mid), stroke)
                            drawLine(glyph, Offset(mid, lo), Offset(mid, hi), stroke)
                        }
                        // Two diagonals crossing at the centre.
                        WindowControl.CLOSE -> {
                            drawLine(glyph, Offset(lo, lo), Offset(hi, hi), stroke)
                            drawLine(glyph, Offset(lo, hi), Offset(hi, lo), stroke)
                        }
                    }
                }
            }
        }
    }
}

/** Strips along the borders of an undecorated [window], and squares at its corners, that resize it. */
@Composable
private fun BoxScope.ResizeEdges(window: WindowScope) {
    // Borders are 5dp strips and corners 10dp squares.
    val thickness = 5.dp
    // Corners come after the borders in ResizeEdge, so they lie on top where both meet.
    ResizeEdge.entries.forEach { edge ->
        val horizontalBias = if (edge.left) -1f else if (edge.right) 1f else 0f
        // Top or left maps to bias -1, bottom or right to 1; the top-left corner gets (-1, -1) and
        // sits in that corner.
        val verticalBias = if (edge.top) -1f else if (edge.bottom) 1f else 0f
        // pointerInput is keyed on the edge, so each strip keeps its own gesture loop.
        Box(
            Modifier.align(BiasAlignment(horizontalBias, verticalBias))
                .then(
                    when {
                        // Zero horizontal bias means a top or bottom border, full width and 5dp
                        // tall; the next case is a left or right border.
                        horizontalBias == 0f -> Modifier.fillMaxWidth().height(thickness)
                        verticalBias == 0f -> Modifier.fillMaxHeight().width(thickness)
                        else -> Modifier.size(thickness * 2)
                    },
                )
                .pointerHoverIcon(PointerIcon(Cursor(edge.cursor)))
                .pointerInput(edge) { awaitEachGesture { resizeHandleGesture(window, edge) } },
        )
    }
}
