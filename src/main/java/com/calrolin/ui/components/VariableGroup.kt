/*
 * Defines the two variable groups of the editor, Script and Selector, each carrying a display
 * label and a Material icon vector.
 */
package com.calrolin.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DataObject
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector

// ---------- Variable editor ----------

internal enum class VariableGroup(val label: String, val icon: ImageVector) {
    Script("Script variables", Icons.Default.DataObject),
    Selector("Selectors", Icons.Default.Tune),
}
