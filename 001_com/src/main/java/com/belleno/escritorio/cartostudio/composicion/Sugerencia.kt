package com.belleno.escritorio.cartostudio.composicion

/** Una opinión del experto: qué vio, por qué importa y cómo se arregla. */
data class Sugerencia(
    /** Identificador de la sugerencia. */
    val clave: String,
    val tipo: Tipo,
    val titulo: String,
    /** Explicación en cristiano: por qué importa para que el mapa se lea bien. */
    val porque: String,
    /**
     * true → “Aplicar” la hace sola con un clic.
     * false → el cambio es de juicio: se pide confirmación antes.
     */
    val automatica: Boolean,
    /** Devuelve la composición corregida según esta sugerencia. */
    val aplicar: (Composicion) -> Composicion,
) {
    /**
     * Every suggestion carries one kind. A when expression over Tipo must list every entry, so a
     * new kind must be handled wherever such a when exists.
     */
    enum class Tipo {
        COLOREAR_POR_CAMPO, GRADUAR_POR_CAMPO, ROTULAR, APAGAR_ROTULOS,
        LIMITE_SIN_RELLENO, TRANSPARENCIA_SOBRE_IMAGEN, ORIENTACION,
        LEYENDA_EN_COLUMNAS, CAPA_VACIA, CAPA_FUERA_DEL_MAPA, PUNTOS_DENSOS, ORDEN_DE_DIBUJO,
    }
}
