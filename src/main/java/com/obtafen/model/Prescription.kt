/*
 * Holds one prescription record: id, the diagnosis and formula fields default to null, medicines
 * to an empty list, and status to a fixed text label.
 */
package com.obtafen.model

data class Prescription(
    val id: Int? = null,
    val doctorId: Int,
    val name: String,
    val gender: String,
    val age: Int,
    val symptoms: String,
    val pulse: String?,
    val tongue: String?,
    val sixChannelsDx: String? = null,
    val visceralDx: String? = null,
    val formulaName: String? = null,
    val prescription: String? = null,
    val status: String = "待确认",
    val medicines: List<Medicine> = emptyList()
)
