package com.belleno.escritorio.cartostudio.etiquetas

/**
 * Estrategia de posición de una etiqueta respecto a su entidad:
 * - PUNTOS: encima, debajo, izquierda, derecha, centrada o alrededor del punto.
 * - LÍNEAS: «Seguir la línea» o «Paralela a la línea».
 * - POLÍGONOS: «Dentro del polígono».
 * Una clave desconocida da la posición automática.
 */
enum class PosicionDeEtiqueta(val clave: String, val nombre: String) {
    AUTOMATICA("auto", "Automática"),
    ENCIMA("encima", "Encima"),
    DEBAJO("debajo", "Debajo"),
    IZQUIERDA("izquierda", "Izquierda"),
    DERECHA("derecha", "Derecha"),
    CENTRO("centro", "Centrada"),
    ALREDEDOR("alrededor", "Alrededor del punto"),
    SEGUIR_LINEA("seguir", "Seguir la línea"),
    PARALELA("paralela", "Paralela a la línea"),
    DENTRO("dentro", "Dentro del polígono");

    companion object {
        /**
         * Matches on clave, not the enum name: AUTOMATICA is found by "auto". Null or unknown keys
         * give AUTOMATICA, and an edited clave makes older strings fall back to it.
         */
        fun deClave(c: String?): PosicionDeEtiqueta =
            entries.firstOrNull { it.clave == c } ?: AUTOMATICA
    }
}
