package com.talbetec.data

import java.util.Locale
import java.util.Random

object CarbonoEvaluacion {

    /** Cómo se recogieron los datos. */
    enum class Diseno { PARCELAS, CENSO, ARBOLES }

    /** Método de cálculo de la biomasa aérea. */
    enum class MetodoBiomasa(val etiqueta: String) {
        VOLUMEN("Volumen × densidad × factor de expansión (IPCC, 2006)"),
        CHAVE_2014("Alométrica pantropical de Chave et al. (2014)"),
        MIXTO("Chave et al. (2014) en latifoliadas y volumen en coníferas")
    }

    /** Cómo se calcula la biomasa subterránea. */
    enum class MetodoRaices(val etiqueta: String) {
        NINGUNO("No se estima"),
        RAZON("Razón raíz-vástago declarada"),
        MOKANY_2006("Mokany et al. (2006)")
    }

    /** Por qué ruta se calculó la biomasa de un árbol concreto. */
    enum class MetodoUsado { VOLUMEN, CHAVE, LOCAL }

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
                "La ecuación vale para árboles de ${texto1(e.dapMinCm)} a ${texto1(e.dapMaxCm)} cm de " +
                "DAP y de ${texto1(e.alturaMinM)} a ${texto1(e.alturaMaxM)} m de altura; fuera de ese " +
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
                "La incertidumbre combinada es del ${texto1(it.relativaPct)} %.",
                "Supera el 20 % al nivel de confianza declarado. Reducirla exige, según la " +
                    "fuente que domina, más parcelas, densidades propias o alturas medidas.")
        }

        return avisos
    }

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

    // --------------------------------------------------------------------

    private fun llave(s: String) = s.trim().uppercase(Locale.ROOT)

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, e.g. 0.45 rather
     * than 0,45.
     */
    private fun texto(v: Double) = String.format(Locale.US, "%.2f", v)
    private fun texto1(v: Double) = String.format(Locale.US, "%.1f", v)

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
