/*
 * Runs the circular-inventory calculation on a Swing background thread. Back on the event thread,
 * it either shows an error or stores the result in the module and paints the report. The module's
 * calculoEnCurso field marks which worker is current, so a worker replaced before finishing has
 * its output ignored.
 */
package com.belleno.escritorio.modulos.circulares

import com.belleno.escritorio.modulos.captura.InformeDeParcelas
import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.ui.Resultados
import com.talbetec.data.AvisosDelInventario
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.squareplot.SquareInventoryResult

import javax.swing.SwingWorker

/** @param inv El inventario a calcular. @param confianza El nivel de confianza. @param modulo El módulo que pinta el resultado y guarda el último cálculo. */
class ModuloCircularesCalcularWorker internal constructor(
    val inv: CircularMultiPlotInventory,
    val confianza: Double,
    private val modulo: ModuloCirculares,
) : SwingWorker<SquareInventoryResult?, Unit>() {

    override fun doInBackground(): SquareInventoryResult? =
        InventariosCirculares.calcular(inv, confianza)

    override fun done() {
        if (modulo.calculoEnCurso !== this) return
        // A thrown exception, a cancellation or a null result all become null here and take the
        // error branch.
        val r = runCatching { get() }.getOrNull()
        if (r == null) {
            modulo.resultados.limpiar()
            modulo.resultados.aviso(
                "No se pudo calcular. Revisa que las parcelas tengan arboles con especie y diametro, y que el radio sea mayor que cero.",
                Resultados.Nivel.ERROR,
            )
            return
        }
        // The result, the inventory id and the confidence are stored together so that they
        // describe the same calculation.
        modulo.ultimoResultado = r
        modulo.idUltimoInventario = inv.id
        modulo.confianzaDelUltimo = confianza
        val cabecera = modulo.cabeceraDe(inv)
        val hallazgos = AvisosDelInventario.de(inv)
        InformeDeParcelas.pintar(
            modulo.resultados, cabecera, r, confianza, hallazgos,
        )
    }

}
