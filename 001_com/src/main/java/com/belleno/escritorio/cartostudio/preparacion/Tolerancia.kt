package com.belleno.escritorio.cartostudio.preparacion

import com.belleno.escritorio.ui.Idiomas
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.index.strtree.STRtree
import org.locationtech.jts.operation.distance.DistanceOp
import java.util.Locale
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Deduce la tolerancia de unificación de una capa a partir de las distancias de sus
 * vértices al límite y de los anchos de las astillas.
 */
object Tolerancia {

    /** Radio por defecto dentro del cual se mide la distancia de cada vértice al límite. */
    const val RADIO_DE_BUSQUEDA_M = 30.0

    /** Ancho máximo de astilla que se tiene en cuenta; también acota el ancho deducido. */
    const val MAXIMA_AUTOMATICA_M = 15.0

    /** Tope de la tolerancia cuando se encuentra un corte natural en las distancias. */
    const val MAXIMA_DE_PEGADO_M = 5.0

    /** Tope de la tolerancia cuando no hay corte natural. */
    const val PEGADO_SIN_SALTO_M = 1.0

    /** Tolerancia mínima que se deduce. */
    const val MINIMA_M = 0.01

    /** Tolerancia que se usa cuando no hay astillas: solo recoge el redondeo. */
    const val SI_YA_COINCIDEN_M = 0.05

    /**
     * Resultado de la deducción.
     *
     * @property metros la tolerancia deducida.
     * @property motivo por qué se ha deducido, una frase que pueda mostrarse al técnico.
     * @property delBorde cuántos vértices quedan por debajo del corte natural, o 0 si no lo hay.
     * @property siguiente la distancia que sigue al corte natural, o `null` si no lo hay.
     * @property anchoDeAstilla el ancho de astilla asociado a la tolerancia.
     */
    data class Deduccion(
        val metros: Double,
        val motivo: String,
        val delBorde: Int = 0,
        val siguiente: Double? = null,
        val anchoDeAstilla: Double = Tolerancia.anchoDeAstilla(metros),
    )

    /**
     * Distancia de cada vértice distinto de [geometrias] al borde, o a la frontera del borde
     * si es un polígono. Solo se devuelven las que no superan [radio].
     */
    fun distanciasAlBorde(
        geometrias: List<Geometry>,
        borde: Geometry,
        radio: Double = RADIO_DE_BUSQUEDA_M,
    ): List<Double> {
        // el borde se trocea en segmentos sueltos para indexarlos
        val index = STRtree()
        /**
         * A polygon is measured to its outline, so vertices inside it do not count as distance 0.
         */
        for (linea in Metrico.partes(Metrico.lineal(if (borde.dimension == 2) borde.boundary else borde))) {
            val c = linea.coordinates
            // One entry per segment lets the query return only the nearby stretch of a long line.
            for (i in 0 until c.size - 1)
                Metrico.fabrica.createLineString(arrayOf(c[i], c[i + 1])).let {
                    index.insert(it.envelopeInternal, it)
                }
        }
        if (index.size() == 0) return emptyList()
        // el mismo vértice (en planta) solo se mide una vez
        val vistos = hashSetOf<Coordinate>()
        return buildList {
            // A closed ring repeats its first vertex, so the set also skips that repeat.
            for (g in geometrias) for (c in g.coordinates) if (vistos.add(Coordinate(c.x, c.y))) {
                val cercano =
                    (index.query(Envelope(c).apply { expandBy(radio) }) as List<Geometry>)
                        .minOfOrNull { DistanceOp.distance(it, Metrico.fabrica.createPoint(c)) }
                // The expanded envelope reaches past the radius at its corners, so the exact
                // distance is checked again.
                if (cercano != null && cercano <= radio) add(cercano)
            }
        }
    }

    /**
     * Deduce la tolerancia midiendo las distancias de [geometrias] a [borde], si lo hay,
     * y teniendo en cuenta los [anchos] de las astillas.
     */
    fun deducir(geometrias: List<Geometry>, borde: Geometry?, anchos: List<Double> = emptyList()): Deduccion {
        val distancias = borde?.let { distanciasAlBorde(geometrias, it) } ?: emptyList()
        return deDistancias(distancias, anchos)
    }

