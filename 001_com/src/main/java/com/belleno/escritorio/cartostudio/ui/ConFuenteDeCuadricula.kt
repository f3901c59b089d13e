/*
 * Turns a FuenteMapa into a grid config transformer: each call copies the config with fuente
 * replaced and all other fields kept.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula
import com.belleno.escritorio.cartostudio.render.FuenteMapa

private class ConFuenteDeCuadricula(private val fuente: FuenteMapa) : (ConfigDeCuadricula) -> ConfigDeCuadricula {
    // Actualiza la propiedad o estado correspondiente
    override fun invoke(config: ConfigDeCuadricula): ConfigDeCuadricula = config.copy(fuente = fuente)
}
