package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula
import com.belleno.escritorio.cartostudio.geo.FormatoDeCoordenada
import com.belleno.escritorio.cartostudio.geo.TipoDeCuadricula

/**
 * Changing tipo also resets dependent fields: GEOGRAFICA selects GMS, any other type METROS, and
 * intervalo returns to 0.0 (automatic).
 */
private class ConTipoDeCuadricula(private val tipo: TipoDeCuadricula) : (ConfigDeCuadricula) -> ConfigDeCuadricula {
    // Actualiza la propiedad o estado correspondiente
    override fun invoke(config: ConfigDeCuadricula): ConfigDeCuadricula = config.copy(
        tipo = tipo,
        formato = if (tipo == TipoDeCuadricula.GEOGRAFICA) FormatoDeCoordenada.GMS else FormatoDeCoordenada.METROS,
        intervalo = 0.0
    )
}
