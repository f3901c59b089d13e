/*
 * Holds one grid style and returns a copy of any given config with estilo swapped in, leaving the
 * input unchanged.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula
import com.belleno.escritorio.cartostudio.composicion.EstiloDeCuadricula

private class ConEstiloDeCuadricula(private val estilo: EstiloDeCuadricula) : (ConfigDeCuadricula) -> ConfigDeCuadricula {
    // Actualiza el estilo visual de la rejilla
    override fun invoke(config: ConfigDeCuadricula): ConfigDeCuadricula = config.copy(estilo = estilo)
}
