package com.belleno.escritorio.ui

import com.talbetec.data.RegionalEquation

/**
 * Una ecuación elegida: su fórmula, su nombre, la ecuación del catálogo de la que sale (null si se
 * escribió a mano) y su fuente.
 */
data class EcuacionElegida(
    val formula: String,
    val nombre: String,
    val delCatalogo: RegionalEquation?,
    // Vacío cuando no hay valor.
    val fuente: String = "",
) {
    /**
     * An equation is manual exactly when it has no catalog origin.
     */
    val esManual: Boolean get() = delCatalogo == null
}
