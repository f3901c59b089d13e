/*
 * Computes per-tree and per-stand forest metrics from diameter at breast height in centimetres and
 * height in metres. calculateTree computes basal area itself, takes volume from
 * SibEngine.volumenArbol, and derives biomass and CO2-equivalent from that volume. calculateStand
 * keeps rows with positive diameter and fills missing heights from diameter-class means. It then
 * runs calculateTree on every row and aggregates totals, means, dispersion and class counts.
 * Nothing is kept between calls, and both lookup tables are read-only.
 */
package com.talbetec.data

object ForestCalculator {
    enum class ModelType { SCHUMACHER_HALL, SPURR, FACTOR_FORMA }

    /**
     * In this code only especie is read, to give a display name for known keys.
     */
    data class VolumeModel(
        val especie: String, val type: ModelType,
        val b0: Double, val b1: Double, val b2: Double,
        val factorForma: Double, val fuente: String
    )

    /**
     * The carbono field receives the CO2-equivalent value, not plain carbon.
     */
    data class TreeResult(
        val especie: String, val dap: Double, val altura: Double,
        val volumen: Double, val areaBasal: Double, val biomasa: Double,
        val carbono: Double, val modeloUsado: String, val ecuacion: String,
        val fuente: String, val esEstimacionConservadora: Boolean
    )

    /**
     * arbolesAlturaMedida plus arbolesAlturaEstimada always equals numArboles.
     */
    data class StandResult(
        val numArboles: Int, val volumenTotal: Double, val areaBasalTotal: Double,
        val dapPromedio: Double, val alturaPromedio: Double,
        val volumenPromedio: Double, val errorEstandar: Double, val coefVariacion: Double,
        val distribucionClases: Map<String, Int>, val biomasaTotal: Double, val carbonoTotal: Double,
        val arbolesAlturaMedida: Int, val arbolesAlturaEstimada: Int
    )

    // Modelos Schumacher-Hall por especie para pinos centroamericanos.
    // Aqui solo se usan para resolver el nombre de la especie.
    private val models = mapOf(
        "PINUOO" to VolumeModel("Pinus oocarpa", ModelType.SCHUMACHER_HALL, -9.9347, 1.8748, 1.0288, 0.450, "Schumacher-Hall, ajuste regional P. oocarpa (Centroamerica)"),
        "PINUCA" to VolumeModel("Pinus caribaea", ModelType.SCHUMACHER_HALL, -9.8350, 1.8420, 1.0530, 0.450, "Schumacher-Hall, ajuste regional P. caribaea var. hondurensis"),
        "PINUMA" to VolumeModel("Pinus maximinoi", ModelType.SCHUMACHER_HALL, -10.0120, 1.9015, 1.0105, 0.450, "Schumacher-Hall, ajuste regional P. maximinoi (Honduras)"),
        "PINUOC" to VolumeModel("Pinus oocarpa", ModelType.SCHUMACHER_HALL, -9.9347, 1.8748, 1.0288, 0.450, "Schumacher-Hall, ajuste regional P. oocarpa (Centroamerica)")
    )

    // Nombres que, contenidos en la clave, identifican una especie latifoliada.
    private val latifoliadas = setOf(
        "QUERCUS", "LIQUIDAMBAR", "CEDRO", "CAOBA", "GUANACASTE", "LAUREL", "SAN JUAN"
    )

    /**
     * Basal area comes from the diameter alone, so it is filled even when volume is zero. For
     * example, 30 cm gives 0.30 m and π/4·0.09 ≈ 0.0707 m².
     */
    fun calculateTree(especieKey: String, dapCm: Double, alturaM: Double): TreeResult {
        val key = especieKey.uppercase().trim()
        val dapM = dapCm / 100.0
        val areaBasal = Math.PI / 4.0 * Math.pow(dapM, 2.0)
        val model = models[key]
        // The substring test matches compound keys: "QUERCUS OLEOIDES" contains "QUERCUS" and
        // counts as broadleaf.
        val esLatifoliada = key.startsWith("LATI_") || key == "LAT" || latifoliadas.any { key.contains(it) }

        // SibEngine recibe la clave original del usuario, sin normalizar.
        val sibRes = SibEngine.volumenArbol(especieKey, dapCm, alturaM)

        // Biomasa, carbono y CO₂eq derivan de `volumen`.
        val volumen: Double
        val modeloUsado: String
        val ecuacion: String
        val fuente: String
        val conservadora: Boolean

        // Both volume branches need positive diameter and height. A non-positive input falls
        // through to the last branch whatever SibEngine returned.
        if (dapCm > 0.0 && alturaM > 0.0 && !sibRes.volumenAplicable) {
            // No hay ecuación de volumen aplicable: no se inventa ningún volumen.
            volumen = 0.0
            modeloUsado = "—"
            ecuacion = "Sin ecuación de volumen aplicable"
            fuente = sibRes.advertenciaEspecie?.let { "$it (Sin ecuación de volumen aplicable)" } ?: "Sin ecuación de volumen aplicable"
            conservadora = true
        } else if (dapCm > 0.0 && alturaM > 0.0) {
            volumen = sibRes.volumen
            modeloUsado = "Ecuaciones por especie"
            ecuacion = sibRes.modeloVol
            fuente = sibRes.advertenciaEspecie ?: "Ecuación de volumen para ${sibRes.nombreEspecie}"
            // The estimate is flagged conservative whenever the equation does not belong to the
            // species itself.
            conservadora = sibRes.origenEcuacion != SibEngine.OrigenEcuacion.ESPECIE_PROPIA
        } else {
            volumen = 0.0
            modeloUsado = "—"
            ecuacion = "—"
            fuente = "Datos insuficientes"
            conservadora = true
        }

        // Worked example for 1.0 m³ of pine: 1.0·0.45·1.30 = 0.585 t biomass, ·0.47 = 0.275 t
        // carbon, ·44/12 ≈ 1.008 t CO2eq.
        val densidad = if (esLatifoliada) 0.600 else 0.450
        val bef = 1.30
        val biomasaT = volumen * densidad * bef
        val carbonoC = biomasaT * 0.47
        val co2eq = carbonoC * (44.0 / 12.0)

        // Known keys report the model's species name. Any other key is reported exactly as it was
        // passed in.
        return TreeResult(
            model?.especie ?: especieKey, dapCm, alturaM,
            volumen, areaBasal, biomasaT, co2eq, modeloUsado, ecuacion,
            fuente, conservadora
        )
    }

