package com.talbetec.data

import kotlin.math.sqrt

/**
 * Variables dasométricas y exploratorias del premuestreo.
 *
 * Por estrato se calculan media, varianza, desviación y CV (%) del DAP por
 * clases diamétricas, de la altura y de la edad de los árboles tipo.
 *
 * Fórmulas de intensidad y suficiencia del muestreo (se muestran en pantalla):
 *
 *   E (%)  =  √( CV² · t² / n )
 *   N      =  ( CV² · t² ) / E²
 *
 * Donde CV es el coeficiente de variación (%) del DAP, E el error de muestreo
 * permisible (o calculado), n el número de parcelas y N las parcelas
 * teóricamente requeridas.
 */
object OrdenacionPremuestreo {

    /** Fórmula del incremento medio anual, que se muestra en pantalla. */
    const val FORMULA_IMA = "IMA  =  volumen por hectárea ÷ edad promedio de los árboles tipo"

    /** Estadística descriptiva de una variable en un estrato (o conjunto). */
    data class Variables(
        val de: String,
        val unidad: String,
        val n: Int,
        val media: Double,
        val varianza: Double,
        val desviacion: Double,
        val cvPct: Double,            // coeficiente de variación, en %
    ) {
        /**
         * These are the only conditions under which variables() can return a non-zero CV.
         */
        val hayVariabilidad: Boolean get() = n >= 2 && media > 0
    }

    /** Estadística dasométrica de un estrato: DAP, altura y edad. */
    data class EstadisticaEstrato(
        val estrato: String,
        val numParcelas: Int,
        val pesoVolumenPct: Double,   // peso del estrato en el volumen total (%)
        val dap: Variables,
        val altura: Variables,
        val edad: Variables,
    ) {
        /** Aporte del estrato al CV ponderado (%). */
        val cvPonderadoPct: Double get() = dap.cvPct * pesoVolumenPct / 100.0

        /** E (%) = √( CV² · t² / n ). */
        fun errorMuestreoPct(t: Double): Double =
            if (numParcelas >= 1 && dap.cvPct > 0)
                /**
                 * Example: a CV of 30, t = 2 and 9 parcels give √(900·4/9) = 20%.
                 */
                sqrt(dap.cvPct * dap.cvPct * t * t / numParcelas) else 0.0

        /** N = ( CV² · t² ) / E² con una E permisible concreta. */
        fun parcelasRequeridas(t: Double, errorPermisiblePct: Double): Double =
            if (errorPermisiblePct > 0 && dap.cvPct > 0)
                (dap.cvPct * dap.cvPct * t * t) / (errorPermisiblePct * errorPermisiblePct)
            else 0.0
    }

    /** Resumen agregado del muestreo dasométrico (por clases). */
    data class EstadisticasPorClases(
        val porEstrato: List<EstadisticaEstrato>,
        val t: Double,
        val errorPermisiblePct: Double,     // E permisible (%)
        val numParcelas: Int,               // parcelas del muestreo
        val areaParcelaHa: Double,          // área media de la parcela (ha)
        val areaTotalHa: Double,            // superficie total (ha)
    ) {
        /** CV ponderado (%) a partir de los aportes por estrato. */
        val cvPonderadoPct: Double get() = porEstrato.sumOf { it.cvPonderadoPct }

        /** Error de muestreo general, √( CV² · t² / n ). */
        val errorGeneralPct: Double
            get() = if (numParcelas >= 1 && cvPonderadoPct > 0)
                /**
                 * Example: a weighted CV of 25, t = 2 and 4 parcels give √(625·4/4) = 25%.
                 */
                sqrt(cvPonderadoPct * cvPonderadoPct * t * t / numParcelas) else 0.0

        /** N = ( CV² · t² ) / E² con la E permisible y el CV ponderado. */
        val parcelasRequeridas: Double
            get() = if (errorPermisiblePct > 0 && cvPonderadoPct > 0)
                (cvPonderadoPct * cvPonderadoPct * t * t) / (errorPermisiblePct * errorPermisiblePct)
            else 0.0

        /** Superficie muestreada (área media × parcelas). */
        val areaMuestreadaHa: Double get() = areaParcelaHa * numParcelas

        /** Intensidad de muestreo (superficie muestreada / superficie total). */
        val intensidadMuestreoPct: Double
            get() = if (areaTotalHa > 0) areaMuestreadaHa / areaTotalHa * 100.0 else 0.0

        /** Fórmulas que se muestran en pantalla. */
        val formulas: List<String>
            get() = listOf(
                "E (%)  =  √( CV² × t² / n )",
                "N  =  ( CV² × t² ) / E permisible²",
                "CV ponderado  =  Σ ( % de volumen del estrato × CV del estrato ) / 100",
            )
    }

