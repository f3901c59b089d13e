/*
 * Captures a composition, destination file, format and resolution so that one export can be passed
 * around as a value; invoking it passes these and the progress callback to Exportador.exportar.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.FormatoDeExportacion
import com.belleno.escritorio.cartostudio.exportacion.Exportador
import java.io.File

internal class ExportacionDeComposicion(
    private val ajustada: Composicion, private val destino: File,
    private val formato: FormatoDeExportacion, private val resolucion: Int,
) : (((String) -> Unit)) -> Exportador.Resultado {
    override fun invoke(progreso: (String) -> Unit) =
        Exportador.exportar(ajustada, destino, formato, resolucion, progreso)
}
