package com.belleno.escritorio.cartostudio.composicion

/**
 * Nivel de ubicación del mapa. Una clave desconocida vale como país.
 */
enum class NivelDeUbicacion(val clave: String, val nombre: String) {
    DEPARTAMENTO("departamento", "Departamento o provincia"),
    PAIS("pais", "País"),
    REGION("region", "Región"),
    CAPA_PROPIA("capa", "Una capa propia, como municipios o predios");

    companion object {
        /**
         * Null or any key without an exact match falls back to PAIS, not the first entry.
         */
        fun deClave(c: String?) = entries.firstOrNull { it.clave == c } ?: PAIS
    }
}
