package com.talbetec.calc

import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.ForestSpeciesGroup
import com.talbetec.data.SpeciesTaxonomyClassifier
import com.talbetec.data.TreeFieldOptions
import java.util.Locale

/**
 * El Censo calculado con lo que se mide en el inventario: la altura en campo y las clases del
 * Libro de Campo, con una ecuacion por especie y bandas de dap de 0,1 cm de paso.
 *
 * Todo son funciones sin estado sobre [CensoEngine].
 */
object CensoInventarioEngine {

    /** Paso entre las bandas de dap, en cm. */
    const val PASO_DAP_CM = 0.1

    /** Pares dap-altura que necesita un rodal para ajustar su propia curva. */
    const val MINIMO_PARA_CURVA_PROPIA = 5

    // ─── Especies ───────────────────────────────────────────────────────────────────────────────

    /**
     * Como se encontro la ecuacion de una especie: por la especie misma o por la clasificacion
     * taxonomica, que se muestra siempre y se avisa en las especies de respaldo.
     */
    enum class Origen {
        /** La ecuacion es de la especie en concreto. */
        ESPECIE_PROPIA,

        /** La taxonomia la pone entre las coniferas. */
        CONIFERA,

        /** La taxonomia la pone entre las latifoliadas. */
        LATIFOLIADA,

        /** La taxonomia no la reconoce: latifoliada de respaldo, y avisado. */
        NO_RECONOCIDA,
    }

    data class Resuelta(val especie: CensoEngine.Especie, val origen: Origen) {

        /** Si no se le aplico su ecuacion propia, que es lo que hay que avisar. */
        val esRespaldo get() = origen != Origen.ESPECIE_PROPIA

        /** Como se resolvio, para pintarlo donde se ve el arbol. */
        val comoSeResolvio: String
            get() = when (origen) {
                Origen.ESPECIE_PROPIA -> "ecuacion propia de la especie"
                Origen.CONIFERA -> "conifera por taxonomia: ecuacion de pino"
                Origen.LATIFOLIADA -> "latifoliada por taxonomia: cilindrica de factor 0,5"
                Origen.NO_RECONOCIDA -> "NO RECONOCIDA: latifoliada de respaldo"
            }

        /** El aviso que se muestra cuando no se le aplico su ecuacion propia, o null. */
        val advertencia: String?
            get() = when (origen) {
                Origen.ESPECIE_PROPIA -> null
                Origen.CONIFERA -> "No tiene ecuacion propia; se le aplico la de pino porque la taxonomia del catalogo la clasifica como conifera."
                Origen.LATIFOLIADA -> "No tiene ecuacion propia; se le aplico la cilindrica con factor de forma 0,5, que es el tratamiento estandar del grupo de latifoliadas."
                Origen.NO_RECONOCIDA -> "Esta especie no se reconocio. Se le aplico la latifoliada de respaldo: el volumen sale, pero es una aproximacion y no el de esa especie."
            }
    }

    /**
     * La clave de especie del POA: el nombre en mayusculas y sin espacios a los lados, con los pinos
     * conocidos llevados a su clave. Un nombre vacio cuenta como PINUOO.
     */
    fun claveEspeciePoa(nombre: String): String {
        val n = nombre.uppercase().trim()
        return when {
            // The first matching branch wins, so the order matters. For example " poo " and "Pinus
            // oocarpa" both give PINUOO, and " pca " gives PINUCA. The trim comes after the
            // uppercase, so surrounding spaces never block an exact match.
            n.isBlank() || n == "POO" || n.startsWith("PINUOO") || n.startsWith("PINUOC") ||
                n.contains("OOCARPA") -> "PINUOO"
            n == "PCA" || n.startsWith("PINUCA") || n.contains("CARIBAEA") -> "PINUCA"
            n == "PMA" || n.startsWith("PINUMA") || n.contains("MAXIMINOI") -> "PINUMA"
            n == "PTE" || n.startsWith("PINUTEC") || n.contains("TECUNUMANII") -> "PINUTEC"
            n.startsWith("PINUAY") || n.contains("AYACAHUITE") -> "PINUAY"
            n.startsWith("PINUHAR") || n.contains("HARTWEGII") -> "PINUHAR"
            n.startsWith("PINUPS") || n.contains("PSEUDOSTROBUS") -> "PINUPS"
            else -> n
        }
    }

