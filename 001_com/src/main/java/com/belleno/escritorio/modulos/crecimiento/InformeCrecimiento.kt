/*
 * Builds the growth study report on a Resultados panel from a Calculo that has already been
 * computed, and does no calculation of its own beyond counts, sums and formatting. pintar clears
 * the panel and writes a heading. It stops with import instructions when there are no
 * measurements, lists the warnings, then calls the remeasurement, transition matrix, site index
 * and yield writers in that fixed order. Each writer reads only its own part of the Calculo and
 * returns early when that part is null or empty, so the sections after it still appear. Small
 * helpers format years, curve names, model parameter names, sources and signed coefficients inside
 * formulas.
 */
package com.belleno.escritorio.modulos.crecimiento

import com.belleno.escritorio.informes.Redaccion
import com.belleno.escritorio.ui.Grafico
import com.belleno.escritorio.ui.Idiomas.t
import com.belleno.escritorio.ui.Resultados
import com.belleno.escritorio.ui.Tema
import com.talbetec.calc.IndiceDeSitio.Modelo
import java.awt.Color
import java.util.Locale

/**
 * El informe del módulo: todo, con su método y su fuente.
 */
object InformeCrecimiento {

    /**
     * Passes a nullable value straight through to Redaccion.numero with d decimals, so how a null
     * prints is decided there and not here.
     */
    private fun formatNumero(v: Double?, d: Int) = com.belleno.escritorio.informes.Redaccion.numero(v, d)

    /** Un año sin decimales cuando lo es ("2019"), con uno cuando no. */
    internal fun anio(v: Double): String =
        if (v % 1.0 == 0.0) v.toLong().toString() else "%.1f".format(Locale.US, v)

    /** El modelo viene con "D2" en código; para leerlo, "D²". */
    internal fun curva(nombre: String) =
        nombre.replace(Regex("D2\\b"), "D²")

    /**
     * The getter builds a new list of eight colours on every access; site class curves pick from
     * it by index modulo its size, so a ninth class reuses the first colour.
     */
    private val COLORES: List<Color>
        get() = listOf(
            Grafico.BUENO, Grafico.MEDIDO, Grafico.AJUSTADO, Grafico.REVISAR,
            Grafico.MALO, Tema.TINTA_SUAVE, Tema.TINTA, Tema.LINEA,
        )

    /**
     * The sections must follow limpiar, and alPrincipio is reached only on the full path; the
     * empty-study return skips it.
     */
    fun pintar(r: Resultados, c: CalculoDeCrecimiento.Calculo) {
        r.limpiar()
        val estudio = c.estudio
        // Distinct sorted years; first() and last() are read only in the non-empty branch below,
        // because on an empty list they would throw.
        val anios = estudio.mediciones.map { it.anio }.distinct().sorted()

        // The subtitle joins a plot count, the measurement count and the first–last year range
        // with middle dots; with years 2010, 2015 and 2020 the range reads "2010–2020".
        r.seccion(
            estudio.nombre,
            if (estudio.mediciones.isEmpty()) t("Todavía no tiene mediciones.") else
                com.belleno.escritorio.informes.Redaccion.cuenta(
                    estudio.mediciones.map { it.parcela }.distinct().size, "parcela", "parcelas", true) +
                " · ${com.belleno.escritorio.informes.Redaccion.entero(estudio.mediciones.size)} ${t("mediciones")}" +
                " · ${anio(anios.first().toDouble())}–${anio(anios.last().toDouble())}"
        )

        // With no measurements, none of the section writers runs, because each of them would find
        // nothing to show.
        if (estudio.mediciones.isEmpty()) {
            r.aviso(
                "Importa un archivo con una fila por árbol y medición: parcela, " +
                "número de árbol, año (o fecha), diámetro, y si los tienes, altura, " +
                "estado (vivo, muerto o cortado), especie, edad y superficie de la parcela.",
                com.belleno.escritorio.ui.Resultados.Nivel.AVISO,
            )
            return
        }

        // Warnings are placed before every figure so they are read first; the calculation is
        // unchanged either way.
        if (c.avisos.isNotEmpty()) {
            r.seccion("Revisa esto antes de usar las cifras",
                "Ninguno cambia el cálculo: cambian lo que el cálculo puede sostener.")
            c.avisos.forEach {
                r.aviso(it, com.belleno.escritorio.ui.Resultados.Nivel.AVISO)
            }
        }

        // The order of these calls is the order of the report; a writer that returns early removes
        // only its own section.
        remedicion(r, c)
        matriz(r, c)
        sitio(r, c)
        rendimiento(r, c)

        r.alPrincipio()
    }

