package com.talbetec.calc

/** Resultado completo de un troceo con valoración aplicada. */
data class TroceoDelArbol(
    val trozas: List<TrozaValorada>,
    val valor: Double,
    val volumenAprovechadoM3: Double,
    val volumenTotalM3: Double,
    val alturaAprovechadaM: Double,
) {
    /**
     * Share of total volume used, in percent; 1.2 of 1.5 m³ gives 80. Returns 0 when the total is
     * not positive, avoiding division by zero.
     */
    val aprovechamientoPct: Double
        get() = if (volumenTotalM3 > 0) (volumenAprovechadoM3 / volumenTotalM3) * 100.0 else 0.0
}