    /**
     * La ecuacion de cada especie. PINUCA y PINUOO tienen ecuacion propia; el resto se resuelve por
     * la taxonomia del catalogo: pino para las coniferas y la latifoliada generica para las demas.
     */
    fun resolver(nombre: String): Resuelta {
        val clave = claveEspeciePoa(nombre)
        // PINUCA is evaluated with the PINUCH equation.
        if (clave == "PINUCA") {
            return Resuelta(CensoEngine.PINUCH, Origen.ESPECIE_PROPIA)
        }
        // Un nombre vacio tambien da PINUOO; ese caso lo decide la taxonomia abajo.
        if (clave == "PINUOO" && nombre.isNotBlank()) {
            return Resuelta(CensoEngine.PINUOO, Origen.ESPECIE_PROPIA)
        }
        // Everything that is not PINUCA or a non-blank PINUOO is classified from the raw text plus
        // its catalog name.
        return when (SpeciesTaxonomyClassifier.classify(nombre, CommercialSpeciesCatalog.nombreDe(nombre))) {
            ForestSpeciesGroup.CONIFER -> Resuelta(CensoEngine.PINUOO, Origen.CONIFERA)
            ForestSpeciesGroup.BROADLEAF -> Resuelta(CensoEngine.LATIFOLIADA_GENERICA, Origen.LATIFOLIADA)
            ForestSpeciesGroup.UNKNOWN ->
                if (nombre.isBlank()) Resuelta(CensoEngine.PINUOO, Origen.ESPECIE_PROPIA)
                else Resuelta(CensoEngine.LATIFOLIADA_GENERICA, Origen.NO_RECONOCIDA)
        }
    }

    /** Solo la ecuacion, para el caso en que no importe el origen. */
    fun especieDe(nombre: String): CensoEngine.Especie = resolver(nombre).especie

    /**
     * Las ramas con que hay que evaluar la ecuacion, en orden: dos, partidas por el limite de dap,
     * si la especie trae segundo modelo; si no, una sola sin condicion.
     */
    fun ramasDe(especie: CensoEngine.Especie): List<Pair<String, String>> =
        if (especie.modelo2.isNotBlank())
            listOf(
                "si D <= %.1f cm".format(especie.limDap) to especie.modelo1,
                "si D > %.1f cm".format(especie.limDap) to especie.modelo2,
            )
        else listOf("" to especie.modelo1)

    /** Lo mismo en una linea, para verlo en la ficha. */
    fun formulaVisible(especie: CensoEngine.Especie): String =
        ramasDe(especie).joinToString("   ") { (cond, formula) ->
            if (cond.isBlank()) formula else "$formula  ($cond)"
        }

    /** La clase comercial: la anotada en campo, y si falta, la que corresponde al dap. */
    fun claseComercial(claseCapturada: Int?, dap: Double): Int =
        claseCapturada?.takeIf { it in 1..3 } ?: TreeFieldOptions.claseSegunDap(dap)

    // ─── Bandas de diametro ─────────────────────────────────────────────────────────────────────

    /** Las cinco bandas del Censo, con sus limites escritos a una decima. */
    fun bandasDeDap(r1: Double, r4: Double): List<BandaDap> {
        // Bands 1 and 3 are each one step wide. For example, r1 = 23.9 gives a media of 24.0, and
        // r4 = 30.0 gives a meta of 29.9.
        val media = r1 + PASO_DAP_CM
        val meta = r4 - PASO_DAP_CM
        return listOf(
            BandaDap(0, "DAP <= ${formatoDap(r1)}"),
            BandaDap(1, "${formatoDap(r1)} < DAP <= ${formatoDap(media)}"),
            BandaDap(2, "${formatoDap(media)} < DAP <= ${formatoDap(meta)}"),
            BandaDap(3, "${formatoDap(meta)} < DAP <= ${formatoDap(r4)}"),
            BandaDap(4, "DAP > ${formatoDap(r4)}"),
        )
    }

    /** En que banda cae un dap, con los mismos limites de [bandasDeDap]. */
    fun bandaDeDap(dap: Double, r1: Double, r4: Double): Int =
        when {
            // The upper edges are inclusive, the same as the labels. With r1 = 23.9 and r4 = 30.0:
            // 23.9 gives band 0, 24.0 gives 1, 29.9 gives 2, 30.0 gives 3, and 30.1 gives 4. If r4
            // is less than two steps above r1, band 2 is never reached.
            dap <= r1 -> 0
            dap <= r1 + PASO_DAP_CM -> 1
            dap <= r4 - PASO_DAP_CM -> 2
            dap <= r4 -> 3
            else -> 4
        }

    /**
     * Locale.US keeps the decimal point whatever the device locale is.
     */
    private fun formatoDap(v: Double) = "%.1f".format(Locale.US, v)

    /** Si un arbol aporta su par dap-altura a la curva: con dap, al menos 1,3 m de altura y no de clase 2. */
    fun sirveParaLaCurva(dap: Double?, altura: Double?, clase: Int?): Boolean =
        (dap ?: 0.0) > 0.0 && (altura ?: 0.0) >= 1.3 && clase != 2

