/*
 * Builds the rows of the per-class count table: each class index gets its class, one count per
 * plot, their sum and that sum times the factor, and a totals row follows.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.ParcelaPre

internal class FilasConteosPorClase(
    private val clases: List<Int>,
    private val parcelas: List<ParcelaPre>,
    private val porParcela: List<IntArray>,
    private val factor: Double,
) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // Each array in porParcela must have an entry at every class index; for counts 3 and 2 and
        // factor 25.0, the row ends with 5 and 125.0.
        clases.indices.forEach { i ->
            val suma = porParcela.sumOf { it[i] }
            // Classes where no tree was counted get no row.
            if (suma <= 0) return@forEach
            tabla.fila(buildList {
                add(Valor.de(clases[i]))
                porParcela.forEach { add(Valor.de(it[i])) }
                add(Valor.de(suma))
                add(Valor.redondo(suma * factor, 3))
            })
        }
        // With no plots there is no totals row.
        if (parcelas.isEmpty()) return
        tabla.fila(buildList {
            add(Valor.Texto("TOTALES"))
            porParcela.forEach { add(Valor.de(it.sum())) }
            val tot = porParcela.sumOf { it.sum() }
            add(Valor.de(tot))
            add(Valor.redondo(tot * factor, 3))
        })
    }
}
