package com.talbetec.data

import com.talbetec.calc.AlometriaLocal
import com.talbetec.calc.TStudent
import java.util.Locale
import java.util.Random
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

// CarbonoEvaluacion — estimación de carbono de la evaluación

/** Cuantificación de carbono forestal a partir de la biomasa leñosa aérea medida en campo:
 *  por volumen × densidad × factor de expansión (IPCC, 2006), por la alométrica pantropical
 *  de Chave et al. (2014) o por una ecuación alométrica local. La incertidumbre se estima
 *  por Monte Carlo. */
object CarbonoEvaluacion {

    // ── Tipos de entrada ──────────────────────────────────────────────────

    // Diseño de la evaluación.
    enum class Diseno {
        /**
         * Same as MetodoUsado: declaration order sets ordinal and natural ordering, so add new
         * designs at the end.
         */
        PARCELAS,
        CENSO,
        ARBOLES
    }

    // ── Criterios de especie y método de cálculo ──
    /**
     * Metodología de biomasa a evaluar. Se corre [evaluar] una vez por cada método y
     * se comparan resultados.
     */
    enum class MetodoBiomasa(val etiqueta: String) {
        /** Volumen × densidad × factor de expansión (método IPCC de factores). */
        VOLUMEN("Volumen × densidad × factor de expansión (IPCC, 2006)"),

        /** Ecuación alométrica pantropical de Chave et al. (2014). */
        CHAVE_2014("Alométrica pantropical de Chave et al. (2014)"),

        /** Híbrido según el taxón: latifoliadas por Chave, coníferas por volumen. */
        MIXTO("Chave et al. (2014) en latifoliadas y volumen en coníferas")
    }

    /** Cómo se estima la biomasa de raíces. */
    enum class MetodoRaices(val etiqueta: String) {
        /** No se estima biomasa de raíces. */
        NINGUNO("No se estima"),
        /** Razón raíz-vástago declarada. */
        RAZON("Razón raíz-vástago declarada"),
        /** Función de Mokany et al. (2006). */
        MOKANY_2006("Mokany et al. (2006)")
    }

    /**
     * LOCAL has no counterpart in MetodoBiomasa, and MIXTO has none here, so these two enums
     * cannot be mapped one to one.
     */
    enum class MetodoUsado { VOLUMEN, CHAVE, LOCAL }

    /** Conversión carbono → CO₂ equivalente (razón de masas molares 44/12). */
    const val CARBONO_A_CO2 = 44.0 / 12.0

    const val SIGMA_CHAVE_2014 = 0.357

    const val DAP_MINIMO_CHAVE_CM = 5.0

    /**
     * Units and stratum areas default to empty and project area to null, so a name, a design and a
     * tree list alone build a valid input.
     */
    data class Entrada(
        val nombre: String,
        val diseno: Diseno,
        val arboles: List<Arbol>,
        val unidades: List<Unidad> = emptyList(),
        val superficieEstratoHa: Map<String, Double> = emptyMap(),
        val superficieProyectoHa: Double? = null
    )

    data class Unidad(
        val id: String,
        val nombre: String,
        val estrato: String,
        val superficieHa: Double
    )

    // volumenM3, dapCm and alturaM are all nullable, so every consumer must handle a tree with no
    // measurement at all. Equality covers every field, so two trees with the same species, group
    // and measurements are equal and collapse into one entry in a Set or map key.
    data class Arbol(
        val especie: String,
        val grupo: ForestSpeciesGroup,
        val volumenM3: Double?,
        val dapCm: Double?,
        val alturaM: Double?,
        val unidad: String? = null
    )

    // Nothing here ties metodo to biomasaAereaT: either may be null while the other is set, so
    // readers must check each separately.
    data class ArbolCalculado(
        val arbol: Arbol,
        val densidad: Double,
        val densidadPropia: Boolean,
        val metodo: MetodoUsado?,
        val biomasaAereaT: Double?,
        val respaldoPorVolumen: Boolean
    )

    /**
     * Ecuación local acotada por rango dimensional (DAP y altura). Porta su
     * expresión y su sigma log propios, más su densidad y la fuente de esta.
     * El nivel IPCC es 3 por defecto.
     */
    data class EcuacionLocal(
        val nombre: String,
        val especies: Set<String>,
        val expresion: String,
        val forma: String,
        val sigmaLog: Double,
        val dapMinCm: Double,
        val dapMaxCm: Double,
        val alturaMinM: Double,
        val alturaMaxM: Double,
        val densidad: Double,
        val fuenteDensidad: String,
        val factorExpansion: Double,
        val rmseT: Double,
        val arboles: Int,
        val nivelIpcc: Int = 3
    )

    /** Conjunto de parámetros del cálculo de carbono. */
    data class Parametros(
        val metodoBiomasa: MetodoBiomasa = MetodoBiomasa.MIXTO,
        val metodoRaices: MetodoRaices = MetodoRaices.NINGUNO,
        val densidadConifera: Double = 0.45,
        val densidadLatifoliada: Double = 0.60,
        /** Densidad de la madera por especie. */
        val densidadPorEspecie: Map<String, Double> = emptyMap(),
        /** Procedencia de la densidad de cada especie (especie → cita). */
        val fuenteDensidad: Map<String, String> = emptyMap(),
        /** Factor de expansión de biomasa. */
        val factorDeExpansion: Double = 1.3,
        /** Fracción de carbono de la biomasa seca. */
        val fraccionDeCarbono: Double = CarbonoEngine.FRACCION_DE_CARBONO_IPCC,
        /** Razón raíz-vástago declarada (m_raíz/m_vástago). */
        val razonRaizVastago: Double? = null,
        /** Incertidumbres del cálculo. */
        val incertidumbres: Incertidumbres = Incertidumbres(),
        /** Ecuación local opcional. */
        val ecuacionLocal: EcuacionLocal? = null
    )

