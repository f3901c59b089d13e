package com.talbetec.data.importer

/**
 * Reglas de validación por campo. Están parametrizadas (mínimo/máximo
 * razonable) para expresar límites en metros y centímetros.
 */
data class ReglaCampo(
    val campo: ImportField,
    val obligatorio: Boolean = false,
    val mayorQueCero: Boolean = false,
    val minimo: Double? = null,
    val maximo: Double? = null,
    val debeSerEntero: Boolean = false,
    /** Valor a usar si la celda viene vacía, cuando hay un default razonable. */
    val valorPorDefecto: String? = null,
    /** Nombre del campo tal como lo verá el User en los mensajes. */
    val etiqueta: String = campo.etiqueta
)
