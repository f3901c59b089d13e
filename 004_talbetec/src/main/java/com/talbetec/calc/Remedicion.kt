package com.talbetec.calc

import java.util.Locale
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Crecimiento entre inventarios sucesivos de parcelas permanentes: incrementos, mortalidad, ingreso
 * y proyección con una matriz de clases diamétricas.
 *
 * Las mediciones llegan en formato largo (una fila por árbol y año). Cada árbol se empareja consigo
 * mismo entre dos inventarios consecutivos de su parcela, y los resultados se expresan por hectárea.
 */
object Remedicion {

    /** Área basal de un árbol, en m². */
    fun areaBasal(dapCm: Double): Double = Math.PI / 40000.0 * dapCm * dapCm

    /** Tasa anual de mortalidad, en %, o null si los datos no permiten calcularla. */
    fun tasaMortalidad(iniciales: Int, muertos: Int, anios: Double): Double? {
        if (iniciales <= 0 || anios <= 0.0 || muertos > iniciales) return null
        // With 100 initial trees, 10 dead and 5 years: 1 - 0.9^(1/5) ≈ 0.0209, so about 2.09 % per
        // year. If every tree died, the result is 100 %.
        return (1.0 - ((iniciales - muertos).toDouble() / iniciales).pow(1.0 / anios)) * 100.0
    }

    /** Tasa anual de ingreso, en %, o null si los datos no permiten calcularla. */
    fun tasaIngreso(finales: Int, ingresos: Int, anios: Double): Double? {
        if (finales <= 0 || anios <= 0.0 || ingresos > finales) return null
        // With 100 final trees, 10 of them ingrowth, and 5 years: 1 - 0.9^(1/5) ≈ 2.09 % per year.
        // If every final tree is ingrowth, the result is 100 %.
        return (1.0 - (1.0 - ingresos.toDouble() / finales).pow(1.0 / anios)) * 100.0
    }

    enum class Estado { VIVO, MUERTO, CORTADO, NO_ENCONTRADO }

    data class Parcela(val id: String, val superficieHa: Double, val estrato: String = "")

    /**
     * Una medición de un árbol en un año. Sin diámetro no aporta al crecimiento.
     */
    data class Medicion(
        val parcela: String,
        val arbol: String,
        val especie: String,
        val anio: Double,
        val dapCm: Double?,
        val alturaM: Double?,
        val estado: Estado = Estado.VIVO,
    )

    /** Datos y opciones de cálculo. */
    data class Datos(
        val parcelas: List<Parcela>,
        val mediciones: List<Medicion>,
        /** Diámetro mínimo inventariable. */
        val dapMinimoCm: Double = 10.0,
        val amplitudClaseCm: Double = 10.0,
        /** Si es null o no positivo, se usa la mediana de la duración de los intervalos. */
        val periodoAnios: Double? = null,
        val periodosProyectados: Int = 4,
    )

    // ---------------------------------------------------------------------------------------------
    // Resultado
    // ---------------------------------------------------------------------------------------------

    /** Valores por hectárea; los volúmenes son null cuando no se pudieron calcular. */
    data class Intervalo(
        val parcela: String,
        val anio1: Double,
        val anio2: Double,
        val superficieHa: Double,
        /** Árboles incluidos al empezar el intervalo. */
        val iniciales: Int,
        val sobrevivientes: Int,
        val muertos: Int,
        val cortados: Int,
        val ingresos: Int,
        val g1Ha: Double,
        val g2Ha: Double,
        /** Área basal de los sobrevivientes en el primer inventario. */
        val gSobrevivientes1Ha: Double,
        val gSobrevivientes2Ha: Double,
        val gMuertosHa: Double,
        val gCortadosHa: Double,
        val gIngresoHa: Double,
        val v1Ha: Double?,
        val v2Ha: Double?,
        val vMuertosHa: Double?,
        val vCortadosHa: Double?,
        val vIngresoHa: Double?,
        val incrementoMedioCm: Double?,
        /** Sobrevivientes que midieron menos en el segundo inventario. */
        val encogieron: Int,
    ) {
        val anios: Double get() = anio2 - anio1
        val finales: Int get() = sobrevivientes + ingresos
        /**
         * Cut trees are removed from the base. They were not exposed to natural mortality over the
         * whole interval.
         */
        val mortalidadAnualPct: Double? get() = tasaMortalidad(iniciales - cortados, muertos, anios)
        val ingresoAnualPct: Double? get() = tasaIngreso(finales, ingresos, anios)

        /** Existencias finales menos iniciales. */
        val crecimientoNetoGHa: Double get() = g2Ha - g1Ha
        /**
         * Dead and cut basal area, measured at the first inventory, is added back to the net
         * change.
         */
        val crecimientoBrutoGHa: Double get() = crecimientoNetoGHa + gMuertosHa + gCortadosHa
        val crecimientoNetoVHa: Double? get() {
            val v2 = v2Ha ?: return null
            val c1 = v1Ha ?: return null
            return v2 - c1
        }
        val crecimientoBrutoVHa: Double?
            get() = crecimientoNetoVHa?.let { it + (vMuertosHa ?: 0.0) + (vCortadosHa ?: 0.0) }
    }

