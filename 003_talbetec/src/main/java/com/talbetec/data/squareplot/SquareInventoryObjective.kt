/*
 * Lists the two inventory objectives: forest stock, or diversity and structure.
 */
package com.talbetec.data.squareplot

enum class SquareInventoryObjective {
    FOREST_STOCK,
    DIVERSITY_AND_STRUCTURE
}
