package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula

/**
 * indice 0 sets origenX; any other index, not only 1, sets origenY.
 */
private class ConSeparacionDeCuadricula(private val indice: Int, private val valor: Double) :
    (ConfigDeCuadricula) -> ConfigDeCuadricula {
    // Actualiza la propiedad o estado correspondiente
    override fun invoke(config: ConfigDeCuadricula): ConfigDeCuadricula = if (indice == 0) config.copy(origenX = valor) else config.copy(origenY = valor)
}
