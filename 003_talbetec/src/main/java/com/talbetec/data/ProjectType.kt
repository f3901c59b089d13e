/*
 * Lists the project kinds, each with a display label; fromRaw turns stored text back into a kind.
 */
package com.talbetec.data

enum class ProjectType(val label: String) {
    VENTA_MADERA("Venta madera"),
    POA("POA"),
    PMF("PMF"),
    LEVANTAMIENTO("Levantamiento"),
    LEVANTAMIENTO_SIG("Levantamiento SIG"),
    ESTRATIFICACION("Estratificación"),
    RODALIZACION("Rodalización"),
    OTRO("Otro");

    companion object {
        /**
         * Matches the enum name or the label, ignoring case, so "poa" and "Venta madera" both
         * resolve; text that matches neither, including empty text, falls back to LEVANTAMIENTO.
         */
        fun fromRaw(value: String): ProjectType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) || it.label.equals(value, ignoreCase = true) }
                ?: LEVANTAMIENTO
    }
}
