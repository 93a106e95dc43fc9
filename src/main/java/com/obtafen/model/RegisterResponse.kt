/*
 * Pairs a token string with an AuthUser; neither may be null.
 */
package com.obtafen.model

data class RegisterResponse(
    val token: String,
    val user: AuthUser
)
