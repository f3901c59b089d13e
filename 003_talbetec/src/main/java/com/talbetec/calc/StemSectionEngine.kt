package com.talbetec.calc

import kotlin.math.PI
import kotlin.math.pow

/**
 * Cubicación por secciones.
 */
object StemSectionEngine {
    /**
     * Diámetro de la última sección por encima del cual se avisa si no
     * queda punta que sumar.
     */
    const val DIAMETRO_PUNTA_DESPRECIABLE_CM = 7.0

    /**
     * Largo de tramo por encima del cual se avisa que Smalian empieza a
     * sobreestimar.
     */
    const val LARGO_TRAMO_RECOMENDADO_M = 2.5

    /** Área transversal del círculo en m². */
    fun areaM2(diametroCm: Double): Double = PI / 4.0 * (diametroCm / 100.0).pow(2)

    /**
     * Smalian: promedia las áreas de los dos extremos.
     */
    fun volumenSmalian(d1Cm: Double, d2Cm: Double, largoM: Double): Double =
        largoM * (areaM2(d1Cm) + areaM2(d2Cm)) / 2.0

    /**
     * Newton: usa además el área medida en el centro.
     */
    fun volumenNewton(d1Cm: Double, dmCm: Double, d2Cm: Double, largoM: Double): Double =
        largoM * (areaM2(d1Cm) + 4.0 * areaM2(dmCm) + areaM2(d2Cm)) / 6.0

    /**
     * Tope como cono: un tercio del área de la base por la altura.
     */
    fun volumenPunta(dBaseCm: Double, largoM: Double): Double = areaM2(dBaseCm) * largoM / 3.0

    /**
     * Cubica una serie de secciones, desde el tocón hasta el tope. Usa
     * fórmula de Smalian, fija a cada tramo entre secciones consecutivas,
     * y agrega punta cónica desde la última sección hasta
     * [ArbolSeccionado.alturaTotalM] si queda altura sin medir.
     *
     * Además de los m³ totales devuelve los m³ acumulados a cada cota de
     * altura y un listado de [VolumenMedido.avisos] con datos que
     * explican un resultado raro: diámetros que crecen con la altura,
     * tramos muy largos, o punta que el volumen ignora. Diámetros de los
     * cortes, en cm. Devuelve null con menos de dos secciones usables.
     */
    fun volumenPorSecciones(arbol: ArbolSeccionado, conCorteza: Boolean = true): VolumenMedido? {
        // Sorting is stable, so when two cuts round to the same centimetre of height, the one
        // listed first survives. For example, 1.231 m and 1.234 m both round to 123, and the
        // second is dropped. After this step the heights strictly increase.
        val sel = arbol.secciones
            .filter { it.conCorteza == conCorteza && it.alturaM >= 0 && it.diametroCm > 0 }
            .sortedBy { it.alturaM }
            .distinctBy { Math.round(it.alturaM * 100) }
        // At least two sections are needed to form a single span between cuts.
        if (sel.size < 2) return null
        val avisos = mutableListOf<String>()

        for ((a, b) in sel.zipWithNext()) {
            // The 0.5 cm tolerance keeps ordinary measuring noise from raising a warning. The
            // volume is still computed either way.
            if (b.diametroCm > a.diametroCm + 0.5) {
                avisos += "El diámetro crece de %.1f a %.1f cm entre %.1f y %.1f m. Revisa la anotación."
                    .format(a.diametroCm, b.diametroCm, a.alturaM, b.alturaM)
            }
        }

        var accum = 0.0
        val acumuladoPorAltura = mutableListOf<Pair<Double, Double>>()

        // Cilindro desde el tocón hasta la primera sección medida. Sin
        // esto el volumen nace recién donde se anotó el primer corte.
        val first = sel.first()
        // Only added when the first cut is above the stump. For example, 30 cm at 1.3 m with a 0.3
        // m stump gives 0.0707 m² × 1.0 m = 0.0707 m³.
        if (first.alturaM > arbol.alturaToconM) {
            accum += areaM2(first.diametroCm) * (first.alturaM - arbol.alturaToconM)
        }
        // The first entry already includes the stump cylinder, so the cumulative list never starts
        // at zero unless the first cut is at the stump.
        acumuladoPorAltura.add(first.alturaM to accum)

        for ((a, b) in sel.zipWithNext()) {
            val largo = b.alturaM - a.alturaM
            if (largo > 0) {
                accum += volumenSmalian(a.diametroCm, b.diametroCm, largo)
                if (largo > LARGO_TRAMO_RECOMENDADO_M) {
                    avisos += ("Tramo de %.1f m entre %.1f y %.1f m: por encima de %.0f m, Smalian "
                        + "empieza a sobreestimar.").format(
                        largo, a.alturaM, b.alturaM, LARGO_TRAMO_RECOMENDADO_M
                    )
                }
            }
            // One point per cut, in increasing height, so the list can be read as a cumulative
            // volume curve.
            acumuladoPorAltura.add(b.alturaM to accum)
        }

        val last = sel.last()
        // Example: last cut 10 cm at 15 m with a total height of 18 m gives 0.007854 m² × 3 m / 3
        // = 0.007854 m³.
        if (arbol.alturaTotalM > last.alturaM) {
            accum += volumenPunta(last.diametroCm, arbol.alturaTotalM - last.alturaM)
            acumuladoPorAltura.add(arbol.alturaTotalM to accum)
        } else if (last.diametroCm > DIAMETRO_PUNTA_DESPRECIABLE_CM) {
            avisos += ("La última sección tiene %.1f cm y no hay punta que sumar: puede faltar "
                + "medición arriba.").format(last.diametroCm)
        }
        return VolumenMedido(
            arbolId = arbol.id,
            volumenM3 = accum,
            acumuladoPorAltura = acumuladoPorAltura,
            seccionesUsadas = sel.size,
            conCorteza = conCorteza,
            avisos = avisos
        )
    }