    /**
     * Fields ending in Pct are percentages, so 20.0 means 20 %, while confianza is a fraction
     * (0.90) and sigmaChave is not a percentage.
     */
    data class Incertidumbres(
        val densidadGrupoPct: Double = 20.0,
        val densidadPropiaPct: Double = 10.0,
        val factorExpansionPct: Double = 15.0,
        val fraccionCarbonoPct: Double = 4.0,
        val raicesPct: Double = 25.0,
        val sigmaChave: Double = SIGMA_CHAVE_2014,
        val confianza: Double = 0.90,
        val iteraciones: Int = 2000,
        val semilla: Long = 20261018L
    )

    /** Resultado por hectárea; los datos de error pueden faltar (nulos). */
    data class Estimacion(
        val co2eHa: Double,
        val carbonoHa: Double,
        val biomasaHa: Double,
        val errorEstandar: Double?,
        val gradosLibertad: Int?,
        val t: Double?,
        val errorMuestreoPct: Double?,
        val estratificada: Boolean
    )

    data class PorClase(
        val desdeCm: Int,
        val hastaCm: Int,
        val arboles: Int,
        val biomasaAereaT: Double,
        val co2eT: Double
    )

    /**
     * volumenM3 defaults to 0.0, so rows built without a volume still construct and read as zero
     * volume rather than null.
     */
    data class PorEspecie(
        val especie: String,
        val grupo: ForestSpeciesGroup,
        val arboles: Int,
        val densidad: Double,
        val densidadPropia: Boolean,
        val fuenteDensidad: String,    // qué densidad se aplicó
        val arbolesChave: Int,
        val arbolesVolumen: Int,
        val arbolesLocal: Int,
        val biomasaAereaT: Double,
        val carbonoT: Double,
        val co2eT: Double,
        val volumenM3: Double = 0.0
    )

    /**
     * superficieHa, peso and desviacion are nullable and may be absent, while co2eHa is always
     * present.
     */
    data class PorEstrato(
        val estrato: String,
        val unidades: Int,
        val superficieHa: Double?,
        val peso: Double?,
        val co2eHa: Double,
        val desviacion: Double?
    )

    /**
     * Only the below-ground biomass is nullable; the other per-hectare values are always set.
     */
    data class PorUnidad(
        val unidad: Unidad,
        val arboles: Int,
        val biomasaAereaHa: Double,
        val biomasaSubterraneaHa: Double?,
        val carbonoHa: Double,
        val co2eHa: Double
    )

    // Una contribución al error por fuente.
    data class Contribucion(val fuente: String, val desviacionRelativaPct: Double, val partePct: Double)

    /** Resultado de una evaluación de incertidumbre Monte Carlo. */
    data class Incertidumbre(
        val unidad: String,
        val media: Double,
        val desviacion: Double,
        val inferior90: Double,
        val superior90: Double,
        val inferior95: Double,
        val superior95: Double,
        val relativaPct: Double,
        val confianza: Double,
        val conservadora: Double,
        val contribuciones: List<Contribucion>,
        val iteraciones: Int,
        val semilla: Long,
        // Por defecto, el límite superior del intervalo del 90 %.
        val superior: Double = superior90
    )

    data class Evaluacion(
        val entrada: Entrada,
        val parametros: Parametros,
        val arboles: List<ArbolCalculado>,
        val conBiomasa: Int,
        val sinBiomasa: Int,
        val porChave: Int,
        val porVolumen: Int,
        val porLocal: Int,
        val fueraDelDominioLocal: Int,
        val respaldoPorVolumen: Int,
        val biomasaAereaT: Double,
        val biomasaSubterraneaT: Double?,
        val biomasaTotalT: Double,
        val carbonoT: Double,
        val co2eT: Double,
        val porEspecie: List<PorEspecie>,
        val porClase: List<PorClase>,
        val porUnidad: List<PorUnidad>,
        val porEstrato: List<PorEstrato>,
        val porHectarea: Estimacion?,
        val superficieProyectoHa: Double?,
        val co2eProyectoT: Double?,
        val incertidumbre: Incertidumbre?,
        val arbolesConDensidadPropia: Int,
        val arbolesNoReconocidos: Int
    ) {
        fun nivel(): String = when {
            // Must stay first: with no trees carrying biomass, the density check below would pass
            // as 0 >= 0 and report Nivel 2.
            conBiomasa == 0 -> "sin datos"
            // A full Nivel 3 needs the local equation declared IPCC tier 3, and it must cover
            // every tree with biomass. A null equation never matches.
            porLocal > 0 && parametros.ecuacionLocal?.nivelIpcc == 3 &&
                porLocal >= conBiomasa ->
                "Nivel 3 (ecuación alométrica propia del sitio)"
            // Partial Nivel 3 outranks any density level, even when density covers all trees.
            porLocal > 0 && parametros.ecuacionLocal?.nivelIpcc == 3 ->
                "Nivel 3 en $porLocal de $conBiomasa árboles " +
                    "(ecuación alométrica propia del sitio)"
            // Con densidad propia en todos los árboles es Nivel 2; si solo en algunos,
            // sigue siendo Nivel 1.
            arbolesConDensidadPropia >= conBiomasa -> "Nivel 2 (densidad de madera propia de cada especie)"
            arbolesConDensidadPropia > 0 ->
                "Nivel 1 con densidad propia en $arbolesConDensidadPropia de $conBiomasa árboles"
            else -> "Nivel 1 (densidad de madera por defecto del IPCC)"
        }
    }

