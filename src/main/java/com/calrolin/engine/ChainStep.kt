package com.calrolin.engine

import com.calrolin.model.HttpMethod

/** The state of one step while a dependency chain runs. */
data class ChainStep(
    val requestId: String,
    val name: String,
    val method: HttpMethod,
    val status: ChainStepStatus = ChainStepStatus.Pending,
    val statusCode: Int? = null,
)
