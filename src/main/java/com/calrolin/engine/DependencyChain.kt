package com.calrolin.engine

import com.calrolin.model.RequestDefinition
import com.calrolin.model.CollectionNode
import com.calrolin.model.normalizedIds

/**
 * Outcome of resolving a request's dependency chain in a collection.
 */
sealed class DependencyChain {
    data class Resolved(val dependencies: List<RequestDefinition>) : DependencyChain()
    /**
     * Carries a readable reason in place of any dependency list.
     */
    data class Invalid(val message: String) : DependencyChain()
}

/** Every node in this tree that holds a request, however deeply its folders are nested. */
fun List<CollectionNode>.requestNodes(): List<CollectionNode> = flatMap { node ->
    if (node.isFolder) node.children.requestNodes()
    else listOfNotNull(node.takeIf { it.request != null })
}

fun List<CollectionNode>.allRequests(): List<RequestDefinition> = requestNodes().mapNotNull { it.request }

val RequestDefinition.dependencyIds: List<String> get() = dependencies.normalizedIds()

/**
 * Resolves [root]’s dependency closure depth-first in declaration order. The order is defined by the dependency
 * graph, never by node position in the tree.
 */
fun resolveDependencyChain(root: RequestDefinition, requests: List<RequestDefinition>): DependencyChain {
    // Grouping keeps every definition for each id, so a shared id is reported instead of silently
    // picking one.
    val byId = requests.groupBy { it.id }
    val ordered = mutableListOf<RequestDefinition>()
    val done = linkedSetOf<String>()
    val path = mutableListOf<RequestDefinition>()

    fun visit(request: RequestDefinition): String? {
        path += request
        for (id in request.dependencyIds) {
            // An id that is already emitted is skipped, so a dependency shared by two branches
            // appears only once in the chain.
            if (id in done) continue
            // A request on the current path with this id means following it would re-enter that
            // path.
            val cycle = path.indexOfFirst { it.id == id }
            if (cycle >= 0) {
                // With path A, B and B depending on A, this reads "A" → "B" → "A".
                val loop = (path.drop(cycle) + path[cycle]).joinToString(" → ") { "\"${it.displayName}\"" }
                return "The dependencies form a loop: $loop."
            }
            val matches = byId[id].orEmpty()
            when (matches.size) {
                0 -> return "\"${request.displayName}\" depends on \"$id\", but no request has that id."
                1 -> {
                    visit(matches.single())?.let { return it }
                    // Each request is added after its own dependencies, so it follows everything
                    // it needs. The root itself never enters the list.
                    ordered += matches.single()
                    done += id
                }
                else -> return "\"${request.displayName}\" depends on \"$id\", but ${matches.size} requests share that id. Rename one of them."
            }
        }
        // The path is popped only on success. An error returns straight up and abandons the whole
        // resolution.
        path.removeAt(path.lastIndex)
        return null
    }

    return visit(root)?.let { DependencyChain.Invalid(it) }
        ?: DependencyChain.Resolved(ordered)
}

/**
 * Requests that [selfId] may depend on: every other request that cannot reach [selfId] by following
 * its dependencies, because depending on any of those would close a cycle.
 */
fun dependencyCandidates(selfId: String, requests: List<RequestDefinition>): List<RequestDefinition> {
	val byId = requests.groupBy { it.id }
	return requests.filter { it.id != selfId && !leadsTo(selfId, byId, it) }
}

/**
 * Request ids reused by two or more request nodes. These ids are ambiguous to a dependency chain.
 */
fun List<CollectionNode>.duplicateRequestIds(): Map<String, List<CollectionNode>> =
	requestNodes()
		.groupBy { it.request?.id.orEmpty() }
		.filterValues { it.size > 1 }

/** The request's name, or its id when the name is blank. */
private val RequestDefinition.displayName: String get() = name.ifBlank { id }

/**
 * Starting at [start], is [selfId] reachable by following `dependencies` through unambiguous requests? When it is,
 * [selfId] belongs in `start`'s dependency closure, so making `start` a dependency of [selfId] closes a cycle.
 * A request whose id is shared by several definitions offers no single edge to follow, so it is not followed here.
 */
private fun leadsTo(selfId: String, byId: Map<String, List<RequestDefinition>>, start: RequestDefinition): Boolean {
	val seen = linkedSetOf<String>()
	val pending = ArrayDeque(listOf(start))
	while (pending.isNotEmpty()) {
		val current = pending.removeFirst()
		// Already visited requests stop the walk, so cycles among other requests cannot loop
		// forever.
		if (!seen.add(current.id)) continue
		for (id in current.dependencyIds) {
			if (id == selfId) return true
			// Missing ids and ids shared by several requests are not followed.
			byId[id]?.singleOrNull()?.let(pending::addLast)
		}
	}
	return false
}
