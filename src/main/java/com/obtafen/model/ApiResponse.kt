package com.obtafen.model

/**
 * Same fields as com.obtafen.api.ApiResponse, but a distinct, non-interchangeable type.
 */
data class ApiResponse<T>(
    val status: String,
    val message: String?,
    val data: T
)
