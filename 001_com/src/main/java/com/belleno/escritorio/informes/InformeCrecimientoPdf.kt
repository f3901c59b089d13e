/*
 * Builds the growth and yield PDF report from an already computed CalculoDeCrecimiento.Calculo and
 * saves it to a file. generar drives it: it creates a PdfApa and calls one private function per
 * section, always in the same order and always with the same doc and calculation. Optional parts
 * of the calculation decide what appears: remedicion.resumen, matriz, proyeccion, sitio, sistema,
 * tablas and conRaleos each add or drop a section or paragraph, usually through an early return.
 * The method text and the reference list check the same sitio and sistema nulls as the result
 * sections, so a new section needs matching changes in all three places. Every number passes
 * through n.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.modulos.crecimiento.CalculoDeCrecimiento
import com.belleno.escritorio.modulos.crecimiento.InformeCrecimiento
import com.talbetec.informes.PdfApa
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Informe PDF de crecimiento y rendimiento: resumen, método, resultados de
 * remedición, matriz de transición, índice de sitio, rendimiento y referencias.
 */
object InformeCrecimientoPdf {

    /**
     * Numbers use US formatting no matter which language the text is in: comma for thousands and a
     * point for decimals, so 1234.5 with one decimal prints as "1,234.5". The Spanish locale is
     * used only for the date.
     */
    private val NUM: Locale = Locale.US

