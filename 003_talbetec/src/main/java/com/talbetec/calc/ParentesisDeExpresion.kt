/*
 * Regex replacement callback that ignores the match and returns the stored expression wrapped in
 * parentheses.
 */
package com.talbetec.calc

private class ParentesisDeExpresion(
    private val expresionHens: String
) : (MatchResult) -> CharSequence {
    override fun invoke(coincidencia: MatchResult): CharSequence =
        "($expresionHens)"
}
