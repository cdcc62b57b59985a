package com.calrolin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * The app's palette: each colour is picked for the current theme (dark/light).
 */
object AppThemeColors {
    /** The theme choice. Mutable state → a composition that reads it redraws. */
    var isDark: Boolean by mutableStateOf(true)

    /**
     * Reads the isDark state, so every getter below is re-evaluated on each read and readers
     * recompose when the theme changes.
     */
    private fun pick(dark: Long, light: Long): Color =
        Color(if (isDark) dark else light)

    // --- Surfaces ---
    val bg           get() = pick(0xFF0A0D13L, 0xFFC1C4CAL)
    val surface      get() = pick(0xFF0F131BL, 0xFFB8BBC2L)
    val elevated     get() = pick(0xFF151A24L, 0xFFAEB3BAL)
    val elevatedHi   get() = pick(0xFF1C222EL, 0xFFA4AAB3L)
    val raised       get() = pick(0xFF1C222EL, 0xFFCBCED3L)
    // --- Interaction ---
    val hover        get() = if (isDark) elevated else elevatedHi

    // --- Borders ---
    val border       get() = pick(0xFF232A36L, 0xFF969DA8L)
    val borderSoft   get() = pick(0xFF191F29L, 0xFFA3A9B2L)

    // --- Title bar ---
    val titleBar     get() = pick(0xE6070910L, 0xE6B8BBC2L)

    // --- Text ---
    val textPrimary   get() = pick(0xFFE8EDF5L, 0xFF1B1F27L)
    val textSecondary get() = pick(0xFF98A3B4L, 0xFF2B323EL)
    val textMuted     get() = pick(0xFF69748AL, 0xFF383F4CL)

    // --- Accent ---
    val accent       get() = pick(0xFF818CF8L, 0xFF2C2AA6L)
    val accentBright get() = pick(0xFFA5B4FCL, 0xFF201E88L)
    val accentSolid  get() = pick(0xFF5D68E0L, 0xFF4F46E5L)
    val accentSoft   get() = pick(0xFF1A1F3AL, 0xFFA8ACD5L)
    val accentDim    get() = pick(0xFF3D4580L, 0xFF8A90CFL)

    // --- Teal ---
    val teal         get() = pick(0xFF34D399L, 0xFF004834L)
    val tealSolid    get() = pick(0xFF14A87AL, 0xFF047857L)

    // --- Danger ---
    val rose         get() = pick(0xFFF87171L, 0xFF830510L)
    /**
     * danger differs from rose in both themes, so graphic() passes it through unchanged.
     */
    val danger       get() = pick(0xFFDA3633L, 0xFFC62828L)

    // --- Warning ---
    val warning      get() = pick(0xFFF59E0BL, 0xFF5F3400L)

    // --- Title-bar controls ---
    val controlMinimize get() = pick(0xFFE0A93AL, 0xFFA84900L)
    val controlMaximize get() = pick(0xFF57C06AL, 0xFF007634L)
    val controlClose    get() = pick(0xFFE5645CL, 0xFFCC0B1BL)
    val controlGlyph    get() = pick(0xFF5C636DL, 0xFF5F6674L)
    /**
     * Alpha is the top byte: a faint white in dark, a faint black in light.
     */
    val controlEdge     get() = pick(0x0FFFFFFFL, 0x14000000L)

    /**
     * The colour for icons and graphics. In the dark theme the colour comes back as it is; in the
     * light one some semantic colours are replaced by deeper shades, the others pass through.
     */
    fun graphic(color: Color): Color =
        if (isDark) color else when (color) {
            // when compares Colors by value, and the first match wins. In light, put has the same
            // value as warning, delete as rose, and textMuted and jsonNull as other, so those
            // colours also take these branches.
            get                  -> Color(0xFF007634L)
            post                 -> Color(0xFF065BE2L)
            warning              -> Color(0xFFA84900L)
            patch                -> Color(0xFF8D2DE4L)
            rose                 -> Color(0xFFCC0B1BL)
            teal                 -> Color(0xFF007453L)
            accent               -> Color(0xFF5851DDL)
            other                -> Color(0xFF5F6674L)
            else                 -> color
        }

    // --- HTTP methods ---
    val get          get() = pick(0xFF22C55EL, 0xFF004920L)
    val post         get() = pick(0xFF3B82F6L, 0xFF003795L)
    val put          get() = pick(0xFFF59E0BL, 0xFF5F3400L)
    val patch        get() = pick(0xFFA855F7L, 0xFF5D1097L)
    val delete       get() = pick(0xFFEF4444L, 0xFF830510L)
    val other        get() = pick(0xFF6B7280L, 0xFF383F4CL)

    // --- Response status codes ---
    val status2xx    get() = get
    /**
     * Status colours alias the method getters, so recolouring a method also recolours its status
     * class (for example, 2xx follows get).
     */
    val status3xx    get() = post
    val status4xx    get() = put
    val status5xx    get() = delete

    // --- Template variables ---
    val template     get() = pick(0xFFA7AEEFL, 0xFF2E2BA2L)

    // --- JSON highlighting ---
    val jsonKey      get() = pick(0xFF818CF8L, 0xFF2C2AA6L)
    /**
     * jsonKey has the same value as accent in both themes, so graphic(jsonKey) takes the accent
     * branch.
     */
    val jsonString   get() = pick(0xFF34D399L, 0xFF004A00L)
    val jsonNumber   get() = pick(0xFFE6EDF3L, 0xFF002FAAL)
    val jsonBoolean  get() = pick(0xFFF87171L, 0xFF002EADL)
    val jsonNull     get() = pick(0xFF828A94L, 0xFF383F4CL)
    val jsonPunct    get() = pick(0xFF828A94L, 0xFF080808L)
}
