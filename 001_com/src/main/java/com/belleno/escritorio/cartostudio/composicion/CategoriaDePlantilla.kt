/*
 * Lists the template categories, each with a stored key and a display name, and maps a saved key
 * back to its category.
 */
package com.belleno.escritorio.cartostudio.composicion

/** Agrupa las plantillas por su uso. */
enum class CategoriaDePlantilla(val clave: String, val nombre: String) {
    PLANES("planes", "Planificación forestal"),
    FORESTAL("forestal", "Forestales"),
    TOPOGRAFIA("topografia", "Topografía"),
    AMBIENTAL("ambiental", "Ambiental"),
    GENERAL("general", "General SIG"),
    PRESENTACION("presentacion", "Presentación y póster"),
    PROPIAS("propias", "Mis plantillas");

    companion object {
        /**
         * Null or unknown keys fall back to GENERAL.
         */
        fun deClave(c: String?): CategoriaDePlantilla =
            entries.firstOrNull { it.clave == c } ?: GENERAL
    }
}
