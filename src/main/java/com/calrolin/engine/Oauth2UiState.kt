package com.calrolin.engine

/**
 * The transient status of an OAuth 2.0 authorization-code event, for the UI
 * to render.
 */
sealed interface Oauth2UiState {
    /**
     * Only Idle has no message to show.
     */
    data object Idle : Oauth2UiState
    data class Working(val message: String) : Oauth2UiState
    data class Ready(val message: String) : Oauth2UiState
    data class Failed(val message: String) : Oauth2UiState
}
