package com.belleno.escritorio.automatizacion

/**
 * The category is trimmed and lowercased, so matching ignores case and surrounding spaces.
 */
val tablaCategorias: (Argumentos) -> Valor = { a ->
    val cat = a.textoOpcional("categoria")?.trim()?.lowercase()
    val filas = filasDeCategoria(cat)
    tabla(arrayOf("id", "nombre", "categoria", "descripcion", "capas_que_necesita")) {
        filas.forEach { fila(it) }
    }
}
