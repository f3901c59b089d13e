/*
 * Holds PDF dictionary entries; indexing a missing key yields null.
 */
package com.talbetec.data.georref

/** Objeto-diccionario PDF. */
class DiccionarioPdf(val entradas: Map<String, ObjetoPdf>) : ObjetoPdf() {
    operator fun get(clave: String): ObjetoPdf? = entradas[clave]
}