    /**
     * Sections are appended in the order they are called here, so this order is the order of the
     * document. guardar runs once at the end, after every section has been added.
     */
    fun generar(destino: File, c: CalculoDeCrecimiento.Calculo) {
        val titulo = "Crecimiento y rendimiento: ${c.estudio.nombre}"
        // The date comes from the system clock and is written in Spanish long form, with the month
        // spelled out.
        val fecha = LocalDate.now().format(
            DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", java.util.Locale("es")))
        val doc = PdfApa(titulo, fecha = fecha)
        doc.portada("Parcelas permanentes, índice de sitio y tablas de rendimiento")
        resumen(doc, c)
        metodo(doc, c)
        resultadosRemedicion(doc, c)
        resultadosMatriz(doc, c)
        resultadosSitio(doc, c)
        resultadosRendimiento(doc, c)
        // The warnings section exists only when there are warnings. It sits after all results and
        // before the references, with one unindented paragraph per warning.
        if (c.avisos.isNotEmpty()) {
            doc.nivel1("Revisar antes de usar las cifras")
            c.avisos.forEach { doc.parrafo(it, conSangria = false) }
        }
        referencias(doc, c)
        doc.guardar(destino)
    }

    // ---- Resumen ----

    private fun resumen(doc: PdfApa, c: CalculoDeCrecimiento.Calculo) {
        val e = c.estudio
        val s = c.remedicion.resumen
        // Distinct sorted years are used only to give the first and last year. With a single
        // distinct year the range clause is left out.
        val anios = e.mediciones.map { it.anio }.distinct().sorted()
        doc.nivel1("Resumen")

        // Counts distinct plot identifiers across all tree measurements, not the measurements
        // themselves.
        val parcelas = e.mediciones.map { it.parcela }.distinct().size
        val alcance = buildString {
            append("El estudio «${e.nombre}» reúne ")
            append(Redaccion.cuenta(parcelas, "parcela permanente", "parcelas permanentes", true))
            append(" con ${Redaccion.entero(e.mediciones.size)} mediciones de árboles")
            if (anios.size >= 2) {
                append(", tomadas entre ${InformeCrecimiento.anio(anios.first().toDouble())} ")
                append("y ${InformeCrecimiento.anio(anios.last().toDouble())}")
            }
            append(". ")
            // A null summary means no plot has two measurements with an area. The paragraph then
            // says there is no growth instead of printing dashes.
            if (s != null) {
                append("Entre mediciones, el área basal creció ${n(s.ipaNetoG, 3)} m² por hectárea ")
                append("y año en términos netos y ${n(s.ipaBrutoG, 3)} en términos brutos; ")
                append("la mortalidad anual fue del ${n(s.mortalidadAnualPct, 2)} % y el ingreso ")
                append("anual del ${n(s.ingresoAnualPct, 2)} %.")
            } else {
                append("Ninguna parcela tiene todavía dos mediciones con superficie, así que ")
                append("no hay crecimiento que medir.")
            }
        }
        doc.parrafo(alcance)

        // This paragraph appears only when a best site model exists. The rotation sentence is
        // added only when yield tables exist.
        c.sitio?.mejor?.let { mejor ->
            // Sin tablas de rendimiento no se habla del turno.
            val cuandoTurno = c.tablas.takeIf { it.isNotEmpty() }?.let { t ->
                val turnos = t.mapNotNull { (_, sim) -> sim.turno }
                when {
                    // turnos keeps only the classes whose simulation reached a rotation. Example:
                    // classes with rotations 18, 22 and none give turnos [18, 22]; the sizes 2 < 3
                    // then produce "va de 18 a 22 años … en algunas queda más allá de lo
                    // simulado".
                    turnos.isEmpty() ->
                        " En todas las clases de sitio, el turno técnico queda más allá de las edades simuladas."
                    turnos.min() == turnos.max() ->
                        " El turno técnico es de ${n(turnos.min(), 0)} años."
                    else -> " El turno técnico va de ${n(turnos.min(), 0)} a ${n(turnos.max(), 0)} " +
                        "años según la clase de sitio" +
                        if (turnos.size < t.size) "; en algunas queda más allá de lo simulado."
                        else "."
                }
            } ?: ""
            doc.parrafo(
                "El índice de sitio se ajustó con el modelo «${mejor.modelo.etiqueta}», con un " +
                "error de ${n(mejor.rmse, 2)} m, a la edad base de ${n(c.sitio.edadBase, 0)} " +
                "años.$cuandoTurno"
            )
        }
    }

    // ---- Método ----

    private fun metodo(doc: PdfApa, c: CalculoDeCrecimiento.Calculo) {
        val e = c.estudio
        doc.nivel1("Método")

        doc.nivel2("Clasificación de los árboles entre mediciones")
        doc.parrafo(
            "Entre cada par de mediciones de una parcela, cada árbol se clasificó como sobreviviente " +
                "(vivo en las dos), muerto (vivo en la primera y muerto o no encontrado en la segunda), " +
                "cortado (aprovechado entre las dos) o ingreso (alcanza en la segunda el diámetro mínimo " +
                "de inclusión, ${n(e.dapMinimoCm, 1)} cm, sin haberlo tenido en la primera). Los árboles " +
                "cortados no se cuentan como mortalidad: salieron por una decisión de manejo, no por la " +
                "dinámica del bosque."
        )

        doc.nivel2("Tasas anuales de mortalidad y de ingreso")
        // Both rates are rendered as text only; the values come from the calculation. Worked
        // example of m: with N_0 = 100, S = 90 and t = 5, m = 1 − 0.9^0.2 ≈ 0.0209, about 2.1 %
        // per year.
        doc.formula("m = 1 − (S/N_0)^(1/t)")
        doc.formula("r = 1 − (1 − I/N_1)^(1/t)")
        doc.definicion("N_0", "árboles vivos al empezar, sin contar los cortados;")
        doc.definicion("S", "árboles que sobreviven;")
        doc.definicion("I", "ingresos;")
        doc.definicion("N_1", "árboles vivos al terminar;")
        doc.definicion("t", "años entre las dos mediciones (Sheil et al., 1995).")

        doc.nivel2("Componentes del crecimiento")
        doc.formula("Crecimiento neto = G_2 − G_1")
        doc.formula("Crecimiento bruto = G_2 − G_1 + M + C")
        doc.definicion("G_1, G_2", "área basal por hectárea al empezar y al terminar, ingreso incluido;")
        doc.definicion("M, C", "área basal que tenían al empezar los árboles muertos y los cortados " +
            "(Beers, 1962).")
        // The volume equation is shown as readable text. The height-curve clause is appended only
        // when the study fitted its own height-diameter curve.
        val ecuacion = Redaccion.ecuacionLegible(e.ecuacionVolumen)
        val curva = c.curvaAltura?.let { k ->
            "; la altura de los árboles que no la tenían medida se estimó con la curva altura-" +
                "diámetro del propio estudio, ${InformeCrecimiento.curva(k.nombre)}"
        } ?: ""
        doc.parrafo("Lo mismo se calculó en volumen, con la ecuación V = $ecuacion " +
            "(m³, D en cm, H en m)$curva.")

        doc.nivel2("Matriz de transición")
        doc.formula("n(t + 1) = G · n(t) + R")
        doc.parrafo(
            "La matriz de transición (Buongiorno y Michie, 1980) da, para cada clase diamétrica, la " +
                "probabilidad de quedarse, de pasar a la siguiente y de morir en un periodo, y el " +
                "ingreso por hectárea a la primera clase. Cada sobreviviente se lleva al periodo de la " +
                "matriz con su propio incremento anual, y la mortalidad anual de su clase se compone " +
                "para el periodo."
        )

        // This subsection shares its condition with resultadosSitio and with the site references,
        // so all three appear or are dropped together.
        if (c.sitio != null) {
            doc.nivel2("Índice de sitio")
            doc.parrafo(
                "La altura dominante de cada parcela en cada medición es la media de las alturas de " +
                    "los 100 árboles más gruesos por hectárea (Assmann). Con una medición por unidad " +
                    "se ajustaron curvas guía -Chapman-Richards, Schumacher, Hossfeld IV y Korf- y la " +
                    "familia anamórfica; con remediciones, además, las ecuaciones en diferencias " +
                    "algebraicas de Chapman-Richards, de Bailey y Clutter (1974) y la GADA de Cieszewski " +
                    "y Bailey (2000), que pasan por la altura medida y no dependen de la edad base. " +
                    "Todas se ajustaron por mínimos cuadrados no lineales (Levenberg–Marquardt) y se " +
                    "eligió la de menor criterio de Akaike."
            )
        }

        // Shown only with a fitted yield system, matching resultadosRendimiento and the system
        // references.
        if (c.sistema != null) {
            doc.nivel2("Sistema de rendimiento")
            doc.formula("ln V = b_0 + b_1/E + b_2·S + b_3·ln G")
            doc.formula("ln G_2 = (E_1/E_2)·ln G_1 + b_4·(1 − E_1/E_2) + b_5·(1 − E_1/E_2)·S")
            doc.definicion("V", "volumen por hectárea, en m³;")
            doc.definicion("E", "edad, en años;")
            doc.definicion("S", "índice de sitio, en m;")
            doc.definicion("G", "área basal por hectárea, en m² (Clutter, 1963).")
            // Reineke's index scales density to a 25 cm quadratic diameter. For example, N = 1000
            // and Dq = 25 give IDR = 1000.
            doc.formula("IDR = N·(Dq/25)^(1.605)")
            doc.parrafo(
                "La densidad se midió con el índice de Reineke (1933). Cuando la proyección supera " +
                    "el máximo observado, el rodal pierde árboles hasta volver a él (autoaclareo). " +
                    "Cada raleo quita una fracción del área basal con un diámetro medio que depende " +
                    "de su tipo, y el volumen extraído es el que pierde el rodal en ese momento.",
                conSangria = false
            )
        }
    }

    // ---- Resultados de crecimiento ----

    private fun resultadosRemedicion(doc: PdfApa, c: CalculoDeCrecimiento.Calculo) {
        // Without a summary the whole Resultados heading is dropped, including the per-interval
        // and per-class tables, even if intervals exist.
        val s = c.remedicion.resumen ?: return
        doc.nivel1("Resultados")

        val cabecera = listOf("Componente", "Área basal (m²)", "Volumen (m³)")
        // Only net and gross growth have a volume figure. The component rows show a dash in the
        // volume column.
        val filas = listOf(
            listOf("Crecimiento de los sobrevivientes", n(s.ipaSobrevivientesG, 4), "—"),
            listOf("Ingreso", n(s.ipaIngresoG, 4), "—"),
            listOf("Mortalidad", n(s.ipaMortalidadG, 4), "—"),
            listOf("Corta", n(s.ipaCortaG, 4), "—"),
            listOf("Crecimiento neto", n(s.ipaNetoG, 4), n(s.ipaNetoV, 3)),
            listOf("Crecimiento bruto", n(s.ipaBrutoG, 4), n(s.ipaBrutoV, 3))
        )
        // The averages are weighted by plot area, as the note states. The same rates appear in the
        // summary, with more decimals here for basal area.
        val nota = "Medias de ${Redaccion.cuenta(s.intervalos, "intervalo", "intervalos")} " +
            "de ${n(s.aniosMedios, 1)} años de media, ponderadas por la superficie de cada parcela. " +
            "Mortalidad anual: ${n(s.mortalidadAnualPct, 2)} %; ingreso anual: " +
            "${n(s.ingresoAnualPct, 2)} %; incremento diamétrico medio: " +
            "${n(s.incrementoMedioCm, 2)} cm/año."
        // Right alignment is given by column index counted from zero. {1, 2} leaves the label
        // column left-aligned and aligns the two numeric columns right.
        doc.tabla("Componentes del crecimiento por hectárea y año", cabecera, filas, nota,
            setOf(1, 2))

        val cabecera2 = listOf("Parcela", "Años", "Vivos", "Sobrev.", "Muertos", "Cortados",
            "Ingresos", "G1 (m²/ha)", "G2 (m²/ha)")
        // One row per remeasurement interval. Counts print as plain integers, and basal area has
        // two decimals.
        val filas2 = c.remedicion.intervalos.map { iv ->
            listOf(iv.parcela, "${InformeCrecimiento.anio(iv.anio1)}–${InformeCrecimiento.anio(iv.anio2)}",
                iv.iniciales.toString(), iv.sobrevivientes.toString(), iv.muertos.toString(),
                iv.cortados.toString(), iv.ingresos.toString(), n(iv.g1Ha, 2), n(iv.g2Ha, 2))
        }
        doc.tabla("Árboles y área basal de cada intervalo", cabecera2, filas2,
            alineacionDerecha = setOf(2, 3, 4, 5, 6, 7, 8))

        if (c.remedicion.porClase.isNotEmpty()) {
            val cabecera3 = listOf("Clase (cm)", "Árboles", "Media (cm/año)", "Desviación",
                "Error estándar")
            // Each class label is lower and upper limit, e.g. "10 a 15". Per the note, a tree
            // measuring exactly 15 cm at the start belongs to the next class.
            val filas3 = c.remedicion.porClase.map { k ->
                listOf("${n(k.desdeCm, 0)} a ${n(k.hastaCm, 0)}", k.arboles.toString(),
                    n(k.mediaCm, 3), n(k.desviacionCm, 3), n(k.errorEstandarCm, 3))
            }
            doc.tabla("Incremento diamétrico anual por clase", cabecera3, filas3,
                nota = "Clases por el diámetro al empezar el intervalo, cerradas por abajo " +
                    "y abiertas por arriba.",
                alineacionDerecha = setOf(1, 2, 3, 4))
        }
    }

    // ---- Matriz de transición ----

    private fun resultadosMatriz(doc: PdfApa, c: CalculoDeCrecimiento.Calculo) {
        // With no matrix, neither the matrix table nor the stand projection is printed, even if a
        // projection exists.
        val m = c.remedicion.matriz ?: return
        val titulo = "Matriz de transición para un periodo de ${n(m.periodoAnios, 1)} años"
        val cabecera = listOf("Clase (cm)", "Base", "Se queda", "Pasa", "Muere")
        val filas = m.clases.indices.map { i ->
            val hasta = if (i == m.clases.size - 1) "o más"
                else "a ${n(m.clases[i] + m.amplitudCm, 0)}"
            // The base count is truncated to an integer with toInt, not rounded.
            listOf("${n(m.clases[i], 0)} $hasta", m.base[i].toInt().toString(),
                n(m.permanencia[i], 3), n(m.paso[i], 3), n(m.mortalidad[i], 3))
        }
        val nota = "Ingreso a la primera clase: ${n(m.ingresoHa, 1)} árboles por hectárea y periodo."
        doc.tabla(titulo, cabecera, filas, nota, alineacionDerecha = setOf(1, 2, 3, 4))

        c.remedicion.proyeccion?.let { p ->
            val cabecera2 = listOf("Año") + m.clases.map { n(it, 0) } + listOf("Total", "G (m²/ha)")
            val filas2 = p.anios.indices.map { i ->
                listOf(InformeCrecimiento.anio(p.anios[i].toDouble())) +
                    p.arbolesHa[i].map { n(it, 1) } +
                    listOf(n(p.arbolesHa[i].sum(), 1), n(p.gHa[i], 2))
            }
            doc.tabla("Tabla de rodal proyectada (árboles por hectárea)", cabecera2, filas2,
                nota = "Las columnas de clase llevan el límite inferior de cada clase, en cm.",
                alineacionDerecha = (1..m.clases.size + 2).toSet())
        }
    }

    // ---- Índice de sitio ----

    private fun resultadosSitio(doc: PdfApa, c: CalculoDeCrecimiento.Calculo) {
        val s = c.sitio ?: return
        // Dynamic models are listed before static ones. If neither list has a model, the per-plot
        // site index table is skipped as well.
        val todos = s.dinamicos + s.estaticos
        if (todos.isEmpty()) return

        val cabecera = listOf("Modelo", "Parámetros", "RMSE (m)", "Sesgo (m)", "AIC")
        val filas = todos.map { m ->
            val parametros = m.parametros.mapIndexed { i, v ->
                "${InformeCrecimiento.nombreParametro(m.modelo, i)} = ${Redaccion.coeficiente(v, 5)}"
            }.joinToString("; ")
            // The chosen model is marked by == comparison with s.mejor.
            listOf(m.modelo.etiqueta + if (m == s.mejor) " (elegido)" else "", parametros,
                n(m.rmse, 3), n(m.sesgo, 3), n(m.aic, 1))
        }
        doc.tabla("Modelos de índice de sitio ajustados", cabecera, filas,
            nota = "Las ecuaciones en diferencias predicen la altura a una edad desde la medida " +
                "a otra, y su error no se compara con el de las curvas guía.",
            alineacionDerecha = setOf(2, 3, 4))
        // Only the chosen model's expression is printed, below the comparison table.
        s.mejor?.let { doc.formula(it.modelo.expresion) }

        val titulo = "Índice de sitio de cada parcela a la edad base de ${n(s.edadBase, 0)} años"
        val cabecera2 = listOf("Parcela", "Edad (años)", "Altura dominante (m)",
            "Índice de sitio (m)", "Clase")
        val filas2 = s.indices.map {
            listOf(it.unidad, n(it.edad, 1), n(it.altura, 2), n(it.indice, 2), it.clase)
        }
        // The note lists every class with its height range in metres, in the order of s.clases.
        val nota = "Clases de igual amplitud; la I es la de mejor sitio: " +
            s.clases.joinToString("; ") {
                "${it.nombre}, ${n(it.desde, 1)} a ${n(it.hasta, 1)} m"
            } + "."
        doc.tabla(titulo, cabecera2, filas2, nota, alineacionDerecha = setOf(1, 2, 3))
    }

    // ---- Rendimiento ----

    private fun resultadosRendimiento(doc: PdfApa, c: CalculoDeCrecimiento.Calculo) {
        val s = c.sistema ?: return
        // Coefficients are read by position: rendimiento needs at least four entries and
        // proyeccion at least two. b[1]..b[3] and p[0]..p[1] go through InformeCrecimiento.signo
        // and are concatenated directly before their term, so that call supplies any separator
        // between terms.
        val b = s.rendimiento
        doc.formula("ln V = ${Redaccion.coeficiente(b[0], 5)}" +
            "${InformeCrecimiento.signo(b[1])}/E" +
            "${InformeCrecimiento.signo(b[2])}·S" +
            "${InformeCrecimiento.signo(b[3])}·ln G")
        s.proyeccion?.let { p ->
            doc.formula("ln G_2 = (E_1/E_2)·ln G_1" +
                "${InformeCrecimiento.signo(p[0])}·(1 − E_1/E_2)" +
                "${InformeCrecimiento.signo(p[1])}·(1 − E_1/E_2)·S")
        }

        if (c.tablas.isNotEmpty()) {
            val cabecera = listOf("Clase", "Índice de sitio (m)", "Turno (años)",
                "IMA máximo (m³/ha/año)")
            // A class whose simulation never reached a rotation shows text in place of the age.
            val filas = c.tablas.map { (clase, sim) ->
                listOf(clase.nombre, n(clase.centro, 1),
                    sim.turno?.let { n(it, 0) } ?: "más allá de lo simulado",
                    n(sim.imaMaximo, 2))
            }
            val nota = "Sin raleos. El turno técnico es la edad del incremento medio anual máximo, " +
                "donde el incremento corriente lo cruza. R² del rendimiento: ${n(s.r2Rendimiento, 3)}" +
                s.r2Proyeccion?.let { "; de la proyección del área basal: ${n(it, 3)}" }.orEmpty() + "."
            doc.tabla("Turno técnico por clase de sitio", cabecera, filas, nota,
                alineacionDerecha = setOf(1, 2, 3))
        }

        c.conRaleos?.let { sim ->
            val titulo = "Simulación del rodal de índice de sitio ${n(c.sitioDeLaSimulacion, 1)} m"
            val cabecera = listOf("Edad", "Árboles/ha", "G (m²/ha)", "Dq (cm)", "V (m³/ha)",
                "Extraído", "Producción total", "IMA")
            // A simulation step is kept as a row if it is a thinning, a self-thinning, the first
            // step, the rotation age, or an age where edad % 5.0 is exactly zero. For example, age
            // 7 appears only if something happens then, while age 10.0 always appears.
            val filas = sim.pasos
                .filter { it.raleo || it.autoaclareo || it.edad % 5.0 == 0.0 ||
                    it == sim.pasos.first() || it.edad == sim.turno }
                .map { p ->
                    listOf(
                        "${n(p.edad, 0)}" + when {
                            // When a step is both a thinning and a self-thinning, only "(raleo)"
                            // is shown.
                            p.raleo -> " (raleo)"
                            p.autoaclareo -> " (autoaclareo)"
                            else -> ""
                        },
                        n(p.arbolesHa, 0), n(p.areaBasalHa, 2), n(p.dqCm, 1),
                        n(p.volumenHa, 1), n(p.volumenExtraidoHa, 1),
                        n(p.produccionTotalHa, 1), n(p.imaHa, 2))
                }
            // Each thinning is listed with its age, its fraction converted to percent (0.3 prints
            // as "30 %") and its type label in lower case.
            val nota = "Volúmenes en m³/ha. La producción total suma el volumen en pie y todo lo " +
                "extraído hasta esa edad. " +
                if (c.estudio.raleos.isEmpty()) "Sin raleos programados."
                else "Raleos: ${c.estudio.raleos.joinToString("; ") {
                    "${n(it.edad, 0)} años, ${n(it.fraccionAreaBasal * 100, 0)} % del área basal, " +
                        it.tipo.etiqueta.lowercase()
                }}."
            doc.tabla(titulo, cabecera, filas, nota, alineacionDerecha = setOf(1, 2, 3, 4, 5, 6, 7))
        }
    }

    // ---- Referencias ----

    private fun referencias(doc: PdfApa, c: CalculoDeCrecimiento.Calculo) {
        // The first three entries are always present; site and yield-system entries are added only
        // when those results exist.
        val refs = mutableListOf(
            "Beers, T. W. (1962). Components of forest growth. Journal of Forestry, 60(4), 245-248.",
            "Buongiorno, J., & Michie, B. R. (1980). A matrix model of uneven-aged forest management. " +
                "Forest Science, 26(4), 609-625.",
            "Sheil, D., Burslem, D. F. R. P., & Alder, D. (1995). The interpretation and " +
                "misinterpretation of mortality rate measures. Journal of Ecology, 83(2), 331-333. " +
                "https://doi.org/10.2307/2261571")
        if (c.sitio != null) {
            refs += "Bailey, R. L., & Clutter, J. L. (1974). Base-age invariant polymorphic site " +
                "curves. Forest Science, 20(2), 155-159."
            refs += "Cieszewski, C. J., & Bailey, R. L. (2000). Generalized algebraic difference " +
                "approach: Theory based derivation of dynamic site equations with polymorphism and " +
                "variable asymptotes. Forest Science, 46(1), 116-126."
        }
        if (c.sistema != null) {
            refs += "Clutter, J. L. (1963). Compatible growth and yield models for loblolly pine. " +
                "Forest Science, 9(3), 354-371."
            refs += "Reineke, L. H. (1933). Perfecting a stand-density index for even-aged forests. " +
                "Journal of Agricultural Research, 46(7), 627-638."
            refs += "Baskerville, G. L. (1972). Use of logarithmic regression in the estimation of " +
                "plant biomass. Canadian Journal of Forest Research, 2(1), 49-53. " +
                "https://doi.org/10.1139/x72-009"
        }
        // The list is sorted as plain strings, which orders entries by the first author's surname,
        // so the order in which they are added does not matter.
        doc.referencias(refs.sorted())
    }

    // Cifra con separador de miles y los decimales pedidos; raya si falta o no es finita.
    private fun n(v: Double?, decimales: Int): String =
        if (v != null && !v.isInfinite() && !v.isNaN()) String.format(NUM, "%,.${decimales}f", v)
        else "—"
}
