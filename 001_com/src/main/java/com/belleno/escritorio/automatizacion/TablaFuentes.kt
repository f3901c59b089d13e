/*
 * Ignores its arguments and returns one key-and-name row for each MapaBase.FUENTES entry, in list
 * order.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.render.MapaBase

val tablaFuentes: (Argumentos) -> Valor = {
    tabla(arrayOf("clave", "nombre")) {
        MapaBase.FUENTES.forEach { f ->
            fila(arrayOf<Valor>(Valor.Texto(f.clave), Valor.Texto(f.nombre)))
        }
    }
}
