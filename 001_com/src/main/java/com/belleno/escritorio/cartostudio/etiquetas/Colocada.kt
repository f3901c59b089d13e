package com.belleno.escritorio.cartostudio.etiquetas

/**
 * Resultado de colocar una etiqueta.
 *
 *  - **Recta**: etiqueta con sus líneas de texto, posición, tamaño, ángulo y
 *    un [Recta.ancla] opcional sobre la geometría.
 *  - **Curva**: etiqueta descompuesta en glifos colocados individualmente.
 */
sealed class Colocada {
    abstract val estilo: EstiloDeEtiqueta

    /**
     * x, y, ancho and alto share one frame with the optional ancla.
     */
    data class Recta(
        val lineas: List<String>,
        val x: Double,
        val y: Double,
        val ancho: Double,
        val alto: Double,
        val angulo: Double,
        override val estilo: EstiloDeEtiqueta,
        /** Punto de ancla sobre la geometría (mismo marco que [x],[y]). null =
         *  sin ancla. */
        val ancla: Pair<Double, Double>? = null
    ) : Colocada()

    /**
     * Each glyph is placed separately so the text can follow a curved path.
     */
    data class Curva(
        val glifos: List<Glifo>,
        override val estilo: EstiloDeEtiqueta
    ) : Colocada()
}
