package com.belleno.escritorio.automatizacion

import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord
import com.talbetec.data.circularmulti.CircularPlotCenter

/** Cambio que pone el centro de UNA parcela; la parcela se busca por su id. */
internal class ActualizarCentro(
    private val record: CircularMultiPlotRecord,
    private val center: CircularPlotCenter?,
) : (CircularMultiPlotInventory) -> CircularMultiPlotInventory {
    /**
     * Only the plot whose id matches changes, and a null center clears it. If no id matches, the
     * plots come back unchanged.
     */
    override fun invoke(actual: CircularMultiPlotInventory) = actual.copy(
        plots = actual.plots.map { plot ->
            if (plot.id == record.id) plot.copy(center = center) else plot
        },
    )
}
