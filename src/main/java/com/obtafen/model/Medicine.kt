/*
 * Describes one medicine entry; only name, dose and unit lack null defaults.
 */
package com.obtafen.model

data class Medicine(
    val id: Int? = null,
    val prescriptionId: Int? = null,
    val medicineName: String,
    val dose: String,
    val unit: String,
    val remarks: String? = null
)