    /**
     * Deduce la tolerancia a partir de las distancias al borde ya medidas y de los anchos
     * de las astillas.
     */
    fun deDistancias(distancias: List<Double>, anchos: List<Double> = emptyList()): Deduccion {
        // se descartan las distancias prácticamente nulas
        val cerca = distancias.filter { it > 1e-3 }.sorted()
        val finos = anchos.filter { it > 0 && it <= MAXIMA_AUTOMATICA_M }.sorted()
        // Without slivers the distances are not looked at.
        if (finos.isEmpty()) return Deduccion(
            metros = SI_YA_COINCIDEN_M,
            motivo = Idiomas.t("No hay astillas entre la capa y el límite: solo se recoge el redondeo."),
            delBorde = 0,
        )
        // percentil 90 de los anchos, para que una medida suelta no mande
        val a = finos[((finos.size - 1) * 0.9).toInt()]
        val ancho = (2.5 * a).coerceIn(1.0, MAXIMA_AUTOMATICA_M)
        // con un corte natural, la tolerancia se pone entre las dos distancias del salto
        corteNatural(cerca)?.let { (ultimo, siguiente, cuantos) ->
            val t = max(ultimo * 1.5, MINIMA_M).coerceAtMost(sqrt(ultimo * siguiente)).coerceAtMost(MAXIMA_DE_PEGADO_M)
            // The cut is used only if it agrees with the slivers; with a = 0.1 the window is
            // 0.12..0.5, so 0.3 is kept and anything else falls through to the width rule.
            if (t in 1.2 * a..5.0 * a) return Deduccion(
                redondear(t),
                Idiomas.conValores(
                    "%s vértices quedan a menos de %s m del límite y el siguiente ya está a %s m: la tolerancia se pone entre los dos.",
                    cuantos, texto(ultimo), texto(siguiente),
                ),
                cuantos, siguiente,
                anchoDeAstilla = max(ancho, 2.0 * t),
            )
        }
        // sin corte aprovechable, la tolerancia sale del ancho de las astillas
        val t = (2.5 * a).coerceIn(MINIMA_M, PEGADO_SIN_SALTO_M)
        return Deduccion(
            redondear(t),
            Idiomas.conValores(
                "Las astillas entre la capa y el límite miden hasta %s m de ancho: la tolerancia se pone un poco por encima.",
                texto(a),
            ),
            0, anchoDeAstilla = ancho,
        )
    }

    /**
     * Busca en las distancias ordenadas el mayor salto relativo (al menos del doble) entre
     * dos consecutivas, a partir de la tercera y sin pasar de [MAXIMA_AUTOMATICA_M].
     * Devuelve la distancia anterior al salto, la siguiente y cuántas quedan por debajo.
     */
    fun corteNatural(ordenadas: List<Double>): Triple<Double, Double, Int>? {
        if (ordenadas.size < 4) return null
        var mejor: Triple<Double, Double, Int>? = null
        // The log of the ratio makes the jump relative; only a ratio above 2 counts, e.g. 0.2 to
        // 0.5 does, 0.2 to 0.4 does not.
        var mejorSalto = log10(2.0)
        // Starting at the third distance means a cut always leaves at least three vertices below
        // it; that is why fewer than four distances give no cut.
        for (i in 2 until ordenadas.size - 1) {
            val (ultimo, siguiente) = ordenadas[i] to ordenadas[i + 1]
            // The list is sorted, so every later distance is also beyond the limit.
            if (ultimo > MAXIMA_AUTOMATICA_M) break
            // Distances from deDistancias are above 1e-3, so the ratio never divides by zero
            // there.
            val salto = log10(siguiente / ultimo)
            if (salto > mejorSalto) { mejorSalto = salto; mejor = Triple(ultimo, siguiente, i + 1) }
        }
        return mejor
    }

    /** Ancho de astilla asociado a una tolerancia: el doble, y nunca menos de un metro. */
    fun anchoDeAstilla(tolerancia: Double): Double = max(2.0 * tolerancia, 1.0)

    private fun redondear(t: Double): Double = when {
        // E.g. 0.0456 becomes 0.046, 0.456 becomes 0.46 and 1.23 becomes 1.2.
        t < 0.1 -> Math.round(t * 1000).toDouble() / 1000
        t < 1.0 -> Math.round(t * 100).toDouble() / 100
        else -> Math.round(t * 10).toDouble() / 10
    }

    // menos decimales cuanto mayor es el valor
    private fun texto(v: Double): String = when {
        v < 0.1 -> String.format(Locale.US, "%.3f", v)
        v < 10.0 -> String.format(Locale.US, "%.2f", v)
        else -> String.format(Locale.US, "%.1f", v)
    }
}
