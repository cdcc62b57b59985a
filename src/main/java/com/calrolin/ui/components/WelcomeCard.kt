/*
 * Building blocks for the Welcome pages: a translucent bordered card, a clickable folder row and a
 * full-width gradient button. Colours come from AppThemeColors and corner shapes from AppRadius,
 * so all three follow the app theme. The accent colour the caller passes is used raw only for the
 * badge fill; icon and link tints go through AppThemeColors.graphic. None of these keeps state of
 * its own. The folder row only shows the File it is given and reports clicks. The button reports
 * clicks only while it is enabled.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.ui.AppRadius
import com.calrolin.ui.AppThemeColors
import java.io.File

/** Gradient ends of the Welcome screen's "Create Workspace" button, the same in both themes. */
internal val MutedPurple = Color(0xFF7F6BC4)
internal val MutedTeal = Color(0xFF3A9C86)

/**
 * One Welcome page: an [icon] badge in [accentColor], a [title], a [subtitle] and the
 * page's controls in [content], stacked 12 dp apart.
 */
@Composable
internal fun WelcomeCard(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    accentColor: Color,
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. The 24 dp padding comes before the clip, so it is an outer
    // margin. The clip comes before the background, so the 0.92-alpha surface fills the rounded
    // shape; with the two swapped, the corners would paint square. The border uses the same shape,
    // and the 32 dp inner padding keeps the content off that border.
    Column(
        modifier
            .padding(24.dp)
            .clip(AppRadius.lg)
            .background(AppThemeColors.surface.copy(alpha = 0.92f))
            .border(1.dp, AppThemeColors.border, AppRadius.lg)
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The badge is a 56 dp circle filled with the accent at 15% alpha, with a 28 dp icon
        // centred in it, so the icon has a 14 dp ring on each side.
        Box(
            Modifier.size(56.dp).clip(AppRadius.pill).background(accentColor.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = AppThemeColors.graphic(accentColor), modifier = Modifier.size(28.dp))
        }
        Text(title, color = AppThemeColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = AppThemeColors.textSecondary, fontSize = 14.sp)
        // This spacer adds to the column's 12 dp spacing rather than replacing it. The gap between
        // the subtitle and the content is therefore 12 + 12 + 12 = 36 dp, against 12 dp between
        // the other rows.
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/** Shows the chosen folder (or that none is chosen yet); a click runs [onSelect], which opens a picker. */
@Composable
internal fun FolderSelectRow(dir: File?, accentColor: Color, onSelect: () -> Unit) {
    // The row is clipped before clickable, so the click ripple stays inside the rounded shape. It
    // is made clickable before the padding, so the padded area also takes clicks.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(AppRadius.md)
            .background(AppThemeColors.bg)
            .border(1.dp, AppThemeColors.border, AppRadius.md)
            .clickable(onClick = onSelect)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Folder, contentDescription = null, tint = AppThemeColors.graphic(accentColor), modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        // With no directory, a placeholder is shown in the muted colour. A chosen path is kept to
        // one line and cut with an ellipsis. The weight(1f) gives this text all the width left
        // over, so "Choose…" always stays visible at the right end.
        Text(
            dir?.absolutePath ?: "No folder selected",
            color = if (dir != null) AppThemeColors.textPrimary else AppThemeColors.textMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(10.dp))
        Text("Choose…", color = AppThemeColors.graphic(accentColor), fontWeight = FontWeight.Medium)
    }
}

/** A full-width button painted with [brush]; dimmed and inert while not [enabled]. */
@Composable
internal fun WelcomeButton(text: String, brush: Brush, enabled: Boolean = true, onClick: () -> Unit) {
    // While disabled, the whole button is drawn at 45% alpha and clickable ignores presses. The
    // text colour is read from the surrounding MaterialTheme, which WelcomeFrame sets to the app
    // colour scheme.
    Box(
        Modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.45f)
            .clip(AppRadius.md)
            .background(brush)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.SemiBold)
    }
}
