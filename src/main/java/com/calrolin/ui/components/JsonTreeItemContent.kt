package com.calrolin.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calrolin.ui.state.JsonNode
import com.calrolin.ui.state.JsonTreeRow

private class JsonTreeItemContent(
    private val items: List<JsonTreeRow>,
    private val onRootChange: (JsonNode) -> Unit,
    private val root: JsonNode,
    private val collapsed: MutableState<Set<Long>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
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
}
