/*
 * Sampling designs an inventory can declare; validate accepts only FIXED_SQUARE.
 */
package com.talbetec.data.squareplot

enum class SquareSamplingDesign {
    FIXED_SQUARE,
}
