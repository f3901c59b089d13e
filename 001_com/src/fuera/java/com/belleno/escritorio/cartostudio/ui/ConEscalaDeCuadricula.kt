package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula

/**
 * Treats valor as a percentage: 150 becomes escala 1.5, not 1.
 */
private class ConEscalaDeCuadricula(private val valor: Int) : (ConfigDeCuadricula) -> ConfigDeCuadricula {
    // Actualiza la propiedad o estado correspondiente
    override fun invoke(p1: ConfigDeCuadricula): ConfigDeCuadricula = p1.copy(escala = valor / 100.0)
}
