package com.talbetec.data

import com.talbetec.calc.ArbolSeccionado
import com.talbetec.calc.TaperFitter

/**
 * Datos del proyecto de ahusamiento.
 *
 * `conCorteza` indica qué tipo de sección (con o sin corteza) cuenta como útil.
 */
data class AhusamientoProjectData(
    val arboles: List<ArbolSeccionado> = emptyList(),
    val conCorteza: Boolean = true,
    val intervaloM: Double = 2.0,
    val largoTrozaM: Double = 2.5,
    val diametroMinimoCm: Double = 20.0,
    val alturaToconM: Double = 0.3
) {
    /**
     * Counts every section regardless of bark type, unlike seccionesUtiles. faltanSecciones clamps
     * at zero: 75 useful sections gives 0, 45 gives 15.
     */
    val nSecciones: Int get() = arboles.sumOf { it.secciones.size }

    /** Secciones cuyo tipo de corteza coincide con [conCorteza]. */
    fun seccionesUtiles(): Int = arboles.sumOf { arbol ->
        arbol.secciones.count { it.conCorteza == conCorteza }
    }

    /** Secciones útiles que faltan para llegar a 60. */
    fun faltanSecciones(): Int = (TaperFitter.MIN_SECCIONES - seccionesUtiles()).coerceAtLeast(0)
}
