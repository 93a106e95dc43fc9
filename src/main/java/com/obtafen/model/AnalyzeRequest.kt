/*
 * Bundles the three text inputs that are sent together as an analysis request.
 */
package com.obtafen.model

data class AnalyzeRequest(
    val symptoms: String,
    val pulse: String,
    val tongue: String
)
