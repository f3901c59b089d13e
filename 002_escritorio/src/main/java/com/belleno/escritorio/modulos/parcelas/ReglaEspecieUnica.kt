package com.belleno.escritorio.modulos.parcelas

import com.talbetec.data.ArbolTipo

/** Regla de especie única por parcela con dueño: utilidades puras. */
object ReglaEspecieUnica {

    /** Especie común (no vacía) si todos coinciden; null si hay mezcla o no hay
     *  especies. */
    fun comun(arboles: List<ArbolTipo>): String? {
        // Trimming before distinct makes "Pino " and "Pino" one species, and blanks drop out, so
        // [Pino, "", Pino] gives Pino.
        val unicas = arboles.map { it.especie.trim() }.filter { it.isNotBlank() }.distinct()
        return unicas.singleOrNull()
    }

    /** True si hay más de una especie distinta (no vacía). */
    fun hayMezcla(arboles: List<ArbolTipo>): Boolean {
        val unicas = arboles.map { it.especie.trim() }.filter { it.isNotBlank() }.distinct()
        return unicas.size > 1
    }

    /** Iguala la especie de todos los registros a [especie]. Blanco = sin cambios. */
    fun igualar(arboles: List<ArbolTipo>, especie: String): List<ArbolTipo> {
        val e = especie.trim()
        // A blank target would erase every species, so the list is returned unchanged.
        if (e.isBlank()) return arboles
        return arboles.map { it.copy(especie = e) }
    }
}
