package com.calrolin.model

import kotlinx.serialization.Serializable

/** HTTP request methods. */
@Serializable
enum class HttpMethod { GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS }
