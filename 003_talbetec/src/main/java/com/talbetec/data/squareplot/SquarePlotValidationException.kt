/*
 * Carries the validation issues; its message joins each as "code: message", separated by
 * semicolons.
 */
package com.talbetec.data.squareplot

class SquarePlotValidationException(
    val issues: List<SquareValidationIssue>
) : IllegalArgumentException(
    issues.joinToString("; ") { "${it.code}: ${it.message}" }
)