    // =================================================================
    // Remediciones
    // =================================================================

    private fun remedicion(r: Resultados, c: CalculoDeCrecimiento.Calculo) {
        val rem = c.remedicion
        val q = rem.resumen
        r.seccion(
            "Crecimiento, mortalidad e ingreso",
            "Entre cada par de mediciones de cada parcela."
        )

        // A null summary also skips the interval table and the breakdowns by class and by species,
        // which are all below this return.
        if (q == null) {
            r.aviso(
                "Hace falta medir al menos una parcela dos veces, con su superficie, " +
                "para calcular el crecimiento.",
                com.belleno.escritorio.ui.Resultados.Nivel.AVISO
            )
            return
        }

        // Nullable summary values are shown as "—" instead of a number with a unit.
        r.indicadores(
            "Parcelas" to Redaccion.entero(q.parcelas),
            "Intervalos medidos" to Redaccion.entero(q.intervalos),
            "Años entre mediciones" to formatNumero(q.aniosMedios, 1),
            "Incremento diamétrico" to
                (q.incrementoMedioCm?.let { "${formatNumero(it, 2)} cm/año" } ?: "—"),
        )
        r.indicadores(
            "Mortalidad anual" to (q.mortalidadAnualPct?.let { "${formatNumero(it, 2)} %" } ?: "—"),
            "Ingreso anual" to (q.ingresoAnualPct?.let { "${formatNumero(it, 2)} %" } ?: "—"),
            "Crecimiento neto en área basal" to "${formatNumero(q.ipaNetoG, 3)} m²/ha/año",
            "Crecimiento bruto en área basal" to "${formatNumero(q.ipaBrutoG, 3)} m²/ha/año",
        )
        // The volume row appears only when net volume growth exists; ipaBrutoV is passed to
        // formatNumero as it is, even if it is null.
        if (q.ipaNetoV != null) {
            r.indicadores(
                "Crecimiento neto en volumen" to "${formatNumero(q.ipaNetoV, 2)} m³/ha/año",
                "Crecimiento bruto en volumen" to "${formatNumero(q.ipaBrutoV, 2)} m³/ha/año",
                "Alturas estimadas por la curva" to Redaccion.entero(c.alturasEstimadas),
                "Curva altura-diámetro" to (c.curvaAltura?.nombre?.let(::curva) ?: "—"),
            )
        }

        // The numbers come from the Calculo and this only shows the method; for example, N₀ = 100,
        // S = 90 and t = 5 give m = 1 − 0.9^0.2 ≈ 0.0209, about 2.09 % a year.
        r.formula(
            "Tasas anuales de mortalidad y de ingreso",
            "m = 1 − (S/N₀)^(1/t);   r = 1 − (1 − I/N₁)^(1/t)",
            "N₀ son los árboles vivos al empezar sin contar los cortados, S los " +
            "que sobreviven, I los ingresos, N₁ los vivos al terminar y t los " +
            "años entre mediciones. No dependen de la duración del intervalo.",
            "Sheil, Burslem y Alder (1995)"
        )
        // Worked case: G₁ = 20 and G₂ = 22 give a net of 2, and with 0.5 lost to mortality and 1
        // to cutting the gross is 3.5.
        r.formula(
            "Componentes del crecimiento",
            "neto = G₂ − G₁;   bruto = G₂ − G₁ + mortalidad + corta",
            "Los dos incluyen el ingreso. La mortalidad y la corta se cuentan " +
            "con el área basal que tenían en la primera medición.",
            "Beers (1962)"
        )

        // Rows mix numbers and "—" strings, so cells are Any?; the map keys are zero-based column
        // indexes, here 1 for basal area and 2 for volume.
        r.tabla(
            listOf("Componente (por hectárea y año)", "Área basal (m²)", "Volumen (m³)"),
            listOf(
                listOf("Crecimiento de los sobrevivientes", q.ipaSobrevivientesG, "—"),
                listOf("Ingreso", q.ipaIngresoG, "—"),
                listOf("Mortalidad", q.ipaMortalidadG, "—"),
                listOf("Corta", q.ipaCortaG, "—"),
                listOf("Crecimiento neto", q.ipaNetoG, q.ipaNetoV ?: "—"),
                listOf("Crecimiento bruto", q.ipaBrutoG, q.ipaBrutoV ?: "—"),
            ),
            mapOf(1 to 4, 2 to 3)
        )

        // One row per interval of each plot; rates that are null for an interval show as "—", and
        // the map covers columns 8 to 11, which are G₁, G₂ and the two rates.
        r.tabla(
            listOf("Parcela", "De", "A", "Vivos al empezar", "Sobrevivientes",
                "Muertos", "Cortados", "Ingresos", "G₁ (m²/ha)", "G₂ (m²/ha)",
                "Mortalidad (%/año)", "Ingreso (%/año)"),
            rem.intervalos.map { p ->
                listOf<Any?>(
                    p.parcela, anio(p.anio1), anio(p.anio2),
                    p.iniciales, p.sobrevivientes, p.muertos, p.cortados, p.ingresos,
                    p.g1Ha, p.g2Ha,
                    p.mortalidadAnualPct ?: "—", p.ingresoAnualPct ?: "—",
                )
            },
            mapOf(8 to 2, 9 to 2, 10 to 2, 11 to 2),
            altoMaximo = 320
        )

        // The species table is also inside this block, so it is hidden whenever there are no
        // diameter classes, even if porEspecie has rows.
        if (rem.porClase.isNotEmpty()) {
            r.seccion("Incremento diamétrico por clase",
                "El incremento periódico anual de los sobrevivientes, por su clase al empezar.")

            // A bar chart needs at least two classes; the bars sit at x = 1..n and are labelled
            // with each class range, such as "10–20".
            if (rem.porClase.size >= 2) {
                r.grafico(
                    Grafico(
                        "Incremento diamétrico anual por clase",
                        "Clase diamétrica (cm)", "Incremento (cm/año)"
                    ).serie(Grafico.Serie("Incremento",
                        rem.porClase.mapIndexed { i, g -> (i + 1).toDouble() to g.mediaCm },
                        Grafico.MEDIDO, Grafico.Forma.BARRAS))
                        .categoriasEnX(
                            rem.porClase.map { "${formatNumero(it.desdeCm, 0)}–${formatNumero(it.hastaCm, 0)}" }
                        ),
                    260
                )
            }

            r.tabla(
                listOf("Clase (cm)", "Árboles", "Incremento medio (cm/año)", "Desviación", "Error estándar"),
                rem.porClase.map {
                    // The class label is the lower and upper bound of the class with no decimals.
                    listOf<Any?>("${formatNumero(it.desdeCm, 0)} – ${formatNumero(it.hastaCm, 0)}",
                        it.arboles, it.mediaCm, it.desviacionCm ?: "—", it.errorEstandarCm ?: "—")
                },
                mapOf(2 to 3, 3 to 3, 4 to 3)
            )

            r.tabla(
                listOf("Especie", "Árboles", "Incremento medio (cm/año)", "Desviación"),
                rem.porEspecie.map {
                    listOf<Any?>(it.grupo, it.arboles, it.mediaCm, it.desviacionCm ?: "—")
                },
                mapOf(2 to 3, 3 to 3), altoMaximo = 260
            )
        }
    }

