/*
 * Builds Spanish-language PDF reports of biomass, carbon and CO2 equivalent for one tree sample,
 * using a `PdfApa` document that is filled section by section and then saved. One `generar` takes
 * a finished `CarbonoEngine.Resultado` and writes, in fixed order, the summary, the method, the
 * results, the per-species table and the warnings. The other takes an `AjustesDeCarbono.Calculo`
 * and writes its own shorter summary, species table and notices. Both overloads start from
 * `documento`, which adds the cover, and format every number through `n`. The only figures derived
 * here are the species sums in the totals row and the 44/12 factor shown in notes.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.modulos.carbono.AjustesDeCarbono
import com.belleno.escritorio.modulos.carbono.CarbonoDelInventario
import com.talbetec.data.CarbonoEngine
import com.talbetec.informes.PdfApa
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Stateless singleton; its only field is the number locale, so concurrent calls share nothing but
 * that constant.
 */
object InformeCarbonoPdf {

    /**
     * Fixed to US so output does not depend on the machine locale: grouping uses commas and
     * decimals use a dot, e.g. n(1234.5, 3) gives "1,234.500".
     */
    private val NUM: Locale = Locale.US

    /**
     * Genera el PDF de biomasa, carbono y CO2e de una muestra.
     *
     * El [res] llega ya hecho y se escribe tal cual, sin recalcular nada.
     */
    fun generar(destino: File, muestra: CarbonoDelInventario.Muestra, res: CarbonoEngine.Resultado) {
        // The cover has to exist before any section is added, because `PdfApa` receives content in
        // call order.
        val doc = documento(muestra.fuente)

        // These five calls set the order of sections in the PDF; reordering them reorders the
        // report.
        resumen(doc, muestra, res)
        metodo(doc, res)
        resultados(doc, res)
        porEspecie(doc, res)
        advertencias(doc, res)

        // The file is written only after every section has been added.
        doc.guardar(destino)
    }

    /**
     * Genera el PDF de un cálculo de la evaluación de carbono: las cifras, los avisos y el
     * reparto por especie, tal como los deja [AjustesDeCarbono.calcular], sin recalcular nada.
     */
    fun generar(destino: File, calculo: AjustesDeCarbono.Calculo) {
        val ev = calculo.evaluacion
        // Uses the same cover as the other overload, titled with the sample's source.
        val doc = documento(calculo.muestra.fuente)

        doc.nivel1("Resumen")
        doc.parrafo("Se estimaron la biomasa, el carbono almacenado y su equivalente en dioxido de carbono " +
            "para ${calculo.muestra.fuente}. El resultado alcanza el ${ev.nivel()}.")
        val porHa = ev.porHectarea
        val inc = ev.incertidumbre
        // The rows for below-ground biomass, per-hectare CO2e, project CO2e and the conservative
        // estimate are added only when their value is non-null. The table therefore has 6 to 10
        // rows.
        val filas = buildList {
            add(listOf("Biomasa aerea", n(ev.biomasaAereaT, 3), "t de materia seca"))
            ev.biomasaSubterraneaT?.let { add(listOf("Biomasa subterranea", n(it, 3), "t de materia seca")) }
            add(listOf("Biomasa total", n(ev.biomasaTotalT, 3), "t de materia seca"))
            add(listOf("Carbono", n(ev.carbonoT, 3), "t C"))
            add(listOf("CO2 equivalente", n(ev.co2eT, 3), "t CO2e"))
            porHa?.let { add(listOf("CO2 equivalente por hectarea", n(it.co2eHa, 3), "t CO2e/ha")) }
            ev.co2eProyectoT?.let { add(listOf("CO2 equivalente del proyecto", n(it, 3), "t CO2e")) }
            // The unit of the conservative estimate comes from the uncertainty object itself, so
            // it may be tonnes or tonnes per hectare.
            inc?.let { add(listOf("Estimacion conservadora", n(it.conservadora, 3), it.unidad)) }
            add(listOf("Arboles calculados", ev.conBiomasa.toString(), "arboles"))
            add(listOf("Arboles sin biomasa", ev.sinBiomasa.toString(), "arboles"))
        }
        // Alignment indices count from zero, so 1 right-aligns the Valor column. In the species
        // table below, the text column at index 3 is left out of the set.
        doc.tabla(
            titulo = "Cifras principales",
            columnas = listOf("Magnitud", "Valor", "Unidad"),
            filas = filas,
            nota = "El CO2 equivalente son ${n(44.0 / 12.0, 4)} veces el carbono (44/12). " +
                "Los arboles sin biomasa no cuentan como cero: quedan fuera de las sumas.",
            alineacionDerecha = setOf(1),
        )

        // When no species is present, this overload omits the section silently. The `Resultado`
        // overload writes an explanatory paragraph instead.
        if (ev.porEspecie.isNotEmpty()) {
            doc.nivel2("Reparto por especie")
            doc.tabla(
                titulo = "Biomasa aerea, carbono y CO2 equivalente por especie",
                columnas = listOf("Especie", "Arboles", "Densidad (t/m3)", "Fuente de la densidad",
                    "Biomasa aerea (t)", "Carbono (t C)", "CO2e (t CO2e)"),
                filas = ev.porEspecie.map {
                    listOf(it.especie, it.arboles.toString(), n(it.densidad, 3), it.fuenteDensidad,
                        n(it.biomasaAereaT, 3), n(it.carbonoT, 3), n(it.co2eT, 3))
                },
                nota = "Ordenadas de la que mas carbono aporta a la que menos.",
                alineacionDerecha = setOf(1, 2, 4, 5, 6),
            )
        }

        // Notices are taken from the `Calculo` as produced, not recomputed through
        // `CarbonoEngine.avisosDe`.
        if (calculo.avisos.isNotEmpty()) {
            doc.nivel1("Revisar antes de usar las cifras")
            calculo.avisos.forEach { aviso ->
                doc.linea(aviso.titulo, negrita = true)
                doc.parrafo(aviso.detalle, false)
            }
        }
        doc.guardar(destino)
    }

