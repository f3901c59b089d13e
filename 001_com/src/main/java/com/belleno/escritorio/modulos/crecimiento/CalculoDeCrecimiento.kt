package com.belleno.escritorio.modulos.crecimiento

import com.belleno.escritorio.proyecto.EstudioCrecimiento
import com.talbetec.calc.CensoEngine
import com.talbetec.calc.IndiceDeSitio
import com.talbetec.calc.Remedicion
import com.talbetec.calc.Rendimiento
import kotlin.math.abs

/**
 * Cadena de estudios de crecimiento: de las remediciones de parcelas al índice de
 * sitio, al sistema de rendimiento y a las tablas por clase de sitio. Las alturas
 * que faltan se estiman con una curva altura-diámetro ajustada a las alturas
 * medidas, y el volumen de cada árbol sale de la ecuación de volumen del estudio.
 */
object CalculoDeCrecimiento {

    data class Calculo(
        val estudio: EstudioCrecimiento,
        val remedicion: Remedicion.Resultado,
        /** La curva altura-diámetro con la que se estimaron las alturas que faltaban. */
        val curvaAltura: CensoEngine.ModeloAjustado?,
        val alturasEstimadas: Int,
        val sitio: IndiceDeSitio.Resultado?,
        val sistema: Rendimiento.Sistema?,
        val tablas: List<Pair<IndiceDeSitio.Clase, Rendimiento.Simulacion>>,
        val conRaleos: Rendimiento.Simulacion?,
        val sitioDeLaSimulacion: Double?,
        val rodales: List<Rendimiento.Rodal>,
        val avisos: List<String>,
    )

