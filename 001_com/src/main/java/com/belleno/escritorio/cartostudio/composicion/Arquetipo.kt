/*
 * Lists the base layout archetypes, each pairing a stored key with a display name, and turns a
 * stored key back into its archetype.
 */
package com.belleno.escritorio.cartostudio.composicion

/** Arquetipos de composición: maquetaciones base. */
enum class Arquetipo(val clave: String, val nombre: String) {
    CAJETIN_DERECHO("cajetin_derecho", "Cajetín a la derecha"),
    CAJETIN_INFERIOR("cajetin_inferior", "Franja inferior"),
    TITULO_ARRIBA("titulo_arriba", "Título arriba, elementos sobre el mapa"),
    MINIMALISTA("minimalista", "Mapa a toda hoja"),
    PLAN_DE_MANEJO("plan_de_manejo", "Planificación: título en recuadro y franja de datos"),
    CAJETIN_IZQUIERDO("cajetin_izquierdo", "Cajetín a la izquierda"),
    CABECERA("cabecera", "Cabecera de color y franja inferior"),
    MARCO_DOBLE("marco_doble", "Marco doble clásico");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Minimalista" is not found; null, empty or
         * unknown keys all give CAJETIN_DERECHO.
         */
        fun deClave(c: String?): Arquetipo =
            entries.firstOrNull { it.clave == c } ?: CAJETIN_DERECHO
    }
}
