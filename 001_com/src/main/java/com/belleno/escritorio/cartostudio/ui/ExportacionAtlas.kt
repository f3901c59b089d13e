/*
 * Wraps one atlas export as a function object: the constructor captures the composition, atlas
 * settings, destination file, format and resolution, and invoking it with a progress callback runs
 * Exportador.exportarAtlas and returns its Resultado.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.AjustesDeAtlas
import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.FormatoDeExportacion
import com.belleno.escritorio.cartostudio.exportacion.Exportador
import java.io.File

internal class ExportacionAtlas(
    private val comp: Composicion, private val ajustes: AjustesDeAtlas,
    private val destino: File, private val formato: FormatoDeExportacion, private val resolucion: Int,
) : (((String) -> Unit)) -> Exportador.Resultado {
    override fun invoke(progreso: (String) -> Unit) =
        Exportador.exportarAtlas(comp, ajustes, destino, formato, resolucion, progreso)
}
