package com.calrolin.engine

import com.calrolin.model.MultipartPart
import com.calrolin.model.RequestDefinition

/** A resolved request ready for the HTTP transport. */
data class ResolvedRequest(
    val definition: RequestDefinition,
    val url: String,
    val headers: Map<String, String>,
    val body: String?,
    val queryParams: Map<String, String>,
    val digestAuth: DigestCredentials? = null,
    val multipartParts: List<MultipartPart> = emptyList(),
    val oauth2: Oauth2Request? = null,
    /** Set when the request's auth could not be applied. */
    val authError: String? = null,
)
