package com.belleno.escritorio.proyecto

import kotlin.math.floor

/**
 * Forma de NOMBRAR las clases diamétricas. Este enum solo decide el
 * letrero de cada clase: por su límite inferior (10, 12, 14...), por
 * intervalo (10 - 12...) o por marca de clase (11, 13, 15...).
 */
enum class DisenoClases(
    val etiqueta: String,
    val explicacion: String
) {
    LIMITE(
        "Limite inferior",
        "Cada clase se nombra por el diametro donde empieza: 10, 12, 14..."
    ),
    INTERVALO(
        "Intervalo",
        "Cada clase se nombra por sus dos limites: 10 - 12, 12 - 14..."
    ),
    MARCA(
        "Marca de clase",
        "Cada clase se nombra por su valor central: 11, 13, 15..."
    );

    /** Nombre breve de una clase por su límite inferior, ancho y estilo. */
    fun nombre(inferior: Double, ancho: Double): String = when (this) {
        LIMITE -> numero(inferior)
        INTERVALO -> "${numero(inferior)} - ${numero(inferior + ancho)}"
        // Midpoint of the class: inferior 10 and ancho 2 give "11", while ancho 3 gives "11,5".
        MARCA -> numero(inferior + ancho / 2.0)
    }

    /**
     * Mismo nombre para el botón: el intervalo lo divide en dos
     * líneas mediante HTML.
     */
    fun nombreEnBoton(inferior: Double, ancho: Double): String =
        if (this == INTERVALO) {
            "<html><center>${numero(inferior)}<br>a ${numero(inferior + ancho)}</center></html>"
        } else {
            nombre(inferior, ancho)
        }

    /** Encabezado de la columna de clase en la planilla. */
    fun tituloDeColumna(): String = when (this) {
        // Only MARCA changes the header; the other two styles share this one.
        LIMITE -> "Clase (cm)"
        INTERVALO -> "Clase (cm)"
        MARCA -> "Marca de clase (cm)"
    }

    /** Tres ejemplos en una línea, para mostrar como muestra lo que dice. */
    fun ejemplo(): String =
        (0..2).joinToString("   ") { nombre(10.0 + it * 2.0, 2.0) }

    /**
     * Whole values drop the decimals, so 12.0 prints as "12". Other values keep one decimal with a
     * comma, so 10.5 prints as "10,5".
     */
    private fun numero(v: Double): String =
        if (v == floor(v)) v.toLong().toString()
        else "%.1f".format(v).replace('.', ',')

    /**
     * porNombre matches the constant name (LIMITE, INTERVALO, MARCA), not etiqueta. Null, blank or
     * unknown input falls back to LIMITE.
     */
    companion object {
        /** El diseño por defecto cuando el nombre no coincide con ninguno. */
        val PREDETERMINADO = LIMITE

        /** Búsqueda tolerante: ignora espacios y mayúsculas. */
        fun porNombre(nombre: String?): DisenoClases =
            entries.firstOrNull { it.name.equals(nombre?.trim(), ignoreCase = true) }
                ?: PREDETERMINADO
    }
}
