package com.talbetec.data

import com.talbetec.calc.CensoEngine
import com.talbetec.calc.TStudent
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Premuestreo del rodal: volumen por parcela con la curva H-D de cada
 * estrato y la ecuacion de volumen de cada especie; estadistica del error
 * de muestreo, tabla de rodal y dasometria por estrato.
 */
object PremuestreoEngine {

    /**
     * Strata with fewer type-tree pairs than this reuse the global curve.
     */
    const val MINIMO_PARES_CURVA_ESTRATO = 3

    /** Por debajo de este CV la varianza entre parcelas se considera nula. */
    const val CV_NULO = 1e-9

    data class Resultado(
        val parcelas: List<ResultadoParcela>,
        /** Resumen por estrato. Una sola entrada si el calculo es global. */
        val estratos: List<ResultadoEstrato>,
        val numParcelas: Int,
        /** Volumen medio por hectarea del sitio (por area de estratos si la hay). */
        val volMedioHa: Double,
        /** Promedio aritmetico por hectarea de las parcelas. */
        val volMedioSimpleHa: Double = 0.0,
        val desviacion: Double,
        val cvPct: Double,
        /** CV % ponderado por el peso en volumen de cada estrato. */
        val cvPonderadoPct: Double,
        val t: Double,
        val errorObjetivoPct: Double,
        val errorEstandarMedia: Double,
        val icInferior: Double,
        val icSuperior: Double,
        val nNecesario: Int,
        val nEstadistico: Int,
        val nPractico: Int?,
        val parcelasFaltantes: Int,
        val errorActualPct: Double,
        val areaTotalHa: Double?,
        val areaMuestreadaHa: Double,
        val intensidadMuestreoPct: Double?,
        val volumenTotalSitio: Double?,
        val modeloHD: String,
        val arbolesTipoUsados: Int,
        /** Numero de estratos reales del inventario (>= 1). */
        val numEstratos: Int = 1,
        /** Metodo mostrado: "ESTADISTICO" (1 estrato) o "PONDERADO" (>= 2). */
        val metodo: String = "ESTADISTICO",
        /** CV que gobierna el n mostrado (global o ponderado segun el metodo). */
        val cvUsadoPct: Double = 0.0,
        /** Error % de la media PONDERADA (CALCULO 2). */
        val errorPonderadoPct: Double = 0.0,
        /** Error % de la media SIMPLE (CALCULO 1). */
        val errorEstadisticoPct: Double = 0.0,
        /** Tabla diametrica por ha (estado de masa del rodal muestreado). */
        val tablaRodal: List<ClaseRodal> = emptyList(),
        /** Dasometria por estrato (por ha + promedios del arbol tipo). */
        val dasometriaPorEstrato: List<DasometriaEstrato> = emptyList(),
        val arbolesHaTotal: Double = 0.0,
        val areaBasalHaTotal: Double = 0.0,
        val volumenHaRodal: Double = 0.0,
        /** Estratos SIN area inventariada (no entraron al sitio). Vacio si todos fueron. */
        val estratosSinArea: List<String> = emptyList(),
        /** n ESTADISTICO sin la iteracion para corregir el t (ver [iteracionesN]). */
        val nEstadisticoSinIterar: Int = 0,
        /** Veces que cambio n durante la iteracion con t(n). */
        val iteracionesN: Int = 0,
        /** CV practicamente nulo (volumenes iguales) -> error 0 %, NO "intensidad excesiva". */
        val varianzaNula: Boolean = false,
        /** Puntos para grafica: (n parcelas, error % esperado). */
        val curvaErrorPct: List<Pair<Int, Double>> = emptyList(),
        /** Con el n actual el LIMITE INFERIOR del IC es negativo. No es "intensidad excesiva":
         *  es que el t de Student esta muy alto para lo poco muestreado. */
        val intervaloImposible: Boolean = false,
        /** Curva hipsometrica ajustada POR estrato. Vacio si solo hay un estrato. */
        val curvasPorEstrato: List<CurvaEstrato> = emptyList(),
        /** Cómo se obtuvieron las alturas cuando no se ajustó ninguna curva; vacío si hay curva.
         *  Este motor solo da resultado con una curva ajustada, así que aquí siempre está vacío. */
        val respaldoDeAltura: String = "",
    ) {
        // A single stratum uses the simple statistic; two or more use the weighted CV.
        val esPonderado: Boolean get() = numEstratos >= 2
    }

