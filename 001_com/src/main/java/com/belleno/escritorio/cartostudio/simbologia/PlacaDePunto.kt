package com.belleno.escritorio.cartostudio.simbologia

/**
 * Estilos de placa (“background”) sobre el que se dibuja el símbolo de un
 * punto/marcador: la placa da el contraste y la silueta; el símbolo encima.
 */
enum class PlacaDePunto(val clave: String, val nombre: String) {
    NINGUNA("ninguna", "Sin placa"),
    CIRCULO("circulo", "Círculo"),
    CUADRADO("cuadrado", "Cuadrado redondeado"),
    ROMBO("rombo", "Rombo"),
    ESCUDO("escudo", "Escudo"),
    MARCADOR("marcador", "Marcador de mapa");

    companion object {
        /**
         * A null or unknown key falls back to NINGUNA instead of failing.
         */
        fun deClave(c: String?): PlacaDePunto = entries.firstOrNull { it.clave == c } ?: NINGUNA
    }
}
