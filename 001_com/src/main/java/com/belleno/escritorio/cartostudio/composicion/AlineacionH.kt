/*
 * Resolves horizontal alignment from its stored key; a null or unrecognised key falls back to
 * IZQUIERDA.
 */
package com.belleno.escritorio.cartostudio.composicion

/** Alineación horizontal. */
enum class AlineacionH(val clave: String) {
    IZQUIERDA("izq"),
    CENTRO("centro"),
    DERECHA("der");

    companion object {
        fun deClave(c: String?): AlineacionH =
            entries.firstOrNull { it.clave == c } ?: IZQUIERDA
    }
}
