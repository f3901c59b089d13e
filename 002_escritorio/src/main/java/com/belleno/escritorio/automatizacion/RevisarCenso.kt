package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/**
 * Lo que falta para calcular y los avisos del inventario, en una sola lista de
 * textos: primero `faltaParaCalcular`, después `avisosDe`.
 */
internal object RevisarCenso : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCenso.inventario(a)
        // Missing items come before warnings; an empty list means nothing is missing and there are
        // no warnings.
        val lineas = InventariosCenso.faltaParaCalcular(inv) +
                InventariosCenso.avisosDe(inv)
        return Valor.Lista(lineas.map { Valor.Texto(it) })
    }
}
