/*
 * Applies one coordinate format to a grid config by copying it with only formato changed. Unlike
 * ConTipoDeCuadricula, tipo and intervalo stay untouched.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula
import com.belleno.escritorio.cartostudio.geo.FormatoDeCoordenada

private class ConFormatoDeCoordenada(private val formato: FormatoDeCoordenada) :
    (ConfigDeCuadricula) -> ConfigDeCuadricula {
    // Actualiza la propiedad o estado correspondiente
    override fun invoke(config: ConfigDeCuadricula): ConfigDeCuadricula = config.copy(formato = formato)
}
