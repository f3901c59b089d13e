/*
 * Returns a regex match's first capture group, so it can serve as a joinToString transform.
 */
package com.talbetec.data.squareplot

internal object TextGroupExtractor : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence = match.groupValues[1]
}
