/*
 * Returns the inventory's height-diameter curve table, computed from its result and filled by
 * FilasCurvas.
 */
package com.belleno.escritorio.automatizacion

/** Las curvas altura-diámetro por estrato. */
object TablaCurvas : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = Contexto.inventario(a); val r = calcular(inv)
        return tabla(
            "estrato", "modelo", "a", "b", "pares_altura_diametro", "curva_propia",
            filas = FilasCurvas(r),
        )
    }
}
