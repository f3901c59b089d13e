package com.talbetec.calc

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Revisa las rodajas de un árbol y señala las que parecen mal tomadas: alturas repetidas, diámetros
 * mucho mayores que el DAP, rodajas que engordan al subir y rodajas que se apartan de la tendencia de
 * sus vecinas. Solo avisa; no corrige nada.
 */
object RodajasSospechosas {

    /** Tolerancia por encima del DAP: más allá del 15 % se considera fuera de lugar. */
    const val EXCESO_SOBRE_EL_DAP = 0.15

    /** Cuánto puede superar el diámetro de una rodaja al de la rodaja de abajo antes de marcarla. */
    const val ENGORDA_TOLERADO_CM = 0.5

    /** Mínima diferencia en cm con lo esperado a partir de la que una rodaja se marca como fuera de la tendencia. */
    const val DESVIO_MINIMO_CM = 3.0

    /** Idem, como fracción del diámetro esperado. */
    const val DESVIO_RELATIVO = 0.35

    /** Cota para "misma altura": dos rodajas a menos de esta distancia se consideran a la misma altura. */
    const val MISMA_ALTURA_M = 0.01

    /** Altura del DAP: solo las rodajas por encima de ella se comparan con el DAP. */
    const val ALTURA_DEL_DAP_M = 1.3

