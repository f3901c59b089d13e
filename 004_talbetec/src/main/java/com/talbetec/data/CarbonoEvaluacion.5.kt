package com.talbetec.data

import java.util.Random
import kotlin.math.exp
import kotlin.math.pow

object CarbonoEvaluacion {

    /** Catálogo de métodos de biomasa subterránea disponibles. */
    enum class MetodoRaices(val etiqueta: String) {
        NINGUNO("No se estima"),
        RAZON("Razón raíz-vástago declarada"),
        MOKANY_2006("Mokany et al. (2006)"),
    }

    enum class MetodoUsado {
        VOLUMEN,
        CHAVE,
        LOCAL,
    }

    /** Fuentes de incertidumbre que pueden incluirse en la simulación. */
    private enum class Fuente(val nombre: String) {
        MUESTREO("Error de muestreo entre parcelas"),
        DENSIDAD("Densidad de la madera"),
        EXPANSION("Factor de expansión de biomasa"),
        FRACCION("Fracción de carbono"),
        MODELO("Error del modelo alométrico"),
        LOCAL("Error de la ecuación alométrica propia"),
        RAICES("Biomasa subterránea"),
    }

    private class Resumen(val media: Double, val ee: Double?, val gl: Int?)

    // Simulación Monte Carlo del CO2 estimado, perturbando solo las fuentes indicadas.
    private fun simular(
        ev: Evaluacion,
        fuentes: Set<Fuente>,
        n: Int,
        semilla: Long,
    ): DoubleArray? {
        val p = ev.parametros
        val inc = p.incertidumbres
        /**
         * A fixed seed makes repeated runs give identical draws.
         */
        val rnd = java.util.Random(semilla)
        val incluidos = ev.arboles.filter { it.biomasaAereaT != null }
        if (incluidos.isEmpty()) return null
        val especies = incluidos.map { llave(it.arbol.especie) }.distinct()
        val porHectarea = usaHectarea(ev)
        val conPropia = fuentes.contains(Fuente.DENSIDAD)
        val conExp = fuentes.contains(Fuente.EXPANSION)
        val conChave = fuentes.contains(Fuente.MODELO)
        val unidades = ev.porUnidad.map { it.unidad }
        val idx = unidades.withIndex().associate { (i, u) -> u.id to i }
        val pesos = pesos(ev.entrada, ev.porUnidad)

        val medias = DoubleArray(n)
        for (i in 0 until n) {
            // Multipliers are drawn once per iteration and shared by every tree in the group or
            // species, so their errors move together instead of averaging out.
            val aGrupo = ForestSpeciesGroup.values().associateWith {
                if (conPropia) simularNormal(rnd, inc.densidadGrupoPct / 100) else 1.0
            }
            val aEspecie = especies
                .associateWith { if (conPropia) simularNormal(rnd, inc.densidadPropiaPct / 100) else 1.0 }
            val fe = if (conExp) simularNormal(rnd, inc.factorExpansionPct / 100) else 1.0
            val fC = p.fraccionDeCarbono * (if (fuentes.contains(Fuente.FRACCION)) simularNormal(rnd, inc.fraccionCarbonoPct / 100) else 1.0)
            val aRaices = if (fuentes.contains(Fuente.RAICES)) simularNormal(rnd, inc.raicesPct / 100) else 1.0
            val aereaUnidad = DoubleArray(unidades.size); var aereaTotal = 0.0
            for (a in incluidos) {
                val aA = aGrupo.getValue(
                    if (a.arbol.grupo == ForestSpeciesGroup.CONIFER) ForestSpeciesGroup.CONIFER else ForestSpeciesGroup.BROADLEAF,
                )
                val d = if (a.densidadPropia) aEspecie.getValue(llave(a.arbol.especie)) else aA
                val med = when (a.metodo) {
                    MetodoUsado.VOLUMEN -> a.biomasaAereaT!! * d * fe
                    // Biomass scales with density raised to 0.976 here, and the lognormal error
                    // subtracts σ²/2 so its mean stays 1; with σ = 0.3 that is exp(0.3·Z − 0.045).
                    MetodoUsado.CHAVE -> a.biomasaAereaT!! * d.pow(0.976) * (if (conChave) exp(inc.sigmaChave * rnd.nextGaussian() - inc.sigmaChave * inc.sigmaChave / 2) else 1.0)
                    MetodoUsado.LOCAL -> {
                        val s = p.ecuacionLocal?.sigmaLog ?: 0.0
                        a.biomasaAereaT!! * d * fe * (if (fuentes.contains(Fuente.LOCAL)) exp(s * rnd.nextGaussian() - s * s / 2) else 1.0)
                    }
                    null -> 0.0
                }
                aereaTotal += med
                // Trees with no unit, or a unit not listed, still count in the total but not in
                // any per-unit sum.
                a.arbol.unidad?.let { uid -> idx[uid]?.let { aereaUnidad[it] += med } }
            }
            medias[i] = if (porHectarea) {
                unidades.indices.map { k ->
                    val aHa = aereaUnidad[k] / unidades[k].superficieHa
                    val rh = raicesHa(aHa, p)?.times(aRaices) ?: 0.0
                    // 44/12 turns carbon into CO2, so 10 t C gives about 36.67 t CO2.
                    unidades[k].estrato to (aHa + rh) * fC * (44.0 / 12.0)
                }.let { val r = resumir(it, pesos); if (fuentes.contains(Fuente.MUESTREO) && r.ee != null && r.gl != null) r.media + r.ee * tAleatoria(rnd, r.gl) else r.media }
            } else {
                val r = when (p.metodoRaices) {
                    MetodoRaices.NINGUNO -> 0.0
                    MetodoRaices.RAZON -> (p.razonRaizVastago ?: 0.0) * aereaTotal * aRaices
                    MetodoRaices.MOKANY_2006 -> {
                        var raizH = 0.0
                        // Mokany takes biomass per hectare, so each unit is converted, evaluated
                        // and scaled back by its area; the curve is nonlinear and cannot be
                        // applied to the total.
                        for (k in unidades.indices) raizH += mokany2006(aereaUnidad[k] / unidades[k].superficieHa) * unidades[k].superficieHa
                        raizH * aRaices
                    }
                }
                (aereaTotal + r) * fC * (44.0 / 12.0)
            }
        }
        return medias
    }

    /** t de Student aleatoria: N(0,1) / sqrt(chi²_gl / gl). */
    private fun tAleatoria(rnd: java.util.Random, gl: Int): Double {
        val z = rnd.nextGaussian()
        var chi = 0.0
        if (gl <= 120) {
            for (k in 0 until gl) { val g = rnd.nextGaussian(); chi += g * g }
        } else {
            // Aproximación normal de la chi² para gl grandes
            chi = gl + kotlin.math.sqrt(2.0 * gl) * rnd.nextGaussian()
        }
        // The normal approximation can give a negative chi², so abs keeps the square root defined;
        // up to 120 degrees of freedom the exact sum of squared normals is used.
        return z / kotlin.math.sqrt(kotlin.math.abs(chi) / gl)
    }
}
