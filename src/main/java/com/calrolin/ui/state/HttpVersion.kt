package com.calrolin.ui.state

/** The HTTP version a request uses. */
enum class HttpVersion { Http11, Http2 }