    /** Incremento diamétrico anual de un grupo de sobrevivientes: media, desviación y error estándar. */
    data class IncrementoPorGrupo(
        val grupo: String,
        val desdeCm: Double?,
        val hastaCm: Double?,
        val arboles: Int,
        val mediaCm: Double,
        val desviacionCm: Double?,
        val errorEstandarCm: Double?,
    )

    data class Resumen(
        val parcelas: Int,
        val intervalos: Int,
        val superficieHa: Double,
        val aniosMedios: Double,
        val iniciales: Int,
        val sobrevivientes: Int,
        val muertos: Int,
        val cortados: Int,
        val ingresos: Int,
        val mortalidadAnualPct: Double?,
        val ingresoAnualPct: Double?,
        val ipaSobrevivientesG: Double,
        val ipaNetoG: Double,
        val ipaBrutoG: Double,
        val ipaIngresoG: Double,
        val ipaMortalidadG: Double,
        val ipaCortaG: Double,
        val ipaNetoV: Double?,
        val ipaBrutoV: Double?,
        val incrementoMedioCm: Double?,
    )

    /**
     * Matriz de Usher por clases diamétricas: permanencia, paso a la clase siguiente y mortalidad
     * por periodo.
     */
    data class Matriz(
        val periodoAnios: Double,
        val clases: List<Double>,
        val amplitudCm: Double,
        val permanencia: List<Double>,
        val paso: List<Double>,
        val mortalidad: List<Double>,
        val ingresoHa: Double,
        /** Árboles medidos que sostienen cada fila. */
        val base: List<Int>,
        /** Sobrevivientes que, al ritmo medido, saltarían más de una clase en el periodo. */
        val saltos: Int = 0,
        /** Clases sin árboles medidos, que toman la fila de la clase vecina con datos. */
        val prestadas: List<Double> = emptyList(),
    )

    data class Proyeccion(
        val anios: List<Double>,
        val arbolesHa: List<List<Double>>,
        val gHa: List<Double>,
    )

    data class Resultado(
        val intervalos: List<Intervalo>,
        val resumen: Resumen?,
        val porClase: List<IncrementoPorGrupo>,
        val porEspecie: List<IncrementoPorGrupo>,
        val matriz: Matriz?,
        val proyeccion: Proyeccion?,
        val avisos: List<String>,
    )

    // ---------------------------------------------------------------------------------------------
    // Cálculo
    // ---------------------------------------------------------------------------------------------