    // =================================================================
    // La matriz de transición
    // =================================================================

    private fun matriz(r: Resultados, c: CalculoDeCrecimiento.Calculo) {
        // Without a matrix, the projection that depends on it is skipped as well.
        val m = c.remedicion.matriz ?: return

        r.seccion(
            "Matriz de transición entre clases diamétricas",
            "${t("Probabilidades para un periodo de")} ${formatNumero(m.periodoAnios, 1)} " +
            "${t("años (Buongiorno y Michie, 1980).")}"
        )
        r.formula(
            "Proyección de la tabla de rodal",
            "n(t + 1) = G · n(t) + R",
            "n es el número de árboles por hectárea de cada clase; G, la matriz " +
            "con la probabilidad de quedarse y de pasar a la clase siguiente; R, " +
            "el ingreso a la primera clase.",
            "Buongiorno y Michie (1980)"
        )

        // Each class runs from its lower bound to that bound plus amplitudCm, and the last one is
        // open: bounds 10, 20 and 30 with a width of 10 read "10 – 20", "20 – 30" and "30 o más".
        // base, permanencia, paso and mortalidad are indexed alongside clases, so they must be at
        // least as long.
        r.tabla(
            listOf("Clase (cm)", "Árboles de base", "Se queda",
                "Pasa a la siguiente", "Muere"),
            m.clases.indices.map { i ->
                listOf<Any?>(
                    "${formatNumero(m.clases[i], 0)}" +
                        if (i == m.clases.size - 1) " o más"
                        else " – ${formatNumero(m.clases[i] + m.amplitudCm, 0)}",
                    m.base[i], m.permanencia[i], m.paso[i], m.mortalidad[i],
                )
            },
            mapOf(2 to 3, 3 to 3, 4 to 3)
        )
        r.nota(
            "${t("Ingreso a la primera clase:")} ${formatNumero(m.ingresoHa, 1)} " +
            "${t("árboles por hectárea y periodo.")}"
        )

        // The projection table is written only when the Calculo carries one, and always after the
        // matrix.
        val p = c.remedicion.proyeccion ?: return
        // Each row is the year, then one count per class, then their sum and G; the keys run from
        // 1 to the class count plus 2, so with three classes they cover columns 1 to 5.
        r.tabla(
            listOf("Año") + m.clases.map { "${formatNumero(it, 0)} cm" } +
                listOf("Total (árboles/ha)", "G (m²/ha)"),
            p.anios.indices.map { i ->
                listOf<Any?>(anio(p.anios[i].toDouble())) +
                    p.arbolesHa[i] + listOf<Any?>(p.arbolesHa[i].sum(), p.gHa[i])
            },
            (1..m.clases.size + 2).associateWith { 1 }
        )

        // A line chart needs at least two projected years.
        if (p.anios.size >= 2) {
            r.grafico(
                Grafico("Área basal proyectada", "Año", "Área basal (m²/ha)")
                    .serie(Grafico.Serie("G", p.anios.indices.map { p.anios[it] to p.gHa[it] },
                        Grafico.AJUSTADO, Grafico.Forma.LINEA)),
                240
            )
        }
    }

