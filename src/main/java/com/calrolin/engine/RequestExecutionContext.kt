/*
 * Carries selector values, the Selector list and custom variables, which default to an empty map.
 */
package com.calrolin.engine

import com.calrolin.model.Selector

data class RequestExecutionContext(
    val selectorValues: Map<String, String>,
    val selectors: List<Selector>,
    val customVariables: Map<String, String> = emptyMap()
)
