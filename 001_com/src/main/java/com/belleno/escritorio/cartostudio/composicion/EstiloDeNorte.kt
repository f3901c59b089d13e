/*
 * Lists the north-symbol styles, each pairing a stored key with a display label. The companion
 * lookup turns a saved key back into a style.
 */
package com.belleno.escritorio.cartostudio.composicion

/** Estilos del símbolo de norte. */
enum class EstiloDeNorte(val clave: String, val nombre: String) {
    SIMPLE("simple", "Norte simple"),
    FLECHA_CLASICA("clasica", "Flecha clásica"),
    CARTOGRAFICO("cartografico", "Norte cartográfico"),
    ROSA_NAUTICA("rosa_nautica", "Rosa náutica"),
    ROSA_4("rosa4", "Rosa de 4 puntas"),
    ROSA_8("rosa8", "Rosa de 8 puntas"),
    ROSA_16("rosa16", "Rosa de 16 puntas"),
    MINIMALISTA("minimalista", "Minimalista"),
    TECNICO("tecnico", "Técnico (norte verdadero y de cuadrícula)"),
    MEDIA_FLECHA("media_flecha", "Media flecha");

    /**
     * The lookup compares keys exactly with ==, so "Simple" or a null key falls back to
     * CARTOGRAFICO.
     */
    companion object {
        /** Estilo con la clave dada; [CARTOGRAFICO] si no hay ninguno. */
        fun deClave(c: String?) = entries.firstOrNull { it.clave == c } ?: CARTOGRAFICO
    }
}
