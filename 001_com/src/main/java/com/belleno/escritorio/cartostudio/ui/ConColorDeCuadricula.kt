/*
 * Wraps one AWT color as a function that returns a copy of a grid config with only its color
 * replaced.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula

import java.awt.Color

private class ConColorDeCuadricula(private val color: Color) : (ConfigDeCuadricula) -> ConfigDeCuadricula {
    // Actualiza la propiedad o estado correspondiente
    override fun invoke(config: ConfigDeCuadricula): ConfigDeCuadricula = config.copy(color = color)
}
