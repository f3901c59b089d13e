/*
 * Lists the grid drawing styles, each with a saved key and a display name.
 */
package com.belleno.escritorio.cartostudio.composicion

/** Estilo de dibujo de la cuadrícula. */
enum class EstiloDeCuadricula(val clave: String, val nombre: String) {
    LINEAS("lineas", "Líneas completas"),
    CRUCES("cruces", "Cruces en las intersecciones"),
    MARCAS("marcas", "Solo marcas en el borde");
    /**
     * A null or unmatched key gives LINEAS.
     */
    companion object { fun deClave(c: String?): EstiloDeCuadricula = entries.firstOrNull { it.clave == c } ?: LINEAS }
}
