/*
 * Bundles workspace config, collection tree and selectors, and the defaults give an empty untitled
 * workspace.
 */
package com.calrolin.model

data class WorkspaceState(
    val config: WorkspaceConfig = WorkspaceConfig(name = "Untitled Workspace"),
    val collectionRoot: List<CollectionNode> = emptyList(),
    val selectors: List<Selector> = emptyList()
)
