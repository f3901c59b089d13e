package com.talbetec.data

/**
 * Un campo (atributo) de una capa. El [nombre] es el identificador técnico. El [alias] es una etiqueta
 * de presentación: si se deja VACÍO, el campo se muestra con su nombre real.
 *
 * [opciones] son los posibles valores de un campo categórico.
 */
data class CampoDeCapa(
    val nombre: String,
    val tipo: TipoDeCampo = TipoDeCampo.TEXTO,
    val visible: Boolean = true,
    val alias: String = "",
    val opciones: List<String> = emptyList(),
    /** Descripción libre del campo ("qué significa"). */
    val descripcion: String = "",
) {
    /** Etiqueta para UI/PDFs: el alias si se completó; si no, el nombre real del campo. */
    val rotulo: String get() = alias.trim().ifBlank { nombre }
}
