package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula

/**
 * Treats valor as a percentage: 40 becomes opacidad 0.4, not 40.
 */
private class ConEscalaDeCuadricula(private val valor: Int) : (ConfigDeCuadricula) -> ConfigDeCuadricula {
    // Actualiza la propiedad o estado correspondiente
    override fun invoke(config: ConfigDeCuadricula): ConfigDeCuadricula = config.copy(opacidad = valor / 100.0)
}
