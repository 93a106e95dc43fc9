/*
 * Carries a prescription's id, diagnoses, formula and medicines, all non-null.
 */
package com.obtafen.model

data class PrescriptionData(
    val id: Int,
    val sixChannelsDx: String,
    val visceralDx: String,
    val formulaName: String,
    val prescription: String,
    val medicines: List<Medicine>
)
