package com.calrolin.engine

/**
 * The overall state of a dependency chain as it runs.
 */
data class ChainProgress(val steps: List<ChainStep>) {
    /**
     * Only Failed counts; Skipped or Pending steps and an empty list are not failures.
     */
    val failed: Boolean get() = steps.any { it.status == ChainStepStatus.Failed }
}
