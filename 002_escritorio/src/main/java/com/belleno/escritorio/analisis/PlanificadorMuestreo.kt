/*
 * Splits a fixed number of sample plots across area-weighted strata and reports the weighted mean,
 * its standard error, 95 % half-width, relative error and total cost. calcular validates the input
 * and gives each stratum the minimum. It then hands out the remaining plots one at a time through
 * a priority queue, always to the stratum whose next plot most lowers the variance, never beyond
 * its maximo. The variance applies a finite-population correction to strata that have a maximo.
 */
package com.belleno.escritorio.analisis

import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.sqrt

object PlanificadorMuestreo {
    /**
     * maximo caps the plots for the stratum and is also used as its population size in the
     * finite-population correction; null means no cap beyond total.
     */
    data class Estrato(
        val nombre: String,
        val areaHa: Double,
        val media: Double,
        val desviacion: Double,
        val costeParcela: Double,
        val maximo: Int? = null,
    )

    data class Asignacion(
        val estrato: Estrato,
        val parcelas: Int,
        val peso: Double,
    )

    data class Plan(
        val asignaciones: List<Asignacion>,
        val media: Double,
        val errorEstandar: Double,
        val semiancho95: Double,
        val errorRelativo95: Double?,
        val coste: Double,
    )

    fun calcular(estratos: List<Estrato>, total: Int, minimo: Int=2): Plan {
        require(estratos.isNotEmpty()) { "Agrega al menos un estrato." }
        require(estratos.map { it.nombre.trim().lowercase() }.distinct().size == estratos.size) { "Los nombres de estrato deben ser unicos." }
        require(minimo >= 1 && total in 1..100_000 && total >= minimo.toLong() * estratos.size) { "El total debe cubrir el minimo por estrato y no superar 100.000 parcelas." }
        estratos.forEach {
            require(it.nombre.isNotBlank() && it.areaHa.isFinite() && it.areaHa > 0.0) { "Cada estrato necesita nombre y superficie positiva." }
            require(it.media.isFinite() && it.desviacion.isFinite() && it.desviacion >= 0.0) { "Media y desviacion deben ser finitas; la desviacion no puede ser negativa." }
            require(it.costeParcela.isFinite() && it.costeParcela >= 0.0) { "El coste por parcela debe ser finito y no negativo." }
            require(it.maximo == null || it.maximo >= minimo) { "La poblacion finita debe admitir el minimo de parcelas." }
        }
        /**
         * A null maximo counts as total, so the caps can only fail this check when every stratum
         * has one.
         */
        require(estratos.sumOf { (it.maximo ?: total).toLong() } >= total) { "El total supera las unidades disponibles." }

        val superficie = estratos.sumOf { it.areaHa }
        require(superficie.isFinite()) { "Superficie total fuera del rango numerico." }
        val pesos = estratos.map { it.areaHa / superficie }
        /**
         * a[i] = W²·S², the stratum's variance term before dividing by its plot count.
         */
        val a = estratos.indices.map { pesos[it] * pesos[it] * estratos[it].desviacion * estratos[it].desviacion }
        require(a.all { it.isFinite() }) { "Desviacion demasiado grande para calcular con seguridad." }
        val n = IntArray(estratos.size) { minimo }
        // Reduccion de varianza al sumar una parcela al estrato i; la cola reparte cada parcela al de mayor ganancia.
        fun ganancia(i: Int) = a[i] / (n[i].toDouble() * (n[i] + 1))
        /**
         * Highest gain comes first; ties go to the lower index. Example: a=4 and a=1 at n=2 give
         * 4/6≈0.667 against 1/6≈0.167, so the first stratum takes the plot.
         */
        val cola = PriorityQueue<Int> { x, y -> ganancia(y).compareTo(ganancia(x)).let { if (it == 0) x.compareTo(y) else it } }
        estratos.indices.filter { n[it] < (estratos[it].maximo ?: total) }.forEach(cola::add)
        repeat(total - minimo * estratos.size) {
            if (Thread.currentThread().isInterrupted) throw IllegalStateException("Planificacion cancelada.")
            // The stratum leaves the queue before n[i] changes, so its stored ordering is never
            // stale; strata still in the queue keep unchanged keys.
            val i = cola.remove(); n[i]++
            if (n[i] < (estratos[i].maximo ?: total)) cola.add(i)
        }
        val media = estratos.indices.sumOf { pesos[it] * estratos[it].media }
        /**
         * Each stratum adds a·(1/n − 1/maximo), clamped at zero, so a fully sampled stratum adds
         * nothing.
         */
        val varianza = estratos.indices.sumOf { val nh = 1.0/n[it]; val fh = estratos[it].maximo?.let { 1.0/it } ?: 0.0; a[it] * (nh-fh).coerceAtLeast(0.0) }
        // Semiancho del intervalo de confianza al 95 % (cuantil normal).
        val ee = sqrt(varianza); val margen = 1.959963984540054 * ee
        val coste = estratos.indices.sumOf { n[it] * estratos[it].costeParcela }
        require(media.isFinite() && margen.isFinite() && coste.isFinite()) { "Resultado fuera del rango numerico." }
        /**
         * The relative error is a percentage of |media| and is null when the mean is zero.
         */
        return Plan(estratos.indices.map { Asignacion(estratos[it], n[it], pesos[it]) }, media, ee, margen, if (media != 0.0) margen/abs(media)*100 else null, coste)
    }
}
