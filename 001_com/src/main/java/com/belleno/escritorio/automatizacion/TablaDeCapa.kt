/*
 * Builds a paged attribute table for the named layer, with four fixed columns ahead of the layer's
 * own fields and rows taken from FilasDeElementos.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.datos.CapaCarto

/** Tabla de atributos de una capa, paginada con `desde` y `cuantos`. */
internal object TablaDeCapa : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val c = capaDe(a.texto("capa"))
        // A missing or negative start becomes 0.
        val desde = (a.enteroOpcional("desde", 0) ?: 0).coerceAtLeast(0)
        // The page size stays within 1 to 500, so 0 becomes 1 and 1000 becomes 500.
        val cuantos = (a.enteroOpcional("cuantos", 100) ?: 100).coerceIn(1, 500)
        val campos = CapaCarto.camposDeLaCapa(c.elementos)
        return tabla(listOf("n", "nombre", "area_ha", "largo_m") + campos, FilasDeElementos(c, desde, cuantos, campos))
    }
}
