/*
 * Imports one premuestreo through RecepcionDelTelefono, appends a reference built from the
 * returned name to the caller's shared refs list, and returns that name.
 */
package com.belleno.escritorio.datos

import com.belleno.escritorio.proyecto.Proyectos
import com.talbetec.data.transferencia.PaqueteDeTransferencia

// Importa un premuestreo y anota su referencia en [refs].
internal class PremuestreoImportado(
    private val pre: PaqueteDeTransferencia.Premuestreo,
    private val deDonde: String,
    private val refs: MutableList<String>,
) : () -> String {
    override fun invoke(): String {
        val nombre = RecepcionDelTelefono.premuestreo(pre, deDonde)
        // The reference is keyed by the returned name, not by an id as in the other imports.
        refs += Proyectos.ref("premuestreo", nombre)
        return nombre
    }
}
