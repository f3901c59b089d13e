package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.ui.DialogoDeImportacion
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.InventoryImport
import com.talbetec.data.importer.AnalisisImportacion

/**
 * Resume para el diálogo de importación cuántos árboles traen número y coordenadas, sin cargarlas
 * todavía, junto con [dondeSeBuscan].
 */
internal class AjustarCoordenadas(
    private val dondeSeBuscan: String,
    private val censo: ModuloCenso,
) : (AnalisisImportacion) -> DialogoDeImportacion.Resumen {

    override fun invoke(a: AnalisisImportacion): DialogoDeImportacion.Resumen {
        // This only reads positions from the analysis and stores nothing. conConteo = false leaves
        // out the count, which the first line already gives.
        val r = InventoryImport.posiciones(a)
        // It can be ready without numbered positions. For example, 0 positions and 3 X/Y values
        // without a system still enable applying.
        return DialogoDeImportacion.Resumen(
            lineas = listOf(
                Idiomas.conValores(
                    "%s árboles con número y coordenadas, de %s filas analizadas.",
                    r.posiciones.size, r.filasAnalizadas,
                ),
                dondeSeBuscan,
            ) + censo.lineasDeCoordenadas(r.coordenadas, conConteo = false),
            problemas = r.problemas,
            // Hay algo que aplicar si llegan posiciones o coordenadas X/Y sin sistema.
            sePuedeImportar = r.posiciones.isNotEmpty() || r.coordenadas.xySinSistema > 0,
        )
    }
}
