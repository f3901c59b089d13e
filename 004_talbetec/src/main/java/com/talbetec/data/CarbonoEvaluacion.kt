package com.talbetec.data

import com.talbetec.calc.AlometriaLocal
import kotlin.math.pow

/** Cuantificación de carbono forestal a partir de la biomasa leñosa aérea medida en campo:
 *  por volumen × densidad × factor de expansión (IPCC, 2006), por la alométrica pantropical
 *  de Chave et al. (2014) o por una ecuación alométrica local. La incertidumbre se estima
 *  por Monte Carlo. */
object CarbonoEvaluacion {

    enum class Diseno { PARCELAS, CENSO, ARBOLES }

    enum class MetodoBiomasa(val etiqueta: String) {
        VOLUMEN("Volumen × densidad × factor de expansión (IPCC, 2006)"),
        CHAVE_2014("Alométrica pantropical de Chave et al. (2014)"),
        MIXTO("Chave et al. (2014) en latifoliadas y volumen en coníferas"),
    }

    /** Método con el que se obtuvo la biomasa de un árbol. */
    enum class MetodoUsado { VOLUMEN, CHAVE, LOCAL }

    /** Conversión carbono → CO₂ equivalente (razón de masas molares 44/12). */
    const val CARBONO_A_CO2 = 44.0 / 12.0

    const val SIGMA_CHAVE_2014 = 0.357

    const val DAP_MINIMO_CHAVE_CM = 5.0

    fun evaluar(entrada: Entrada, p: Parametros = Parametros(), conIncertidumbre: Boolean = true): Evaluacion {
        // Species keys are normalised with llave so that lookups by each tree's species match.
        val densidades = p.densidadPorEspecie.entries.associate { (k, v) -> llave(k) to v }
        val calculados = entrada.arboles.map { biomasaDe(it, p, densidades) }
        val validos = calculados.filter { it.biomasaAereaT != null }
        // The !! cannot fail because validos only keeps trees with non-null biomass.
        val biomasaAerea = validos.sumOf { it.biomasaAereaT!! }
        val porUnidad = porUnidad(entrada, calculados, p)
        val subterranea = subterraneaTotal(entrada, biomasaAerea, porUnidad, p)
        val total = biomasaAerea + (subterranea ?: 0.0)
        val carbono = total * p.fraccionDeCarbono
        val porHa = estimacionPorHectarea(entrada, porUnidad, biomasaAerea, total, p)
        val superficieProyecto = superficieDelProyecto(entrada)
        val co2eProyecto = when (entrada.diseno) {
            // Plot designs scale CO₂e per hectare by project area, and the result is null if
            // either value is missing.
            Diseno.PARCELAS -> porHa?.let { e -> superficieProyecto?.let { e.co2eHa * it } }
            Diseno.CENSO, Diseno.ARBOLES -> carbono * CARBONO_A_CO2
        }
        // Árboles calculados con la ecuación local fuera de su rango de DAP o altura.
        val fueraDeRangoLocal = p.ecuacionLocal?.let { e ->
            validos.count {
                // Missing DAP or height counts as 0.0 here, which lies outside any positive range.
                it.metodo == MetodoUsado.LOCAL &&
                    !((it.arbol.dapCm ?: 0.0) in e.dapMinCm..e.dapMaxCm &&
                        (it.arbol.alturaM ?: 0.0) in e.alturaMinM..e.alturaMaxM)
            }
        } ?: 0
        val evaluacion = Evaluacion(
            entrada,
            p,
            calculados,
            validos.size,
            calculados.size - validos.size,
            validos.count { it.metodo == MetodoUsado.CHAVE },
            validos.count { it.metodo == MetodoUsado.VOLUMEN },
            validos.count { it.metodo == MetodoUsado.LOCAL },
            fueraDeRangoLocal,
            validos.count { it.respaldoPorVolumen },
            biomasaAerea,
            subterranea,
            total,
            carbono,
            carbono * CARBONO_A_CO2,
            porEspecie(validos, p, biomasaAerea, total),
            porClase(validos, p, biomasaAerea, total),
            porUnidad,
            porEstrato(entrada, porUnidad),
            porHa,
            superficieProyecto,
            co2eProyecto,
            null,
            validos.count { it.densidadPropia },
            validos.count { it.arbol.grupo == ForestSpeciesGroup.UNKNOWN && !it.densidadPropia },
        )
        // Uncertainty is added afterwards because montecarlo needs the finished evaluation, and it
        // is skipped when no tree is valid.
        return evaluacion.copy(
            incertidumbre = if (validos.isNotEmpty() && conIncertidumbre) montecarlo(evaluacion) else null,
        )
    }

