package com.calrolin.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.engine.AppNotification
import com.calrolin.engine.NotificationCenter
import com.calrolin.engine.NotificationSeverity
import com.calrolin.engine.openInBrowser
import com.calrolin.ui.AppRadius
import com.calrolin.ui.AppThemeColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/** How long an INFO or SUCCESS toast stays up. */
private const val TOAST_MILLIS = 5_000L

/** At most this many toasts are stacked at once; the rest wait in the bell's history. */
private const val MAX_TOASTS = 3

private val timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss")

/** Toasts for new notifications. */
@Composable
internal fun NotificationToasts(notifications: NotificationCenter, modifier: Modifier = Modifier) {
    val history by notifications.history.collectAsState()
    Column(
        modifier.padding(16.dp).width(380.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // History is newest first; reversed, the newest toast sits nearest the corner.
        for (notification in history.filter { !it.dismissed }.take(MAX_TOASTS).asReversed()) {
            key(notification.id) {
                if (notification.severity.autoDismisses) {
                    // Keyed on the timestamp, so a merged repeat starts the timer again.
                    LaunchedEffect(notification.timestamp) {
                        delay(TOAST_MILLIS)
                        notifications.dismiss(notification.id)
                    }
                }
                NotificationCard(
                    notification,
                    Modifier.shadow(8.dp, AppRadius.md),
                    onClose = { notifications.dismiss(notification.id) },
                )
            }
        }
    }
}

/**
 * One notification: its severity's icon, the title (with the repeat count), message, details
 * (folded until the "Details" toggle opens them) and link. [showTime] adds the time and, while
 * unseen, a dot (the bell's history); [onClose] adds a close button, described by [closeLabel].
 */
@Composable
internal fun NotificationCard(
    notification: AppNotification,
    modifier: Modifier = Modifier,
    showTime: Boolean = false,
    closeLabel: String = "Dismiss",
    onClose: (() -> Unit)? = null,
) {
    val color = AppThemeColors.graphic(notification.severity.color)
    Row(
        modifier.fillMaxWidth().clip(AppRadius.md).background(AppThemeColors.elevated)
            .border(1.dp, color.copy(alpha = 0.45f), AppRadius.md).padding(12.dp),
    ) {
        Icon(notification.severity.icon, contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (showTime && !notification.seen) {
                    Spacer(Modifier.size(7.dp).clip(CircleShape).background(AppThemeColors.accent))
                    Spacer(Modifier.width(6.dp))
                }
                Text(
                    notification.title + if (notification.count > 1) "  ×${notification.count}" else "",
                    color = AppThemeColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                if (showTime) {
                    Text(
                        timeFormat.format(Instant.ofEpochMilli(notification.timestamp).atZone(ZoneId.systemDefault())),
                        color = AppThemeColors.textMuted,
                        fontSize = 11.sp,
                    )
                }
            }
            Text(notification.message, color = AppThemeColors.textSecondary, fontSize = 12.sp)
            notification.details?.let { details ->
                // Folded by default: a whole stack trace would make the card as tall as the window.
                var open by remember(notification.id) { mutableStateOf(false) }
                Text(
                    if (open) "Details ▾" else "Details ▸",
                    color = AppThemeColors.textSecondary,
                    fontSize = 11.sp,
                    modifier = Modifier.clip(AppRadius.xs).clickable { open = !open },
                )
                if (open) {
                    Text(
                        details,
                        color = AppThemeColors.textMuted,
                        fontSize = 11.sp,
                        modifier = Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState()),
                    )
                }
            }
            notification.link?.let { link ->
                Text(
                    link.label,
                    color = AppThemeColors.accent,
                    fontSize = 12.sp,
                    textDecoration = TextDecoration.Underline,
                    modifier = Modifier.clickable { openInBrowser(link.url) },
                )
            }
        }
        if (onClose != null) {
            Icon(
                Icons.Default.Close,
                contentDescription = closeLabel,
                tint = AppThemeColors.textMuted,
                modifier = Modifier.padding(start = 6.dp).clip(AppRadius.xs).clickable(onClick = onClose).size(16.dp),
            )
        }
    }
}

private val NotificationSeverity.icon
    get() = when (this) {
        NotificationSeverity.ERROR -> Icons.Default.Error
        NotificationSeverity.WARNING -> Icons.Default.Warning
        NotificationSeverity.INFO -> Icons.Default.Info
        NotificationSeverity.SUCCESS -> Icons.Default.CheckCircle
    }

private val NotificationSeverity.color: Color
    get() = when (this) {
        NotificationSeverity.ERROR -> AppThemeColors.rose
        NotificationSeverity.WARNING -> AppThemeColors.warning
        NotificationSeverity.INFO -> AppThemeColors.accent
        NotificationSeverity.SUCCESS -> AppThemeColors.teal
    }
