/*
 * Login outcome keeping the token alongside a numeric doctorId and a name.
 */
package com.obtafen.model

data class LoginResult(
    val token: String,
    val doctorId: Int,
    val name: String
)