    // =================================================================
    // Índice de sitio
    // =================================================================

    private fun sitio(r: Resultados, c: CalculoDeCrecimiento.Calculo) {
        val s = c.sitio
        r.seccion(
            "Índice de sitio",
            "La altura dominante a la edad base, de los 100 árboles más gruesos " +
            "por hectárea (Assmann)."
        )
        // Without site data, only the heading and an instruction appear, and the return leaves
        // later sections unaffected.
        if (s == null) {
            r.nota(
                "Para calcular el índice de sitio, escribe el año de plantación " +
                "de cada parcela en Datos del estudio, o importa la edad del rodal " +
                "en cada medición."
            )
            return
        }

        val mejor = s.mejor
        // Site results can exist while no model was chosen; the choice-dependent cells then show
        // "—".
        r.indicadores(
            "Modelo elegido" to (mejor?.modelo?.etiqueta?.let { t(it) } ?: "—"),
            "Edad base" to "${formatNumero(s.edadBase, 0)} ${t("años")}",
            "Error (RMSE)" to (mejor?.let { "${formatNumero(it.rmse, 3)} m" } ?: "—"),
            "Parcelas" to Redaccion.entero(s.indices.size),
        )
        if (mejor != null) {
            // Parameter names come from nombreParametro by position, so each model must have no
            // more parameters than names are listed for it, or the lookup throws.
            r.formula(
                t(mejor.modelo.etiqueta),
                mejor.modelo.expresion,
                "${t("Parámetros:")} " + mejor.parametros.mapIndexed { i, v ->
                    "${nombreParametro(mejor.modelo, i)} = ${Redaccion.coeficiente(v, 6)}"
                }.joinToString("; ") + ".",
                fuente(mejor.modelo)
            )
        }

        // Dynamic models are listed before static ones, and the chosen model is marked by
        // comparing it with == against mejor.
        r.tabla(
            listOf("Modelo", "Tipo", "RMSE (m)", "Sesgo (m)", "R²", "AIC"),
            (s.dinamicos + s.estaticos).map {
                listOf<Any?>(
                    t(it.modelo.etiqueta) + if (it == mejor) " ← ${t("elegido")}" else "",
                    t(if (it.modelo.dinamico) "en diferencias" else "curva guía"),
                    it.rmse, it.sesgo, it.r2, it.aic,
                )
            },
            mapOf(2 to 3, 3 to 3, 4 to 4, 5 to 1)
        )

        r.tabla(
            listOf("Clase de sitio", "Índice de sitio (m)", "Parcelas"),
            s.clases.map {
                listOf<Any?>(it.nombre,
                    "${formatNumero(it.desde, 1)} – ${formatNumero(it.hasta, 1)}",
                    it.unidades)
            }
        )

        r.tabla(
            listOf("Parcela", "Mediciones", "Última edad (años)",
                "Altura dominante (m)", "Índice de sitio (m)", "Clase"),
            s.indices.map {
                listOf<Any?>(it.unidad, it.mediciones, it.edad, it.altura, it.indice, it.clase)
            },
            mapOf(2 to 1, 3 to 2, 4 to 2), altoMaximo = 280
        )

        // Each family entry pairs an age with one height per class index; a missing, infinite or
        // NaN height is dropped, which leaves a gap in that class curve instead of breaking the
        // chart.
        if (s.familia.isNotEmpty()) {
            var g = Grafico("Familia de curvas de índice de sitio", "Edad (años)", "Altura dominante (m)")
            s.clases.forEachIndexed { i, clase ->
                g = g.serie(Grafico.Serie(
                    "${t("Clase")} ${clase.nombre}",
                    s.familia.mapNotNull { (edad, alturas) ->
                        alturas.getOrNull(i)?.takeIf { !it.isInfinite() && !it.isNaN() }?.let { edad to it }
                    },
                    COLORES[i % COLORES.size],
                    Grafico.Forma.LINEA
                ))
            }
            // Measured age and height pairs are added last as points, so they are drawn over the
            // curves.
            g = g.serie(Grafico.Serie(t("Medido"), s.observaciones.map { it.edad to it.altura },
                Tema.TINTA,
                Grafico.Forma.PUNTOS))
            r.grafico(g, 320)
        }
    }

