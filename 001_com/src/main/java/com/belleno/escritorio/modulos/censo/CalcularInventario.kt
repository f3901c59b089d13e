/*
 * Computes one census inventory on a SwingWorker thread and shows the outcome in the module's
 * results panel. done() runs on the event thread and acts only if this worker is still the
 * module's current calculation, so a superseded run never overwrites newer results.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.ui.Resultados
import javax.swing.SwingWorker

/** El cálculo de un inventario entero, fuera del hilo de la interfaz. */
internal class CalcularInventario(
    private val inv: CensoInventario,
    private val censo: ModuloCenso,
) : SwingWorker<InventariosCenso.Resultado?, Unit>() {

    override fun doInBackground(): InventariosCenso.Resultado? =
        InventariosCenso.calcular(inv)

    override fun done() {
        if (censo.calculoEnCurso !== this) return
        // A thrown exception and a null result both end in the same error notice, with no result
        // stored.
        val r = runCatching { get() }.getOrNull()
        if (r == null) {
            censo.resultados.limpiar()
            censo.resultados.aviso(
                "No se pudo calcular. Revisa que los árboles tengan especie y diámetro, y que "
                    + "la ecuación de volumen se pueda evaluar.",
                Resultados.Nivel.ERROR,
            )
            return
        }
        censo.ultimoResultado = r
        censo.idUltimoInventario = inv.id
        censo.resultados.limpiar()
        InformeCenso.pintar(censo.resultados, r)
    }
}