    data class Arbol(
        val dapCm: Double,
        val alturaCapturadaM: Double,
        /** El texto de especie que se anoto en campo. */
        val especie: String,
        val claseCapturada: Int?,
        val defectoPct: Double?,
    )

    /** Motivos por los que un arbol queda fuera del calculo. */
    enum class Exclusion { SIN_DIAMETRO, SIN_ALTURA, VOLUMEN_NO_POSITIVO }

    /** Lo que sale de un arbol. */
    data class Calculado(
        val alturaM: Double,
        val alturaMedida: Boolean,
        val clase: Int,
        val volumenTotalM3: Double,
        val volumenNetoM3: Double,
        val porcentajeFueraClaseII: Double,
        val areaBasalM2: Double,
    )

    // ─── Calculo por arbol ──────────────────────────────────────────────────────────────────────

    /**
     * Un arbol del Libro de Campo. La altura sale de [CensoEngine.alturaInventarioCon] con la altura
     * de campo y la [curva] del rodal.
     *
     * Cada motivo de no calcular se entrega a [motivo].
     *
     * Si [formulaUnica] viene, el arbol se evalua con esa formula y nada mas; si no, con la ecuacion
     * de su especie.
     */
    fun calcular(
        arbol: Arbol,
        curva: (Double) -> Double?,
        r1: Double = 23.9,
        r4: Double = 30.0,
        formulaUnica: String? = null,
        motivo: (Exclusion) -> Unit = {},
    ): Calculado? {
        val dap = arbol.dapCm
        // NaN needs its own test, because `dap <= 0.0` is false for NaN.
        if (dap.isInfinite() || dap.isNaN() || dap <= 0.0) {
            motivo(Exclusion.SIN_DIAMETRO)
            return null
        }
        val clase = claseComercial(arbol.claseCapturada, dap)
        // The class is settled first because the height derivation takes it as an input.
        val altura = CensoEngine.alturaInventarioCon(dap, clase, arbol.alturaCapturadaM) { curva(it) ?: Double.NaN }
        if (altura == null) {
            motivo(Exclusion.SIN_ALTURA)
            return null
        }
        // A blank or whitespace-only single formula counts as absent, so the tree falls back to
        // its species equation.
        val formula = formulaUnica?.trim()?.takeIf { it.isNotBlank() }
        val volumenTotal = if (formula != null) {
            // A formula that throws becomes null and is reported as VOLUMEN_NO_POSITIVO rather
            // than propagating.
            runCatching { CensoEngine.evalFormulaEstricta(formula, dap, altura) }.getOrNull()
        } else {
            CensoEngine.volumenTotalOrNull(dap, altura, especieDe(arbol.especie))
        }
        if (volumenTotal == null || volumenTotal.isInfinite() || volumenTotal.isNaN() || volumenTotal <= 0.0) {
            motivo(Exclusion.VOLUMEN_NO_POSITIVO)
            return null
        }
        // The net volume is computed from this processed total, not from the raw volume.
        val total = CensoEngine.r4(volumenTotal)
        // The share outside class II applies only to class 2; every other class loses nothing
        // here.
        val pct = if (clase == 2) CensoEngine.porcentajeClaseII(altura, arbol.alturaCapturadaM) else 0.0
        // A class 2 tree never counts as measured, even when a field height was captured. As an
        // example of the basal area, a 30 cm dap gives 0.7854 × 0.3 × 0.3 ≈ 0.0707 m².
        return Calculado(
            alturaM = altura,
            alturaMedida = arbol.alturaCapturadaM > 0.0 && clase != 2,
            clase = clase,
            volumenTotalM3 = total,
            volumenNetoM3 = CensoEngine.r4(volumenNetoIndividual(total, arbol.defectoPct, pct)),
            porcentajeFueraClaseII = pct,
            // pi/4 * D^2, con el dap pasado a metros
            areaBasalM2 = 0.7853981633974483 * (dap / 100.0) * (dap / 100.0),
        )
    }

    /** Volumen util de un solo arbol, descontando su defecto y lo que queda fuera de la clase II. */
    fun volumenNetoIndividual(volTotal: Double, defectoCapturado: Double?, porClaseII: Double): Double {
        // A missing defect counts as 0. Both percentages are clamped to 0–100, so the result stays
        // between 0 and volTotal.
        val defecto = (defectoCapturado ?: 0.0).coerceIn(0.0, 100.0)
        val porClaseIICoerced = porClaseII.coerceIn(0.0, 100.0)
        // The discounts multiply rather than add. For example, 1.0 m³ with 20 % outside class II
        // and 10 % defect gives 1.0 × 0.8 × 0.9 = 0.72, not 0.70.
        return volTotal * (1.0 - porClaseIICoerced / 100.0) * (1.0 - defecto / 100.0)
    }