    // =================================================================
    // Rendimiento y su simulación
    // =================================================================

    private fun rendimiento(r: Resultados, c: CalculoDeCrecimiento.Calculo) {
        // Without a fitted system, both the yield tables and the thinning simulation are omitted.
        val s = c.sistema ?: return
        r.seccion("Crecimiento y rendimiento",
            "El sistema compatible de Clutter (1963), ajustado con las parcelas.")

        val b = s.rendimiento
        // The expression needs at least four coefficients; signo prints each one after the first
        // with its own sign, so a coefficient of −30 reads "− 30/E" rather than "+ -30/E".
        r.formula(
            "Rendimiento en volumen",
            "ln V = ${Redaccion.coeficiente(b[0], 5)}${signo(b[1])}/E${signo(b[2])}·S" +
            signo(b[3]) + "·ln G",
            "${t("V en m³/ha, E en años, S el índice de sitio en m y G en m²/ha. R² =")} " +
            "${formatNumero(s.r2Rendimiento, 3)}; ${t("corrección del logaritmo")} " +
            "${formatNumero(s.correccion, 4)}.",
            "Clutter (1963); Baskerville (1972)"
        )
        // The projection uses two coefficients; when it is null, the note explains how basal area
        // is taken instead.
        val p = s.proyeccion
        if (p != null) {
            r.formula(
                "Proyección del área basal",
                "ln G₂ = (E₁/E₂)·ln G₁${signo(p[0])}·(1 − E₁/E₂)" +
                signo(p[1]) + "·(1 − E₁/E₂)·S",
                "${t("Ajustada con")} ${s.nProyeccion} ${t("pares de remedición; R² =")} " +
                "${formatNumero(s.r2Proyeccion, 3)}.",
                "Clutter (1963)"
            )
        } else {
            r.nota(
                "Sin remediciones con edad, el área basal se toma de su media para " +
                "cada edad y sitio, sin proyectarla desde un rodal concreto."
            )
        }

        if (c.tablas.isNotEmpty()) {
            r.tabla(
                listOf("Clase de sitio", "Índice de sitio (m)", "Turno técnico (años)",
                    "IMA máximo (m³/ha/año)", "Volumen al turno (m³/ha)"),
                c.tablas.map { (clase, sim) ->
                    val turno = sim.turno
                    // The volume at rotation age is found by exact equality of a step's age with
                    // turno, so it shows "—" when no step falls on that age.
                    val alTurno = turno?.let { t -> sim.pasos.firstOrNull { it.edad == t } }
                    listOf<Any?>(
                        clase.nombre, clase.centro,
                        turno?.let { formatNumero(it, 0) } ?: t("más allá de lo simulado"),
                        sim.imaMaximo, alTurno?.volumenHa ?: "—",
                    )
                },
                mapOf(1 to 1, 3 to 2, 4 to 1)
            )

            // Los incrementos de la clase del medio.
            val (clase, sim) = c.tablas[c.tablas.size / 2]
            // The middle class is chosen by integer division: four classes pick index 2, five pick
            // index 2. ICA points are skipped on steps that have none.
            r.grafico(
                Grafico("${t("Incremento medio y corriente, clase")} ${clase.nombre}",
                    "Edad (años)", "Incremento (m³/ha/año)")
                    .serie(Grafico.Serie("IMA", sim.pasos.map { it.edad to it.imaHa },
                        Grafico.AJUSTADO, Grafico.Forma.LINEA))
                    .serie(Grafico.Serie("ICA", sim.pasos.mapNotNull { p ->
                        p.icaHa?.let { p.edad to it }
                    }, Grafico.MEDIDO, Grafico.Forma.LINEA)),
                280
            )
        }

        // La simulación con raleos.
        val sim = c.conRaleos ?: return
        // The subtitle adds that no thinnings are scheduled when the study's list of them is
        // empty.
        r.seccion(
            "Simulación con raleos",
            "${t("Rodal de índice de sitio")} ${formatNumero(c.sitioDeLaSimulacion, 1)} m" +
            (if (c.estudio.raleos.isEmpty()) ", ${t("sin raleos programados.")}" else ".")
        )
        // Extracted volume is the sum over every simulated step, not only over the rows shown
        // below.
        r.indicadores(
            "Turno técnico" to (sim.turno?.let { "${formatNumero(it, 0)} ${t("años")}" } ?: "—"),
            "IMA máximo" to "${formatNumero(sim.imaMaximo, 2)} m³/ha/año",
            "Volumen extraído en raleos" to
                "${formatNumero(sim.pasos.sumOf { it.volumenExtraidoHa }, 1)} m³/ha",
            "IDR máximo de referencia" to formatNumero(s.idrMaximo, 0),
        )

        // Only some steps are kept: thinnings, self-thinning, ages that are multiples of 5, the
        // first step and the rotation age. With yearly steps and a thinning at 12, the rows are 1,
        // 5, 10, 12, 15 and so on.
        r.tabla(
            listOf("Edad", "Árboles/ha", "G (m²/ha)", "Dq (cm)", "V (m³/ha)",
                "Extraído (m³/ha)", "Producción total (m³/ha)", "IMA", "ICA", "Densidad relativa"),
            sim.pasos.filter { p ->
                p.raleo || p.autoaclareo || p.edad % 5.0 == 0.0 ||
                    p == sim.pasos.first() || p.edad == sim.turno
            }.map { p ->
                listOf<Any?>(
                    formatNumero(p.edad, 0) +
                        if (p.raleo) " (${t("raleo")})" else if (p.autoaclareo) " (${t("autoaclareo")})" else "",
                    p.arbolesHa, p.areaBasalHa, p.dqCm, p.volumenHa, p.volumenExtraidoHa,
                    p.produccionTotalHa, p.imaHa, p.icaHa ?: "—", p.densidadRelativa,
                )
            },
            mapOf(1 to 0, 2 to 2, 3 to 1, 4 to 1, 5 to 1, 6 to 1, 7 to 2, 8 to 2, 9 to 2),
            altoMaximo = 380
        )

        // Worked case: N = 1000 and Dq = 20 give 1000·0.8^1.605 ≈ 699.
        r.formula(
            "Índice de densidad del rodal",
            "IDR = N·(Dq/25)^1.605",
            "Cuando la proyección supera el máximo observado, el rodal pierde " +
            "árboles hasta volver a él: es el autoaclareo.",
            "Reineke (1933)"
        )
    }

