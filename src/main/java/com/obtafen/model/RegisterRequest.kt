package com.obtafen.model

// ===== 认证相关 =====

data class RegisterRequest(
    val phone: String,
    val password: String
)
