/*
 * Builds a table with one row per study in InventariosAhusamiento.lista. Each row holds the
 * study's display name, tree and section counts, the conCorteza flag, whether a curve is fitted,
 * and its note.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Valor.Companion.de
import com.belleno.escritorio.proyecto.InventariosAhusamiento

/** Estudios de ahusamiento abiertos y cuántos árboles lleva cada uno.
 * Tabla con columnas estudio, arboles, secciones, con_corteza, curva_ajustada, nota. */
@SuppressWarnings("unused")
internal object TablaEstudiosAhusamiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val estudios = InventariosAhusamiento.lista
        return tabla(arrayOf("estudio", "arboles", "secciones", "con_corteza", "curva_ajustada", "nota")) {
            for (e in estudios) {
                fila(arrayOf(
                    Valor.Texto(InventariosAhusamiento.nombreDe(e)),
                    de(e.arboles.size),
                    de(e.datos.nSecciones),
                    de(e.datos.conCorteza),
                    de(InventariosAhusamiento.calcular(e).curva != null),
                    Valor.Texto(e.nota),
                ))
            }
        }
    }
}
