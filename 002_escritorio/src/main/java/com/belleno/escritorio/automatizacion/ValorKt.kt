@file:JvmName("ValorKt")

package com.belleno.escritorio.automatizacion

/** Construye una tabla por celdas sin armar las filas posicionales a mano. */
fun tabla(vararg columnas: String, filas: ConstructorDeTabla.() -> Unit): Valor.Tabla {
    val tabla = ConstructorDeTabla(columnas.toList())
    tabla.filas()
    // filas runs on a fresh builder per call. A row with the wrong cell count fails in Tabla's
    // init.
    return tabla.construir()
}

/**
 * Arma una tabla a partir de una lista dinámica de columnas, cuando no están todas
 * en mano al escribir el código.
 */
fun tabla(columnas: List<String>, filas: ConstructorDeTabla.() -> Unit): Valor.Tabla {
    val tabla = ConstructorDeTabla(columnas)
    tabla.filas()
    return tabla.construir()
}

/** La misma tabla, con las columnas en un arreglo. */
@JvmName("tablaDeArreglo")
fun tabla(columnas: Array<String>, filas: ConstructorDeTabla.() -> Unit): Valor.Tabla =
    tabla(columnas.toList(), filas)