    /**
     * Calcula las variables dasométricas por estrato a partir de las parcelas y
     * del resultado del premuestreo (para el peso de volumen por estrato).
     */
    fun estadisticas(
        parcelas: List<ParcelaPre>,
        resultado: PremuestreoEngine.Resultado,
        t: Double,
        errorPermisiblePct: Double,
    ): EstadisticasPorClases {
        // The position of each class must match the index into every conteos list, because counts
        // are read by index.
        val clases = ParcelaPre.clases()
        val porEstrato = resultado.estratos.map { est ->
            val delEstrato = parcelas.filter { it.estrato.ifBlank { "TODOS" } == est.nombre }
            // DAP por clases en cm: cada árbol contado toma el valor de su clase.
            val daps = mutableListOf<Double>()
            delEstrato.forEach { p -> p.conteos.forEach { ce ->
                clases.forEachIndexed { i, c -> val n = ce.conteos.getOrElse(i) { 0 }
                    // Each counted tree adds its class value, truncated to an integer, so 3 trees
                    // in class 20 add three values of 20.0. A missing or non-positive count adds
                    // nothing.
                    repeat(n) { daps += c.toInt().toDouble() } }
            } }
            val tipos = delEstrato.flatMap { it.arbolesTipo }
            val eDap = variables("DAP por clases diamétricas", "cm", daps)
            // Heights below 1.3 m, the height at which DAP is measured, are dropped. Ages of zero
            // or less are dropped on the next line.
            val eAltura = variables("Altura de árboles tipo", "m", tipos.map { it.altura }.filter { it >= 1.3 })
            val eEdad = variables("Edad de árboles tipo", "años", tipos.map { it.edad }.filter { it > 0 })
            EstadisticaEstrato(est.nombre, est.numParcelas, est.pesoVolumenPct, eDap, eAltura, eEdad)
        }
        // Área media de la parcela de muestreo (ha).
        val conVolumen = resultado.parcelas.filter { it.volumenHa > 0 }
        // Only parcels with volume are averaged, and m² are divided by 10 000 to get ha. Example:
        // parcels of 500 and 1000 m² give 0.075 ha.
        val areaParcela = if (conVolumen.isEmpty()) 0.0
            else conVolumen.sumOf { it.areaM2 } / 10000.0 / conVolumen.size
        return EstadisticasPorClases(
            porEstrato = porEstrato, t = t, errorPermisiblePct = errorPermisiblePct,
            numParcelas = resultado.numParcelas,
            areaParcelaHa = areaParcela,
            areaTotalHa = resultado.areaTotalHa ?: 0.0,
        )
    }

    /** Media, varianza (n−1), desviación y CV (%) de un conjunto de valores. */
    fun variables(de: String, unidad: String, valores: List<Double>): Variables {
        // Infinite and NaN values are removed before n is counted, so they affect neither n nor
        // the mean.
        val v = valores.filter { !it.isInfinite() && !it.isNaN() }
        if (v.isEmpty()) return Variables(de, unidad, 0, 0.0, 0.0, 0.0, 0.0)
        val media = v.average()
        // The n−1 variance needs at least two values, so a single value keeps its mean but gets
        // zero spread and zero CV.
        if (v.size < 2) return Variables(de, unidad, v.size, media, 0.0, 0.0, 0.0)
        val varianza = v.sumOf { (it - media) * (it - media) } / (v.size - 1)
        val desv = sqrt(varianza)
        // Example: a mean of 20 and a deviation of 5 give a CV of 25%. A mean of zero or less
        // gives a CV of 0.
        return Variables(de, unidad, v.size, media, varianza, desv,
            if (media > 0) desv / media * 100.0 else 0.0)
    }

    // ---- Cuadro de ordenación ----------------------------------------------

    /** Una fila del cuadro de ordenación y sus datos dasométricos. */
    data class FilaOrdenacion(
        val sector: String,
        val compartimiento: String,
        val rodal: String,
        val estrato: String,
        val especie: String,
        val supTotalHa: Double,
        val supIntervenirHa: Double,
        val dapCm: Double,
        val alturaM: Double,            // altura promedio del rodal
        val arbolesHa: Double,
        val areaBasalHaM2: Double,
        val volumenHaM3: Double,
        val alturaTipoM: Double,        // promedio de los árboles tipo
        val edadAnos: Double,           // promedio de los árboles tipo
        val sitio: String,
        val imaM3HaAno: Double,
        val sinDasometria: Boolean,     // no hay dasometría para el estrato del rodal
    ) {
        /**
         * This uses the area to intervene, not the total area. Example: 150 m³/ha × 4 ha = 600 m³.
         */
        val volumenRodalM3: Double get() = volumenHaM3 * supIntervenirHa
        val imaM3RodalAno: Double get() = imaM3HaAno * supIntervenirHa
    }

