package com.obtafen.model

// ===== 更新相关 =====

data class Version(
    val version_code: Int,
    val version_name: String,
    val force_update: Boolean,
    val update_url: String,
    val update_message: String
)
