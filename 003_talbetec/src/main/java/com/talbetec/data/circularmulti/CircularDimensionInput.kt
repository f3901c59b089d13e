/*
 * Two ways to give a circle's size: by radius or by area.
 */
package com.talbetec.data.circularmulti

enum class CircularDimensionInput {
    RADIUS,
    AREA
}