    /**
     * Las rodajas de [arbol] (con corteza o sin), en orden de altura, que se apartan del comportamiento
     * típico. Devuelve cada rodaja a lo sumo una vez indicando su motivo.
     */
    fun revisar(arbol: ArbolSeccionado, conCorteza: Boolean): List<RodajaSospechosa> {
        // Sorting by height makes list neighbours the nearest rodajas in height.
        val rodajas = arbol.secciones
            .filter { it.conCorteza == conCorteza && it.diametroCm > 0.0 && it.alturaM >= 0.0 }
            .sortedBy { it.alturaM }
        if (rodajas.isEmpty()) return emptyList()

        val sospechosas = LinkedHashMap<Long, RodajaSospechosa>() // clave = altura en cm, para no repetir
        // Keys are heights rounded to whole cm, so rodajas less than about half a cm apart share
        // one entry. The first motive recorded wins, which makes the step order the priority.
        fun clave(s: SeccionFuste) = (s.alturaM * 100).roundToLong()
        fun yaSospechosa(s: SeccionFuste?) = s != null && sospechosas.containsKey(clave(s))
        fun anotar(s: SeccionFuste, motivo: MotivoSospecha, esperado: Double?) {
            val k = clave(s)
            if (k !in sospechosas) sospechosas[k] = RodajaSospechosa(s.alturaM, s.diametroCm, motivo, esperado)
        }

        // 1) Dos rodajas consecutivas a la misma altura: se marca la segunda, con el diámetro de la primera
        //    como referencia.
        rodajas.zipWithNext().forEach { (s0, s) ->
            if (abs(s.alturaM - s0.alturaM) < MISMA_ALTURA_M) anotar(s, MotivoSospecha.ALTURA_REPETIDA, s0.diametroCm)
        }

        // 2) Por encima de la altura del DAP, diámetro mayor que el DAP más la tolerancia.
        if (arbol.dapCm > 0.0) {
            // For example, a DAP of 30 cm gives a techo of 34.5 cm.
            val techo = arbol.dapCm * (1.0 + EXCESO_SOBRE_EL_DAP)
            rodajas.filter { it.alturaM > ALTURA_DEL_DAP_M && it.diametroCm > techo }
                .forEach { anotar(it, MotivoSospecha.MAS_QUE_EL_DAP, arbol.dapCm) }
        }

        // 3) Una rodaja que engorda al subir más de lo tolerado. Se culpa a la que más se aparta de la recta
        //    entre la rodaja anterior a la de abajo y la siguiente a la de arriba; sin esa recta, a la de arriba.
        for (i in 1 until rodajas.size) {
            val previa = rodajas[i - 1]
            val actual = rodajas[i]
            if (actual.diametroCm <= previa.diametroCm + ENGORDA_TOLERADO_CM) continue
            // Pairs at the same height are left to step 1.
            if (abs(actual.alturaM - previa.alturaM) < MISMA_ALTURA_M) continue
            val antes = rodajas.getOrNull(i - 2)
            val despues = rodajas.getOrNull(i + 1)
            val esperadoPrevia = interpolar(antes, despues, previa.alturaM)
            val esperadoActual = interpolar(antes, despues, actual.alturaM)
            val desvioPrevia = esperadoPrevia?.let { abs(previa.diametroCm - it) }
            val desvioActual = esperadoActual?.let { abs(actual.diametroCm - it) }
            when {
                // The rodaja further from the line is blamed; on a tie, or when only one estimate
                // exists, the upper one is.
                desvioPrevia != null && desvioActual != null && desvioPrevia > desvioActual ->
                    anotar(previa, MotivoSospecha.ROMPE_EL_ESTRECHAMIENTO, esperadoPrevia)
                desvioActual != null ->
                    anotar(actual, MotivoSospecha.ROMPE_EL_ESTRECHAMIENTO, esperadoActual)
                else ->
                    anotar(actual, MotivoSospecha.ROMPE_EL_ESTRECHAMIENTO, previa.diametroCm)
            }
        }

        // 4) Una rodaja interior que se aparta demasiado de la recta entre sus dos vecinas, siempre que
        //    ninguna de las vecinas esté ya marcada.
        for (i in 1 until rodajas.size - 1) {
            val a = rodajas[i - 1]
            val s = rodajas[i]
            val b = rodajas[i + 1]
            // Skipping when a neighbour is already flagged keeps a bad reading from distorting the
            // line for its neighbours. Because this step's own flags count too, two adjacent
            // rodajas are never both flagged here.
            if (yaSospechosa(a) || yaSospechosa(b)) continue
            val esperado = interpolar(a, b, s.alturaM) ?: continue
            val desvio = abs(s.diametroCm - esperado)
            // With esperado 20 cm the threshold is max(3, 7) = 7 cm. With esperado 6 cm it is
            // max(3, 2.1) = 3 cm.
            if (desvio > max(DESVIO_MINIMO_CM, DESVIO_RELATIVO * esperado)) {
                anotar(s, MotivoSospecha.FUERA_DE_LA_TENDENCIA, esperado)
            }
        }

        // The map holds entries in detection order, so they are sorted again here.
        return sospechosas.values.sortedBy { it.alturaM }
    }

    /** Cuántas rodajas sospechosas hay en el conjunto. */
    fun cuantas(arboles: List<ArbolSeccionado>, conCorteza: Boolean): Int =
        arboles.sumOf { revisar(it, conCorteza).size }

    /** Cuántos árboles tienen al menos una rodaja sospechosa. */
    fun cuantosArboles(arboles: List<ArbolSeccionado>, conCorteza: Boolean): Int =
        arboles.count { revisar(it, conCorteza).isNotEmpty() }

    /** Diámetro que correspondería a [alturaM] sobre la recta entre [a] y [b] (null si no hay tramo). */
    private fun interpolar(a: SeccionFuste?, b: SeccionFuste?, alturaM: Double): Double? {
        if (a == null || b == null) return null
        val tramo = b.alturaM - a.alturaM
        // A span under 1 cm would make t explode, so it gives no estimate.
        if (kotlin.math.abs(tramo) < MISMA_ALTURA_M) return null
        // From (2 m, 30 cm) to (4 m, 26 cm), 3 m gives t = 0.5 and 28 cm.
        val t = (alturaM - a.alturaM) / tramo
        return a.diametroCm + t * (b.diametroCm - a.diametroCm)
    }
}
