/*
 * Builds the carbon report into a Resultados view from one AjustesDeCarbono.Calculo. pintar clears
 * the view, then takes one of two paths. When no tree has calculable biomass it writes a single
 * message, any warnings and the assumptions table. Otherwise it runs the section writers in a
 * fixed order: headline figures, warnings, method, Monte Carlo uncertainty, sampling plan, method
 * comparison, own equation, assumptions, then breakdowns by stratum, plot, species and diameter
 * class. Each writer takes its data from the Calculo and returns early when that data is null or
 * too small, so an unavailable section is left out rather than printed empty.
 */
package com.belleno.escritorio.modulos.carbono

import com.belleno.escritorio.informes.Cuenta
import com.belleno.escritorio.informes.Redaccion
import com.belleno.escritorio.ui.Grafico
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Resultados
import com.talbetec.calc.AlometriaLocal
import com.talbetec.data.CarbonoEvaluacion
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.ForestSpeciesGroup

/**
 * La memoria de carbono. Cada sección responde a una pregunta de un revisor:
 * qué cifra, sobre qué muestra, con qué ecuación, con qué error, y qué pasa si se
 * hubiera contado con otra.
 */
internal object InformeCarbono {

    /**
     * All inline number text in this object goes through this helper with d decimals. Table cells
     * instead pass raw values and a decimales map, whose keys are zero-based column positions.
     */
    private fun numero(v: Double?, d: Int): String = Redaccion.numero(v, d)

    /**
     * Looks the code up in the species catalog and uses the scientific name only when it is
     * present and not blank. Otherwise the code itself is shown, so an unknown code "XYZ" is
     * rendered as "XYZ".
     */
    fun nombreDe(codigo: String): String =
        CommercialSpeciesCatalog.detailOf(codigo)?.scientificName?.takeIf { it.isNotBlank() }
            ?: codigo

    /**
     * Entry point. limpiar runs first so a repaint replaces the previous report instead of
     * appending to it, and both exits finish with alPrincipio.
     */
    fun pintar(r: Resultados, c: AjustesDeCarbono.Calculo) {
        val ev = c.evaluacion
        r.limpiar()

        // With conBiomasa at zero, cifras and every breakdown are skipped, so no figures are
        // printed for an empty result. The assumptions are still shown so the user can see which
        // parameters would apply.
        if (ev.conBiomasa == 0) {
            // Sin un solo árbol calculable, el único mensaje honesto es éste.
            r.seccion(c.muestra.fuente, "Este inventario todavía no tiene ningún árbol con biomasa calculable.")
            if (c.avisos.isNotEmpty()) r.avisos(c.avisos)
            supuestos(r, c)
            r.alPrincipio()
            return
        }

        // The level from ev.nivel() goes into this header, and supuestos prints it again at the
        // end of the report.
        r.seccion(c.muestra.fuente, Idiomas.t("Biomasa, carbono y CO2 equivalente.") + " " + ev.nivel() + ".")
        cifras(r, c)

        // Warnings are placed right after the headline figures and before the method, so they are
        // read before the numbers are used.
        if (c.avisos.isNotEmpty()) {
            r.seccion("Revisa esto antes de usar las cifras",
                "Ninguno cambia el cálculo: cambian lo que el cálculo puede sostener.")
            r.avisos(c.avisos)
        }

        // The order of these calls is the order of the sections in the report. supuestos is also
        // reached from the empty path above.
        metodo(r, c)
        incertidumbre(r, c)
        planDeMuestreo(r, c)
        comparacion(r, c)
        ecuacionPropia(r, c)
        supuestos(r, c)
        porEstrato(r, c)
        porEspecie(r, c)
        porClase(r, c)
        r.alPrincipio()
    }