    /**
     * Dimensionado del muestreo: error actual frente a la meta, parcelas necesarias y
     * reparto por estrato.
     */
    data class PlanDeMuestreo(
        val parcelas: Int,
        val confianza: Double,
        val metaPct: Double,
        val errorActualPct: Double?,
        val coeficienteVariacionPct: Double?,
        val necesarias: Int?,
        val faltan: Int?,
        val porEstrato: List<AsignacionEstrato>,
        val cumple: Boolean
    )

    // Asignación de un estrato: muestras que tiene, las que necesita, su desviación y su peso.
    data class AsignacionEstrato(val estrato: String, val tiene: Int, val necesita: Int, val desviacion: Double, val peso: Double)

    /**
     * Un camino de cálculo y lo que habría devuelto para los mismos árboles.
     */
    data class Alternativa(
        val metodo: String,
        val nivel: String,
        val porVolumen: Int,
        val porChave: Int,
        val porLocal: Int,
        /** Carbono por hectárea de este camino. */
        val co2eHa: Double?,
        val co2eT: Double,
        val diferenciaPct: Double?,
        val elegido: Boolean
    )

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

    // Biomasa de raíces por hectare de una unidad a partir de su biomasa aérea por hectare.
    private fun raicesHa(aereaHa: Double, p: Parametros): Double? = when (p.metodoRaices) {
        MetodoRaices.NINGUNO -> null
        MetodoRaices.RAZON -> {
            val r = p.razonRaizVastago
            // A missing, non-finite or non-positive ratio means no roots are estimated.
            if (r != null && r.isFinite() && r > 0) aereaHa * r else null
        }
        MetodoRaices.MOKANY_2006 -> mokany2006(aereaHa)
    }

    private fun porUnidad(
        entrada: Entrada,
        calculados: List<ArbolCalculado>,
        p: Parametros
    ): List<PorUnidad> {
        if (entrada.diseno == Diseno.ARBOLES) return emptyList()
        val agregados = calculados.filter { it.biomasaAereaT != null }.groupBy { it.arbol.unidad }
        // Units with zero area are skipped to avoid dividing by zero. Units with no valid trees
        // give 0 t/ha.
        return entrada.unidades.filter { it.superficieHa > 0 }.map { u ->
            val suyos = agregados[u.id].orEmpty()
            // This cannot be null because of the filter above.
            val aerea = suyos.sumOf { it.biomasaAereaT!! }
            val aereaHa = aerea / u.superficieHa
            val subterraneaHa = raicesHa(aereaHa, p)
            val carbonoHa = (aereaHa + (subterraneaHa ?: 0.0)) * p.fraccionDeCarbono
            PorUnidad(
                u,
                suyos.size,
                aereaHa,
                subterraneaHa,
                carbonoHa,
                carbonoHa * 3.6666666666666665 // C a CO2e (44/12)
            )
        }
    }

    // Raíces del total del proyecto. Con razón declarada se aplica directo a la aérea total.
    // Con Mokany se agregan por unidad, porque las raíces se calculan unidad a unidad.
    private fun subterraneaTotal(
        entrada: Entrada,
        aerea: Double,
        unidades: List<PorUnidad>,
        p: Parametros
    ): Double? = when (p.metodoRaices) {
        MetodoRaices.NINGUNO -> null
        MetodoRaices.RAZON -> {
            val r = p.razonRaizVastago
            if (r != null && r.isFinite() && r > 0) aerea * r else null
        }
        MetodoRaices.MOKANY_2006 ->
            if (unidades.isEmpty()) null
            else unidades.sumOf { (it.biomasaSubterraneaHa ?: 0.0) * it.unidad.superficieHa }
    }

    // Superficie total del proyecto. Orden de prioridad:
    // 1) parcelas con más de un estrato, todos con área declarada: suma de sus áreas;
    // 2) superficie de proyecto declarada por el usuario;
    // 3) parcelas con un solo estrato de área declarada: su área;
    // 4) censo: suma de las áreas de todos los bloques.
    private fun superficieDelProyecto(entrada: Entrada): Double? {
        val estratos = entrada.unidades.map { it.estrato }.distinct()
        val estratificadoCompleto = estratos.isNotEmpty() &&
            estratos.all { (entrada.superficieEstratoHa[it] ?: 0.0) > 0 }
        // This is deferred so getValue only runs once every stratum is known to have a positive
        // area.
        val sumaEstratos = { estratos.sumOf { entrada.superficieEstratoHa.getValue(it) } }
        val declarada = entrada.superficieProyectoHa
        return when {
            // A full multi-stratum area outranks the declared total, while a single stratum only
            // counts when no total is declared.
            entrada.diseno == Diseno.PARCELAS && estratificadoCompleto && estratos.size > 1 -> sumaEstratos()
            declarada != null && declarada > 0 -> declarada
            entrada.diseno == Diseno.PARCELAS && estratificadoCompleto -> sumaEstratos()
            entrada.diseno == Diseno.CENSO ->
                entrada.unidades.sumOf { it.superficieHa }.takeIf { it > 0 }
            else -> null
        }
    }

    // Pesos de los estratos = su participación en el área del proyecto. Solo se pueden
    // calcular si el proyecto es estratificado y todos los estratos tienen area declarada.
    // Con un solo estrato les toca todo el proyecto: no hay nada que ponderar.
    private fun pesos(entrada: Entrada, unidades: List<PorUnidad>): Map<String, Double>? {
        val estratos = unidades.map { it.unidad.estrato }.distinct()
        // Weights use only the strata of units that have a positive area.
        if (estratos.size < 2) return null
        if (!estratos.all { (entrada.superficieEstratoHa[it] ?: 0.0) > 0 }) return null
        val totalArea = estratos.sumOf { entrada.superficieEstratoHa.getValue(it) }
        return estratos.associateWith { entrada.superficieEstratoHa.getValue(it) / totalArea }
    }

