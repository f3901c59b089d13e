/*
 * Lists templates as a table, passing an optional trimmed, lowercased category to FilasPlantillas.
 */
package com.belleno.escritorio.automatizacion

val tablaCategorias: (Argumentos) -> Valor = { a ->
    val cat = a.textoOpcional("categoria")?.trim()?.lowercase()
    tabla(arrayOf("id", "nombre", "categoria", "descripcion", "capas_que_necesita"), FilasPlantillas(cat))
}
