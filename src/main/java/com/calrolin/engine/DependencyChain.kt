package com.calrolin.engine

import com.calrolin.model.RequestDefinition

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
