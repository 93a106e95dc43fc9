/*
 * Holds one prescription record with patient details, symptoms, diagnoses, acupuncture, formula
 * and usage text; only age, pulse and tongue may be null.
 */
package com.obtafen.model

data class PrescriptionResponse(
    val id: Int,
    val name: String,
    val gender: String,
    val age: Int?,
    val symptoms: String,
    val pulse: String?,
    val tongue: String?,
    val six_channels_dx: String,
    val visceral_dx: String,
    val acupuncture: String,
    val formula_name: String,
    val prescription: String,
    val usage: String,
    val analysis: String,
    val created_at: String
)
