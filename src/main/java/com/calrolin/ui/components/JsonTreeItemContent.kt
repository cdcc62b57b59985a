package com.calrolin.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.state.JsonNode
import com.calrolin.ui.state.JsonNodeType
import com.calrolin.ui.state.JsonTreeRow
import com.calrolin.ui.state.isContainer

/** Row [index] of the JSON body tree, with callbacks that edit [root] and fold [collapsed]. */
@Composable
internal fun LazyItemScope.JsonTreeItemContent(
    items: List<JsonTreeRow>,
    onRootChange: (JsonNode) -> Unit,
    root: JsonNode,
    collapsed: MutableState<Set<Long>>,
    index: Int,
) {
    val row = items[index]
    val nodeId = row.node.id
    // A node is expanded unless its id is in the set, so new nodes start expanded.
    val isExpanded = nodeId !in collapsed.value
    // Keyed only on nodeId because it reads collapsed.value when invoked, not when created.
    val onToggleCollapse = remember(nodeId) {
        {
            // Assigning a new set instead of mutating one makes the state write observable, so
            // rows recompose.
            collapsed.value =
                if (nodeId in collapsed.value) collapsed.value - nodeId else collapsed.value + nodeId
        }
    }
    // Keyed on root so each edit is applied to the current tree. A lambda kept from an older
    // root would rebuild from stale data and overwrite later edits.
    val onValueChange = remember(onRootChange, root, nodeId) {
        { newValue: String ->
            onRootChange(updateNodeValue(root, nodeId, newValue))
        }
    }
    val onDelete = remember(nodeId, onRootChange, root) {
        {
            // Forget the collapsed state of the removed node.
            collapsed.value = collapsed.value - nodeId
            onRootChange(removeNode(root, nodeId))
        }
    }
    val onMoveUp = remember(onRootChange, root, nodeId) {
        {
            onRootChange(moveNode(root, nodeId, -1))
        }
    }
    val onMoveDown = remember(onRootChange, root, nodeId) {
        {
            onRootChange(moveNode(root, nodeId, 1))
        }
    }
    val onKeyChange = remember(onRootChange, root, nodeId) {
        { newKey: String ->
            onRootChange(renameNodeKey(root, nodeId, newKey))
        }
    }
    val onAddChild = remember(nodeId, onRootChange, root) {
        {
            // Expand the node so the new child is visible.
            collapsed.value = collapsed.value - nodeId
            onRootChange(addChildNode(root, nodeId))
        }
    }
    JsonTreeRowView(
        row = row,
        isExpanded = isExpanded,
        onToggleCollapse = onToggleCollapse,
        onValueChange = onValueChange,
        onDelete = onDelete,
        onMoveUp = onMoveUp,
        onMoveDown = onMoveDown,
        onKeyChange = onKeyChange,
        onAddChild = onAddChild,
    )
}

// Tree edits for the row callbacks: each returns the new root and leaves it unchanged for an
// unknown id.

internal fun updateNodeValue(root: JsonNode, id: Long, value: String): JsonNode =
    root.update(id) { it.copy(value = value) }

internal fun removeNode(root: JsonNode, id: Long): JsonNode = root.remove(id)

/** Moves the node by [delta] places among its siblings; a move past either end does nothing. */
internal fun moveNode(root: JsonNode, id: Long, delta: Int): JsonNode = root.move(id, delta)

internal fun renameNodeKey(root: JsonNode, id: Long, key: String): JsonNode =
    root.update(id) { it.copy(key = key) }

/** Appends an empty string entry to the container [id]; the user names and fills it in the row. */
internal fun addChildNode(root: JsonNode, id: Long): JsonNode = root.addChild(id)

/**
 * One editable row of the JSON body tree: fold arrow for containers, key (or array index), the
 * scalar value or the container's size, then add/move/delete actions. Rows that are not sent
 * (disabled themselves or under a disabled parent) are dimmed.
 */
@Composable
fun JsonTreeRowView(
    row: JsonTreeRow,
    isExpanded: Boolean,
    onToggleCollapse: () -> Unit,
    onValueChange: (String) -> Unit,
    onDelete: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onKeyChange: (String) -> Unit,
    onAddChild: () -> Unit,
) {
    val node = row.node
    val container = node.type.isContainer()
    val base = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp)
    fun styled(color: Color) =
        base.copy(color = if (row.sent) color else AppThemeColors.textMuted)
    Row(
        Modifier.fillMaxWidth().padding(start = (row.depth * 16).dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(18.dp).then(if (container) Modifier.clickable(onClick = onToggleCollapse) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            if (container) Text(if (isExpanded) "▾" else "▸", style = styled(AppThemeColors.textSecondary))
        }
        if (row.inArray) {
            Text("[${row.index}]", style = styled(AppThemeColors.textMuted))
        } else {
            BasicTextField(
                value = node.key,
                onValueChange = onKeyChange,
                singleLine = true,
                // A key shared with an enabled sibling is shown in the warning colour.
                textStyle = styled(if (row.duplicateKey) AppThemeColors.warning else AppThemeColors.jsonKey),
                cursorBrush = SolidColor(AppThemeColors.accent),
                modifier = Modifier.width(160.dp),
            )
        }
        Text(": ", style = styled(AppThemeColors.jsonPunct))
        when (node.type) {
            JsonNodeType.Object -> Text("{${node.children.size}}", style = styled(AppThemeColors.jsonPunct))
            JsonNodeType.Array -> Text("[${node.children.size}]", style = styled(AppThemeColors.jsonPunct))
            // Fills the row like a value field, so the actions sit at the right edge.
            JsonNodeType.Null -> Text("null", Modifier.weight(1f), style = styled(jsonTokenColor(JsonTokenKind.Null)))
            else -> BasicTextField(
                value = node.value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = styled(
                    when {
                        node.numberInvalid -> AppThemeColors.rose
                        node.type == JsonNodeType.Number -> jsonTokenColor(JsonTokenKind.Number)
                        node.type == JsonNodeType.Boolean -> jsonTokenColor(JsonTokenKind.Bool)
                        else -> jsonTokenColor(JsonTokenKind.StringValue)
                    },
                ),
                cursorBrush = SolidColor(AppThemeColors.accent),
                modifier = Modifier.weight(1f),
            )
        }
        if (container) Spacer(Modifier.weight(1f))
        if (container) RowAction("+", true, onAddChild)
        RowAction("↑", row.index > 0, onMoveUp)
        RowAction("↓", row.index < row.siblingCount - 1, onMoveDown)
        RowAction("✕", true, onDelete)
    }
}

@Composable
private fun RowAction(glyph: String, enabled: Boolean, onClick: () -> Unit) {
    Text(
        glyph,
        color = if (enabled) AppThemeColors.textSecondary else AppThemeColors.borderSoft,
        fontSize = 12.sp,
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick).padding(horizontal = 6.dp),
    )
}
