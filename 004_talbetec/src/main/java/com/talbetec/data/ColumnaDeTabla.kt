package com.talbetec.data

/** Columna disponible en la tabla de atributos. */
data class ColumnaDeTabla(
    val clave: String,
    val titulo: String,
    val numerica: Boolean,
    val propia: Boolean
)
