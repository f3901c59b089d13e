/*
 * Formats a validation issue as one dash-prefixed line, turning message "x" into "- x".
 */
package com.talbetec.data.squareplot

private object IssueBulletFormatter : (SquareValidationIssue) -> CharSequence {
    override fun invoke(issue: SquareValidationIssue): CharSequence = "- ${issue.message}"
}