    // ─── Curva de altura del rodal ──────────────────────────────────────────────────────────────

    /**
     * La curva de un rodal: propia si tiene alturas suficientes y el ajuste sale; si no, la [comun]
     * corrida en promedio hacia las alturas medidas del rodal, o tal cual si no hay ninguna.
     */
    fun curvaDeRodal(
        paresDelRodal: List<Pair<Double, Double>>,
        comun: CensoEngine.ModeloAjustado?,
    ): CurvaDeRodal? {
        // With five or more pairs the stand tries its own fit. If the fit fails, it falls back to
        // the common curve below.
        if (paresDelRodal.size >= MINIMO_PARA_CURVA_PROPIA) {
            curvaDelRodal(paresDelRodal)?.let {
                return CurvaDeRodal(it.numero, it.a, it.b, it.c, 0.0, OrigenCurva.PROPIA, paresDelRodal.size)
            }
        }
        if (comun == null) return null
        // With no pairs, the common curve is used unshifted.
        if (paresDelRodal.isEmpty()) {
            return CurvaDeRodal(comun.numero, comun.a, comun.b, comun.c, 0.0, OrigenCurva.COMUN, 0)
        }
        var suma = 0.0
        var n = 0
        for ((d, h) in paresDelRodal) {
            val p = CensoEngine.alturaHD(comun.numero, d, comun.a, comun.b, comun.c)
            // Pairs where the common curve gives a non-finite height are left out of the mean. The
            // offset is the mean residual. For example, heights of 20 and 22 m predicted as 19 and
            // 20 m give +1.5 m.
            if (p.isFinite()) {
                suma += h - p
                n++
            }
        }
        // If every prediction was non-finite, the curve is reported as COMUN with 0 heights, even
        // though pairs existed.
        if (n == 0) {
            return CurvaDeRodal(comun.numero, comun.a, comun.b, comun.c, 0.0, OrigenCurva.COMUN, 0)
        }
        return CurvaDeRodal(comun.numero, comun.a, comun.b, comun.c, suma / n, OrigenCurva.CALIBRADA, n)
    }

    /** El mejor modelo ajustado con los pares dap-altura, o null si son pocos o el ajuste falla. */
    fun curvaDelRodal(pares: List<Pair<Double, Double>>): CensoEngine.ModeloAjustado? {
        // Fewer than three pairs cannot be fitted. Through curvaDeRodal this is never reached
        // below five.
        if (pares.size < 3) return null
        val dap = pares.map { it.first }.toDoubleArray()
        val alt = pares.map { it.second }.toDoubleArray()
        // A fitting exception or an empty model list both mean no curve.
        val modelos = runCatching { CensoEngine.ajustarModelos(dap, alt) }.getOrNull() ?: return null
        if (modelos.isEmpty()) return null
        return runCatching { CensoEngine.mejorModelo(modelos) }.getOrNull()
    }

    /** La curva altura-diametro de un rodal. */
    data class CurvaDeRodal(
        /** Numero del modelo de altura. */
        val modelo: Int,
        val a: Double,
        val b: Double,
        val c: Double,
        /** Lo que hay que sumarle a la curva para que pase por las alturas que si se midieron. */
        val ajusteM: Double,
        val origen: OrigenCurva,
        /** De cuantas alturas reales salio, para decirlo junto al resultado. */
        val alturasUsadas: Int,
    ) {
        /** Altura estimada para un dap de este rodal; sin ajuste si la curva no da un numero finito. */
        fun altura(dap: Double): Double {
            val h = CensoEngine.alturaHD(modelo, dap, a, b, c)
            // The offset is added only to a finite height, so NaN or infinity is passed through as
            // is.
            return if (h.isFinite()) h + ajusteM else h
        }

        /** Como se obtuvo, en palabras. */
        val comoSeObtuvo: String
            get() = when (origen) {
                OrigenCurva.PROPIA -> "ajustada con las $alturasUsadas alturas del rodal"
                OrigenCurva.CALIBRADA ->
                    "la comun del inventario, subida %+.2f m con las %d alturas del rodal".format(ajusteM, alturasUsadas)
                OrigenCurva.COMUN -> "la comun del inventario; este rodal no tiene alturas medidas"
            }
    }

    /** De donde salio la curva de un rodal. */
    enum class OrigenCurva {
        /** Se ajusto con las alturas del rodal. */
        PROPIA,
        /** Se tomo la comun y se le acomodo el nivel con las alturas del rodal. */
        CALIBRADA,
        /** El rodal no tiene alturas; se usa la comun del inventario como venga. */
        COMUN,
    }

    /** Una de las cinco bandas de diametro del Censo, con su texto. */
    data class BandaDap(val indice: Int, val etiqueta: String)
}
