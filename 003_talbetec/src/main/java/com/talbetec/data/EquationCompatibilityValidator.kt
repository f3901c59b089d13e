package com.talbetec.data

import com.talbetec.calc.CensoEngine
import java.util.Locale

/**
 * Filtro de compatibilidad de las ecuaciones de volumen.
 *
 * La regla central del sistema es *conservadora*: ante la duda **no calcular**. Una
 * ecuación mal elegida produce un volumen plausible pero equivocado, que es el peor
 * error posible porque no se nota en el campo.
 *
 *   · La app mide hoy el subconjunto {D, H}. Las ecuaciones que necesitan otras
 *     variables (HC, DB, F, AGE) solo se evalúan si el usuario aporta su valor.
 *   · Aunque solo usen D y H, muchas vienen acotadas a un clon, a un rango de edad o
 *     a una finca concreta. Eso se avisa.
 *
 * [validar] bloquea lo incalculable (fórmula no verificable o variables sin aportar) y
 * devuelve como advertencias el resto de restricciones de la ecuación.
 */
object EquationCompatibilityValidator {

    /** Variables que la app mide hoy en campo. */
    val VARIABLES_SOPORTADAS = setOf("D", "H")

    /**
     * Variables que el operario NO mide en campo. No se piden inventadas: el valor lo
     * aporta el usuario al calcular o la ecuación no aplica.
     */
    val VARIABLES_PREVISTAS = setOf("HC", "DB", "F", "AGE")

    /** Resultado de [validar]. */
    data class Resultado(
        val aplicable: Boolean,
        val bloqueos: List<String>,
        val advertencias: List<String>,
        /** Variables que el motor pide y la app no mide: faltan por aportar. */
        val variablesPorAportar: List<String> = emptyList(),
    )

    /**
     * Contexto del rodal al momento de calcular. Todo opcional: lo que falta no bloquea,
     * se avisa y el usuario decide.
     */
    data class Contexto(
        val dapCm: Double? = null,
        val alturaM: Double? = null,
        val edadAnios: Double? = null,
        /** true/false si está fijado; null si el usuario no lo dijo. */
        val esClonal: Boolean? = null,
        val clon: String? = null,
        val pais: String? = null,
        /** HC, DB y otras variables que el usuario aportó manualmente al calcular. */
        val variablesAportadas: Map<String, Double> = emptyMap(),
    )

