package com.calrolin.ui.components

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableState

/**
 * A [ScrollableState] that forwards every member to the strip's own
 * [ScrollState] — `dispatchRawDelta` passes the delta straight along, no
 * axis swap.
 */
internal class WheelToStripState(private val strip: ScrollState) : ScrollableState {
    /**
     * Returns what the strip consumed, so callers see how much of the delta was used.
     */
    override fun dispatchRawDelta(delta: Float): Float = strip.dispatchRawDelta(delta)
    /**
     * Runs under the strip's own scroll priority rules, so it competes with the strip's other
     * scrolls.
     */
    override suspend fun scroll(
        scrollPriority: MutatePriority,
        block: suspend ScrollScope.() -> Unit,
    ) = strip.scroll(scrollPriority, block)

    /**
     * These getters read the strip on every access, so they track its current position.
     */
    override val isScrollInProgress: Boolean get() = strip.isScrollInProgress
    override val canScrollForward: Boolean get() = strip.canScrollForward
    override val canScrollBackward: Boolean get() = strip.canScrollBackward
}