    fun calcular(e: EstudioCrecimiento): Calculo {
        val avisos = mutableListOf<String>()
        val area = e.parcelas.associate { it.id to it.superficieHa }

        // 1. Curva de altura con las alturas medidas.
        val parcelas = e.mediciones.map { it.parcela }.distinct()
            .map { Remedicion.Parcela(it, area[it] ?: 0.0) }
        val formas = e.mediciones.filter {
            it.estado == Remedicion.Estado.VIVO && it.dapCm != null && it.alturaM != null
        }
        /**
         * A failed fit yields no curve, and among the finite fits the one with the highest r wins.
         */
        val curva = if (formas.size >= 10) runCatching {
            CensoEngine.ajustarModelos(
                formas.map { it.dapCm!! }.toDoubleArray(),
                formas.map { it.alturaM!! }.toDoubleArray(),
            ).filter { !it.r.isInfinite() && !it.r.isNaN() }.maxByOrNull { it.r }
        }.getOrNull() else null
        val estimadas = e.mediciones.count {
            it.estado == Remedicion.Estado.VIVO && it.alturaM == null && it.dapCm != null
        }
        if (estimadas > 0 && curva == null) avisos += "$estimadas árboles vivos no tienen altura y el estudio no tiene diez alturas medidas para ajustar una curva: su volumen no se puede calcular."
        fun alturaDe(m: Remedicion.Medicion): Double? =
            m.alturaM ?: curva?.let {
                runCatching { CensoEngine.alturaHD(it.numero, m.dapCm!!, it.a, it.b, it.c) }
                    .getOrNull()?.takeIf { h -> !h.isInfinite() && !h.isNaN() && h > 1.3 }
            }
        fun volumenDe(m: Remedicion.Medicion): Double? {
            val d = m.dapCm ?: return null
            val h = alturaDe(m) ?: return null
            return CensoEngine.evalFormulaConVariables(e.ecuacionVolumen, d, h, emptyMap())
                ?.takeIf { !it.isInfinite() && !it.isNaN() && it >= 0 }
        }

        // 2. Remedición de las parcelas con el volumen de cada árbol.
        val datos = Remedicion.Datos(
            parcelas = parcelas, mediciones = e.mediciones,
            dapMinimoCm = e.dapMinimoCm, amplitudClaseCm = e.amplitudClaseCm,
            periodoAnios = e.periodoAnios, periodosProyectados = e.periodosProyectados,
        )
        val remedicion = Remedicion.calcular(datos, ::volumenDe)

        // 3. Índice de sitio por parcela, anclado al DAP mínimo.
        val plantacion = e.parcelas.associate { it.id to it.anioPlantacion }
        val observaciones = mutableListOf<IndiceDeSitio.Observacion>()
        for (medible in e.mediciones.groupBy { it.parcela to it.anio }) {
            val (id, anio) = medible.key
            val sembrada = plantacion[id] ?: continue
            val a = area[id]?.takeIf { it > 0 } ?: continue
            val vivos = medible.value.filter {
                it.estado == Remedicion.Estado.VIVO && (it.dapCm ?: 0.0) >= e.dapMinimoCm
            }
            // Primero con las alturas medidas; si no alcanzan, con las estimadas por
            // la curva, la misma que alimentó los volúmenes.
            val dominante = IndiceDeSitio.alturaDominante(vivos.map { it.dapCm!! to it.alturaM }, a)
                ?: IndiceDeSitio.alturaDominante(vivos.map { it.dapCm!! to alturaDe(it) }, a)
                ?: continue
            val edad = (anio - sembrada).toDouble()
            // Measurements taken in or before the planting year give no positive age and are
            // skipped.
            if (edad > 0) observaciones += IndiceDeSitio.Observacion(id, edad, dominante.first)
        }
        val sitio = if (observaciones.size >= 5)
            IndiceDeSitio.ajustar(observaciones, e.edadBase) else null
        if (sitio == null && e.parcelas.any { it.anioPlantacion != null })
            avisos += "Hay menos de cinco mediciones de parcelas con año de plantación: el índice de sitio no se puede ajustar."

        // 4. Rodales: volumen por hectárea de cada medición, con su sitio.
        val porHa = sitio?.indices?.associate { it.unidad to it.indice } ?: emptyMap()
        val rodales = mutableListOf<Rendimiento.Rodal>()
        for (medible in e.mediciones.groupBy { it.parcela to it.anio }) {
            val (id, anio) = medible.key
            val sembrada = plantacion[id] ?: continue
            val s = porHa[id] ?: continue
            val a = area[id]?.takeIf { it > 0 } ?: continue
            val vivos = medible.value.filter {
                it.estado == Remedicion.Estado.VIVO && (it.dapCm ?: 0.0) >= e.dapMinimoCm
            }
            if (vivos.isEmpty()) continue
            val volumenes = vivos.map { volumenDe(it) }
            // One tree without volume drops the whole measurement, so per-hectare volume is never
            // understated.
            if (volumenes.any { it == null }) continue
            val basal = vivos.sumOf { Remedicion.areaBasal(it.dapCm!!) }
            val volumen = volumenes.sumOf { it!! }
            val edad = (anio - sembrada).toDouble()
            if (edad > 0) rodales += Rendimiento.Rodal(id, edad, s,
                vivos.size / a, basal / a, volumen / a)
        }
        val sistema = if (rodales.size >= 6) Rendimiento.ajustar(rodales) else null

        // 5. Tablas por clase de sitio y simulación del sitio mediano con raleos.
        val tablas = mutableListOf<Pair<IndiceDeSitio.Clase, Rendimiento.Simulacion>>()
        var conRaleos: Rendimiento.Simulacion? = null
        var sitioSimulado: Double? = null
        if (sistema != null && sitio != null) {
            val edadInicial = rodales.groupBy { it.unidad }
                .map { g -> g.value.minOf { it.edad } }
                .sorted().let { me -> Math.rint(me[me.size / 2]).coerceAtLeast(1.0) }
            // Starting density averages the stands within 1.5 years of the start age. If none are
            // that close, it uses every stand up to two years older.
            val primeros = rodales.filter { abs(it.edad - edadInicial) <= 1.5 }
                .ifEmpty { rodales.filter { it.edad <= edadInicial + 2 } }
            val arbolesIniciales = primeros.map { it.arbolesHa }.average()
            val edadMaxima = rodales.maxOf { it.edad }
            // End age is 1.5 times the oldest measured age, kept between start + 10 and 80. Oldest
            // 30 and start 6 gives 45; oldest 8 and start 6 gives 16. If start + 10 exceeds 80,
            // the end age is start + 10.
            val edadFinal = (edadMaxima * 1.5).coerceIn(edadInicial + 10, maxOf(80.0, edadInicial + 10))
            for (c in sitio.clases)
                tablas += c to Rendimiento.simular(sistema, c.centro, edadInicial, arbolesIniciales, edadFinal)
            // indices is non-null here because sistema needs six rodales, and each rodal needs an
            // entry in porHa. As with the start age, an even count takes the upper middle value.
            sitioSimulado = sitio.indices!!.map { it.indice }.sorted().let { it[it.size / 2] }
            conRaleos = Rendimiento.simular(sistema, sitioSimulado, edadInicial,
                arbolesIniciales, edadFinal, e.raleos)
            if (edadMaxima < edadFinal)
                avisos += "Las tablas de rendimiento llegan a ${Math.rint(edadFinal).toInt()} años y la parcela más vieja tiene ${Math.rint(edadMaxima).toInt()}: más allá de lo medido, extrapolan."
        } else if (sitio != null)
            avisos += "El sistema de rendimiento necesita al menos seis mediciones de parcelas con edad, índice de sitio y volumen."

        /**
         * Heights only count as estimated when a curve existed to estimate them.
         */
        return Calculo(e, remedicion, curva, if (curva != null) estimadas else 0,
            sitio, sistema, tablas, conRaleos, sitioSimulado, rodales,
            avisos + remedicion.avisos + (sitio?.avisos ?: emptyList()))
    }
}