    /** Las cifras que se defienden: la conservadora, con su intervalo. */
    private fun cifras(r: Resultados, c: AjustesDeCarbono.Calculo) {
        val ev = c.evaluacion
        val inc = ev.incertidumbre
        // Takes confianza as a fraction, so 0.9 becomes "90 %". Without an uncertainty result,
        // conf is empty and the interval label ends in a bare space.
        val conf = if (inc != null) "${numero(inc.confianza * 100, 0)} %" else ""

        val porHa = ev.porHectarea
        // The per-hectare layout needs both a plot design and porHa. A plot design without porHa
        // falls through to the totals layout. In both layouts the interval runs from conservadora
        // to superior, so the conservative figure is the lower bound.
        if (ev.entrada.diseno == CarbonoEvaluacion.Diseno.PARCELAS && porHa != null) {
            r.indicadores(
                "CO2e por hectárea" to "${numero(porHa.co2eHa, 2)} t CO2e/ha",
                (Idiomas.t("Intervalo de confianza") + " $conf") to
                    (if (inc != null) "${numero(inc.conservadora, 2)} – ${numero(inc.superior, 2)}" else "—"),
                "Estimación conservadora" to
                    (if (inc != null) "${numero(inc.conservadora, 2)} t CO2e/ha" else "—"),
                "CO2e del proyecto" to
                    (ev.co2eProyectoT?.let { "${numero(it, 1)} t CO2e" } ?: Idiomas.t("sin superficie")),
            )
            r.indicadores(
                "Biomasa por hectárea" to "${numero(porHa.biomasaHa, 2)} t/ha",
                "Carbono por hectárea" to "${numero(porHa.carbonoHa, 2)} t C/ha",
                "Error de muestreo" to (porHa.errorMuestreoPct?.let { "± ${numero(it, 1)} %" } ?: "—"),
                "Parcelas" to Redaccion.entero(ev.porUnidad.size),
            )
            // The expansion note appears only when a project area exists. It also mentions stratum
            // weighting when porHa.estratificada is set.
            ev.superficieProyectoHa?.let {
                r.nota(Idiomas.t("La cifra del proyecto expande la media por hectárea a") + " " +
                    "${numero(it, 2)} ha" +
                    (if (porHa.estratificada) ", " + Idiomas.t("ponderada por la superficie de cada estrato") else "") + ".")
            }
        } else {
            // Totals layout, used for tree-based designs. Its CO2e-per-hectare cell falls back to
            // "sin superficie" when porHa is null.
            r.indicadores(
                "CO2 equivalente" to "${numero(ev.co2eT, 2)} t CO2e",
                (Idiomas.t("Intervalo de confianza") + " $conf") to
                    (if (inc != null) "${numero(inc.conservadora, 2)} – ${numero(inc.superior, 2)}" else "—"),
                "Estimación conservadora" to
                    (if (inc != null) "${numero(inc.conservadora, 2)} t CO2e" else "—"),
                "Árboles calculados" to Redaccion.entero(ev.conBiomasa),
            )
            r.indicadores(
                "Biomasa aérea" to "${numero(ev.biomasaAereaT, 2)} t",
                "Biomasa subterránea" to
                    (ev.biomasaSubterraneaT?.let { "${numero(it, 2)} t" } ?: Idiomas.t("no se estima")),
                "Carbono" to "${numero(ev.carbonoT, 2)} t C",
                "CO2e por hectárea" to
                    (porHa?.let { "${numero(it.co2eHa, 2)} t CO2e/ha" } ?: Idiomas.t("sin superficie")),
            )
        }

        // Trees without biomass are counted apart and stated not to be zeros. Cuenta.verbo
        // receives the count with both the singular and plural wording.
        if (ev.sinBiomasa > 0) {
            r.nota(Cuenta.verbo(ev.sinBiomasa, "1 árbol quedó", "${ev.sinBiomasa} árboles quedaron") +
                " " + Idiomas.t("sin biomasa porque le faltan los datos del método: no cuentan como cero."))
        }
    }

    // ── Método ────────────────────────────────────────────────────────────────

