package com.talbetec.data.importer

/** Un problema detectado en una fila (o en la cabecera), al User: en lenguaje de campo. */
data class ProblemaFila(
    val fila: Int,            // número de fila como la ve el User
    val etiqueta: String,
    val mensaje: String
) {
    /**
     * Only the label and message appear here; the row number is read from fila.
     */
    override fun toString(): String = "$etiqueta — $mensaje"
}
