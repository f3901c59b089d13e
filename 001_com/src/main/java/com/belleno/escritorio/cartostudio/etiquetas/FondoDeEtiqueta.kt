package com.belleno.escritorio.cartostudio.etiquetas

/**
 * Estilos de fondo/caja detrás del texto de una etiqueta: el texto puede ir
 * anclado a una forma (rectángulo, círculo, bandera, globo…).
 */
enum class FondoDeEtiqueta(val clave: String, val nombre: String) {
    NINGUNO("ninguno", "Sin fondo"),
    RECTANGULO("rectangulo", "Caja rectangular"),
    REDONDEADO("redondeado", "Caja redondeada"),
    CIRCULO("circulo", "Círculo"),
    BANDERA("bandera", "Bandera"),
    GLOBO("globo", "Globo");

    companion object {
        /**
         * Null or an unknown key yields NINGUNO instead of failing; the first matching clave wins,
         * so keys must stay unique.
         */
        fun deClave(c: String?): FondoDeEtiqueta =
            entries.firstOrNull { it.clave == c } ?: NINGUNO
    }
}
