package com.calrolin.model

/**
 * CollectionNode - Tree structure for folders and requests
 */
data class CollectionNode(
    val name: String,
    val path: String,
    val isFolder: Boolean,
    val children: List<CollectionNode> = emptyList(),
    val request: RequestDefinition? = null
)
