/*
 * Login credentials pairing a phone number with a password.
 */
package com.obtafen.model

data class LoginRequest(
    val phone: String,
    val password: String
)
