/*
 * Enumerates the thematic areas a Concepto is filed under through its area field; each constant
 * carries a readable Spanish title in titulo.
 */
package com.belleno.escritorio.analisis.conocimiento.saber

/** Áreas temáticas del saber forestal. */
enum class Area(val titulo: String) {
    DENDROMETRIA("Dendrometría"),
    INVENTARIO("Inventario forestal"),
    MUESTREO("Muestreo y estadística"),
    BIOMETRIA("Biometría y ecuaciones"),
    SILVICULTURA("Silvicultura"),
    MANEJO("Manejo y aprovechamiento"),
    CARBONO("Biomasa y carbono"),
    GEOMATICA("SIG, GNSS y teledetección"),
    DATOS("Datos y análisis"),
}
