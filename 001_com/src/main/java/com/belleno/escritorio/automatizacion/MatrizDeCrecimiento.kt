/*
 * Builds a table from the remeasurement's diameter-class migration matrix, with one row per class.
 * Projection columns are appended when a projection exists.
 */
package com.belleno.escritorio.automatizacion

/** Matriz de migración entre clases diamétricas y su proyección. */
internal object MatrizDeCrecimiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val c = calculo(a)
        // The matrix is null when no surviving trees were available to estimate it.
        val m = c.remedicion.matriz
            ?: throw ErrorDeOrden("No hay sobrevivientes con que estimar la matriz.")
        val p = c.remedicion.proyeccion
        // Projection columns are named after each projected year cut to an integer, so 10.0 gives
        // arboles_ha_10. Without a projection only the five fixed columns remain.
        val cabecera = listOf("clase_cm", "base", "permanencia", "paso", "mortalidad") +
                (p?.anios?.map { "arboles_ha_${it.toInt()}" } ?: emptyList())
        return tabla(*cabecera.toTypedArray()) {
            for (i in m.clases.indices) fila(
                *buildList {
                    add(Valor.redondo(m.clases[i], 1)); add(Valor.de(m.base[i]))
                    add(Valor.redondo(m.permanencia[i], 5)); add(Valor.redondo(m.paso[i], 5))
                    add(Valor.redondo(m.mortalidad[i], 5))
                    // Each projection series is read at the class index i, so it must have at
                    // least as many entries as clases.
                    addAll(p?.arbolesHa?.map { Valor.redondo(it[i], 3) } ?: emptyList())
                }.toTypedArray()
            )
        }
    }
}