    /** Estimacion DENTRO de una clase diametrica (estado de masa, /ha). */
    data class ClaseRodal(
        val dapCm: Double,
        val nArboles: Int,
        val arbolesHa: Double,
        val areaBasalHa: Double,
        val volumenHa: Double,
    )

    /** Dasometria promedio de un estrato + volumen por ha. */
    data class DasometriaEstrato(
        val estrato: String,
        val numParcelas: Int,
        val arbolesContados: Int,
        val arbolesHa: Double,
        val areaBasalHa: Double,
        val volumenHa: Double,
        /** Altura media del RODAL muestreado (dasometria tipica del estrato). */
        val alturaMediaRodalM: Double,
        /** Promedios de la MUESTRA de arboles tipo. Cero si no hubo muestra. */
        val dapMedioTipoCm: Double,
        val alturaMediaTipoM: Double,
        val edadMediaTipoAnos: Double,
        /** Muestra de arboles tipo usada para esos promedios. */
        val arbolesTipo: Int,
        /** Especie mas repetida en la tabla diametrica. */
        val especieDominante: String,
    ) {
        /** Incremento Medio Anual (m3/ha/ano) = volumen/ha ÷ edad promedio. */
        val imaM3HaAno: Double get() = if (edadMediaTipoAnos > 0) volumenHa / edadMediaTipoAnos else 0.0
    }

    data class ResultadoParcela(
        val numero: Int,
        val estrato: String,
        val areaM2: Double,
        val nArboles: Int,
        val volumenParcela: Double,
        val volumenHa: Double,
    )

    /** Curva H-D del rodal adoptada en un estrato concreto. */
    data class CurvaEstrato(
        val estrato: String,
        /** Modelo del [SibEngine.AjusteAltura]: 1 Lineal, 2 Parab., 3 Log., 4 Naslund, 5 Exp., 6 Curtis. */
        val modelo: Int,
        val a: Double,
        val b: Double,
        /** Pares usados para ajustarla. Menos de 3 -> se reusa la curva global. */
        val pares: Int,
        /** true = ajustada con los datos TOMADOS en ese estrato; false = curva global. */
        val propia: Boolean,
    )

    data class ResultadoEstrato(
        val nombre: String,
        val numParcelas: Int,
        val areaMuestreadaHa: Double,
        val areaIntervenirHa: Double,
        val volumenHaPromedio: Double,
        /** Desviacion estandar entre las parcelas del estrato. */
        val desviacion: Double,
        val cvPct: Double,
        val volTotalEstrato: Double,
        val pesoVolumenPct: Double,
    )

