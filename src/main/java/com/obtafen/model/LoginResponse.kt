/*
 * Login reply pairing a token string with an AuthUser record.
 */
package com.obtafen.model

data class LoginResponse(
    val token: String,
    val user: AuthUser
)
