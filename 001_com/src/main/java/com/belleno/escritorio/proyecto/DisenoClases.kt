/*
 * Turns a diameter class's lower bound and width into its display name under one of three naming
 * rules, for table columns, buttons and a preview; a stored rule name is read back, falling back
 * to LIMITE.
 */
package com.belleno.escritorio.proyecto

/**
 * La regla con la que se nombran las clases de frecuencia de diámetro.
 */
enum class DisenoClases(
    val etiqueta: String,
    val explicacion: String,
) {
    LIMITE(
        "Límite inferior",
        "Cada clase se nombra por el diámetro donde empieza: 10, 12, 14, etc.",
    ),
    INTERVALO(
        "Intervalo",
        "Cada clase se nombra por sus dos límites: 10 - 12, 12 - 14, etc.",
    ),
    MARCA(
        "Marca de clase",
        "Cada clase se nombra por su valor central: 11, 13, 15, etc.",
    );

    fun nombre(inferior: Double, ancho: Double): String = when (this) {
        LIMITE -> numero(inferior)
        INTERVALO -> "${numero(inferior)} - ${numero(inferior + ancho)}"
        // The midpoint adds half the width: lower bound 10 and width 2 give "11".
        MARCA -> numero(inferior + ancho / 2.0)
    }

    /** Nombre para un botón: el intervalo se parte en dos líneas. */
    fun nombreEnBoton(inferior: Double, ancho: Double): String =
        if (this == INTERVALO) "<html><center>${numero(inferior)}<br>a ${numero(inferior + ancho)}</center></html>"
        else nombre(inferior, ancho)

    fun tituloDeColumna(): String = when (this) {
        LIMITE -> "Clase (cm)"
        INTERVALO -> "Clase (cm)"
        MARCA -> "Marca de clase (cm)"
    }

    /**
     * Previews classes starting at 10, 12 and 14 with width 2; INTERVALO gives "10 - 12   12 - 14
     * 14 - 16".
     */
    fun ejemplo(): String = (0..2).joinToString("   ") { nombre(10.0 + it * 2.0, 2.0) }

    /**
     * Whole values print without decimals; others get one decimal with any point turned into a
     * comma, so 10.5 gives "10,5".
     */
    private fun numero(v: Double): String =
        if (v == kotlin.math.floor(v)) v.toLong().toString()
        else "%.1f".format(v).replace('.', ',')

    companion object {
        val PREDETERMINADO = LIMITE
        // Matches the constant name ignoring case and surrounding spaces; null or unknown names
        // give LIMITE.
        fun porNombre(nombre: String?): DisenoClases =
            entries.firstOrNull { it.name.equals(nombre?.trim(), ignoreCase = true) } ?: PREDETERMINADO
    }
}
