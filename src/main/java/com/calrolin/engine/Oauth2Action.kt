/*
 * Sealed set of OAuth 2 actions; only ExchangeCode carries data, which is the authorization code.
 */
package com.calrolin.engine

sealed interface Oauth2Action {
    data object FetchToken : Oauth2Action
    data object Authorize : Oauth2Action
    data class ExchangeCode(val code: String) : Oauth2Action
    data object ClearToken : Oauth2Action
}
