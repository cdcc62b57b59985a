package com.calrolin.engine

/**
 * Estado total da execução de uma cadeia.
 */
data class ChainProgress(val steps: List<ChainStep>) {
    /**
     * Only Failed counts; Skipped or Pending steps and an empty list are not failures.
     */
    val failed: Boolean get() = steps.any { it.status == ChainStepStatus.Failed }
}