    private fun biomasaDe(a: Arbol, p: Parametros, densidades: Map<String, Double>): ArbolCalculado {
        val propia = densidades[llave(a.especie)]
        // Trees of unknown group take the broadleaf default density.
        val densidad = propia ?: when (a.grupo) {
            ForestSpeciesGroup.CONIFER -> p.densidadConifera
            ForestSpeciesGroup.BROADLEAF, ForestSpeciesGroup.UNKNOWN -> p.densidadLatifoliada
        }
        val porVolumen = a.volumenM3
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?.let { it * densidad * p.factorDeExpansion }
        val porChave = chave2014(densidad, a.dapCm, a.alturaM)

        // La ecuación local, si aplica a la especie y tiene DAP y altura, tiene prioridad.
        p.ecuacionLocal
            ?.takeIf { it.especies.isEmpty() || it.especies.contains(llave(a.especie)) }
            ?.let { e ->
                val d = a.dapCm?.takeIf { it > 0.0 }
                // Height must exceed 1.3 m, the same cut-off that chave2014 applies.
                val h = a.alturaM?.takeIf { it > 1.3 }
                if (d != null && h != null) {
                    // If the local expression yields null, the tree falls through to the Chave or
                    // volume rules below.
                    AlometriaLocal.evaluar(e.expresion, d, h)?.let { b ->
                        return ArbolCalculado(a, e.densidad, propia != null, MetodoUsado.LOCAL, b, false)
                    }
                }
            }

        val quiereChave = when (p.metodoBiomasa) {
            MetodoBiomasa.VOLUMEN -> false
            MetodoBiomasa.CHAVE_2014 -> true
            MetodoBiomasa.MIXTO -> a.grupo != ForestSpeciesGroup.CONIFER
        }
        return when {
            quiereChave && porChave != null ->
                ArbolCalculado(a, densidad, propia != null, MetodoUsado.CHAVE, porChave, false)
            // Chave was wanted but lacks a valid DAP or height, so volume is used and the tree is
            // flagged as a volume fallback.
            quiereChave && porVolumen != null ->
                ArbolCalculado(a, densidad, propia != null, MetodoUsado.VOLUMEN, porVolumen, true)
            !quiereChave && porVolumen != null ->
                ArbolCalculado(a, densidad, propia != null, MetodoUsado.VOLUMEN, porVolumen, false)
            else -> ArbolCalculado(a, densidad, propia != null, null, null, false)
        }
    }

    /** Biomasa aérea en toneladas según Chave et al. (2014); nula sin DAP válido o con altura ≤ 1,3 m. */
    fun chave2014(densidad: Double, dapCm: Double?, alturaM: Double?): Double? {
        val d = dapCm?.takeIf { it.isFinite() && it > 0.0 } ?: return null
        val h = alturaM?.takeIf { it.isFinite() && it > 1.3 } ?: return null
        // Chave's formula 0.0673·(ρ·D²·H)^0.976 gives kilograms, so dividing by 1000 yields
        // tonnes. For example, ρ 0.6, D 30 cm and H 20 m give 10800^0.976 ≈ 8640, which is about
        // 581 kg or 0.581 t.
        return 0.0673 * (densidad * d * d * h).pow(0.976) / 1000.0
    }

    /**
     * Non-positive input returns 0 because a negative base raised to 0.89 would give NaN.
     */
    fun mokany2006(biomasaAereaHa: Double): Double =
        if (biomasaAereaHa <= 0.0) 0.0 else 0.489 * biomasaAereaHa.pow(0.89)
}
