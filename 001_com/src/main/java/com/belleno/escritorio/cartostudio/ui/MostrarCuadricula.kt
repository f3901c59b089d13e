/*
 * Returns a copy of a grid config whose activa flag equals the held Boolean, with other fields
 * unchanged.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula

private class MostrarCuadricula(private val valor: Boolean) : (ConfigDeCuadricula) -> ConfigDeCuadricula {
    // Actualiza la propiedad o estado correspondiente
    override fun invoke(config: ConfigDeCuadricula): ConfigDeCuadricula = config.copy(activa = valor)
}
