/*
 * Builds the Material 3 colour scheme and scrollbar style from the current theme flag in
 * AppThemeColors. Neither is cached: each read of the scrollbar style or call to getAppColorScheme
 * reads AppThemeColors.isDark and its colours again. A composition that reads them should
 * therefore be redrawn when isDark changes and pick up the other palette. The light theme also
 * overrides the surface container roles.
 */
package com.calrolin.ui

import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The scrollbar style for the current theme.
 * Pass it to VerticalScrollbar / HorizontalScrollbar.
 */
val appScrollbarStyle: ScrollbarStyle
    get() = ScrollbarStyle(
        minimalHeight = 48.dp,
        thickness = 7.dp,
        shape = RoundedCornerShape(4.dp),
        hoverDurationMillis = 200,
        unhoverColor = if (AppThemeColors.isDark) Color(0x1FFFFFFF) else Color(0x29000000),
        hoverColor   = if (AppThemeColors.isDark) Color(0x40FFFFFF) else Color(0x52000000),
    )

/**
 * The Material 3 colour scheme, built from [AppThemeColors] for the current theme.
 */
fun getAppColorScheme(): ColorScheme {
    // Roles not overridden below keep the Material defaults of the chosen base scheme.
    val base = if (AppThemeColors.isDark) darkColorScheme() else lightColorScheme()
    val deepNavy = Color(0xFF0D1117) // text on filled accent/teal/rose in dark theme
    // Each AppThemeColors getter resolves through pick at this moment, so the scheme fixes the
    // palette of the current isDark value.
    val themed = base.copy(
        primary = AppThemeColors.accent,
        onPrimary = if (AppThemeColors.isDark) deepNavy else Color.White, // text on accent button
        primaryContainer = AppThemeColors.accentSoft,
        onPrimaryContainer = AppThemeColors.accent,
        secondary = AppThemeColors.teal,
        onSecondary = if (AppThemeColors.isDark) deepNavy else Color.White,
        background = AppThemeColors.bg,
        onBackground = AppThemeColors.textPrimary,
        surface = AppThemeColors.surface,
        onSurface = AppThemeColors.textPrimary,
        surfaceVariant = AppThemeColors.elevated,
        onSurfaceVariant = AppThemeColors.textSecondary,
        error = AppThemeColors.rose,
        onError = if (AppThemeColors.isDark) deepNavy else Color.White,
        outline = AppThemeColors.border,
        outlineVariant = AppThemeColors.borderSoft,
    )
    // In the light theme the container roles and surfaceBright/Dim are taken from raised/elevated.
    return if (AppThemeColors.isDark) {
        // The dark theme keeps darkColorScheme's own surfaceBright, surfaceDim and container
        // colours.
        themed
    } else {
        // Only surfaceContainer takes elevated; the other six roles all take raised.
        themed.copy(
            surfaceBright = AppThemeColors.raised,
            surfaceDim = AppThemeColors.raised,
            surfaceContainerLow = AppThemeColors.raised,
            surfaceContainer = AppThemeColors.elevated,
            surfaceContainerHigh = AppThemeColors.raised,
            surfaceContainerHighest = AppThemeColors.raised,
            surfaceContainerLowest = AppThemeColors.raised,
        )
    }
}
