/*
 * Holds a patient's basic details; only the address may be null.
 */
package com.obtafen.model

data class PatientInfo(
    val name: String,
    val gender: String,
    val age: Int,
    val phone: String,
    val address: String? = null
)