    /** Cuadro de ordenación por rodal. */
    data class Cuadro(
        val filas: List<FilaOrdenacion>,
        /** true si cada fila es un estrato completo en lugar de un rodal declarado. */
        val porEstratos: Boolean = false,
    ) {

        /** Rodales sin superficie a intervenir. */
        val sinSuperficie: List<String>
            get() = filas.filter { it.supIntervenirHa <= 0.0 }.map { it.rodal }

        val supTotalHa get() = filas.sumOf { it.supTotalHa }
        val supIntervenirHa get() = filas.sumOf { it.supIntervenirHa }
        /**
         * Both totals depend on supIntervenirHa, so rows listed in sinSuperficie add nothing to
         * them.
         */
        val volumenTotalM3 get() = filas.sumOf { it.volumenRodalM3 }
        val imaTotalM3Ano get() = filas.sumOf { it.imaM3RodalAno }
        val hayCuadro get() = filas.isNotEmpty()
    }

    /**
     * Combina la dasometría por estrato con los datos declarativos de cada rodal.
     *
     * La dasometría sale del estrato al que cae el rodal. Si un rodal no tiene un
     * estrato declarado, se usa el estrato mayoritario entre sus parcelas. Los
     * nombres de rodal se comparan sin espacios al inicio ni al final. Las
     * superficies se toman del declarativo del rodal.
     */
    fun cuadro(
        parcelas: List<ParcelaPre>,
        rodales: Collection<DatosRodal>,
        resultado: PremuestreoEngine.Resultado,
    ): Cuadro {
        // If two entries share an estrato, the last one wins.
        val dasoPorEstrato = resultado.dasometriaPorEstrato.associateBy { it.estrato }

        // Estrato mayoritario de cada rodal según el estrato de sus parcelas.
        val estratoDeSusParcelas = parcelas
            .filter { it.rodal.isNotBlank() }
            .groupBy { it.rodal.trim() }
            .mapValues { (_, ps) ->
                ps.map { it.estrato.ifBlank { "TODOS" } }
                    .groupingBy { it }.eachCount()
                    .maxByOrNull { it.value }?.key ?: ""
            }

        // Names are trimmed so they match the parcel keys. If two names are equal after trimming,
        // the last one wins.
        val declarados = rodales.filter { it.nombre.isNotBlank() }
            .associateBy { it.nombre.trim() }

        // A rodal appears if it is declared or referenced by any parcel, and rows are sorted by
        // name.
        val nombres = (declarados.keys + estratoDeSusParcelas.keys).distinct().sorted()
        if (nombres.isEmpty()) return Cuadro(emptyList())

        val filas = nombres.map { nombreR ->
            val d = declarados[nombreR]
            // A non-blank declared estrato takes priority over the majority one. On a tie, the
            // majority is the first maximal entry in count order.
            val estrato = d?.estrato?.takeIf { it.isNotBlank() }
                ?: estratoDeSusParcelas[nombreR] ?: ""
            // An empty or unknown estrato finds no dasometría, so every value becomes 0 and
            // sinDasometria is set.
            val daso = dasoPorEstrato[estrato]
            FilaOrdenacion(
                sector = d?.sector ?: "",
                compartimiento = d?.compartimiento ?: "",
                rodal = nombreR,
                estrato = estrato,
                especie = daso?.especieDominante ?: "",
                supTotalHa = d?.supTotalHa ?: 0.0,
                supIntervenirHa = d?.superficieQueCuenta() ?: 0.0,
                dapCm = daso?.dapMedioTipoCm ?: 0.0,    // promedio del DAP de los árboles tipo
                alturaM = daso?.alturaMediaRodalM ?: 0.0,
                arbolesHa = daso?.arbolesHa ?: 0.0,
                areaBasalHaM2 = daso?.areaBasalHa ?: 0.0,
                volumenHaM3 = daso?.volumenHa ?: 0.0,
                alturaTipoM = daso?.alturaMediaTipoM ?: 0.0,
                edadAnos = daso?.edadMediaTipoAnos ?: 0.0,
                sitio = d?.sitio ?: "",
                imaM3HaAno = daso?.imaM3HaAno ?: 0.0,
                sinDasometria = daso == null,
            )
        }
        return Cuadro(filas)
    }

    // ---- Referencia: incremento medio anual (IMA) ---------------------------

    /** Línea de referencia del IMA de un estrato (volumen por hectárea ÷ edad). */
    data class LineaIncremento(
        val estrato: String,
        val volumenHaM3: Double,
        val edadPromedioAnos: Double,
        val arbolesTipo: Int,
    ) {
        /**
         * Example: 120 m³/ha ÷ 20 years = 6 m³/ha/year. With no age, the value is 0 instead of a
         * division by zero.
         */
        val imaM3HaAno: Double
            get() = if (edadPromedioAnos > 0) volumenHaM3 / edadPromedioAnos else 0.0

        /**
         * This is true exactly when imaM3HaAno falls back to 0 because of a missing age.
         */
        val sinEdad: Boolean get() = edadPromedioAnos <= 0.0
    }

    /** Datos de referencia por estrato (sin cálculo de rodal). */
    fun incremento(resultado: PremuestreoEngine.Resultado): List<LineaIncremento> =
        resultado.dasometriaPorEstrato.map {
            LineaIncremento(it.estrato, it.volumenHa, it.edadMediaTipoAnos, it.arbolesTipo)
        }
}
