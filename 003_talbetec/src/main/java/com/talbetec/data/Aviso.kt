package com.talbetec.data

/**
 * Aviso clasificado por [Gravedad]. [clave] identifica la condición; [titulo] y
 * [detalle] son el texto a mostrar.
 */
data class Aviso(
    val clave: String,
    val gravedad: Gravedad,
    val titulo: String,
    val detalle: String,
){
    /** Título y detalle en una sola línea. */
    fun enUnaLinea(): String = "${titulo.trim()} ${detalle.trim()}".trim()
}
