package com.calrolin.ui.state

/** The authentication scheme of a request. */
enum class AuthType { None, Bearer, Basic, ApiKey, Digest, OAuth1, OAuth2 }
