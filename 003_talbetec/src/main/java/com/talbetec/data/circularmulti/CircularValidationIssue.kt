package com.talbetec.data.circularmulti

/**
 * One validation finding: a short code plus a readable message.
 */
data class CircularValidationIssue(
    val code: String,
    val message: String,
)
