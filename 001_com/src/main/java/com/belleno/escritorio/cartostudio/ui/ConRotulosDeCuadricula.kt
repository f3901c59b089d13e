/*
 * Sets the label mode of a grid config by returning a copy whose rotulos holds the wrapped value,
 * with other fields unchanged.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula
import com.belleno.escritorio.cartostudio.composicion.RotulosDeCuadricula

private class ConRotulosDeCuadricula(private val rotulos: RotulosDeCuadricula) :
    (ConfigDeCuadricula) -> ConfigDeCuadricula {
    // Actualiza el modo de etiquetas de coordenadas
    override fun invoke(config: ConfigDeCuadricula): ConfigDeCuadricula = config.copy(rotulos = rotulos)
}