    /**
     * Resumen por estrato de las parcelas con volumen y CV ponderado por el
     * peso en volumen de cada estrato. Sin area propia, el estrato recibe el
     * area total repartida segun su area muestreada.
     */
    private fun resumenEstratos(
        parcelas: List<ResultadoParcela>,
        areaTotalHa: Double?,
        areasEstratoHa: Map<String, Double>?,
        cvGlobalPct: Double,
    ): Pair<List<ResultadoEstrato>, Double> {
        val conVol = parcelas.filter { it.volumenHa > 0 }
        if (conVol.isEmpty()) return emptyList<ResultadoEstrato>() to 0.0
        val grupos = LinkedHashMap<String, MutableList<ResultadoParcela>>()
        for (p in conVol) grupos.getOrPut(p.estrato.ifBlank { "TODOS" }) { mutableListOf() }.add(p)
        val unico = grupos.size == 1
        val areaMuestreadaTotalHa = conVol.sumOf { it.areaM2 } / 10000.0
        /**
         * Without a positive total area, the base is the sampled area itself, so stratum totals
         * are volumes on the sampled hectares.
         */
        val areaBaseTotalHa = if (areaTotalHa != null && areaTotalHa > 0) areaTotalHa else areaMuestreadaTotalHa
        val base = grupos.map { (nombre, ps) ->
            val vols = ps.map { it.volumenHa }
            val media = vols.average()
            // Sample standard deviation with n − 1 in the divisor.
            val sd = if (ps.size >= 2 && media > 0)
                sqrt(vols.sumOf { (it - media) * (it - media) } / (ps.size - 1)) else 0.0
            // A stratum with one plot, or with zero mean, takes the global CV, so its weight still
            // carries variability instead of counting as zero.
            val cv = if (ps.size >= 2 && media > 0) sd / media * 100 else cvGlobalPct
            val areaMuestreadaHa = ps.sumOf { it.areaM2 } / 10000.0
            val areaProvista = areasEstratoHa?.get(nombre)?.takeIf { it > 0 }
            // The order is the stratum's own area, then all of the base area when there is one
            // stratum, then a share proportional to sampled area. With 30 ha, a stratum sampled on
            // 0.2 ha out of 0.3 ha gets 20 ha.
            val areaIntervenirHa = areaProvista
                ?: if (unico) areaBaseTotalHa
                else if (areaMuestreadaTotalHa > 0) areaBaseTotalHa * (areaMuestreadaHa / areaMuestreadaTotalHa)
                else 0.0
            val volTotalEstrato = media * areaIntervenirHa
            ResultadoEstrato(
                nombre, ps.size, areaMuestreadaHa, areaIntervenirHa, media, sd, cv, volTotalEstrato, 0.0,
            )
        }
        val totalVol = base.sumOf { it.volTotalEstrato }
        val estratos = base.map {
            // When the total volume is positive, the weights add up to 100 %.
            val peso = if (totalVol > 0) it.volTotalEstrato * 100.0 / totalVol else 0.0
            it.copy(pesoVolumenPct = peso)
        }
        /**
         * Weighted CV = Σ weight·CV/100. With weights 60 % and 40 % and CVs 20 % and 30 %, it is
         * 12 + 12 = 24 %.
         */
        val cvPond = estratos.sumOf { it.pesoVolumenPct * it.cvPct / 100.0 }
        return estratos to cvPond
    }

    fun calcular(
        parcelas: List<ParcelaPre>,
        errorObjetivoPct: Double = 15.0,
        t: Double = 2.0,
        areaTotalHa: Double? = null,
        /** Area inventariada (ha) POR ESTRATO; solo se usa si todos los estratos tienen area. */
        areasEstratoHa: Map<String, Double>? = null,
        /** null = mejor ajuste automatico; 1..6 = modelo forzado. */
        modeloAlturaForzado: Int? = null,
        /** Nivel de confianza para t(n-1) por iteracion (ej. 0.95) o null = t fijo [t]. */
        confianza: Double? = null,
    ): Resultado? = calcularConDiagnostico(
        parcelas = parcelas,
        errorObjetivoPct = errorObjetivoPct,
        t = t,
        areaTotalHa = areaTotalHa,
        areasEstratoHa = areasEstratoHa,
        modeloAlturaForzado = modeloAlturaForzado,
        confianza = confianza,
        informarError = {},
    )