    /**
     * [volumen] da el volumen de un árbol, o null si no lo conoce; sin él, los volúmenes por
     * hectárea salen null.
     */
    fun calcular(d: Datos, volumen: ((Medicion) -> Double?)? = null): Resultado {
        val avisos = mutableListOf<String>()
        // If a plot id is repeated, the last area wins.
        val superficie = d.parcelas.associate { it.id to it.superficieHa }

        val intervalos = mutableListOf<Intervalo>()
        // Los sobrevivientes conservan la pareja de mediciones: de ahí sale la transición, el que
        // muere no tiene estado siguiente que enseñar.
        val pares = mutableListOf<Triple<Medicion, Medicion, Double>>()
        val muertosPorClase = mutableListOf<Pair<Medicion, Double>>()
        val ingresosPorHaAnio = mutableListOf<Pair<Double, Double>>()

        for ((parcela, historia) in d.mediciones.groupBy { it.parcela }) {
            val ha = superficie[parcela]
            // A plot with no area, or a non-positive one, is left out of every result, not just
            // the per-hectare values.
            if (ha == null || ha <= 0.0) {
                avisos += "La parcela $parcela no tiene superficie: sus mediciones no entran en los cálculos por hectárea."
                continue
            }
            val anios = historia.map { it.anio }.distinct().sorted()
            if (anios.size < 2) {
                avisos += "La parcela $parcela tiene una sola medición: hacen falta dos para medir el crecimiento."
                continue
            }
            val porArbol = historia.groupBy { it.arbol }
            for ((a1, a2) in anios.zipWithNext()) {
                // t is always positive, because the years are distinct and sorted.
                val t = a2 - a1
                // Árbol vivo con diámetro medido que alcanza el mínimo inventariable.
                fun incluido(m: Medicion?) = m != null && m.estado == Estado.VIVO && m.dapCm != null && m.dapCm >= d.dapMinimoCm

                var iniciales = 0; var sobrev = 0; var muertos = 0; var cortados = 0; var ingresos = 0
                var encogieron = 0
                var g1 = 0.0; var g2 = 0.0
                var gs1 = 0.0; var gs2 = 0.0
                var gMuertos = 0.0; var gCortados = 0.0; var gIngreso = 0.0
                // Sums start at 0.0 so an interval with no trees gives 0. Once one tree lacks a
                // volume, sumarV turns the sum null and it stays null.
                var v1: Double? = 0.0; var v2: Double? = 0.0
                var vMuertos: Double? = 0.0; var vCortados: Double? = 0.0; var vIngreso: Double? = 0.0
                var sumInc = 0.0
                var nInc = 0

                for (gemelas in porArbol.values) {
                    // Years are compared exactly. If a tree has several rows in the same year,
                    // only the first counts.
                    val m1 = gemelas.find { it.anio == a1 }
                    val m2 = gemelas.find { it.anio == a2 }
                    when {
                        incluido(m1) -> {
                            iniciales++
                            g1 += areaBasal(m1!!.dapCm!!); v1 = sumarV(volumen, v1, m1)
                            when {
                                // Solo el que está VIVO cuenta como sobreviviente: muerte y corta
                                // tienen contador propio.
                                m2 != null && m2.estado == Estado.VIVO && m2.dapCm != null -> {
                                    // A survivor does not need its second diameter to reach the
                                    // minimum. A live tree with a diameter is enough.
                                    sobrev++
                                    gs1 += areaBasal(m1.dapCm); gs2 += areaBasal(m2.dapCm)
                                    g2 += areaBasal(m2.dapCm); v2 = sumarV(volumen, v2, m2)
                                    val inc = (m2.dapCm - m1.dapCm) / t
                                    // Negative increments are only counted. They still enter the
                                    // mean and the matrix.
                                    if (inc < 0) encogieron++
                                    sumInc += inc; nInc++
                                    pares += Triple(m1, m2, t)
                                }
                                // Cortado en el segundo inventario: se cuenta aparte de los muertos.
                                m2?.estado == Estado.CORTADO -> {
                                    cortados++
                                    gCortados += areaBasal(m1.dapCm)
                                    vCortados = sumarV(volumen, vCortados, m1)
                                }
                                // Vivo sin diámetro: sobrevive, pero sin segundo diámetro no da
                                // crecimiento ni área basal final.
                                m2?.estado == Estado.VIVO -> sobrev++
                                else -> {
                                    // This branch takes every included tree that is neither alive
                                    // nor cut: dead, not found, or absent from the second
                                    // inventory. All of them count as deaths and feed the class
                                    // mortality.
                                    muertos++
                                    gMuertos += areaBasal(m1.dapCm); vMuertos = sumarV(volumen, vMuertos, m1)
                                    muertosPorClase += m1 to t
                                }
                            }
                        }
                        // This is a tree below the minimum or missing at a1 that reaches the
                        // minimum at a2 and is alive there.
                        incluido(m2) -> {
                            // Entró en este intervalo: cuenta para las existencias y la tasa de
                            // ingreso, pero no tiene dos diámetros que den un crecimiento.
                            ingresos++
                            g2 += areaBasal(m2!!.dapCm!!); gIngreso += areaBasal(m2.dapCm)
                            v2 = sumarV(volumen, v2, m2); vIngreso = sumarV(volumen, vIngreso, m2)
                        }
                    }
                }

                intervalos += Intervalo(
                    parcela, a1, a2, ha, iniciales, sobrev, muertos, cortados, ingresos,
                    g1 / ha, g2 / ha, gs1 / ha, gs2 / ha, gMuertos / ha, gCortados / ha, gIngreso / ha,
                    v1?.div(ha), v2?.div(ha),
                    vMuertos?.div(ha),
                    vCortados?.div(ha),
                    vIngreso?.div(ha),
                    if (nInc > 0) sumInc / nInc else null,
                    encogieron,
                )
                ingresosPorHaAnio += (ingresos / ha) to t
            }
        }

        // This counts every declared plot, including those skipped for having no area or only one
        // year.
        val resumen = resumir(intervalos, d.parcelas.size)
        // A tree's class is taken from its first diameter.
        val porClase = pares
            .groupBy { claseDe(it.first.dapCm!!, d) }
            .toSortedMap()
            .map { (clase, lista) ->
                grupo(clase.toString(), clase, clase + d.amplitudClaseCm, lista.map { (a, b, t) -> (b.dapCm!! - a.dapCm!!) / t })
            }
        // Blank species are pooled as "sin especie".
        val porEspecie = pares
            .groupBy { it.first.especie.ifBlank { "sin especie" } }
            .map { (especie, lista) ->
                grupo(especie, null, null, lista.map { (a, b, t) -> (b.dapCm!! - a.dapCm!!) / t })
            }
            // De mayor a menor incremento medio.
            .sortedByDescending { it.mediaCm }

        val encogidos = intervalos.sumOf { it.encogieron }
        if (encogidos > 0) {
            avisos += "$encogidos árboles sobrevivientes tienen menos diámetro en la segunda medición que en la primera. " +
                "Un árbol vivo no encoge: casi siempre es un error de medición o de punto de medida, " +
                "y conviene revisarlos antes de usar el incremento."
        }

        val matriz = matrizDeTransicion(d, pares, muertosPorClase, ingresosPorHaAnio, intervalos)
        if (matriz != null && matriz.saltos > 0) {
            avisos += "${matriz.saltos} árboles crecen tanto que en un periodo de ${numero(matriz.periodoAnios)} años saltarían " +
                "más de una clase diamétrica. La matriz supone que un árbol avanza como mucho una clase por periodo: " +
                "conviene acortar el periodo o ensanchar las clases."
        }
        if (matriz != null && matriz.prestadas.isNotEmpty()) {
            avisos += "Sin árboles medidos en ${if (matriz.prestadas.size == 1) "la clase de" else "las clases de"} " +
                "${matriz.prestadas.joinToString(", ") { numero(it) }} cm: se usaron las probabilidades de la clase vecina con datos. " +
                "La proyección de esas clases es menos fiable."
        }
        val proyeccion = matriz?.let { proyectar(it, d) }
        return Resultado(intervalos, resumen, porClase, porEspecie, matriz, proyeccion, avisos)
    }

