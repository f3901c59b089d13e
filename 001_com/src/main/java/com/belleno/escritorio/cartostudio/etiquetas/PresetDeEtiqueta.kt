package com.belleno.escritorio.cartostudio.etiquetas

import java.awt.Color

/**
 * Presentaciones de etiqueta listas para usar: cada una es un [estilo] completo
 * que el diálogo de etiquetas aplica de un clic. La [clave] se guarda en
 * [ConfiguracionDeEtiquetas.preset].
 */
enum class PresetDeEtiqueta(val clave: String, val nombre: String, val estilo: EstiloDeEtiqueta) {
    SIMPLE("simple", "Simple", EstiloDeEtiqueta(halo = false)),
    CON_BORDE("borde", "Con borde", EstiloDeEtiqueta()),
    SOMBRA("sombra", "Con sombra", EstiloDeEtiqueta(halo = false, sombra = true)),
    CAJA("caja", "En caja", EstiloDeEtiqueta(
        halo = false, fondo = FondoDeEtiqueta.RECTANGULO, bordeFondo = Color(120, 112, 100))),
    REDONDEADA("redondeada", "Caja redondeada", EstiloDeEtiqueta(
        halo = false, fondo = FondoDeEtiqueta.REDONDEADO, bordeFondo = Color(120, 112, 100))),
    GLOBO("globo", "Globo", EstiloDeEtiqueta(
        halo = false, fondo = FondoDeEtiqueta.GLOBO, bordeFondo = Color(120, 112, 100),
        guia = GuiaDeEtiqueta.LINEA)),
}
