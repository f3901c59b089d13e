/*
 * Stores a line thickness in grosorMm, clamped to 0.02–2.0, so 5.0 becomes 2.0 and 0.0 becomes
 * 0.02.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula

private class ConGrosorDeCuadricula(private val valor: Double) : (ConfigDeCuadricula) -> ConfigDeCuadricula {
    // Actualiza la propiedad o estado correspondiente
    override fun invoke(config: ConfigDeCuadricula): ConfigDeCuadricula =
        config.copy(grosorMm = valor.coerceIn(0.02, 2.0))
}