    // ---------------------------------------------------------------------------------------------
    // Agregación
    // ---------------------------------------------------------------------------------------------

    /**
     * Cada intervalo pesa por su superficie. Los años medios se ponderan por los árboles iniciales,
     * o se promedian sin más cuando no hay ninguno.
     */
    private fun resumir(intervalos: List<Intervalo>, parcelas: Int): Resumen? {
        if (intervalos.isEmpty()) return null
        // Area is summed once per interval, so a plot with three inventories counts twice.
        val ha = intervalos.sumOf { it.superficieHa }
        val iniciales = intervalos.sumOf { it.iniciales }
        val cortados = intervalos.sumOf { it.cortados }
        val muertos = intervalos.sumOf { it.muertos }
        val ingresos = intervalos.sumOf { it.ingresos }
        val finales = intervalos.sumOf { it.finales }
        // For example, 5 years with 100 trees and 10 years with 50 trees give (500 + 500) / 150 ≈
        // 6.67 years.
        val anios = if (iniciales > 0)
            intervalos.sumOf { it.anios * it.iniciales } / iniciales
        else intervalos.map { it.anios }.average()
        // A single interval without volume makes the volume totals null.
        val conV = intervalos.all { it.crecimientoNetoVHa != null }
        val conIncremento = intervalos.filter { it.incrementoMedioCm != null }
        val sobreviven = intervalos.sumOf { it.sobrevivientes }

        return Resumen(
            parcelas = parcelas,
            intervalos = intervalos.size,
            superficieHa = ha,
            aniosMedios = anios,
            iniciales = iniciales,
            sobrevivientes = sobreviven,
            muertos = muertos,
            cortados = cortados,
            ingresos = ingresos,
            mortalidadAnualPct = tasaMortalidad(iniciales - cortados, muertos, anios),
            ingresoAnualPct = tasaIngreso(finales, ingresos, anios),
            // Incrementos anuales, ponderados por superficie.
            ipaSobrevivientesG = intervalos.ponderado(ha) { gSobrevivientes2Ha - gSobrevivientes1Ha },
            ipaNetoG = intervalos.ponderado(ha) { crecimientoNetoGHa },
            ipaBrutoG = intervalos.ponderado(ha) { crecimientoBrutoGHa },
            ipaIngresoG = intervalos.ponderado(ha) { gIngresoHa },
            ipaMortalidadG = intervalos.ponderado(ha) { gMuertosHa },
            ipaCortaG = intervalos.ponderado(ha) { gCortadosHa },
            ipaNetoV = if (conV) intervalos.ponderado(ha) { crecimientoNetoVHa!! } else null,
            ipaBrutoV = if (conV) intervalos.ponderado(ha) { crecimientoBrutoVHa!! } else null,
            incrementoMedioCm = conIncremento.takeIf { it.isNotEmpty() }?.let { lista ->
                lista.sumOf { it.incrementoMedioCm!! * it.sobrevivientes } /
                    lista.sumOf { it.sobrevivientes }.coerceAtLeast(1)
            },
        )
    }