    private fun metodo(r: Resultados, c: AjustesDeCarbono.Calculo) {
        val ev = c.evaluacion
        val p = ev.parametros

        r.seccion("Cómo se calculó", "Qué ecuación se aplicó a cada árbol y de dónde salen las raíces.")

        // One row per method that calculated at least one tree, so methods with zero trees do not
        // appear.
        r.tabla(listOf("Método", "Árboles", "Nivel del IPCC"), buildList {
            if (ev.porVolumen > 0) add(listOf(
                "Volumen × densidad × factor de expansión (IPCC, 2006)", ev.porVolumen, "1 y 2"))
            if (ev.porChave > 0) add(listOf("Chave et al. (2014), pantropical", ev.porChave, "2"))
            if (ev.porLocal > 0) {
                // When ecuacionLocal is null, the name falls back to an empty string and the IPCC
                // level defaults to 3.
                val nombre = p.ecuacionLocal?.nombre ?: ""
                add(listOf(
                    Idiomas.t("Ecuación propia") + ": " + nombre,
                    ev.porLocal, (p.ecuacionLocal?.nivelIpcc ?: 3).toString()))
            }
        })

        // Los pedidos por Chave que no pudieron serlo, y por qué cayeron en volumen.
        if (ev.respaldoPorVolumen > 0) {
            r.nota(Cuenta.verbo(ev.respaldoPorVolumen, "1 árbol pidió", "${ev.respaldoPorVolumen} árboles pidieron") +
                " " + Idiomas.t("Chave sin tener altura o diámetro, y se calcularon por volumen."))
        }

        // Each formula card is shown only for a method that calculated trees, matching the rows of
        // the table above.
        if (ev.porVolumen > 0) {
            r.formula("Biomasa por volumen",
                "B = V × ρ × FEB",
                "V es el volumen del fuste (m³), ρ la densidad básica de la madera (t/m³) y FEB el factor de expansión de biomasa del fuste al árbol aéreo.",
                "IPCC (2006), volumen 4, capítulo 4")
        }
        if (ev.porChave > 0) {
            r.formula("Biomasa por la alométrica pantropical",
                "B = 0.0673 × (ρ × D² × H)^0.976 / 1000",
                "D es el diámetro a 1.30 m (cm), H la altura total (m) y ρ la densidad básica (g/cm³); B sale en t.",
                "Chave et al. (2014)")
        }
        val ecuacionLocal = p.ecuacionLocal
        // Needs both a stored local equation and trees calculated with it. The text states the
        // equation's valid diameter and height ranges.
        if (ecuacionLocal != null && ev.porLocal > 0) {
            r.formula(Idiomas.t("Ecuación propia") + ": " + ecuacionLocal.nombre,
                "B = " + Redaccion.ecuacionLegible(ecuacionLocal.expresion),
                Idiomas.t("Forma") + " ${ecuacionLocal.forma}. " +
                    Idiomas.t("Vale de") + " ${numero(ecuacionLocal.dapMinCm, 1)} " + Idiomas.t("a") + " ${numero(ecuacionLocal.dapMaxCm, 1)} cm " +
                    Idiomas.t("de diámetro y de") + " ${numero(ecuacionLocal.alturaMinM, 1)} " + Idiomas.t("a") + " ${numero(ecuacionLocal.alturaMaxM, 1)} " + Idiomas.t("m de altura") + ".",
                null)
        }

        // RAZON with a null razonRaizVastago prints nothing, as do root methods other than the
        // three handled here.
        when (p.metodoRaices) {
            CarbonoEvaluacion.MetodoRaices.MOKANY_2006 -> r.formula(
                "Biomasa subterránea por hectárea",
                "BGB = 0.489 × AGB^0.890",
                "AGB es la biomasa aérea por hectárea (t/ha). Se aplica por parcela, no al total: la ecuación no es lineal.",
                "Mokany et al. (2006)")
            CarbonoEvaluacion.MetodoRaices.RAZON ->
                p.razonRaizVastago?.let { r.formula("Biomasa subterránea",
                    "BGB = AGB × R",
                    Idiomas.t("con R =") + " ${numero(it, 3)}.",
                    "IPCC (2006)") }
            CarbonoEvaluacion.MetodoRaices.NINGUNO -> r.nota(
                "Las raíces no se estiman: la cifra es solo de biomasa aérea, y por eso es conservadora.")
            else -> {}
        }
        // Always shown. For example, 10 t C times 44/12 gives about 36.67 t CO2e.
        r.formula("Carbono y CO2 equivalente",
            "C = B × FC;   CO2e = C × 44/12",
            Idiomas.t("FC es la fracción de carbono de la materia seca:") + " ${numero(p.fraccionDeCarbono, 2)}.",
            "IPCC (2006)")
    }

    // ── Incertidumbre ─────────────────────────────────────────────────────────

