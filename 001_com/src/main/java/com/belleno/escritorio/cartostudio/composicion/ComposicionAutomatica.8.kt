package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.etiquetas.ConfiguracionDeEtiquetas
import com.belleno.escritorio.cartostudio.simbologia.Simbologia

/**
 * Only the layer list is required in a Pedido. Its default template is the first entry of
 * Plantillas.DE_FABRICA, so building one without a template throws if that list is empty.
 */
class ComposicionAutomatica {

    /**
     * Todo lo necesario para componer.
     */
    data class Pedido(
        val capas: List<String>,
        val plantilla: Plantilla = Plantillas.DE_FABRICA.first(),
        val tamano: TamanoDePapel? = null,
        val orientacion: Orientacion? = null,
        val titulo: String = "",
        val variables: Map<String, String> = emptyMap(),
        val ubicacion: Boolean? = null,
        val sistema: String? = null,
        val escala: Double? = null,
        val cuadricula: ConfigDeCuadricula? = null,
        val logo: String = "",
        val nombre: String = "",
        val simbologias: Map<String, Simbologia> = emptyMap(),
        val etiquetas: Map<String, ConfiguracionDeEtiquetas> = emptyMap(),
        val mapaBase: String? = null,
    )
}