    /**
     * Each value is made annual with its own years, then weighted by area. For example, 0.5 ha
     * with +2 m²/ha and 1 ha with +4 m²/ha, both over 5 years: (0.4·0.5 + 0.8·1) / 1.5 ≈ 0.67
     * m²/ha/year.
     */
    private inline fun List<Intervalo>.ponderado(ha: Double, f: Intervalo.() -> Double): Double =
        sumOf { f(it) / it.anios * it.superficieHa } / ha

    private fun grupo(nombre: String, desde: Double?, hasta: Double?, valores: List<Double>): IncrementoPorGrupo {
        val n = valores.size
        // A group always has at least one value, since it comes from groupBy.
        val media = valores.average()
        // Sample deviation with n - 1. It is null for a single tree, and so is the standard error,
        // sd / √n.
        val sd = if (n > 1) sqrt(valores.sumOf { (it - media) * (it - media) } / (n - 1)) else null
        return IncrementoPorGrupo(nombre, desde, hasta, n, media, sd, sd?.let { it / sqrt(n.toDouble()) })
    }

    private fun claseDe(dapCm: Double, d: Datos): Double {
        // Classes are named by their lower bound, and diameters below the minimum fall into the
        // first class. With a minimum of 10 and a width of 10, 27.3 cm gives index 1, which is
        // class 20.
        val idx = floor((dapCm - d.dapMinimoCm) / d.amplitudClaseCm).coerceAtLeast(0.0)
        return d.dapMinimoCm + idx * d.amplitudClaseCm
    }

    // ---------------------------------------------------------------------------------------------
    // Matriz de clases diamétricas (Usher)
    // ---------------------------------------------------------------------------------------------

