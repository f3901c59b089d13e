package com.talbetec.data.importer

/**
 * Fuente única de la regla “clase diamétrica sugerida = DAP entero hacia abajo
 * en saltos de 2 cm” y del correlativo automático del módulo de importación.
 */
object InventoryDefaults {

    /** Clase diamétrica sugerida para un DAP dado (ej. 29,7 cm → 28). */
    fun claseDiametrica(dapCm: Double): Int =
        ((dapCm / 2.0).toInt()) * 2

    /** Número correlativo asignado por el motor (máximo existente + posición). */
    fun numeroCorrelativo(maximoExistente: Int, posicion: Int): Int =
        maximoExistente + posicion
}