    fun validar(eq: RegionalEquation, ctx: Contexto = Contexto()): Resultado {
        val bloqueos = mutableListOf<String>()
        val avisos = mutableListOf<String>()

        // 1. Integridad bibliográfica: sin fórmula verificable no hay cálculo.
        if (eq.verificationStatus == "conflict") {
            bloqueos += "La notación de la publicación es ambigua y no hay una fórmula " +
                "verificable. Se conserva la ficha para documentar la fuente."
        }

        // 2. Variables no medidas: se PIDEN al usuario antes de calcular.
        val aportadas = ctx.variablesAportadas.keys.map { it.uppercase() }.toSet()
        // Names are compared uppercased, so an equation listing "hc" matches a supplied "HC".
        // distinct() asks for a repeated variable once. For example, [D, H, hc, DB] with {"HC"}
        // supplied leaves [DB].
        val porAportar = eq.variables
            .map { it.uppercase() }
            .filterNot { it in VARIABLES_SOPORTADAS }
            .filterNot { it in aportadas }
            .distinct()
        // The note about supplied values is added only when nothing is missing, so the blocking
        // message and that note never appear together.
        if (porAportar.isNotEmpty()) {
            bloqueos += "Indica el valor de ${porAportar.joinToString(", ") { eq.etiquetaVariable(it) }} " +
                "para poder calcular con esta ecuación."
        } else if (eq.variables.any { it.uppercase() !in VARIABLES_SOPORTADAS }) {
            avisos += "Se calculará con los valores que indicaste para " +
                "${eq.variables.filter { it.uppercase() !in VARIABLES_SOPORTADAS }.joinToString(", ")}. " +
                "Compruébalos: el resultado depende de ellos tanto como del DAP."
        }

        // 3. Clonalidad.
        if (eq.requirements.any { it.contains("clonalMaterial", true) }) {
            // An unstated clonality (null) warns instead of blocking, in line with Contexto being
            // fully optional.
            when (ctx.esClonal) {
                true -> Unit
                false -> avisos += "Calibrada solo para material clonal; en rodales de semilla no aplica."
                null -> avisos += "Confirma que el material es clonal: fuera de clones no aplica."
            }
        }

        // 4. Clon específico.
        if (!eq.clone.isNullOrBlank()) {
            val clon = ctx.clon
            // The clone match ignores case, and a matching clone adds no warning.
            when {
                clon.isNullOrBlank() ->
                    avisos += "Calibrada para el clon ${eq.clone}. Confirma que es el clon de tu rodal."
                !clon.equals(eq.clone, true) ->
                    avisos += "Calibrada para el clon ${eq.clone}, no para ${ctx.clon}. El volumen puede desviarse."
            }
        }

        // 5. Restricción de finca o año.
        if (eq.requirements.any { it.contains("plantingYear", true) || it.contains("farm", true) }) {
            avisos += "Aplica solo a un año de plantación o finca concretos (${eq.requirements.joinToString("; ")}). Verifícalo antes de usarla."
        }

        // 6. Dominio de calibración del árbol bajo evaluación.
        ctx.dapCm?.let { dap ->
            eq.dbhRangeCm?.let { rango ->
                if (!rango.contains(dap)) avisos += "DAP ${fmt(dap)} cm fuera del rango de calibración (${fmtRango(rango)} cm)."
            }
        }
        // Like the DAP check, each range check runs only when both the tree value and the
        // equation's range are present. A missing value adds no warning.
        ctx.alturaM?.let { h ->
            eq.heightRangeM?.let { rango ->
                if (!rango.contains(h)) avisos += "Altura ${fmt(h)} m fuera del rango de calibración (${fmtRango(rango)} m)."
            }
        }
        ctx.edadAnios?.let { e ->
            eq.ageRangeYears?.let { rango ->
                if (!rango.contains(e)) avisos += "Edad ${fmt(e)} años fuera del rango de calibración (${fmtRango(rango)} años)."
            }
        }

        // 7. Rasgos de interpretación.
        if (eq.volumeType == "merchantable") {
            avisos += "${eq.etiquetaVolumen()}. No es el volumen total: los totales del inventario cambian de significado."
        }
        if (eq.bark == "not_reported") {
            avisos += "La fuente no informa si el volumen es con o sin corteza."
        }
        // A null biasCorrectionReported counts as not reported.
        if (eq.esLogaritmica && eq.biasCorrectionReported != true) {
            avisos += "Modelo logarítmico y la fuente no informa corrección de sesgo; puede subestimar el volumen."
        }
        if (eq.status == "historical") {
            avisos += "Publicación institucional o histórica: no es una norma de adopción oficial."
        }
        // The country match ignores case.
        ctx.pais?.let { pais ->
            if (!eq.country.equals(pais, true)) avisos += "Calibrada en ${eq.country}, no en $pais."
        }
        if (eq.limitations.isNotBlank()) {
            avisos += eq.limitations
        }

        // aplicable depends only on bloqueos, so warnings never make an equation inapplicable.
        // variablesPorAportar repeats the porAportar computation.
        return Resultado(
            aplicable = bloqueos.isEmpty(),
            bloqueos = bloqueos,
            advertencias = avisos,
            variablesPorAportar = eq.variables
                .map { it.uppercase() }
                .filterNot { it in VARIABLES_SOPORTADAS }
                .filterNot { it in aportadas }
                .distinct(),
        )
    }