    /**
     * Matriz de transición entre clases diamétricas para un periodo, a partir de sobrevivientes y
     * muertos. La clase superior es absorbente.
     */
    private fun matrizDeTransicion(
        d: Datos,
        sobrevivientes: List<Triple<Medicion, Medicion, Double>>,
        muertos: List<Pair<Medicion, Double>>,
        ingresos: List<Pair<Double, Double>>,
        intervalos: List<Intervalo>,
    ): Matriz? {
        if (sobrevivientes.isEmpty()) return null
        // With no usable period given, the median is the upper middle value: durations [5, 10]
        // give 10. intervalos is not empty here, because there are survivors.
        val periodo = d.periodoAnios?.takeIf { it > 0 } ?: run {
            val anios = intervalos.map { it.anios }.sorted()
            anios[anios.size / 2]
        }
        val todo = sobrevivientes.map { claseDe(it.first.dapCm!!, d) } + muertos.map { claseDe(it.first.dapCm!!, d) }
        val inicio = d.dapMinimoCm
        val fin = todo.maxOrNull() ?: inicio
        // The classes run from the minimum to the largest class seen in survivors or dead trees.
        // The 1e-9 absorbs rounding from the repeated addition.
        val clases = generateSequence(inicio) { it + d.amplitudClaseCm }
            .takeWhile { it <= fin + 1e-9 }.toList()
        val n = clases.size

        fun idx(clase: Double): Int = clases.indexOf(clase)

        val quedan = DoubleArray(n)
        val pasan = DoubleArray(n)
        val base = IntArray(n)
        // Años de exposición por clase, para anualizar la mortalidad.
        val aniosPorClase = DoubleArray(n)
        val muertosPorClase = IntArray(n)
        var saltos = 0

        sobrevivientes.forEach { (a1, a2, t) ->
            val i = idx(claseDe(a1.dapCm!!, d))
            // El incremento anual se extrapola al periodo elegido; la clase de llegada decide si el
            // árbol pasa a la siguiente.
            val incAnual = (a2.dapCm!! - a1.dapCm) / t
            val dapProyectado = a1.dapCm + incAnual * periodo
            // A projected diameter beyond the largest class has no index, so it falls into the
            // last class. A shrinking tree is held at its first diameter, so it stays in its
            // class.
            val j = idx(claseDe(dapProyectado.coerceAtLeast(a1.dapCm), d)).let { if (it < 0) n - 1 else it }
            // A tree that would jump two or more classes still moves only one. This is only
            // counted, for the warning.
            if (j > i + 1) saltos++
            if (j > i) pasan[i]++ else quedan[i]++
            base[i]++; aniosPorClase[i] += t
        }
        muertos.forEach { (m1, t) ->
            val i = idx(claseDe(m1.dapCm!!, d))
            muertosPorClase[i]++; base[i]++; aniosPorClase[i] += t
        }

        val permanencia = ArrayList<Double>(n); val paso = ArrayList<Double>(n); val mort = ArrayList<Double>(n)
        for (i in 0 until n) {
            val sobrevivenEnClase = quedan[i] + pasan[i]
            val total = sobrevivenEnClase + muertosPorClase[i]
            val anios = if (base[i] > 0) aniosPorClase[i] / base[i] else periodo
            // Class mortality is annualised with the mean exposure of its trees, then raised to
            // the period. With 20 trees, 2 dead and 5 years, the annual rate is 1 - 0.9^0.2 ≈
            // 0.0209; over a 10-year period this gives 1 - 0.9791^10 ≈ 0.19.
            val mAnual = if (total > 0) 1.0 - ((total - muertosPorClase[i]) / total).pow(1.0 / anios) else 0.0
            val m = 1.0 - (1.0 - mAnual).pow(periodo)
            // The step up is conditional on surviving, so p = (1 - m) · share, and each row keeps
            // permanencia + paso + mortalidad = 1.
            val aSiguiente = if (sobrevivenEnClase > 0) pasan[i] / sobrevivenEnClase else 0.0
            // La clase superior es absorbente: los que cruzan el límite se quedan en ella.
            val p = if (i == n - 1) 0.0 else (1.0 - m) * aSiguiente
            permanencia += 1.0 - m - p; paso += p; mort += m
        }

        // Una clase sin árboles medidos toma la fila de la clase con datos más cercana, y se avisa.
        val prestadas = ArrayList<Double>()
        for (i in 0 until n) {
            if (base[i] > 0) continue
            // The search looks at distance 1, 2 and so on, upward before downward. For i = 2 it
            // tries 3, 1, 4, 0. At equal distance the larger class wins.
            val donante = (1 until n)
                .asSequence()
                .flatMap { sequence { yield(i + it); yield(i - it) } }
                .firstOrNull { it in 0 until n && base[it] > 0 } ?: continue
            // En la clase superior, absorbente, el paso del donante se suma a la permanencia.
            permanencia[i] = permanencia[donante] + if (i == n - 1) paso[donante] else 0.0
            paso[i] = if (i == n - 1) 0.0 else paso[donante]
            mort[i] = mort[donante]
            prestadas += clases[i]
        }

        val haAnio = intervalos.sumOf { it.superficieHa * it.anios }
        // Ingrowth per ha per year over all intervals, scaled to the period. For example, 30
        // ingrowth trees over 15 ha·years gives 2 per ha per year, or 10 per ha over 5 years.
        val ingresoHaPeriodo = (if (haAnio > 0) intervalos.sumOf { it.ingresos.toDouble() } / haAnio else 0.0) * periodo
        return Matriz(periodo, clases, d.amplitudClaseCm, permanencia, paso, mort, ingresoHaPeriodo, base.toList(), saltos, prestadas)
    }

