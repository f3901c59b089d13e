/*
 * Holds square-plot diversity indices, each nullable; two default strings state the Simpson
 * formulas: plain D and the n(n-1)/N(N-1) corrected form.
 */
package com.talbetec.data.squareplot

data class SquareDiversityResult(
    val richness: Int,
    val individuals: Int,
    val shannonNatural: Double?,
    val simpsonD: Double?,
    val simpsonOneMinusD: Double?,
    val simpsonReciprocal: Double?,
    val simpsonUnbiased: Double?,
    val pielouEvenness: Double?,
    val simpsonDefinition: String = "D = sum(p_i^2)",
    val simpsonUnbiasedDefinition: String = "D corrected = sum[n_i(n_i-1)] / [N(N-1)]"
)
