/*
 * Exception for OAuth 2 errors that takes only a message and no cause.
 */
package com.calrolin.engine

class Oauth2Exception(message: String) : Exception(message)
