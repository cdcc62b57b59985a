package com.calrolin.engine

import com.calrolin.model.HttpMethod

/** Estado de um passo durante a execução de uma cadeia. */
data class ChainStep(
    val requestId: String,
    val name: String,
    val method: HttpMethod,
    val status: ChainStepStatus = ChainStepStatus.Pending,
    val statusCode: Int? = null,
)
