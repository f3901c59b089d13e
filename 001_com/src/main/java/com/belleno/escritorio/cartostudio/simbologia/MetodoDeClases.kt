package com.belleno.escritorio.cartostudio.simbologia

/** Método para agrupar el rango numérico en clases (graduada). */
enum class MetodoDeClases(val clave: String, val nombre: String) {
    INTERVALOS_IGUALES("iguales", "Intervalos iguales"),
    CUANTILES("cuantiles", "Cuantiles"),
    CORTES_NATURALES("jenks", "Cortes naturales (Jenks)");

    companion object {
        /**
         * A null or unrecognised key yields CORTES_NATURALES.
         */
        fun deClave(c: String?): MetodoDeClases = entries.firstOrNull { it.clave == c } ?: CORTES_NATURALES
    }
}
