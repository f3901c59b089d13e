package com.talbetec.calc

/**
 * **Diámetro a 6 m** (con/sin corteza), con su ESTADO explícito.
 *
 * Si no hay sección a 6 m (±0,15 m) se interpola o extrapola entre las secciones
 * capturadas; un árbol con altura < 6 m **no llega**.
 *
 * Es una lectura SOBRE las secciones ya capturadas (StemSectionEngine.diametroA), no un
 * motor nuevo.
 */
object DiametroA6 {

    /** Tolerancia alrededor de 6 m. */
    const val TOLERANCIA_M = 0.15

    /** Diámetro a 6 m para un árbol. [conCorteza] elige las secciones con o sin corteza. */
    fun estado(arbol: ArbolSeccionado, conCorteza: Boolean): EstadoD6 {
        // Non-positive DBH or height gives SinDatos, even for trees under 6 m.
        if (arbol.dapCm <= 0.0 || arbol.alturaTotalM <= 0.0) return EstadoD6.SinDatos
        val secs = arbol.secciones
            .filter { it.conCorteza == conCorteza && it.diametroCm > 0.0 }
            .sortedBy { it.alturaM }
        // Checked before the empty test, so a tree under 6 m returns NoLlega even without
        // sections.
        if (arbol.alturaTotalM < ALTURA_D6_M) return EstadoD6.NoLlega
        if (secs.isEmpty()) return EstadoD6.SinDatos
        // ¿Sección a ≈6 m?
        secs.firstOrNull { kotlin.math.abs(it.alturaM - ALTURA_D6_M) <= TOLERANCIA_M }
            ?.let { return EstadoD6.Medido(it.diametroCm) }
        val masAlta = secs.last().alturaM
        // Example: sections at 1.3 and 4.0 m on a 12 m tree give FaltaSeccionArriba(4.0).
        if (masAlta < ALTURA_D6_M) return EstadoD6.FaltaSeccionArriba(masAlta)
        // Árbol ≥6 m pero sin sección justo a 6: interpolar/extrapolar.
        if (secs.size < 2) return EstadoD6.SinDatos
        val cm = StemSectionEngine.diametroA(arbol, ALTURA_D6_M, conCorteza) ?: return EstadoD6.SinDatos
        val debajo = secs.last { it.alturaM <= ALTURA_D6_M }.alturaM   // secciones a ambos lados
        val encima = secs.first { it.alturaM >= ALTURA_D6_M }.alturaM
        return EstadoD6.Interpolado(cm, debajo, encima)
    }

    /** Resumen de cobertura: árboles con D6 CONCRETO vs faltantes. */
    fun resumen(arboles: List<ArbolSeccionado>, conCorteza: Boolean): ResumenD6 {
        var conD6 = 0; var falta = 0; var noLlega = 0
        arboles.forEach { a ->
            when (estado(a, conCorteza)) {
                is EstadoD6.Medido, is EstadoD6.Interpolado -> conD6++
                is EstadoD6.FaltaSeccionArriba -> falta++
                EstadoD6.NoLlega -> noLlega++
                EstadoD6.SinDatos -> {}
            }
        }
        // SinDatos trees count only in the total, so the three counters may sum below it.
        return ResumenD6(arboles.size, conD6, falta, noLlega)
    }
}