    /**
     * Cociente de forma a la altura pedida: diámetro del árbol allí
     * partido por el DAP. Interpola entre las secciones vecinas; fuera
     * del rango medido, o sin DAP, devuelve null.
     */
    fun cocienteDeForma(
        arbol: ArbolSeccionado,
        alturaM: Double,
        conCorteza: Boolean = true
    ): Double? {
        // A zero or negative DBH would make the ratio divide by zero or flip its sign.
        if (arbol.dapCm <= 0) return null
        val d = diametroA(arbol, alturaM, conCorteza) ?: return null
        return d / arbol.dapCm
    }

    /**
     * Diámetro del árbol a una altura cualquiera, en cm: interpolación
     * lineal entre las secciones vecinas. Null fuera del rango medido.
     */
    fun diametroA(arbol: ArbolSeccionado, alturaM: Double, conCorteza: Boolean = true): Double? {
        // Unlike the volume, this keeps negative heights and repeated heights.
        val sel = arbol.secciones
            .filter { it.conCorteza == conCorteza && it.diametroCm > 0 }
            .sortedBy { it.alturaM }
        if (sel.size < 2) return null
        // No extrapolation: heights outside the first and last cut give null.
        if (alturaM < sel.first().alturaM || alturaM > sel.last().alturaM) return null
        for ((a, b) in sel.zipWithNext()) {
            // A height equal to a cut is matched by the lower span that ends there.
            if (alturaM in a.alturaM..b.alturaM) {
                val tramo = b.alturaM - a.alturaM
                // Two cuts at the same height give the lower one's diameter instead of dividing by
                // zero.
                if (tramo <= 0) return a.diametroCm
                val fraccion = (alturaM - a.alturaM) / tramo
                // Example: 30 cm at 1.3 m and 20 cm at 3.3 m; at 2.3 m the fraction is 0.5, giving
                // 25 cm.
                return a.diametroCm + fraccion * (b.diametroCm - a.diametroCm)
            }
        }
        return null
    }

    /**
     * Altura relativa: [alturaM] partida por [alturaTotalM]. Devuelve
     * null si [alturaTotalM] es <= 0.
     */
    fun alturaRelativa(alturaM: Double, alturaTotalM: Double): Double? =
        if (alturaTotalM > 0) alturaM / alturaTotalM else null
}