    private fun incertidumbre(r: Resultados, c: AjustesDeCarbono.Calculo) {
        // Without a Monte Carlo result the whole section is omitted.
        val inc = c.evaluacion.incertidumbre ?: return
        r.seccion("Incertidumbre combinada",
            "Monte Carlo según el enfoque 2 del IPCC (2006): cada iteración recalcula el inventario con los supuestos movidos dentro de su incertidumbre.")

        r.indicadores(
            "Media simulada" to "${numero(inc.media, 2)} ${inc.unidad}",
            "Desviación" to "${numero(inc.desviacion, 2)} ${inc.unidad}",
            "Incertidumbre" to "± ${numero(inc.relativaPct, 1)} %",
            "Iteraciones" to Redaccion.entero(inc.iteraciones),
        )

        // Qué fuente pesa: el primero a corregir para mejorar la cifra.
        r.tabla(listOf("Fuente de incertidumbre", "Desviación relativa (%)", "Parte de la varianza (%)"),
            inc.contribuciones.map { listOf(Idiomas.t(it.fuente), it.desviacionRelativaPct, it.partePct) },
            decimales = mapOf(1 to 1, 2 to 1))

        // The chart needs at least two sources. Bars are placed at x = 1..n and labelled with the
        // translated source names.
        if (inc.contribuciones.size >= 2) {
            r.grafico(
                Grafico("Qué parte de la incertidumbre aporta cada fuente",
                    "Fuente", "Parte de la varianza (%)")
                    .serie(Grafico.Serie("Parte",
                        inc.contribuciones.mapIndexed { i, _ -> (i + 1).toDouble() to inc.contribuciones[i].partePct },
                        color = Grafico.AJUSTADO, forma = Grafico.Forma.BARRAS))
                    .categoriasEnX(inc.contribuciones.map { Idiomas.t(it.fuente) }),
                alto = 260)
        }

        // The seed is printed so the same inventory can be rerun to the same interval.
        r.nota(Idiomas.t("La estimación conservadora es el límite inferior del intervalo: la cifra que se puede defender ante un verificador.") +
            " " + Idiomas.t("Semilla") + " ${inc.semilla}: " + Idiomas.t("el mismo inventario da siempre el mismo intervalo."))
    }

    // ── Plan de muestreo ──────────────────────────────────────────────────────

    private fun planDeMuestreo(r: Resultados, c: AjustesDeCarbono.Calculo) {
        // Without a sampling plan the section is omitted.
        val plan = c.plan ?: return
        r.seccion("Precisión del muestreo",
            "Frente a la meta habitual de los estándares de carbono: ±10 % de la media al 90 % de confianza.")

        r.indicadores(
            "Error de muestreo actual" to (plan.errorActualPct?.let { "± ${numero(it, 1)} %" } ?: "—"),
            "Coeficiente de variación" to (plan.coeficienteVariacionPct?.let { "${numero(it, 1)} %" } ?: "—"),
            "Parcelas necesarias" to (plan.necesarias?.let { Redaccion.entero(it) } ?: "—"),
            "Faltan" to (plan.faltan?.let { Redaccion.entero(it) } ?: "—"),
        )

        // When faltan is null or 0, the message says the target is missed without giving a plot count.
        when {
            // cumple is checked first, so a plan that meets the target gets the success message
            // whatever faltan holds.
            plan.cumple -> r.aviso("El muestreo cumple la meta de precisión con las parcelas levantadas.", Resultados.Nivel.CORRECTO)
            (plan.faltan ?: 0) == 0 -> r.aviso("El muestreo no alcanza la meta de precisión.", Resultados.Nivel.AVISO)
            else -> r.aviso(
                Idiomas.t("El muestreo no alcanza la meta de precisión: hacen falta") + " " +
                Cuenta.de(plan.faltan ?: 0, "parcela") + " " + Idiomas.t("más."),
                Resultados.Nivel.AVISO
            )
        }

        // The per-stratum table appears only when the plan carries strata. Keys 1 and 2 give Peso
        // three decimals and Desviación two.
        if (plan.porEstrato.isNotEmpty()) {
            r.tabla(listOf("Estrato", "Peso", "Desviación (t CO2e/ha)", "Parcelas levantadas", "Parcelas necesarias"),
                plan.porEstrato.map { listOf(it.estrato.ifBlank { "—" }, it.peso, it.desviacion, it.tiene, it.necesita) },
                decimales = mapOf(1 to 3, 2 to 2))
            r.nota("Las parcelas se reparten por la asignación de Neyman: más donde el estrato pesa más y varía más.")
        }
        // Worked example of the shown formula: with CV 30 %, E 10 % and t near 1.7, (1.7 × 30 /
        // 10)^2 = 26.01, so about 26 plots.
        r.formula("Parcelas necesarias",
            "n = (t × CV / E)^2",
            "CV es el coeficiente de variación entre parcelas, E la precisión buscada y t el valor de Student con n − 1 grados de libertad, iterado hasta que n no cambia.",
            null)
    }