    /** El documento con su portada, igual para las dos formas del informe. */
    private fun documento(fuente: String): PdfApa {
        // The date is taken at generation time and formatted with Spanish month names. Reports
        // from the same data on different days therefore differ in their cover date.
        val doc = PdfApa(
            titulo = "Biomasa y carbono: $fuente",
            fecha = LocalDate.now().format(DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale("es"))),
        )
        doc.portada("Biomasa aerea, carbono y CO2 equivalente, con los supuestos del calculo a la vista")
        return doc
    }

    /**
     * Writes the summary: the intro paragraphs, the main figures table, and either the per-hectare
     * table or the paragraph explaining its absence.
     */
    private fun resumen(doc: PdfApa, muestra: CarbonoDelInventario.Muestra, res: CarbonoEngine.Resultado) {
        doc.nivel1("Resumen")
        doc.parrafo(
            "Se estimaron la biomasa, el carbono almacenado y su equivalente en dioxido de carbono " +
                "para ${muestra.fuente}. El calculo parte del volumen que resolvio el motor de ese " +
                "inventario, sin volver a calcularlo aqui: el volumen que aparece en este documento " +
                "es el mismo que figura en el informe del inventario de origen.",
        )
        doc.parrafo(
            "El resultado alcanza el ${res.nivel()} segun la clasificacion del IPCC (2006), " +
                "volumen 4, capitulo 4. ${porQueEseNivel(res)}",
        )

        val filas = buildList {
            // Volume is shown with four decimals and masses with three, matching the species
            // table.
            add(listOf("Volumen de origen", n(res.volumenM3, 4), "m3"))
            add(listOf("Biomasa aerea", n(res.biomasaAereaT, 3), "t de materia seca"))
            // The below-ground row is shown only when the engine produced that figure, so the
            // table has 7 or 8 rows.
            if (res.biomasaSubterraneaT != null) {
                add(listOf("Biomasa subterranea", n(res.biomasaSubterraneaT, 3), "t de materia seca"))
            }
            add(listOf("Biomasa total", n(res.biomasaTotalT, 3), "t de materia seca"))
            add(listOf("Carbono", n(res.carbonoT, 3), "t C"))
            add(listOf("CO2 equivalente", n(res.co2eT, 3), "t CO2e"))
            add(listOf("Arboles con volumen", res.arbolesConVolumen.toString(), "arboles"))
            add(listOf("Arboles sin volumen", res.arbolesSinVolumen.toString(), "arboles"))
        }
        doc.tabla(
            titulo = "Cifras principales",
            columnas = listOf("Magnitud", "Valor", "Unidad"),
            filas = filas,
            nota = "El CO2 equivalente son ${n(44.0 / 12.0, 4)} veces el carbono: " +
                "es la razon entre las masas moleculares del CO2 y del carbono (44/12). Carbono y CO2 equivalente NO son la misma magnitud.",
            alineacionDerecha = setOf(1),
        )

        // The per-hectare table depends on `co2ePorHa` alone. If any other per-hectare field were
        // null, `n` would print "-" in that cell.
        if (res.co2ePorHa != null) {
            doc.tabla(
                titulo = "Reparto por hectarea",
                columnas = listOf("Magnitud", "Valor", "Unidad"),
                filas = listOf(
                    listOf("Superficie", n(res.superficieHa, 4), "ha"),
                    listOf("Biomasa por hectarea", n(res.biomasaPorHa, 3), "t/ha"),
                    listOf("Carbono por hectarea", n(res.carbonoPorHa, 3), "t C/ha"),
                    listOf("CO2 equivalente por hectarea", n(res.co2ePorHa, 3), "t CO2e/ha"),
                ),
                nota = "El reparto es sobre ${muestra.queEsLaSuperficie}.",
                alineacionDerecha = setOf(1),
            )
        } else {
            // Without a known area, a sentence replaces the table, so the section never shows
            // per-hectare numbers for an undefined surface.
            doc.parrafo(
                "No se reparte por hectarea: el origen de estos arboles no cubre una superficie " +
                    "conocida. Dar toneladas por hectarea sobre ellos seria inventar un rodal que no se midio.",
            )
        }
    }

    /**
     * Explica por que el nivel es ese, a partir de cuantas especies declaran su propia densidad.
     */
    private fun porQueEseNivel(res: CarbonoEngine.Resultado): String {
        // Counts species whose density is flagged as their own. With 5 species and 2 flagged, this
        // gives the second message with "Hay 2 especie(s)". An empty species list also counts 0
        // and yields the first message.
        val conDensidadPropia = res.porEspecie.count { it.densidadEsDeLaEspecie }
        return if (conDensidadPropia == 0) {
            "Todas las especies se calcularon con la densidad por defecto de su grupo; subir de " +
                "nivel exige aportar la densidad de cada especie."
        } else {
            "Hay $conDensidadPropia especie(s) con densidad propia declarada y el resto con la " +
                "densidad por defecto de su grupo."
        }
    }

    /**
     * Writes the fixed formula chain as text, then the parameters actually used, taken from
     * `res.parametros`.
     */
    private fun metodo(doc: PdfApa, res: CarbonoEngine.Resultado) {
        doc.nivel1("Metodo")
        doc.parrafo(
            "La cadena de calculo es la del IPCC (2006) para biomasa a partir de volumen comercial, " +
                "y se aplica arbol por arbol:",
        )
        doc.linea("B_aerea = V x D x FEB", negrita = true)
        doc.parrafo(
            "donde V es el volumen del fuste en metros cubicos, D la densidad basica de la madera " +
                "en toneladas de materia seca por metro cubico, y FEB el factor de expansion que lleva " +
                "del fuste al arbol aereo completo -ramas y follaje-.",
            false,
        )
        doc.linea("C = B x FC", negrita = true)
        doc.parrafo("donde FC es la fraccion de carbono de la materia seca.", false)
        doc.linea("CO2e = C x 44/12", negrita = true)
        doc.parrafo(
            "La razon 44/12 es el cociente entre la masa molecular del dioxido de carbono y la " +
                "del carbono.",
            false,
        )

        val p = res.parametros
        doc.tabla(
            titulo = "Supuestos con los que se calculo",
            columnas = listOf("Supuesto", "Valor", "Unidad o significado"),
            filas = listOf(
                listOf("Densidad de madera, coniferas", n(p.densidadConifera, 4), "t/m3"),
                listOf("Densidad de madera, latifoliadas", n(p.densidadLatifoliada, 4), "t/m3"),
                listOf("Factor de expansion de biomasa", n(p.factorDeExpansion, 4), "del fuste al arbol aereo"),
                listOf("Fraccion de carbono", n(p.fraccionDeCarbono, 4), "t C por t de materia seca"),
                listOf(
                    "Razon raiz-vastago",
                    p.razonRaizVastago?.let { n(it, 4) } ?: "no se estima",
                    if (p.razonRaizVastago == null) "la biomasa subterranea queda fuera" else "t de raiz por t aerea",
                ),
                listOf("De carbono a CO2 equivalente", n(44.0 / 12.0, 4), "44/12, masas moleculares"),
            ),
            nota = "A la especie no reconocida por el catalogo se le aplica la densidad de " +
                "latifoliada, que es el respaldo que ya usa el resto del programa, y se cuenta aparte " +
                "para poder decirlo.",
            alineacionDerecha = setOf(1),
        )
    }

    private fun resultados(doc: PdfApa, res: CarbonoEngine.Resultado) {
        doc.nivel1("Resultados")
        // The inventory total is the sum of trees with and without volume. For example, 120 with
        // and 8 without reads "De los 128 arboles… 120 tienen volumen", followed by the sentence
        // about the remaining 8.
        doc.parrafo(
            "De los ${res.arbolesConVolumen + res.arbolesSinVolumen} arboles del inventario, " +
                "${res.arbolesConVolumen} tienen volumen resuelto y entran en el calculo. " +
                sobreLosQueFaltan(res),
        )
        // This paragraph appears only when below-ground biomass exists, explaining why the species
        // table covers above-ground biomass only.
        if (res.biomasaSubterraneaT != null) {
            doc.parrafo(
                "La biomasa subterranea se estimo aplicando la razon raiz-vastago al conjunto, no " +
                    "especie por especie: la razon es una propiedad del tipo de bosque y no de cada " +
                    "arbol. Por eso el reparto por especie que sigue es de biomasa AEREA.",
            )
        }
    }

    /**
     * Zero missing trees gives a single closing sentence. Any other count names that number and
     * calls the total a minimum.
     */
    private fun sobreLosQueFaltan(res: CarbonoEngine.Resultado): String =
        if (res.arbolesSinVolumen == 0) "No quedo ninguno fuera."
        else "Los ${res.arbolesSinVolumen} restantes no tienen volumen resuelto -falta la altura, " +
            "la ecuacion de su especie, o ambas- y no se les asigno biomasa: el total de este " +
            "informe es, por tanto, un minimo."

    private fun porEspecie(doc: PdfApa, res: CarbonoEngine.Resultado) {
        // With no species the section is a single paragraph with no heading, and the method
        // returns before building the table.
        if (res.porEspecie.isEmpty()) {
            doc.parrafo("No hay ningun arbol con volumen resuelto, asi que no hay carbono que repartir por especie.")
            return
        }
        doc.nivel2("Reparto por especie")

        val cabeceras = listOf(
            "Especie", "Arboles", "Volumen (m3)", "Densidad (t/m3)", "Biomasa aerea (t)", "Carbono (t C)", "CO2e (t CO2e)",
        )
        val filasEspecie = res.porEspecie.map { e ->
            listOf(
                e.especie + if (e.densidadEsDeLaEspecie) " (densidad propia)" else "",
                e.arboles.toString(),
                n(e.volumenM3, 4),
                n(e.densidadAplicada, 3),
                n(e.biomasaAereaT, 3),
                n(e.carbonoT, 3),
                n(e.co2eT, 3),
            )
        }
        // The totals row mixes sources: tree count, carbon and CO2e are summed from the species
        // rows, while volume and above-ground biomass are the engine's totals. The density cell is
        // left blank because densities do not add up.
        val filaTotal = listOf(
            "TOTAL",
            res.porEspecie.sumOf { it.arboles }.toString(),
            n(res.volumenM3, 4),
            "",
            n(res.biomasaAereaT, 3),
            n(res.porEspecie.sumOf { it.carbonoT }, 3),
            n(res.porEspecie.sumOf { it.co2eT }, 3),
        )

        doc.tabla(
            titulo = "Biomasa aerea, carbono y CO2 equivalente por especie",
            columnas = cabeceras,
            filas = filasEspecie + listOf(filaTotal),
            nota = "Ordenadas de la que mas carbono aporta a la que menos. La columna de " +
                "densidad dice cual se aplico de verdad a cada especie.",
            alineacionDerecha = setOf(1, 2, 3, 4, 5, 6),
        )
    }

    private fun advertencias(doc: PdfApa, res: CarbonoEngine.Resultado) {
        // Warnings are derived from `res` by the engine at this point. An empty list means no
        // heading or section at all.
        val avisos = CarbonoEngine.avisosDe(res)
        if (avisos.isEmpty()) return
        doc.nivel1("Revisar antes de usar las cifras")
        avisos.forEach { aviso ->
            doc.linea(aviso.titulo, negrita = true)
            doc.parrafo(aviso.detalle, false)
        }
    }

    /** Numero con separador de miles y los decimales pedidos; "-" cuando no hay valor. */
    private fun n(v: Double?, decimales: Int): String =
        if (v == null) "-" else String.format(NUM, "%,.${decimales}f", v)
}
