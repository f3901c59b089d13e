/*
 * Lists the scale-bar styles, each pairing a stored key with a display name.
 */
package com.belleno.escritorio.cartostudio.composicion

/** Estilo de la barra de escala. */
enum class EstiloDeBarra(val clave: String, val nombre: String) {
    SIMPLE("simple", "Simple"),
    SEGMENTADA("segmentada", "Segmentada"),
    BLANCO_NEGRO("blanco_negro", "Blanco y negro"),
    LINEA("linea", "Línea con marcas"),
    DOBLE_LINEA("doble_linea", "Doble línea"),
    PROFESIONAL("profesional", "Profesional"),
    MINIMALISTA("minimalista", "Minimalista");
    /**
     * A null or unknown key falls back to PROFESIONAL, so an unrecognised saved value still loads.
     */
    companion object { fun deClave(c: String?): EstiloDeBarra = entries.firstOrNull { it.clave == c } ?: PROFESIONAL }
}