    // ── Comparación de métodos ────────────────────────────────────────────────

    private fun comparacion(r: Resultados, c: AjustesDeCarbono.Calculo) {
        // A single alternative would be only the chosen method, with nothing to compare against.
        if (c.alternativas.size < 2) return
        // Basta una alternativa por hectárea para mostrar la columna en t/ha.
        val porHa = c.alternativas.any { it.co2eHa != null }

        r.seccion("Qué daría cada método",
            "Los mismos árboles, densidades, raíces y superficies; solo cambia cómo se obtiene la biomasa aérea.")
        // Column 1 holds either t/ha or t for every row, depending on porHa. It gets two decimals
        // and the difference column gets one.
        r.tabla(
            listOf("Método", if (porHa) "CO2e (t/ha)" else "CO2e (t)", "Diferencia con el elegido (%)", "Nivel"),
            c.alternativas.map {
                // The chosen method is marked with an arrow. A null difference is shown as a dash.
                listOf(
                    Idiomas.t(it.metodo) + (if (it.elegido) " ← " + Idiomas.t("elegido") else ""),
                    if (porHa) it.co2eHa else it.co2eT,
                    it.diferenciaPct ?: "—",
                    it.nivel
                )
            },
            decimales = mapOf(1 to 2, 2 to 1))
    }

    // ── Ecuación propia ───────────────────────────────────────────────────────

    private fun ecuacionPropia(r: Resultados, c: AjustesDeCarbono.Calculo) {
        // Without an own equation nothing is written.
        val d = c.propia ?: return
        // The subtitle, and with it the IPCC level claimed, depends only on whether a derivation
        // exists.
        r.seccion("Ecuación propia", if (d.derivacion != null)
            "Derivada de los árboles apeados de un estudio de ahusamiento: nivel 3 del IPCC."
        else
            "Convertida de una ecuación de volumen: nivel 2 del IPCC.")

        // The problem is shown as an error, but the tables below still render.
        d.problema?.let { r.aviso(it, Resultados.Nivel.ERROR) }

        // Derivation and conversion are independent, so both are written when both are present.
        d.derivacion?.let { derivacion(r, it) }
        d.conversion?.let { conversion(r, it, d.eleccion.usarPotencial) }
    }

    /** Cada forma lleva su ecuación y el error fuera de muestra. */
    private fun derivacion(r: Resultados, res: AlometriaLocal.Resultado) {
        // With no fitted forms, the table, the comparison and the density note are all skipped.
        if (res.ajustes.isEmpty()) return
        r.tabla(listOf("Forma", "Ecuación", "RMSE fuera de muestra (t)", "Sesgo (%)", "R²", "σ (log)"),
            res.ajustes.map {
                // The best form is found by comparing each fit with res.mejor using ==. The
                // decimales keys give RMSE four decimals, bias one, and R² and σ three each.
                listOf(
                    Idiomas.t(it.forma.etiqueta) + (if (it == res.mejor) " ← " + Idiomas.t("mejor") else ""),
                    Redaccion.ecuacionLegible(it.expresion), it.rmse, it.sesgoPct, it.r2, it.sigmaLog,
                )
            },
            decimales = mapOf(2 to 4, 3 to 1, 4 to 3, 5 to 3))

        // Cuánto se apartan Chave y la ecuación propia de la biomasa medida en los árboles apeados.
        res.comparacion?.let { k ->
            r.indicadores(
                "Árboles apeados" to Redaccion.entero(k.arboles),
                "Biomasa medida" to "${numero(k.biomasaMedidaT, 3)} t",
                "Chave et al. (2014) se aparta" to "${if (k.desvioChavePct >= 0) "+" else ""}${numero(k.desvioChavePct, 1)} %",
                "La ecuación propia se aparta" to "${if (k.desvioLocalPct >= 0) "+" else ""}${numero(k.desvioLocalPct, 1)} %",
            )
        }

        // Reports the density and expansion factor behind the fits, along with the leave-one-out
        // validation.
        r.nota(
            Idiomas.t("Densidad usada:") + " ${numero(res.densidad, 3)} t/m³ (${res.fuenteDensidad}); " +
            Idiomas.t("factor de expansión:") + " ${numero(res.factorExpansion, 2)}. " +
            Idiomas.t("Cada forma se valida dejando un árbol fuera; la corrección de Baskerville (1972) va dentro del coeficiente."))
    }

