package com.talbetec.data

import com.talbetec.calc.TStudent

// Holds the two enums, the private Resumen holder and the private helpers that turn a list of
// plots, trees or census units into per-hectare estimates, per-species totals and
// per-diameter-class totals.
object CarbonoEvaluacion {

    enum class Diseno { PARCELAS, CENSO, ARBOLES }

    enum class MetodoUsado { VOLUMEN, CHAVE, LOCAL }

    private class Resumen(val media: Double, val ee: Double?, val gl: Int?)

    private fun estimacionPorHectarea(entrada: Entrada, unidades: List<PorUnidad>, aerea: Double, total: Double, p: Parametros): Estimacion? =
        when (entrada.diseno) {
            Diseno.PARCELAS -> if (unidades.isEmpty()) null else {
                val pesos = pesos(entrada, unidades)
                val co2 = resumir(unidades.map { it.unidad.estrato to it.co2eHa }, pesos)
                val c = resumir(unidades.map { it.unidad.estrato to it.carbonoHa }, pesos)
                val b = resumir(unidades.map { it.unidad.estrato to (it.biomasaAereaHa + (it.biomasaSubterraneaHa ?: 0.0)) }, pesos)
                val gl = co2.gl
                val tStudent = gl?.let { TStudent.valor(it, p.incertidumbres.confianza) }
                // Sampling uncertainty as a percent of the mean, for example t 2.0, ee 5, media 50
                // gives 20. It stays null without degrees of freedom or with a non-positive mean.
                val incMuestreo = if (co2.ee != null && tStudent != null && co2.media > 0) tStudent * co2.ee / co2.media * 100 else null
                Estimacion(co2.media, c.media, b.media, co2.ee, co2.gl, tStudent, incMuestreo, pesos != null)
            }
            Diseno.CENSO -> {
                val sup = entrada.unidades.sumOf { it.superficieHa }
                // A census with no positive area gives no estimate rather than dividing by zero.
                if (sup <= 0) null
                else {
                    val c = total * p.fraccionDeCarbono / sup
                    // 11/3 is the CO2 to carbon mass ratio (44/12).
                    Estimacion(c * (11.0 / 3.0), c, total / sup, null, null, null, null, false)
                }
            }
            Diseno.ARBOLES -> null
        }

    private fun porEspecie(validos: List<ArbolCalculado>, p: Parametros, aerea: Double, total: Double): List<PorEspecie> {
        // Reparte el total (con raices) entre especies segun su peso en la biomasa aerea.
        val factor = if (aerea > 0) total / aerea else 1.0
        // Blank species names are grouped together under "Sin especie".
        return validos.groupBy { it.arbol.especie.trim().ifBlank { "Sin especie" } }
            .map { (especie, items) ->
                val aereaEsp = items.sumOf { it.biomasaAereaT!! }
                // Factor example: aerea 80 t with total 100 t gives 1.25, so a species with 20 t
                // aerial gets 25 t. When aerea is not positive the factor falls back to 1.0 to
                // avoid dividing by zero.
                val bio = aereaEsp * factor
                val carb = bio * p.fraccionDeCarbono
                PorEspecie(
                    especie = especie,
                    grupo = items.first().arbol.grupo,
                    cantidad = items.size,
                    densidadUsada = items.first().densidad,
                    densidadPropia = items.first().densidadPropia,
                    fuenteDensidad = if (items.first().densidadPropia) {
                        // Mostrar la fuente de la densidad declarada por el técnico desde la lista.
                        p.fuenteDensidad.entries.firstOrNull { llave(it.key) == llave(especie) }?.value
                            ?.ifBlank { "declarada por el técnico" } ?: "declarada por el técnico"
                    } else "IPCC (2006), valor por defecto del grupo",
                    arbolesConChave = items.count { it.metodo == MetodoUsado.CHAVE },
                    arbolesConVolumen = items.count { it.metodo == MetodoUsado.VOLUMEN },
                    arbolesConLocal = items.count { it.metodo == MetodoUsado.LOCAL },
                    biomasaT = aereaEsp,
                    carbonoTc = carb,
                    co2eTco2e = carb * (11.0 / 3.0),
                    volumenM3Total = items.sumOf { it.arbol.volumenM3 ?: 0.0 }
                )
            }.sortedByDescending { it.co2eTco2e }
    }

    private fun porClase(validos: List<ArbolCalculado>, p: Parametros, aerea: Double, total: Double): List<PorClase> {
        val factor = if (aerea > 0) total / aerea else 1.0
        // Only trees with a positive diameter are kept, so the later non-null assertion on dapCm
        // holds.
        return validos.filter { (it.arbol.dapCm ?: 0.0) > 0 }
            .groupBy { ((it.arbol.dapCm!! / 10.0).toInt()) * 10 }
            .toSortedMap()
            .map { (desde, items) ->
                val aereaClase = items.sumOf { it.biomasaAereaT!! }
                PorClase(
                    dapDesdeCm = desde,
                    dapHastaCm = desde + 10,
                    cantidad = items.size,
                    biomasaT = aereaClase,
                    co2eTco2e = aereaClase * factor * p.fraccionDeCarbono * (11.0 / 3.0)
                )
            }
    }

}
