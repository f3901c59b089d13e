/*
 * Collects rows of Valor under fixed column names and wraps them in a Valor.Tabla. Row lengths are
 * not checked against the columns.
 */
package com.belleno.escritorio.automatizacion

class ConstructorDeTabla(private val columnas: List<String>) {

    private val filas = mutableListOf<List<Valor>>()

    fun fila(vararg celdas: Valor) {
        filas.add(celdas.toList())
    }

    fun fila(celdas: List<Valor>) {
        filas.add(celdas)
    }

    /**
     * Gives this overload a separate JVM name so it does not clash with the vararg overload.
     */
    @JvmName("filaDeArreglo")
    fun fila(celdas: Array<Valor>) {
        filas.add(celdas.toList())
    }

    fun construir(): Valor.Tabla = Valor.Tabla(columnas, filas)
}