    /**
     * Lays out the conversion checks as two-column rows. usarPotencial comes from the caller's
     * eleccion and only changes the label of the last row.
     */
    private fun conversion(r: Resultados, k: AlometriaLocal.Conversion, usarPotencial: Boolean) {
        val diag = k.diagnostico
        val potencial = k.potencial
        r.tabla(listOf("Comprobación", "Resultado"), listOf(
            listOf("Ecuación de volumen", "V = " + Redaccion.ecuacionLegible(k.ecuacionVolumen)),
            listOf("Conversión exacta", "B = " + Redaccion.ecuacionLegible(k.algebraica)),
            listOf("Forma potencial",
                potencial?.let { "B = " + Redaccion.ecuacionLegible(it.expresion) } ?: "—"),
            listOf("Puntos evaluados", Redaccion.entero(diag.puntosEvaluados) + " (" + k.puntos + ")"),
            listOf("Volúmenes nulos o negativos", Redaccion.entero(diag.puntosInvalidos)),
            listOf("Factor de forma mediano", diag.factorDeFormaMediano?.let { numero(it, 3) } ?: "—"),
            listOf("Crece con el diámetro", Idiomas.t(if (diag.creceConElDiametro) "sí" else "no")),
            listOf("Crece con la altura",
                if (!diag.usaAltura) Idiomas.t("no usa la altura")
                else Idiomas.t(if (diag.creceConLaAltura) "sí" else "no")),
            listOf("Desvío de la potencial (medio / máximo)",
                if (k.desvioMedioPct == null) "—"
                else "${numero(k.desvioMedioPct, 2)} % / ${numero(k.desvioMaximoPct, 2)} %"),
            listOf("Chave et al. (2014) frente a la conversión",
                k.desvioChavePct?.let { "${if (it >= 0) "+" else ""}${numero(it, 1)} %" } ?: "—"),
            listOf("Se aplica", Idiomas.t(if (usarPotencial) "la forma potencial" else "la conversión exacta")),
        ))
        // The suspicious-units alert comes after the table as an error.
        diag.unidadesSospechosas?.let { r.aviso(it, Resultados.Nivel.ERROR) }
    }

    // ── Supuestos ─────────────────────────────────────────────────────────────

    private fun supuestos(r: Resultados, c: AjustesDeCarbono.Calculo) {
        // Reads the same parameters and uncertainties that feed the Monte Carlo.
        val ev = c.evaluacion
        val p = ev.parametros
        val u = p.incertidumbres

        r.seccion("Con qué supuestos se calculó",
            "Cada valor con su incertidumbre: son los que entran en el Monte Carlo.")
        // The broadleaf row also counts UNKNOWN species, so unclassified species are reported
        // under the broadleaf density. The decimales keys give the value column four decimals and
        // the uncertainty column one.
        r.tabla(listOf("Supuesto", "Valor", "Incertidumbre (%)", "Dónde se aplicó"), listOf(
            listOf("Densidad de madera, coníferas (t/m³)", p.densidadConifera, u.densidadGrupoPct,
                dondeSeAplico(ev.porEspecie, listOf(ForestSpeciesGroup.CONIFER), "coníferas")),
            listOf("Densidad de madera, latifoliadas (t/m³)", p.densidadLatifoliada, u.densidadGrupoPct,
                dondeSeAplico(ev.porEspecie, listOf(ForestSpeciesGroup.BROADLEAF, ForestSpeciesGroup.UNKNOWN), "latifoliadas")),
            // La densidad propia no es un supuesto global, sino una cifra medida por
            // especie que manda sobre la del grupo.
            listOf("Densidad propia de la especie", "—", u.densidadPropiaPct,
                if (ev.arbolesConDensidadPropia > 0)
                    Cuenta.de(ev.arbolesConDensidadPropia, "árbol", "árboles")
                else "no se aplicó"),
            listOf("Factor de expansión de biomasa", p.factorDeExpansion, u.factorExpansionPct,
                if (ev.porVolumen > 0) "a los árboles calculados por volumen" else "no se aplicó"),
            listOf("Fracción de carbono", p.fraccionDeCarbono, u.fraccionCarbonoPct, "a toda la biomasa"),
            listOf("Raíces", Idiomas.t(p.metodoRaices.etiqueta) +
                    (p.razonRaizVastago?.takeIf { p.metodoRaices == CarbonoEvaluacion.MetodoRaices.RAZON }?.let { " (${numero(it, 3)})" } ?: ""),
                if (p.metodoRaices == CarbonoEvaluacion.MetodoRaices.NINGUNO) "—" else u.raicesPct,
                if (p.metodoRaices == CarbonoEvaluacion.MetodoRaices.NINGUNO) "no se estima la biomasa subterránea"
                else "por parcela o al total"),
            listOf("Error de la alométrica de Chave (σ log)", u.sigmaChave, "—",
                if (ev.porChave > 0) "a los árboles por Chave" else "no se aplicó"),
            listOf("De carbono a CO2 equivalente", 44.0 / 12.0, "—", "44/12, masas moleculares"),
            listOf("Confianza del intervalo (%)", u.confianza * 100, "—", "a todo el intervalo"),
        ), decimales = mapOf(1 to 4, 2 to 1))

        r.nota(Idiomas.t("Nivel alcanzado:") + " " + ev.nivel() + ".")
    }