    /**
     * Variante con diagnostico: informa si alguna especie TIENE ecuacion de
     * volumen incompatible con sus datos (en vez de tragarselo y "no saber por que").
     */
    fun calcularConDiagnostico(
        parcelas: List<ParcelaPre>,
        errorObjetivoPct: Double = 15.0,
        t: Double = 2.0,
        areaTotalHa: Double? = null,
        areasEstratoHa: Map<String, Double>? = null,
        modeloAlturaForzado: Int? = null,
        confianza: Double? = null,
        informarError: (String) -> Unit,
    ): Resultado? {
        if (parcelas.isEmpty()) return null

        val estratosPresentes = parcelas.map { it.estrato.ifBlank { "TODOS" } }.distinct()
        // Only positive areas count as provided; zero or negative entries are treated as missing.
        val conArea = areasEstratoHa?.filterValues { it > 0.0 } ?: emptyMap()

        // Si SE definieron areas (al menos un estrato), TODO estrato DEBE tener area.
        val estratosSinArea = if (conArea.isEmpty()) emptyList()
            else estratosPresentes.filter { (conArea[it] ?: 0.0) <= 0.0 }.sorted()
        // Las areas por estrato solo se usan si estan completas; si no, queda
        // el area global recibida.
        val areasEff: Map<String, Double>? =
            if (conArea.isNotEmpty() && estratosSinArea.isEmpty()) conArea else null
        // Con areas por estrato, el area total es su suma.
        val areaTotalHa = if (areasEff != null) areasEff.values.sum() else areaTotalHa

        // Curva H-D del rodal muestreado (en m): cada arbol tipo medido
        // aporta su (DAP, altura). Sin arboles tipo con DAP y altura no hay calculo.
        val pares = parcelas.flatMap { it.arbolesTipo }
            .filter { it.dap > 0 && it.altura >= 1.3 }
            .map { it.dap to it.altura }
        // Without any type tree having DAP > 0 and height ≥ 1.3 m there is no H-D curve, so there
        // is no result.
        if (pares.isEmpty()) return null
        // null = mejor ajuste; numero = modelo forzado por el usuario.
        val ajuste = modeloAlturaForzado
            ?.let { SibEngine.ajustarAltura(it, pares) }
            ?: SibEngine.ajustarMejorAltura(pares)

        // Curva H-D PROPIA de cada estrato. Con menos de
        // MINIMO_PARES_CURVA_ESTRATO pares el ajuste de ese estrato no es
        // confiable y se reusa la curva global
        val paresPorEstrato = parcelas.groupBy { it.estrato }
            .mapValues { (_, ps) -> ps.flatMap { it.arbolesTipo }
                .filter { it.dap > 0 && it.altura >= 1.3 }
                .map { it.dap to it.altura } }
        val ajustePorEstrato: Map<String, SibEngine.AjusteAltura> =
            paresPorEstrato.mapValues { (_, prs) ->
                if (prs.size >= MINIMO_PARES_CURVA_ESTRATO)
                    // A stratum uses the same forced-model rule as the global curve, but fitted on
                    // its own pairs.
                    (modeloAlturaForzado?.let { SibEngine.ajustarAltura(it, prs) }
                        ?: SibEngine.ajustarMejorAltura(prs)).takeIf { it.ok } ?: ajuste
                else ajuste
            }
        // Una curva por estrato para MOSTRARLA (solo si hay mas de uno: con un
        // estrato la curva de la seccion es la misma).
        val curvasPorEstrato: List<CurvaEstrato> = paresPorEstrato.map { (nombre, prs) ->
            val aj = ajustePorEstrato[nombre] ?: ajuste
            // propia needs enough pairs and a usable fit of its own; an unusable one was replaced
            // by the global curve above.
            CurvaEstrato(
                estrato = nombre.ifBlank { "TODOS" },
                modelo = aj.modelo, a = aj.a, b = aj.b,
                pares = prs.size, propia = prs.size >= MINIMO_PARES_CURVA_ESTRATO && aj !== ajuste,
            )
        }.sortedBy { it.estrato }

        val clases = ParcelaPre.clases()

        // PASO 2: volumen por hectarea de cada parcela. Cada arbol del
        // conteo se evalua con la ecuacion de su especie usando el DAP de la
        // categoria diametrica y la altura de la curva H-D de su estrato.
        val medioClase = 0.0
        val resParc = parcelas.map { p ->
            // Si cualquier arbol no se puede valorar, la parcela NO se valora
            // a medias: se aborta TODO el calculo.
            val ajEst = ajustePorEstrato[p.estrato] ?: ajuste
            var vol = 0.0
            var nArb = 0
            for (ce in p.conteos) {
                for (i in clases.indices) {
                    // A count list shorter than the class list counts the missing classes as zero.
                    val n = ce.conteos.getOrElse(i) { 0 }
                    if (n <= 0) continue
                    val dapCentral = clases[i] + medioClase
                    // The return inside this map lambda leaves calcularConDiagnostico itself, so a
                    // single tree without a usable height or volume makes the whole result null
                    // rather than valuing the plot partially.
                    val h = alturaEstimada(ajEst, dapCentral) ?: return null
                    vol += n * (volArbol(informarError, ce, dapCentral, h) ?: return null)
                    nArb += n
                }
            }
            // A plot with non-positive area gets 0 m³/ha and drops out of every statistic, like a
            // plot with no trees.
            val volHa = if (p.areaM2 > 0) vol * (10000.0 / p.areaM2) else 0.0
            ResultadoParcela(p.numero, p.estrato, p.areaM2, nArb, vol, volHa)
        }

        val volsHa = resParc.map { it.volumenHa }.filter { it > 0 }
        val nParc = volsHa.size
        // resParc is built by mapping parcelas one to one, so an index here names the same plot in
        // both lists; the stand table and the per-stratum dasometry index parcelas with these
        // indices.
        val areaParcelasHa = resParc.indices.filter { resParc[it].volumenHa > 0 }
            .sumOf { resParc[it].areaM2 } / 10000.0
        val im = if (areaTotalHa != null && areaTotalHa > 0)
            areaParcelasHa / areaTotalHa * 100 else null

        // With fewer than 2 plots with volume there is no variance. Statistics are left at zero
        // and there are no strata; nPractico comes from the area-based intensity rule.
        if (nParc < 2) {
            val mediaSimple = volsHa.average().let { if (it.isNaN()) 0.0 else it }
            // Arguments are positional, so they must follow the field order of Resultado; later
            // fields keep their defaults.
            return Resultado(
                resParc, emptyList(), nParc, mediaSimple, mediaSimple, 0.0, 0.0, 0.0, t,
                errorObjetivoPct, 0.0, 0.0, 0.0, 0, 0,
                parcelasPorIntensidad(areaTotalHa),
                0, 0.0, areaTotalHa, areaParcelasHa, im, null, nombreModelo(ajuste.modelo), pares.size,
            )
        }

        // PASO 3: estadistica base.
        // - misMed: media SIMPLE por hectarea.
        val misMed = volsHa.average()
        // nParc ≥ 2 here, so n − 1 is never zero. Plots of 100 and 140 m³/ha give mean 120, desv
        // 28.3 and CV 23.6 %.
        val desv = sqrt(volsHa.sumOf { (it - misMed).pow(2) } / (nParc - 1))
        // Varianza ENTRE PARCELAS: se calcula sobre cada parcela transformada a
        // m^3/ha (la unidad reportada) y NO sobre el volumen por parcela.
        val cv = if (misMed > 0) desv / misMed * 100 else 0.0

        // CALCULO 2: resumen por estrato y CV ponderado por el peso en volumen
        // de cada estrato.
        val (estratos, cvPond) = resumenEstratos(resParc, areaTotalHa, areasEff, cv)

        // Error % SEGUN EL METODO DEL RODAL (no siempre el ponderado).
        val nEstratos = if (estratos.isNotEmpty()) estratos.size else 1
        val esPonderado = nEstratos >= 2
        val cvUsado = if (esPonderado) cvPond else cv
        val metodoStr = if (esPonderado) "PONDERADO" else "ESTADISTICO"
        // t efectivo: por confianza con el n actual, o el t fijo (2 si no es positivo).
        val tt = if (confianza != null && nParc >= 2) TStudent.paraParcelas(nParc, confianza)
                 else t.takeIf { it > 0.0 } ?: 2.0
        // A non-positive target error becomes 15 %, so the divisions below never use zero.
        val eObj = errorObjetivoPct.takeIf { it > 0.0 } ?: 15.0
        // n ESTADISTICO: con confianza se recalcula t(n) durante 60 vueltas,
        // contando cada vez que n cambia.
        val nSinIterar = if (eObj > 0) ceil(cvUsado * cvUsado * tt * tt / (eObj * eObj)).toInt() else 0
        var vueltas = 0
        // With zero CV, or without a confidence level, n is the single-pass value; zero CV gives
        // 0.
        val nStat = if (confianza != null && eObj > 0 && cvUsado > 0) {
            var actual = nSinIterar
            // The loop always runs all 60 passes and keeps whatever n the last pass produced;
            // vueltas counts only the passes where n changed.
            repeat(60) {
                // t is asked for at least 2 plots, so t(n−1) always has at least one degree of
                // freedom even when n falls to 0 or 1.
                val tN = TStudent.paraParcelas(max(actual, 2), confianza)
                val siguiente = ceil(cvUsado * cvUsado * tN * tN / (eObj * eObj)).toInt()
                if (siguiente != actual) {
                    actual = siguiente
                    vueltas++
                }
            }
            actual
        } else nSinIterar
        val nNec = nStat
        val nFin = nNec
        // Missing plots are never negative; a surplus gives 0.
        val faltan = max(nNec - nParc, 0)
        // Error POR METODO (desacoplado del n del sitio).
        val tCur = tt
        // Current error = CV·t/√n. With CV 30 %, t 2 and 9 plots, this is 20 %.
        val errActual = if (nParc > 0 && cvUsado > 0) sqrt((cvUsado * cvUsado * tCur * tCur) / nParc) else 0.0
        // Only the field for the active method carries the error; the other stays 0.
        val errPond = if (esPonderado) errActual else 0.0
        val errEstad = if (!esPonderado) errActual else 0.0
        // Puntos para una grafica: error % esperado segun n.
        val curva = if (cvUsado > 0) {
            val nB = max(max(nFin, nParc), 2)
            // Curve range: with nB = 20, tope = min(27, min(60, 400)) = 27, giving points 2..27.
            // It never goes past nB + 40 or 400.
            val tope = min(ceil(nB * 1.25).toInt() + 2, min(nB + 40, 400))
            (2..max(tope, 2)).map { m ->
                val tM = if (confianza != null) TStudent.paraParcelas(max(m, 2), confianza) else tCur
                m to sqrt((cvUsado * cvUsado * tM * tM) / m)
            }
        } else emptyList()

        // Volumen TOTAL del sitio: suma de los volumenes por estrato.
        val volTotSitio = if (areaTotalHa != null && areaTotalHa > 0)
            estratos.sumOf { it.volTotalEstrato } else null
        // With an area, the mean is the area-weighted stand total over that area; without one, it
        // is the simple plot mean.
        val volMedioHa = if (areaTotalHa != null && areaTotalHa > 0)
            (volTotSitio ?: 0.0) / areaTotalHa else misMed
        // Error estandar de la media a partir del error % actual.
        val se = if (tt > 0) volMedioHa * (errActual / 100.0) / tt else 0.0
        val icI = volMedioHa - tt * se
        val icS = volMedioHa + tt * se

        // Tabla diametrica por ha con las mismas ecuaciones del Paso 2.
        // Factor de expansion: superficie TOTAL de las parcelas con volumen.
        val idxConVol = resParc.indices.filter { resParc[it].volumenHa > 0 }
        val areaMuestreadaM2 = idxConVol.sumOf { resParc[it].areaM2 }
        // Expansion factor: 0.3 ha sampled (3000 m²) gives 3.33 trees/ha for each counted tree.
        val fExp = if (areaMuestreadaM2 > 0) 10000.0 / areaMuestreadaM2 else 0.0
        val tablaRodal = clases.mapIndexedNotNull { i, cInf ->
            var n = 0
            var volHa = 0.0
            val dapC = cInf + medioClase
            for (idx in idxConVol) {
                val ps = parcelas[idx]
                // altura de la CURVA DE SU ESTRATO
                val ajp = ajustePorEstrato[ps.estrato] ?: ajuste
                val hEst = alturaEstimada(ajp, dapC)
                for (ce in ps.conteos) {
                    val c = ce.conteos.getOrElse(i) { 0 }
                    n += c
                    // Every plot with volume shares one expansion factor, so volHaRodal is total
                    // volume over total sampled area. It equals misMed only when all plots have
                    // the same area.
                    if (c > 0) volHa += c * fExp * (volArbol(informarError, ce, dapC, hEst ?: return null) ?: return null)
                }
            }
            if (n <= 0) null
            else {
                val ah = n * fExp
                // Basal area per tree is π/4·(DAP/100)² m²; a 20 cm tree gives 0.0314 m².
                val gHa = Math.PI / 4.0 * (dapC / 100.0) * (dapC / 100.0) * ah
                ClaseRodal(dapC, n, ah, gHa, volHa)
            }
        }
        val arbHaTot = tablaRodal.sumOf { it.arbolesHa }
        val abHaTot = tablaRodal.sumOf { it.areaBasalHa }
        val volHaRodal = tablaRodal.sumOf { it.volumenHa }

        // Dasometria por estrato: volumen/ha con el factor del estrato, promedios
        // de la muestra de arboles tipo, y altura media del rodal recorriendo
        // las clases del estrato.
        val dasometria = estratos.mapNotNull { est ->
            val idxE = idxConVol.filter {
                parcelas[it].estrato.ifBlank { "TODOS" } == est.nombre
            }
            if (idxE.isEmpty()) return@mapNotNull null
            val aM2 = idxE.sumOf { resParc[it].areaM2 }
            if (aM2 <= 0) return@mapNotNull null
            val fe = 10000.0 / aM2
            var n = 0
            var arbHa = 0.0
            var abHa = 0.0
            var volHa = 0.0
            var sumH = 0.0
            val esps = LinkedHashMap<String, Int>()
            for (i in clases.indices) {
                val dapC = clases[i] + medioClase
                val gi = Math.PI / 4.0 * (dapC / 100.0) * (dapC / 100.0)
                for (idx in idxE) {
                    val ps = parcelas[idx]
                    // altura de la CURVA DE SU ESTRATO
                    val ajp = ajustePorEstrato[ps.estrato] ?: ajuste
                    val hEst = alturaEstimada(ajp, dapC)
                    for (ce in ps.conteos) {
                        val c = ce.conteos.getOrElse(i) { 0 }
                        if (c <= 0) continue
                        if (hEst == null) return null
                        n += c
                        arbHa += c * fe
                        abHa += c * fe * gi
                        volHa += c * fe * (volArbol(informarError, ce, dapC, hEst) ?: return null)
                        // Heights are weighted by tree count, so alturaMediaRodalM is a
                        // count-weighted mean over the stratum's classes.
                        sumH += c * hEst
                        // A blank species counts as "POO", the same default volArbol uses for the
                        // species model.
                        val sp = ce.especie.ifBlank { "POO" }
                        esps[sp] = (esps[sp] ?: 0) + c
                    }
                }
            }
            if (n <= 0) return@mapNotNull null
            val tipos = idxE.flatMap { parcelas[it].arbolesTipo }
            val daps = tipos.map { it.dap }.filter { it > 0 }
            // Each average filters its own values, so DAP, height and age may come from different
            // subsets of the type trees.
            val alts = tipos.map { it.altura }.filter { it >= 1.3 }
            val eds = tipos.map { it.edad }.filter { it > 0 }
            DasometriaEstrato(
                estrato = est.nombre,
                numParcelas = idxE.size,
                arbolesContados = n,
                arbolesHa = arbHa,
                areaBasalHa = abHa,
                volumenHa = volHa,
                alturaMediaRodalM = sumH / n,
                dapMedioTipoCm = if (daps.isEmpty()) 0.0 else daps.average(),
                alturaMediaTipoM = if (alts.isEmpty()) 0.0 else alts.average(),
                edadMediaTipoAnos = if (eds.isEmpty()) 0.0 else eds.average(),
                arbolesTipo = tipos.size,
                especieDominante = esps.maxByOrNull { it.value }?.key ?: "",
            )
        }

        // These are also positional up to intervaloImposible, and a reordered field in Resultado
        // would shift every value after it.
        return Resultado(
            resParc, estratos, nParc, volMedioHa, misMed, desv, cv, cvPond, tt, eObj,
            se, icI, icS, nNec, nStat, null, faltan, errActual, areaTotalHa, areaParcelasHa, im,
            volTotSitio, nombreModelo(ajuste.modelo), pares.size, nEstratos, metodoStr, cvUsado,
            errPond, errEstad, tablaRodal, dasometria, arbHaTot, abHaTot, volHaRodal, estratosSinArea,
            nSinIterar, vueltas, nParc >= 2 && cvUsado < CV_NULO, curva,
            // Limite inferior negativo = el t grande para lo poco muestreado
            // lo empuja abajo de volMedioHa-tt*se; no es exceso de intensidad.
            icI < 0.0,
            curvasPorEstrato = if (nEstratos >= 2) curvasPorEstrato else emptyList(),
        )
    }

