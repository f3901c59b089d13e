/*
 * Turns an import analysis into the summary the import dialog shows before adding trees to one
 * unit. It materializes the rows into trees and builds two text lines, followed by the module's
 * coordinate lines. The dialog may import only when at least one tree came out of the rows.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.CensoRodal
import com.belleno.escritorio.ui.DialogoDeImportacion
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.InventoryImport
import com.talbetec.data.importer.AnalisisImportacion

/**
 * Resume para el diálogo de importación cuántos árboles se añadirán a [rodal] y qué coordenadas
 * traen.
 */
internal class AjustarImportacion(
    private val rodal: CensoRodal,
    private val censo: ModuloCenso,
) : (AnalisisImportacion) -> DialogoDeImportacion.Resumen {

    override fun invoke(a: AnalisisImportacion): DialogoDeImportacion.Resumen {
        // materializar yields the trees themselves, so the count shown is what would be added, and
        // it picks the singular or plural word.
        val r = InventoryImport.materializar(a)
        return DialogoDeImportacion.Resumen(
            lineas = listOf(
                "${r.arboles.size} ${Idiomas.t(if (r.arboles.size == 1) "árbol" else "árboles")} " +
                    "${Idiomas.t("de")} ${r.filasAnalizadas} ${Idiomas.t("filas analizadas")}.",
                "${Idiomas.t("Se añadirán a la unidad")} «${EtiquetasCenso.nombre(rodal)}», " +
                    "${Idiomas.t("sin sustituir los que ya tiene")}.",
            ) + censo.lineasDeCoordenadas(r.coordenadas),
            problemas = r.problemas,
            // Sin árboles no hay nada que importar.
            sePuedeImportar = r.arboles.isNotEmpty(),
        )
    }
}