    /**
     * The parameter name is picked by position from a fixed list; an index past its end throws,
     * and models not named here get "a", "b" and "c".
     */
    internal fun nombreParametro(m: Modelo, i: Int) = when (m) {
        Modelo.ADA_CHAPMAN -> listOf("b", "c")[i]
        Modelo.BAILEY_CLUTTER -> listOf("a", "c")[i]
        Modelo.GADA_CHAPMAN -> listOf("b", "c₁", "c₂")[i]
        else -> listOf("a", "b", "c")[i]
    }

    /**
     * The when is used as a value with no else, so it must cover every Modelo, and a new model
     * will not compile until it is given a source here.
     */
    internal fun fuente(m: Modelo) = when (m) {
        Modelo.SCHUMACHER -> "Schumacher (1939)"
        Modelo.HOSSFELD -> "Hossfeld (1822)"
        Modelo.BAILEY_CLUTTER -> "Bailey y Clutter (1974)"
        Modelo.KORF -> "Korf (1939)"
        Modelo.GADA_CHAPMAN -> "Cieszewski y Bailey (2000)"
        Modelo.CHAPMAN_RICHARDS, Modelo.ADA_CHAPMAN -> "Richards (1959)"
    }

    /**
     * Zero counts as positive; −0.25 becomes " − " followed by the formatted 0.25, so the sign
     * never appears twice.
     */
    internal fun signo(v: Double) =
        (if (v < 0) " − " else " + ") + Redaccion.coeficiente(kotlin.math.abs(v), 5)
}
