/*
 * Flat request with snake_case field names; only age, pulse and tongue may be null, and no field
 * has a default.
 */
package com.obtafen.model

data class PrescriptionRequest(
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
    val analysis: String
)