    /** Media, su error estándar y los grados de libertad. */
    private class Resumen(val media: Double, val ee: Double?, val gl: Int?)

    private fun resumir(valores: List<Pair<String, Double>>, pesos: Map<String, Double>?): Resumen {
        /**
         * With no values the mean is 0, not NaN.
         */
        if (valores.isEmpty()) return Resumen(0.0, null, null)

        // Sin pesos de estrato: un solo universo.
        if (pesos == null) {
            val n = valores.size
            val media = valores.sumOf { it.second } / n
            if (n < 2) return Resumen(media, null, null)
            val s2 = valores.sumOf { (it.second - media) * (it.second - media) } / (n - 1)
            // For values 2, 4 and 6, the mean is 4, s² is 4, ee is √(4/3) ≈ 1.15 and gl is 2.
            val ee = sqrt(s2 / n)
            return Resumen(media, ee, n - 1)
        }

        // Muestreo estratificado: cada estrato pesa su fracción del área del proyecto.
        val porEstrato = valores.groupBy({ it.first }, { it.second })
        var media = 0.0
        var varianzaMedia = 0.0 // varianza del valor medio global
        var wilson_num = 0.0 // numerador de Welch-Satterthwaite
        var wilson_den = 0.0 // denominador de Welch-Satterthwaite
        var calculable = true

        for ((estrato, ys) in porEstrato) {
            // A stratum missing from the weights adds nothing to the mean or the variance, but
            // with one unit it still blocks the error.
            val w = pesos[estrato] ?: 0.0
            val n = ys.size
            val m = ys.average()
            media += w * m
            if (n < 2) {
                calculable = false // un estrato con una sola unidad no tiene varianza propia
                continue
            }
            val s2 = ys.sumOf { (it - m) * (it - m) } / (n - 1)
            // This stratum's share of the variance of the weighted mean is w²·s²/n.
            val contribucion = w * w / n * s2
            varianzaMedia += contribucion
            wilson_num += contribucion
            wilson_den += contribucion * contribucion / (n - 1)
        }

        /**
         * A single one-unit stratum drops the standard error and degrees of freedom for the whole
         * project, but the weighted mean is still returned.
         */
        if (!calculable) return Resumen(media, null, null)

        // Fórmula de Welch-Satterthwaite para los grados de libertad efectivos.
        val gl = if (wilson_den > 0) (wilson_num * wilson_num / wilson_den).toInt().coerceAtLeast(1) else null
        return Resumen(media, sqrt(varianzaMedia), gl)
    }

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
                    arboles = items.size,
                    densidad = items.first().densidad,
                    densidadPropia = items.first().densidadPropia,
                    fuenteDensidad = if (items.first().densidadPropia) {
                        // Mostrar la fuente de la densidad declarada por el técnico desde la lista.
                        p.fuenteDensidad.entries.firstOrNull { llave(it.key) == llave(especie) }?.value
                            ?.ifBlank { "declarada por el técnico" } ?: "declarada por el técnico"
                    } else "IPCC (2006), valor por defecto del grupo",
                    arbolesChave = items.count { it.metodo == MetodoUsado.CHAVE },
                    arbolesVolumen = items.count { it.metodo == MetodoUsado.VOLUMEN },
                    arbolesLocal = items.count { it.metodo == MetodoUsado.LOCAL },
                    biomasaAereaT = aereaEsp,
                    carbonoT = carb,
                    co2eT = carb * (11.0 / 3.0),
                    volumenM3 = items.sumOf { it.arbol.volumenM3 ?: 0.0 }
                )
            }.sortedByDescending { it.co2eT }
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
                    desdeCm = desde,
                    hastaCm = desde + 10,
                    arboles = items.size,
                    biomasaAereaT = aereaClase,
                    co2eT = aereaClase * factor * p.fraccionDeCarbono * (11.0 / 3.0)
                )
            }
    }

    // ── Resultado ─────────────────────────────────────────────────────────

    private fun porEstrato(entrada: Entrada, unidades: List<PorUnidad>): List<PorEstrato> {
        if (entrada.diseno != Diseno.PARCELAS || unidades.isEmpty()) {
            return emptyList()
        }
        val w = pesos(entrada, unidades)
        return unidades.groupBy { it.unidad.estrato }.map { (estrato, delEstrato) ->
            val valores = delEstrato.map { it.co2eHa }
            val media = valores.average()
            // A stratum with a single plot has no standard error, because n - 1 would be zero.
            val ee = if (valores.size > 1) {
                sqrt(valores.sumOf { (it - media) * (it - media) } / (valores.size - 1))
            } else {
                null
            }
            PorEstrato(
                estrato = estrato,
                unidades = delEstrato.size,
                superficieHa = entrada.superficieEstratoHa[estrato]?.takeIf { it > 0.0 },
                peso = w?.get(estrato),
                co2eHa = media,
                desviacion = ee,
            )
        }.sortedBy { it.estrato }
    }

    // ── Incertidumbre ─────────────────────────────────────────────────────

    /**
     * nombre holds the readable label of each uncertainty source.
     */
    private enum class Fuente(val nombre: String) {
        MUESTREO("Error de muestreo entre parcelas"),
        DENSIDAD("Densidad de la madera"),
        EXPANSION("Factor de expansión de biomasa"),
        FRACCION("Fracción de carbono"),
        MODELO("Error del modelo alométrico"),
        LOCAL("Error de la ecuación alométrica propia"),
        RAICES("Biomasa subterránea")
    }

    private fun montecarlo(ev: Evaluacion): Incertidumbre? {
        val u = ev.parametros.incertidumbres
        val iteraciones = u.iteraciones.coerceIn(200, 20_000)

        val fuentes = Fuente.values().filter { activa(it, ev) }
        val todas = simular(ev, fuentes.toSet(), iteraciones, u.semilla) ?: return null
        val media = todas.average()
        // A non-positive mean would make every percentage below meaningless or divide by zero.
        if (media <= 0.0) {
            return null
        }
        val desv = sqrt(todas.sumOf { (it - media) * (it - media) } / (todas.size - 1))
        val ordenadas = todas.sorted()
        // With confianza 0.90, alfa is 0.05, so the bounds fall at the 5th and 95th percentiles.
        val alfa = ((1.0 - u.confianza) / 2.0)
        val fronteraInferior = montecarloPercentil(ordenadas, alfa)
        val fronteraSuperior = montecarloPercentil(ordenadas, 1.0 - alfa)

        // Incertidumbre aislada de cada fuente: cuánto varía la masa variando sólo esa fuente.
        // El reparto se hace sobre la suma de esas varianzas aisladas.
        val varianzas = fuentes.associateWith { fuente ->
            val solo = simular(ev, setOf(fuente), (iteraciones / 2).coerceAtLeast(200), u.semilla + fuente.ordinal + 1L)
            if (solo == null) {
                0.0
            } else {
                val mm = solo.average()
                solo.sumOf { (it - mm) * (it - mm) } / (solo.size - 1)
            }
        }
        // Shares are taken over the sum of isolated variances, not the joint variance, so they add
        // up to 100 whenever that sum is positive.
        val totalVarianza = varianzas.values.sum()
        val contribuciones = fuentes.map { fuente ->
            Contribucion(
                fuente = fuente.nombre,
                desviacionRelativaPct = sqrt(varianzas.getValue(fuente)) / media * 100.0,
                partePct = if (totalVarianza > 0.0) varianzas.getValue(fuente) / totalVarianza * 100.0 else 0.0,
            )
        }.sortedByDescending { it.partePct }

        // The fixed 5/95 and 2.5/97.5 percentiles are reported alongside the confianza bounds.
        return Incertidumbre(
            if (usaHectarea(ev)) "t CO2e/ha" else "t CO2e",
            media,
            desv,
            montecarloPercentil(ordenadas, 0.05),
            montecarloPercentil(ordenadas, 0.95),
            montecarloPercentil(ordenadas, 0.025),
            montecarloPercentil(ordenadas, 0.975),
            (fronteraSuperior - fronteraInferior) / 2.0 / media * 100.0,
            u.confianza,
            fronteraInferior,
            contribuciones,
            iteraciones,
            u.semilla,
            fronteraSuperior,
        )
    }

    /** El resultado va por hectárea cuando el diseño es por parcelas y hay unidades. */
    private fun usaHectarea(ev: Evaluacion): Boolean {
        return ev.entrada.diseno == Diseno.PARCELAS && ev.porUnidad.isNotEmpty()
    }

    /** Una fuente participa sólo si en la entrada hay con qué cuantificarla. */
    private fun activa(f: Fuente, ev: Evaluacion): Boolean {
        return when (f) {
            Fuente.MUESTREO -> usaHectarea(ev) && ev.porHectarea?.errorEstandar != null
            Fuente.DENSIDAD -> true
            Fuente.EXPANSION -> ev.porVolumen > 0
            Fuente.FRACCION -> true
            Fuente.MODELO -> ev.porChave > 0
            Fuente.LOCAL -> ev.porLocal > 0
            Fuente.RAICES -> ev.biomasaSubterraneaT != null ||
                (ev.parametros.metodoRaices != MetodoRaices.NINGUNO &&
                    ev.porUnidad.any { it.biomasaSubterraneaHa != null })
        }
    }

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

    // ---- Comparador de metodologías -----------------------------------------------------------

    fun compararMetodos(entrada: Entrada, p: Parametros): List<Alternativa> {
        // Una alternativa por cada método built-in, más una por la ecuación local si el
        // proyecto la tiene: así se ve cuánto se mueve el resultado según el modelo que
        // se use.
        val candidatos = buildList {
            // Each built-in method clears ecuacionLocal, so the project's own equation does not
            // take part in these three results.
            add("Volumen × densidad × factor de expansión (IPCC, 2006)" to
                p.copy(metodoBiomasa = MetodoBiomasa.VOLUMEN, ecuacionLocal = null))
            add("Chave et al. (2014), con respaldo por volumen" to
                p.copy(metodoBiomasa = MetodoBiomasa.CHAVE_2014, ecuacionLocal = null))
            add("Mixto: Chave en latifoliadas y volumen en coníferas" to
                p.copy(metodoBiomasa = MetodoBiomasa.MIXTO, ecuacionLocal = null))
            // The local-equation alternative reuses the received parameters unchanged, so it keeps
            // their metodoBiomasa.
            p.ecuacionLocal?.let { add("Ecuación propia: ${it.nombre}" to p) }
        }

        // La alternativa seleccionada es la que coincide con los parámetros recibidos;
        // si ninguna coincide, la última.
        val base = candidatos.indexOfFirst { (_, q) ->
            q.ecuacionLocal == p.ecuacionLocal && q.metodoBiomasa === p.metodoBiomasa
        }.let { if (it >= 0) it else candidatos.lastIndex }
        val evaluaciones = candidatos.map { (_, q) -> evaluar(entrada, q, false) }
        // The percentage difference is measured against the selected alternative, using CO2e per
        // hectare when there is a per-hectare result and total CO2e otherwise.
        val referencia = evaluaciones[base].let { it.porHectarea?.co2eHa ?: it.co2eT }

        return candidatos.mapIndexedNotNull { i, (nombre, _) ->
            val ev = evaluaciones[i]
            // Un método que no pudo calcular biomasa en ninguna unidad no aparece en la
            // comparación.
            if (ev.conBiomasa == 0) return@mapIndexedNotNull null
            val total = ev.porHectarea?.co2eHa ?: ev.co2eT
            Alternativa(
                nombre,
                ev.nivel(),
                ev.porVolumen,
                ev.porChave,
                ev.porLocal,
                ev.porHectarea?.co2eHa,
                ev.co2eT,
                if (i != base && referencia > 0)
                    (total - referencia) / referencia * 100 else null,
                i == base
            )
        }
    }

    /**
     * Plan de muestreo de la evaluación, con la fórmula del tamaño de muestra:
     *
     *     n = (t × CV / E)²
     *
     * Con los datos reales de las unidades medidas —y, si las parcelas cayeron en
     * estratos distintos, el estimador estratificado—, calcula si la meta de error se
     * cumplió y, de no ser así, cuántas parcelas hacen falta más.
     *
     * Devuelve `null` si el diseño no es por parcelas, hay menos de dos unidades, la meta
     * no es positiva o la media por hectárea no es positiva.
     */
    fun planDeMuestreo(ev: Evaluacion, metaPct: Double = 10.0, confianza: Double = 0.90): PlanDeMuestreo? {
        // Solo aplica a diseños por parcelas con al menos dos unidades.
        if (ev.entrada.diseno != Diseno.PARCELAS || ev.porUnidad.size < 2) return null
        if (metaPct <= 0) return null

        // Media y desviación estándar de CO2e/ha entre unidades; sin media positiva no
        // hay plan.
        val y = ev.porUnidad.map { it.co2eHa }
        val n = y.size
        val media = y.average()
        if (media <= 0) return null
        // This is the sample variance with n − 1. The earlier check guarantees n ≥ 2, so the
        // divisor is never zero.
        val s2 = y.sumOf { (it - media) * (it - media) } / (n - 1)
        val s = sqrt(s2)

        val p = ev.porHectarea
        val e = metaPct / 100.0

        // Estimador estratificado solo si hay más de un estrato y todos tienen peso y
        // desviación.
        val st = ev.porEstrato
        // estratificada can only be true when p is non-null, which is what the p!! below relies
        // on.
        val estratificada = p?.estratificada == true && st.size > 1 &&
            st.all { it.peso != null && it.desviacion != null }

        // Error relativo actual (%) con la t de Student de los grados de libertad de la estimación.
        val eActualPct = p?.let { hh -> hh.errorEstandar?.let { ee -> hh.gradosLibertad?.let { gl ->
            TStudent.valor(gl, confianza) * ee / hh.co2eHa * 100.0
        } } }

        if (estratificada) {
            // Asignación de Neyman: n_h ∝ W_h·s_h, con el tamaño total refinado por punto
            // fijo porque t depende de los grados de libertad; mínimo dos por estrato.
            val sumWS = st.sumOf { it.peso!! * it.desviacion!! }
            val promEst = p!!.co2eHa
            var nTotal = n.toDouble()
            // There are twelve fixed passes and no convergence test; each pass recomputes t from
            // the latest total.
            repeat(12) {
                // With stratification the degrees of freedom are the total minus the number of
                // strata, floored at 1.
                val t = TStudent.valor((nTotal - st.size).toInt().coerceAtLeast(1), confianza)
                // The total never drops below two units per stratum.
                nTotal = (t * sumWS / (e * promEst)).pow(2.0).coerceAtLeast(2.0 * st.size)
            }
            val asig = st.map { x ->
                val n_h = ceil(nTotal * x.peso!! * x.desviacion!! / sumWS).toInt().coerceAtLeast(2)
                AsignacionEstrato(x.estrato, x.unidades, n_h, x.desviacion, x.peso)
            }
            val necesarias = asig.sumOf { it.necesita }
            // Without a standard error or degrees of freedom there is no current error, so the
            // goal counts as not met.
            val cumple = eActualPct?.let { it <= metaPct } ?: false
            return PlanDeMuestreo(n, confianza, metaPct, eActualPct, s / media * 100,
                if (cumple) necesarias.coerceAtMost(n) else necesarias,
                if (cumple) 0 else asig.sumOf { (it.necesita - it.tiene).coerceAtLeast(0) },
                asig, cumple)
        }

        // Muestreo simple: n = (t·CV/E)², iterado porque t depende de los grados de libertad.
        val cv = s / media
        var n0 = n.toDouble()
        repeat(12) {
            val t = TStudent.valor((n0 - 1).toInt().coerceAtLeast(1), confianza)
            // For example, t = 1.7, CV = 30% and E = 10% give (1.7·0.3/0.1)² ≈ 26.01, which rounds
            // up to 27 units.
            n0 = (t * cv / e).pow(2.0).coerceAtLeast(2.0)
        }
        val cumple = eActualPct?.let { it <= metaPct } ?: false
        // Si ya se cumple la meta no se piden más unidades que las medidas.
        val necesarias = ceil(n0).toInt().let { if (cumple) it.coerceAtMost(n) else it }
        // This is never negative, even when fewer units are needed than were measured.
        val anadir = (necesarias - n).coerceAtLeast(0)
        return PlanDeMuestreo(n, confianza, metaPct, eActualPct, cv * 100, necesarias,
            anadir, emptyList(), cumple)
    }

    /**
     * Construye la ecuación local a partir de un resultado ya ajustado y el ajuste elegido,
     * con el dominio medido (DAP y altura), la densidad y el factor de expansión del estudio.
     */
    fun ecuacionDe(r: AlometriaLocal.Resultado, ajuste: AlometriaLocal.Ajuste) = EcuacionLocal(
        r.estudio, r.especies.toSet(), ajuste.expresion, ajuste.forma.expresion, ajuste.sigmaLog,
        r.dapMinCm, r.dapMaxCm, r.alturaMinM, r.alturaMaxM, r.densidad, r.fuenteDensidad,
        r.factorExpansion, ajuste.rmse, r.arboles.size, 3
    )

    /**
     * Construye la ecuación local de una conversión de volumen. Con [usarPotencial] usa la
     * forma potencial ajustada, si la hay; si no, la expresión algebraica de la conversión.
     * La desviación logarítmica combina el error declarado de la ecuación de volumen con el
     * del ajuste potencial.
     */
    fun ecuacionDe(
        c: AlometriaLocal.Conversion,
        nombre: String,
        especies: Set<String>,
        usarPotencial: Boolean,
        /** Error de la ecuación de volumen (%); los valores negativos cuentan como cero. */
        errorDeLaEcuacionPct: Double
    ): EcuacionLocal {
        val pot = if (usarPotencial) c.potencial else null
        // The percentage error becomes a log-scale deviation; for example, 10% gives ln(1.10) ≈
        // 0.0953.
        val sEcuacion = ln(1.0 + errorDeLaEcuacionPct.coerceAtLeast(0.0) / 100.0)
        // Errores independientes en escala logarítmica: se suman en cuadratura.
        val seCalculable = sqrt(sEcuacion * sEcuacion + (pot?.sigmaLog ?: 0.0) * (pot?.sigmaLog ?: 0.0))
        return EcuacionLocal(
            nombre, especies.map { llave(it) }.toSet(),
            pot?.expresion ?: c.algebraica,
            pot?.forma?.expresion ?: AlometriaLocal.Forma.CONVERSION.expresion,
            seCalculable,
            c.dominio.dapMinCm, c.dominio.dapMaxCm,
            c.dominio.alturaMinM, c.dominio.alturaMaxM,
            c.densidad, c.fuenteDensidad,
            c.factorExpansion,
            pot?.rmse ?: 0.0, 0, 2
        )
    }

    /**
     * Builds the warning list in a fixed order: missing biomass, local equation range, volume
     * fallback, Chave limits, density, roots, species, then plot checks and uncertainty. Returns
     * an empty list when nothing applies.
     */
    fun avisosDe(ev: Evaluacion): List<Aviso> {
        val avisos = mutableListOf<Aviso>()
        val p = ev.parametros
        // Trees with and without computed biomass, so the message reads as "n of total".
        val total = ev.conBiomasa + ev.sinBiomasa

        if (ev.sinBiomasa > 0) avisos += Aviso("carbono_sin_biomasa", Gravedad.GRAVE,
            "${ev.sinBiomasa} de $total árboles quedaron sin biomasa calculada.",
            "Les faltan los datos que pide el método elegido (volumen, o diámetro y altura). " +
                "No cuentan como cero: cuentan como no calculados, de modo que el total presentado " +
                "es inferior al real.")

        if (ev.fueraDelDominioLocal > 0) {
            // Relies on out-of-range trees existing only when a local equation is set; the !!
            // throws otherwise.
            val e = p.ecuacionLocal!!
            avisos += Aviso("carbono_local_fuera_de_rango", Gravedad.REVISAR,
                "${ev.fueraDelDominioLocal} árboles quedan fuera del rango de la ecuación propia.",
                "La ecuación vale para árboles de ${textoUnDecimal(e.dapMinCm)} a ${textoUnDecimal(e.dapMaxCm)} cm de " +
                "DAP y de ${textoUnDecimal(e.alturaMinM)} a ${textoUnDecimal(e.alturaMaxM)} m de altura; fuera de ese " +
                "rango extrapola.")
        }

        if (ev.respaldoPorVolumen > 0) avisos += Aviso("carbono_respaldo_volumen",
            Gravedad.REVISAR,
            "${ev.respaldoPorVolumen} árboles se calcularon por volumen en lugar de con Chave " +
                "et al. (2014).",
            "Les faltaba la altura o el diámetro que exige la ecuación alométrica, y se usó la " +
                "ruta de volumen × densidad × factor de expansión. Son dos métodos distintos " +
                "dentro del mismo inventario; para homogeneizarlo deben completarse las alturas.")

        // En una conífera el resultado de Chave es una extrapolación. Se marca solo cuando
        // hubo coníferas tratadas con Chave.
        if (p.metodoBiomasa == MetodoBiomasa.CHAVE_2014) {
            // Only trees that actually went through Chave count; conifers that fell back to volume
            // do not trigger this.
            val hayConifera = ev.arboles.any {
                it.metodo == MetodoUsado.CHAVE && it.arbol.grupo == ForestSpeciesGroup.CONIFER
            }
            if (hayConifera) avisos += Aviso("carbono_chave_coniferas", Gravedad.REVISAR,
                "La ecuación de Chave et al. (2014) se aplicó también a coníferas.",
                "Se ajustó con árboles tropicales, casi todos latifoliados. Para pinos es " +
                    "preferible el método mixto, que calcula las coníferas por volumen.")
        }

        // Por debajo de 5 cm de DAP, Chave se extrapola.
        val chicos = ev.arboles.count {
            // A tree with no DAP counts as 0 here, so it is counted as under 5 cm.
            it.metodo == MetodoUsado.CHAVE && (it.arbol.dapCm ?: 0.0) < 5.0
        }
        if (chicos > 0) avisos += Aviso("carbono_chave_fuera_de_rango", Gravedad.REVISAR,
            "$chicos árboles tienen un DAP inferior a 5 cm.",
            "Quedan por debajo del rango con que se ajustó Chave et al. (2014); su biomasa " +
                "es una extrapolación.")

        // The difference is the number of trees with biomass that lacked their own density.
        if (ev.arbolesConDensidadPropia < ev.conBiomasa) avisos += Aviso(
            "carbono_densidad_por_grupo", Gravedad.REVISAR,
            "${ev.conBiomasa - ev.arbolesConDensidadPropia} árboles usan la densidad de madera " +
                "por defecto de su grupo.",
            "Se aplicó ${texto(p.densidadConifera)} t/m³ a las coníferas y " +
                "${texto(p.densidadLatifoliada)} t/m³ a las latifoliadas (IPCC, 2006). La densidad " +
                "real varía mucho entre especies del mismo grupo; para subir a nivel 2 debe " +
                "declararse la densidad de cada especie con su fuente.")

        if (p.metodoRaices == MetodoRaices.NINGUNO) avisos += Aviso(
            "carbono_sin_raices", Gravedad.REVISAR,
            "No se estimó la biomasa subterránea.",
            "El resultado corresponde solo a la biomasa aérea. Las raíces suelen añadir entre " +
                "un quinto y un tercio más; si el estándar las exige, debe elegirse un método " +
                "(razón raíz-vástago o Mokany et al., 2006).")

        // Mokany opera sobre la biomasa aérea por hectárea; sin superficie no hay hectáreas.
        if (p.metodoRaices == MetodoRaices.MOKANY_2006 && ev.porUnidad.isEmpty()) {
            avisos += Aviso("carbono_mokany_sin_superficie", Gravedad.REVISAR,
                "Mokany et al. (2006) no se pudo aplicar: el inventario no tiene superficie.",
                "La ecuación se aplica a la biomasa aérea por hectárea; sin superficie no hay " +
                    "hectáreas y las raíces quedan fuera.")
        }

        if (ev.arbolesNoReconocidos > 0) avisos += Aviso(
            "carbono_no_reconocidas", Gravedad.REVISAR,
            "${ev.arbolesNoReconocidos} árboles son de especies no reconocidas por el catálogo.",
            "Recibieron la densidad de latifoliada como respaldo; debe comprobarse su código " +
                "de especie.")

        if (ev.entrada.diseno == Diseno.PARCELAS) {
            // Exactly one plot; with zero plots this check stays silent.
            if (ev.porUnidad.size == 1) avisos += Aviso("carbono_una_parcela", Gravedad.GRAVE,
                "Con una sola parcela no hay error de muestreo calculable.",
                "La incertidumbre presentada omite la variación entre parcelas, que suele ser la " +
                    "mayor.")

            val sinVarianza = ev.porEstrato.filter { it.unidades < 2 }.map { it.estrato }
            // A single stratum is left out here, because the one-plot warning above already covers
            // it.
            if (sinVarianza.isNotEmpty() && ev.porEstrato.size > 1) avisos += Aviso(
                "carbono_estrato_una_parcela", Gravedad.REVISAR,
                "Estratos con una sola parcela: ${sinVarianza.joinToString(", ")}.",
                "Sin varianza en esos estratos no puede calcularse el error de muestreo " +
                    "estratificado.")

            // Only the plot design asks for project area; census and tree designs skip it.
            if (ev.superficieProyectoHa == null) avisos += Aviso(
                "carbono_sin_superficie_proyecto", Gravedad.NOTA,
                "No se indicó la superficie del proyecto.",
                "Se presenta el carbono por hectárea; para el total del proyecto debe declararse " +
                    "su superficie o la de cada estrato.")
        }

        ev.incertidumbre?.let {
            // Strictly above 20 %, so exactly 20.0 raises no warning. A null uncertainty skips the
            // check.
            if (it.relativaPct > 20.0) avisos += Aviso(
                "carbono_incertidumbre_alta", Gravedad.REVISAR,
                "La incertidumbre combinada es del ${textoUnDecimal(it.relativaPct)} %.",
                "Supera el 20 % al nivel de confianza declarado. Reducirla exige, según la " +
                    "fuente que domina, más parcelas, densidades propias o alturas medidas.")
        }

        return avisos
    }

    // --------------------------------------------------------------------

    private fun llave(s: String) = s.trim().uppercase(Locale.ROOT)

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, e.g. 0.45 rather
     * than 0,45.
     */
    private fun texto(v: Double) = String.format(Locale.US, "%.2f", v)
    private fun textoUnDecimal(v: Double) = String.format(Locale.US, "%.1f", v)

    /**
     * Expects a non-empty list sorted ascending. Takes the nearest lower rank without
     * interpolation, e.g. 1000 values and q = 0.975 give index floor(999 × 0.975) = 974. On an
     * empty list the clamp range is 0..-1, and coerceIn throws.
     */
    private fun montecarloPercentil(ordenadas: List<Double>, q: Double): Double =
        ordenadas[((ordenadas.size - 1) * q).toInt().coerceIn(0, ordenadas.size - 1)]

    /**
     * A multiplicative factor around 1 with spread cv. It is floored at 0.05 so a draw can never
     * zero out or flip the sign of a quantity. For example, cv 0.3 and a draw of -4 give -0.2,
     * which becomes 0.05.
     */
    private fun simularNormal(rnd: Random, cv: Double): Double =
        (1.0 + cv * rnd.nextGaussian()).coerceAtLeast(0.05)

}
