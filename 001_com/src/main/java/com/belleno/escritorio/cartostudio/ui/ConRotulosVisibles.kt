package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula

/**
 * Sets conLetra to the held value, leaving other fields unchanged.
 */
private class ConRotulosVisibles(private val valor: Boolean) : (ConfigDeCuadricula) -> ConfigDeCuadricula {
    // Actualiza la propiedad o estado correspondiente
    override fun invoke(config: ConfigDeCuadricula): ConfigDeCuadricula = config.copy(conLetra = valor)
}
