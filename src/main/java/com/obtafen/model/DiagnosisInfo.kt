/*
 * Groups the four text findings with the main symptoms; only history may be null.
 */
package com.obtafen.model

data class DiagnosisInfo(
    val observation: String,
    val listening: String,
    val inquiry: String,
    val palpation: String,
    val mainSymptoms: String,
    val history: String?
)