    /**
     * Describes where a group density was used, from the species breakdown. For example, broadleaf
     * species with 12 and 3 trees plus an unclassified one with 2 trees give 17 trees over 3
     * species, and the unclassified one is then named.
     */
    internal fun dondeSeAplico(
        porEspecie: List<CarbonoEvaluacion.PorEspecie>,
        grupos: List<ForestSpeciesGroup>,
        plural: String,
    ): String {
        // Species with their own density are excluded here, because the group density was not
        // applied to them.
        val delGrupo = porEspecie.filter { it.grupo in grupos && !it.densidadPropia }
        if (delGrupo.isEmpty()) {
            // Tells apart the two reasons for an empty result: the group exists but every species
            // brought its own density, or the inventory has no trees of that group.
            val hayPeroConDensidadPropia = porEspecie.any { it.grupo in grupos }
            return if (hayPeroConDensidadPropia)
                "no se aplicó: esas especies traen su propia densidad"
            else "no se aplicó: este inventario no tiene $plural"
        }
        val arboles = delGrupo.sumOf { it.arboles }
        val base = Cuenta.verbo(arboles, "a 1 árbol", "a " + Redaccion.entero(arboles) + " árboles") +
            " de " + Cuenta.verbo(delGrupo.size, "1 especie", "${delGrupo.size} especies")
        // Las sin clasificar se nombran una a una.
        val sinClasificar = delGrupo.filter { it.grupo == ForestSpeciesGroup.UNKNOWN }
        return when {
            sinClasificar.isEmpty() -> base
            else -> base + ", incluidas " +
                Cuenta.verbo(sinClasificar.size, "1 sin clasificar", "${sinClasificar.size} sin clasificar") +
                " (" + sinClasificar.joinToString(", ") { nombreDe(it.especie) } + ")"
        }
    }

    // ── Estratos y parcelas ───────────────────────────────────────────────────

    private fun porEstrato(r: Resultados, c: AjustesDeCarbono.Calculo) {
        val ev = c.evaluacion
        // Applies only to plot designs that produced at least one plot.
        if (ev.entrada.diseno != CarbonoEvaluacion.Diseno.PARCELAS || ev.porUnidad.isEmpty()) return

        // Un solo estrato, o ninguno, no es un reparto: sería repetir el total.
        if (ev.porEstrato.size > 1) {
            r.seccion("Por estrato", "La media de cada estrato y su peso en la estimación.")
            r.tabla(listOf("Estrato", "Parcelas", "Superficie (ha)", "Peso", "CO2e (t/ha)", "Desviación (t/ha)"),
                ev.porEstrato.map {
                    listOf(it.estrato.ifBlank { "—" }, it.unidades, it.superficieHa, it.peso, it.co2eHa, it.desviacion)
                },
                decimales = mapOf(2 to 2, 3 to 3, 4 to 2, 5 to 2))
        }

        // Always shown for plot designs. A missing root value is shown as a dash, and the table
        // height is capped at 360.
        r.seccion("Por parcela", "La media por hectárea sale de cada parcela, no del total de árboles.")
        r.tabla(listOf("Parcela", "Estrato", "Árboles", "Biomasa aérea (t/ha)",
                "Raíces (t/ha)", "Carbono (t C/ha)", "CO2e (t/ha)"),
            ev.porUnidad.map {
                listOf(it.unidad.nombre, it.unidad.estrato.ifBlank { "—" }, it.arboles,
                    it.biomasaAereaHa, it.biomasaSubterraneaHa ?: "—", it.carbonoHa, it.co2eHa)
            },
            decimales = mapOf(3 to 2, 4 to 2, 5 to 2, 6 to 2),
            altoMaximo = 360)
    }

