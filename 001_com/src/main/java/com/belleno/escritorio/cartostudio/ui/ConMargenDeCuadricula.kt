package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula

/**
 * Negative intervals become 0.0 (automatic); e.g. -3.0 gives 0.0, 2.5 stays.
 */
private class ConMargenDeCuadricula(private val valor: Double) : (ConfigDeCuadricula) -> ConfigDeCuadricula {
    // Actualiza la propiedad o estado correspondiente
    override fun invoke(config: ConfigDeCuadricula): ConfigDeCuadricula = config.copy(intervalo = valor.coerceAtLeast(0.0))
}