    /**
     * Parcelas previstas por intensidad: 1 parcela por cada 3 ha de area
     * total. Sin area total, null.
     */
    fun parcelasPorIntensidad(areaHa: Double?): Int? =
        if (areaHa == null || areaHa <= 0) null
        else ceil(areaHa / 3.0).toInt()

    fun nombreModelo(m: Int) = when (m) {
        1 -> "Lineal"; 2 -> "Parabolico"; 3 -> "Logaritmico"
        4 -> "Naslund"; 5 -> "Exponencial asintotico"; 6 -> "Curtis"
        else -> "Auto"
    }

    /** Ecuacion que usa cada modelo, en notacion lineal (para el recuadro). */
    fun formulaModelo(m: Int) = when (m) {
        1 -> "H = a + b*D"
        2 -> "H = 1,3 + a*D + b*D^2"
        3 -> "H = a + b*ln(D)"
        4 -> "H = 1,3 + (D / (a + b*D))^2"
        5 -> "H = a + b*exp(-0,06*D)"
        6 -> "H = 1,3 + exp(a + b/(1 + D))"
        else -> "sin modelo aplicable"
    }

    /**
     * Altura estimada de un arbol con DAP [dap] (cm) segun el modelo
     * hipsometrico ajustado. Null si no hay ajuste valido o el modelo no
     * da altura para ese DAP. Recorta a >= 1.3 m (altura minima de fuste).
     */
    private fun alturaEstimada(aj: SibEngine.AjusteAltura, dap: Double): Double? {
        if (!aj.ok) return null
        val h = SibEngine.alturaModeloOrNull(aj.modelo, dap, aj.a, aj.b) ?: return null
        // The model height is never reported below 1.3 m, the height at which DAP is measured.
        return h.coerceAtLeast(1.3)
    }

