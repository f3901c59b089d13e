package com.talbetec.data

/**
 * Grupo forestal de una especie.
 */
enum class ForestSpeciesGroup {
    /**
     * Declaration order fixes ordinal() and the order of values().
     */
    CONIFER,    // Coníferas
    BROADLEAF,  // Frondosas
    UNKNOWN;    // Sin especie conocida
}