    // ── Reparto por especie ───────────────────────────────────────────────────

    private fun porEspecie(r: Resultados, c: AjustesDeCarbono.Calculo) {
        val ev = c.evaluacion
        // An empty species list leaves out the section, its chart and its table.
        if (ev.porEspecie.isEmpty()) return

        r.seccion("Reparto por especie", "De la que más carbono aporta a la que menos.")
        grafico(ev.porEspecie)?.let { r.grafico(it, alto = 300) }

        // The total row sums trees, biomass, carbon and CO2e. Its two density cells are left as
        // empty strings because densities do not add up.
        val total = listOf("TOTAL", ev.porEspecie.sumOf { it.arboles }, "", "",
            ev.porEspecie.sumOf { it.biomasaAereaT },
            ev.porEspecie.sumOf { it.carbonoT },
            ev.porEspecie.sumOf { it.co2eT })
        r.tabla(listOf("Especie", "Árboles", "Densidad (t/m³)", "Fuente de la densidad",
                "Biomasa aérea (t)", "Carbono (t C)", "CO2e (t CO2e)"),
            ev.porEspecie.map {
                listOf(nombreDe(it.especie), it.arboles, it.densidad, it.fuenteDensidad,
                    it.biomasaAereaT, it.carbonoT, it.co2eT)
            },
            decimales = mapOf(2 to 3, 4 to 3, 5 to 3, 6 to 3),
            totales = total,
            altoMaximo = 420)

        // Shown only when roots were estimated, because only then does the species carbon include
        // them.
        if (ev.biomasaSubterraneaT != null) {
            r.nota("El carbono por especie incluye las raíces repartidas en proporción a la biomasa aérea de cada especie.")
        }
    }

    // ── Por clase diamétrica ──────────────────────────────────────────────────

    private fun porClase(r: Resultados, c: AjustesDeCarbono.Calculo) {
        val clases = c.evaluacion.porClase
        // Fewer than two classes is not a distribution, so the section is skipped.
        if (clases.size < 2) return

        r.seccion("Por clase diamétrica",
            "Dónde está el carbono según el tamaño de los árboles, en clases de 10 cm.")
        // Bars are placed at x = 1..n, labelled "desde–hasta" in list order.
        r.grafico(
            Grafico("CO2 equivalente por clase diamétrica", "Clase diamétrica (cm)", "CO2 equivalente (t CO2e)")
                .serie(Grafico.Serie("CO2e", clases.mapIndexed { i, k -> (i + 1).toDouble() to k.co2eT },
                    color = Grafico.AJUSTADO, forma = Grafico.Forma.BARRAS))
                .categoriasEnX(clases.map { "${it.desdeCm}–${it.hastaCm}" }),
            alto = 260)
        r.tabla(listOf("Clase (cm)", "Árboles", "Biomasa aérea (t)", "CO2e (t CO2e)"),
            clases.map { listOf("${it.desdeCm} – ${it.hastaCm}", it.arboles, it.biomasaAereaT, it.co2eT) },
            decimales = mapOf(2 to 3, 3 to 3))
    }

    private fun grafico(especies: List<CarbonoEvaluacion.PorEspecie>): Grafico? {
        // Keeps the first eight species in list order. With 11 species, 8 are drawn and resto is
        // 3.
        val v = especies.take(8)                      // ocho columnas legibles; el resto en la tabla
        // One species alone gives no chart, and the caller skips it on null.
        if (v.size < 2) return null
        val resto = especies.size - v.size
        // The title names how many were left out only when resto is positive.
        val titulo = if (resto > 0)
            Idiomas.t("CO2 equivalente por especie") + " (" + v.size + " " + Idiomas.t("mayores; quedan") + " $resto " + Idiomas.t("fuera") + ")"
        else "CO2 equivalente por especie"
        return Grafico(titulo, "Especie", "CO2 equivalente (t CO2e)")
            .serie(Grafico.Serie("CO2e", v.mapIndexed { i, e -> (i + 1).toDouble() to e.co2eT },
                color = Grafico.AJUSTADO, forma = Grafico.Forma.BARRAS))
            .categoriasEnX(v.map { nombreDe(it.especie) })
    }
}
