/*
 * Value holding one validation problem's code and message, with an optional record id.
 */
package com.talbetec.data.squareplot

data class SquareValidationIssue(
    val code: String,
    val message: String,
    val recordId: String? = null
)
