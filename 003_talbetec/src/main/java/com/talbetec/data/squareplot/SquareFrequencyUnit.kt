/*
 * Selects whether frequency is counted per whole plot or per subplot.
 */
package com.talbetec.data.squareplot

enum class SquareFrequencyUnit { PLOT, SUBPLOT }
