/*
 * Resolves vertical alignment from its stored key; a null or unrecognised key falls back to
 * ARRIBA.
 */
package com.belleno.escritorio.cartostudio.composicion

/** Alineación vertical. */
enum class AlineacionV(val clave: String) {
    ARRIBA("arriba"),
    MEDIO("medio"),
    ABAJO("abajo");

    companion object {
        fun deClave(c: String?): AlineacionV =
            entries.firstOrNull { it.clave == c } ?: ARRIBA
    }
}
