/*
 * Three label placements, each paired with the text shown for it.
 */
package com.talbetec.data

/** Dónde se coloca la etiqueta. */
enum class UbicacionDeEtiqueta(val nombre: String) {
    JUNTO_AL_ELEMENTO("Junto a cada elemento"),
    CENTRADA_EN_EL_ELEMENTO("Centrada en cada elemento"),
    CENTRO_DE_LA_CAPA("Una sola, en el centro de la capa")
}