    /**
     * Evalúa la ecuación sobre D(cm) y H(m), tomando HC/DB/F/AGE de
     * [variablesAportadas]. Null si la fórmula está en conflicto, si falta alguna
     * variable por aportar o si no da un valor finito.
     */
    fun evaluar(
        eq: RegionalEquation,
        dapCm: Double,
        alturaM: Double,
        variablesAportadas: Map<String, Double> = emptyMap(),
    ): Double? {
        if (eq.verificationStatus == "conflict") return null
        val faltan = eq.variables
            .map { it.uppercase() }
            .filterNot { it in VARIABLES_SOPORTADAS }
            .filterNot { it in variablesAportadas.keys.map(String::uppercase) }
        if (faltan.isNotEmpty()) return null
        // With no supplied variables, exceptions and non-finite values become null. With supplied
        // variables, evalFormulaConVariables' result is returned as it comes.
        return if (variablesAportadas.isEmpty()) {
            runCatching { CensoEngine.evalFormula(eq.belleNoFormula, dapCm, alturaM) }
                .getOrNull()?.takeIf { it.isFinite() }
        } else {
            CensoEngine.evalFormulaConVariables(eq.belleNoFormula, dapCm, alturaM, variablesAportadas)
        }
    }

    /**
     * Verifica una ecuación contra su caso de prueba publicado: comprueba que la fórmula
     * en texto y el código que la calcula dicen lo mismo.
     */
    fun correrTestCase(eq: RegionalEquation): ResultadoPrueba {
        // Every early exit reports ok = false and carries the reason in detalle.
        val esperado = eq.testExpectedM3
            ?: return ResultadoPrueba(eq.id, ok = false, esperado = null, obtenido = null, detalle = "sin testCase")
        val d = eq.testInputs["D"] ?: return ResultadoPrueba(
            eq.id, ok = false, esperado = esperado, obtenido = null, detalle = "el testCase no trae D",
        )
        // A test case without H is evaluated with H = 0.0, so D-only equations can still be
        // checked.
        val h = eq.testInputs["H"] ?: 0.0
        // Una ecuación que pide variables que la app no resuelve no es evaluable de forma honesta.
        if (eq.variables.any { it !in VARIABLES_SOPORTADAS }) {
            return ResultadoPrueba(
                eq.id, ok = false, esperado = esperado, obtenido = null,
                detalle = "usa variables no soportadas: ${eq.variables}",
            )
        }
        // getOrElse returns from correrTestCase itself, so an exception from the engine ends the
        // test with its message as detalle and never reaches the tolerance check.
        val obtenido = runCatching { CensoEngine.evalFormula(eq.belleNoFormula, d, h) }
            .getOrElse { return ResultadoPrueba(eq.id, false, esperado, null, it.message ?: "ecuacion no evaluable") }
        // NaN or infinite results fail, and the tolerance bound is inclusive. For example,
        // expected 0.500, obtained 0.503 and tolerance 0.005 give a pass.
        val ok = obtenido.isFinite() && kotlin.math.abs(obtenido - esperado) <= eq.testToleranceM3
        return ResultadoPrueba(eq.id, ok, esperado, obtenido, detalle = if (ok) "ok" else "diferencia ${obtenido - esperado}")
    }

    data class ResultadoPrueba(
        val id: String,
        val ok: Boolean,
        val esperado: Double?,
        val obtenido: Double?,
        val detalle: String,
    )

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, with one decimal,
     * so 12.34 gives "12.3".
     */
    private fun fmt(v: Double) = String.format(Locale.US, "%.1f", v)

    /**
     * An infinite bound prints as "–", so a range from 10 to infinity shows "10.0 a –".
     */
    private fun fmtRango(r: ClosedRange<Double>): String {
        val a = if (r.start.isInfinite()) "–" else fmt(r.start)
        val b = if (r.endInclusive.isInfinite()) "–" else fmt(r.endInclusive)
        return "$a a $b"
    }
}