    /**
     * Returns null when no row has a positive diameter, or when none of those rows has a measured
     * height.
     */
    fun calculateStand(trees: List<InventoryTree>): StandResult? {
        // Clase diamétrica de 2 cm, p. ej. "10-12".
        fun claseDe(dap: Double): String {
            // Integer truncation picks the even lower bound: 13.7 cm gives 6.85, then 6, then 12,
            // so the class is "12-14".
            val low = (dap / 2).toInt() * 2
            return "$low-${low + 2}"
        }

        // Detalle de cálculo de una fila del rodal.
        data class Calc(val dap: Double, val alt: Double, val especie: String, val fueEstimada: Boolean)

        val valid = trees.filter { (it.dap ?: 0.0) > 0 }
        if (valid.isEmpty()) return null

        val altConocidas = valid.filter { (it.alt ?: 0.0) > 0 }
        val altPromedio = if (altConocidas.isNotEmpty()) altConocidas.map { it.alt!! }.average() else 0.0
        // Every measured height is positive, so this is reached only when altConocidas is empty.
        if (altPromedio <= 0.0) return null

        // Class means are built only from trees with measured heights.
        val altPorClase = altConocidas.groupBy { claseDe(it.dap!!) }
            .mapValues { (_, t) -> t.map { it.alt!! }.average() }

        var conMedida = 0
        var conEstimada = 0
        val detalles = valid.map { t ->
            val dap = t.dap!!
            val altMedida = t.alt
            val fueEstimada = altMedida == null || altMedida <= 0.0
            // A missing height takes its class mean, or the stand mean if no tree in that class
            // was measured. Each branch bumps its counter.
            val alt = if (fueEstimada) (altPorClase[claseDe(dap)] ?: altPromedio).also { conEstimada++ }
            else altMedida!!.also { conMedida++ }
            // A blank species defaults to the PINUOO key.
            Calc(dap, alt, t.especie.ifBlank { "PINUOO" }, fueEstimada)
        }

        val resultados = detalles.map { calculateTree(it.especie, it.dap, it.alt) }
        val volumenes = resultados.map { it.volumen }
        val volTotal = volumenes.sum()
        val areaBasal = resultados.sumOf { it.areaBasal }
        val dapProm = detalles.map { it.dap }.average()
        val altProm = detalles.map { it.alt }.average()
        val volPromedio = volumenes.average()
        // This holds the sample standard deviation with an n−1 denominator. For volumes 1 and 3 it
        // gives √2 ≈ 1.414, the standard error is 1.414/√2 = 1.0, and the CV is 70.7%.
        val volVariance = if (volumenes.size > 1) {
            val mean = volPromedio
            Math.sqrt(volumenes.sumOf { Math.pow(it - mean, 2.0) } / (volumenes.size - 1))
        } else 0.0
        val errorEst = volVariance / Math.sqrt(volumenes.size.toDouble())
        // When the mean volume is zero, for example when no volume equation applies, the CV is
        // reported as 0 instead of dividing by zero.
        val coefVar = if (volPromedio == 0.0) 0.0 else (volVariance / volPromedio) * 100.0

        // String keys sort lexicographically, so "10-12" comes before "8-10".
        val clases = sortedMapOf<String, Int>()
        detalles.forEach {
            val c = claseDe(it.dap)
            clases[c] = (clases[c] ?: 0) + 1
        }

        return StandResult(
            detalles.size, volTotal, areaBasal, dapProm, altProm, volPromedio,
            errorEst, coefVar, clases, resultados.sumOf { it.biomasa }, resultados.sumOf { it.carbono }, conMedida, conEstimada
        )
    }

    /**
     * This fixed list is independent of the models map and includes keys that the map does not
     * contain.
     */
    fun especiesConEcuacion(): List<String> = listOf("PINUOO", "PINUCA", "PINUAY", "PINUHAR", "PINUPS", "PINUMA", "PINUTEC", "LAT")
}
