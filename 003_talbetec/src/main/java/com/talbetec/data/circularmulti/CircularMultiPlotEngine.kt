/*
 * Validates a circular multi-plot inventory, then converts it and passes the work to the
 * square-plot engine, returning that engine's result type.
 */
package com.talbetec.data.circularmulti

import com.talbetec.data.squareplot.FrozenEquationSquareVolumeResolver
import com.talbetec.data.squareplot.SquareInventoryResult
import com.talbetec.data.squareplot.SquarePlotEngine
import com.talbetec.data.squareplot.SquarePlotValidationException
import com.talbetec.data.squareplot.SquareTreeVolumeResolver
import com.talbetec.data.squareplot.SquareValidationIssue

object CircularMultiPlotEngine {
    fun calculate(
        inventory: CircularMultiPlotInventory,
        confidence: Double = 0.95,
        volumeResolver: SquareTreeVolumeResolver = FrozenEquationSquareVolumeResolver
    ): SquareInventoryResult {
        val issues = CircularMultiPlotValidator.validate(inventory)
        if (issues.isNotEmpty()) {
            // Any issue stops the calculation; each issue is copied into a square-plot issue,
            // keeping its code and message.
            throw SquarePlotValidationException(issues.map { SquareValidationIssue(it.code, it.message) })
        }

        // Confidence and volume resolver pass through unchanged, defaulting to 0.95 and the
        // frozen-equation resolver.
        return SquarePlotEngine.calculate(
            inventory = inventory.toSharedEngineInventory(),
            confidence = confidence,
            volumeResolver = volumeResolver
        )
    }
}
