/*
 * Generic wrapper pairing a status string and optional message with typed data.
 */
package com.obtafen.api

data class ApiResponse<T>(
    val status: String,
    val message: String?,
    val data: T
)