    /** Proyecta la distribución del último inventario con la matriz, periodo a periodo. */
    private fun proyectar(m: Matriz, d: Datos): Proyeccion? {
        val ultimo = d.mediciones.maxOfOrNull { it.anio } ?: return null
        // Superficie de las parcelas medidas en el último año: sin ella no hay densidad por hectárea.
        val superficie = d.parcelas.filter { p -> p.superficieHa > 0.0 && d.mediciones.any { it.parcela == p.id && it.anio == ultimo } }
            .sumOf { it.superficieHa }
        // Only plots with some row in the exact last year count. A plot last measured earlier adds
        // neither area nor trees.
        if (superficie <= 0) return null

        // A class above the matrix range goes into the last class.
        fun k(clase: Double): Int = m.clases.indexOf(clase).let { if (it < 0) m.clases.size - 1 else it }
        var vector = DoubleArray(m.clases.size)
        // The starting vector is live trees at or above the minimum in the last year, as trees per
        // ha.
        d.mediciones.filter { it.anio == ultimo && it.estado == Estado.VIVO && (it.dapCm ?: 0.0) >= d.dapMinimoCm &&
            d.parcelas.any { p -> p.id == it.parcela && p.superficieHa > 0.0 } }
            .forEach { vector[k(claseDe(it.dapCm!!, d))] += 1.0 / superficie }

        val anios = mutableListOf(ultimo)
        val arboles = mutableListOf(vector.toList())
        // The number of periods is held between 0 and 50.
        repeat(d.periodosProyectados.coerceIn(0, 50)) {
            val siguiente = DoubleArray(vector.size)
            for (i in vector.indices) {
                // Mortality leaves because it is not carried forward. paso of the last class is 0,
                // so nothing goes past the end.
                siguiente[i] += m.permanencia[i] * vector[i]
                if (i + 1 < vector.size) siguiente[i + 1] += m.paso[i] * vector[i]
            }
            // El ingreso entra en la primera clase.
            siguiente[0] += m.ingresoHa
            vector = siguiente
            anios += anios.last() + m.periodoAnios
            arboles += vector.toList()
        }

        // Projected basal area uses class centres. Class 20 with width 10 gives 25 cm, about
        // 0.0491 m² per tree.
        val centros = m.clases.map { it + m.amplitudCm / 2.0 }
        val g = arboles.map { fila -> fila.indices.sumOf { i -> areaBasal(centros[i]) * fila[i] } }
        return Proyeccion(anios, arboles, g)
    }

    /**
     * A whole value prints without decimals (10.0 gives "10"). Any other value prints with one
     * decimal and a dot (12.5 gives "12.5").
     */
    fun numero(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else String.format(Locale.US, "%.1f", v)

    // Sin función de volumen, o con un árbol sin volumen, la suma queda en null.
    private fun sumarV(volumen: ((Medicion) -> Double?)?, actual: Double?, m: Medicion): Double? =
        if (volumen == null || actual == null) null else volumen(m)?.let { actual + it }
}
