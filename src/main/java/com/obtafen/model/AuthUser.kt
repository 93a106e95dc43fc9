/*
 * Identifies a user by numeric id and username, nested inside LoginResponse.
 */
package com.obtafen.model

data class AuthUser(
    val id: Int,
    val username: String
)