    /**
     * Volumen de un arbol con la ecuacion asignada a su especie, o con el
     * modelo de SibEngine si no tiene. Null (e informa) si la ecuacion
     * asignada falla o da un volumen negativo o no finito.
     */
    private fun volArbol(
        informarError: (String) -> Unit,
        conteo: ConteoEspecie,
        dap: Double,
        altura: Double,
    ): Double? {
        // When a snapshot exists, the species model is never used, not even after a failure.
        conteo.equationSnapshot?.let { eq ->
            val custom = runCatching {
                // Without parameters the plain evaluator is used; with parameters, the strict
                // variant is used.
                if (eq.parametros.isEmpty()) CensoEngine.evalFormula(eq.formula, dap, altura)
                else CensoEngine.evalFormulaConVariablesEstricta(
                    eq.formula, dap, altura, eq.parametros,
                )
            }.getOrElse { e ->
                registrarError("No se pudo usar la ecuacion asignada a ${conteo.especie}: ${eq.formula}", e)
                informarError(
                    "Ecuacion asignada a ${conteo.especie}: ${eq.formula.ifBlank { "(vacia)" }}. " +
                        "${e.message ?: "No se pudo evaluar"}. Revisa la formula y sus parametros; no se uso otra ecuacion."
                )
                return null
            }
            // Zero volume is accepted; NaN, infinities and negatives are rejected.
            if (custom.isFinite() && custom >= 0.0) return custom
            registrarError(
                "Volumen invalido en la ecuacion asignada a ${conteo.especie}",
                IllegalArgumentException("Resultado: $custom"),
            )
            informarError(
                "La ecuacion asignada a ${conteo.especie} produjo un volumen negativo o no finito " +
                    "($custom). Revisa la formula, los parametros " +
                    "y las unidades de DAP y altura; no se uso otra ecuacion."
            )
            return null
        }
        val especie = conteo.especie.ifBlank { "POO" }
        val esp = SibEngine.resolverEspecie(especie)
        // A null from the species model passes through, and the caller then aborts the whole
        // calculation.
        return SibEngine.volumenModeloOrNull(esp.modelo, dap, altura, esp.a, esp.b, esp.c, esp.d)
    }
}
