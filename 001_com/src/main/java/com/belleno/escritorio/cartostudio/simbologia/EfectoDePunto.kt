/*
 * Lists point-symbol effects with a stored key and display name; SOMBRA_Y_BRILLO is the one effect
 * that enables both shadow and highlight.
 */
package com.belleno.escritorio.cartostudio.simbologia

/** Efecto aplicado al símbolo de un punto. */
enum class EfectoDePunto(val clave: String, val nombre: String) {
    NINGUNO("ninguno", "Sin efecto"),
    SOMBRA("sombra", "Sombra"),
    HALO("halo", "Halo blanco"),
    RELIEVE("relieve", "Relieve con brillo"),
    SOMBRA_Y_BRILLO("sombra_brillo", "Sombra y brillo");

    val conSombra: Boolean get() = this == SOMBRA || this == SOMBRA_Y_BRILLO
    val conBrillo: Boolean get() = this == RELIEVE || this == SOMBRA_Y_BRILLO

    /**
     * Any unknown or null key yields NINGUNO.
     */
    companion object { fun deClave(c: String?): EfectoDePunto = entries.firstOrNull { it.clave == c } ?: NINGUNO }
}
