/*
 * Two states mark whether a square-plot assessment is draft or completed.
 */
package com.talbetec.data.squareplot

enum class SquarePlotAssessmentState {
    DRAFT,
    COMPLETED,
}
