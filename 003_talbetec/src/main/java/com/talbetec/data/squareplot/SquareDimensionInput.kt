/*
 * Names the input, area or side, a square plot is sized by.
 */
package com.talbetec.data.squareplot

enum class SquareDimensionInput { AREA, SIDE }
