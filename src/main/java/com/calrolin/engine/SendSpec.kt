package com.calrolin.engine

import com.calrolin.model.RequestDefinition
import java.io.File

/** A request to send, with an optional body file and extra variables. */
data class SendSpec(
    val request: RequestDefinition,
    val bodyFile: File? = null,
    val customVars: Map<String, String> = emptyMap()
)
