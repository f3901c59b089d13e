/*
 * Builds a PDF report of a forest inventory's pre-sampling from the inventory and a
 * PremuestreoEngine.Resultado, writing into a single PdfApa in a fixed order: cover, summary,
 * inventory warnings, method, results, and then saving to the target file. Every section function
 * appends to the same document, so the order of calls fixes the order of headings and of table
 * numbers. Paragraphs that cite "Tabla N" read pdf.proximaTabla before the matching pdf.tabla
 * call, so that read has to stay ahead of the table it names. The wording branches on flags in the
 * result: one stratum or several, zero variance, missing plots, and a t value that is automatic or
 * fixed by hand. Every number goes through formatNumber, and the object-valued rows from
 * CuadrosDeOrdenacion go through enTexto.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.modulos.parcelas.CuadrosDeOrdenacion
import com.belleno.escritorio.proyecto.Inventarios
import com.talbetec.calc.TStudent
import com.talbetec.data.AvisosDelInventario
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.EcuacionAutomatica
import com.talbetec.data.OrdenacionPremuestreo
import com.talbetec.data.PremuestreoEngine
import com.talbetec.data.SibEngine

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Informe en PDF del premuestreo y de las variables estadísticas de un
 * inventario: resumen, método y resultados.
 */
object InformeMuestreoPdf {

    /**
     * Locale.US is used for every number, whatever the default locale, so decimals take a point
     * and thousands take a comma inside the Spanish text; the date uses a separate Spanish locale.
     */
    private val NUM = Locale.US

    /** Genera el informe completo. */
    fun generar(destino: File, inv: Inventarios.Inventario, r: PremuestreoEngine.Resultado): PdfApa {
        // The date pattern writes the day, the Spanish month name and the year joined by "de", and
        // it is taken from the clock each time the report is generated.
        val pdf = PdfApa(
            titulo = "Inventario forestal: ${inv.nombre}",
            fecha = LocalDate.now().format(
                DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale("es"))))
        // The cover goes first, and then sections in the order summary, warnings, method and
        // results; moving a call changes the table numbering that later paragraphs cite.
        pdf.portada("Premuestreo y variables estadísticas")
        resumen(pdf, inv, r)
        // Avisos del inventario, antes del método y de los resultados.
        AvisosEnElPdf.escribir(
            pdf,
            AvisosDelInventario.dePremuestreo(
                inv.parcelas,
                inv.areasEstratoHa.takeIf { it.isNotEmpty() }))
        // Method and results read the same result object. Neither recalculates statistics; each
        // only words and tabulates what the engine already produced.
        metodo(pdf, inv, r)
        resultados(pdf, inv, r)
        // The file is written only after all sections are added. The same PdfApa is returned
        // afterwards.
        pdf.guardar(destino)
        return pdf
    }

    // ══ RESUMEN ═══════════════════════════════════════════════════════════

    private fun resumen(pdf: PdfApa, inv: Inventarios.Inventario, r: PremuestreoEngine.Resultado) {
        // The summary is one long paragraph whose clauses depend on which fields of the result are
        // set, plus an optional warning about a negative interval bound.
        pdf.nivel1("Resumen")

        // The species count decides between "especie" and "especies" and is shown as the number of
        // species counted.
        val especies = Inventarios.especiesDe(inv)
        val txtEstratos = r.estratos.joinToString(", ") { it.nombre }
        // The intensity clause is added only when the engine reports an intensity; a null total
        // area is then printed as 0.00. Example: area 120 and intensity 1.25 give " sobre 120.00
        // hectáreas, con una intensidad del 1.250 %".
        val intensidad = r.intensidadMuestreoPct?.let {
            " sobre ${formatNumber(r.areaTotalHa ?: 0.0, 2)} hectáreas, con una intensidad del " +
                    "${formatNumber(it, 3)} %"
        } ?: ""
        // The tree count is the sum of nArboles over the stand's diameter classes, not over the
        // plots.
        val arboles = r.tablaRodal.sumOf { it.nArboles }

        // Cuenta.de receives the count with its singular and plural forms. The stratum list is
        // mentioned only with two or more strata. The closing clause is picked by the when below.
        pdf.parrafo(
            "El inventario ${inv.nombre} se levantó con " +
            "${Cuenta.de(r.numParcelas, "parcela útil", "parcelas útiles")} de ${superficieParcelas(r)}, " +
            "que suman ${formatNumber(r.areaMuestreadaHa, 4)} hectáreas muestreadas$intensidad. " +
            "Se contaron $arboles árboles de ${especies.size}" +
            (if (especies.size == 1) " especie" else " especies") +
            (if (r.numEstratos >= 2) ", repartidos en los estratos $txtEstratos" else "") +
            ". El volumen medio es de ${formatNumber(r.volMedioHa, 2)} m3/ha, con un intervalo de " +
            "confianza de ${formatNumber(r.icInferior, 2)} a ${formatNumber(r.icSuperior, 2)} m3/ha y un " +
            "error de muestreo del ${formatNumber(r.errorActualPct, 1)} % para t = ${formatNumber(r.t, 2)} " +
            "y un coeficiente de variación del ${formatNumber(r.cvUsadoPct, 1)} %. " +
            when {
                // Zero variance is tested before missing plots, so an all-equal sample always gets
                // this explanation even if parcelasFaltantes were positive.
                r.varianzaNula ->
                    "Todas las parcelas dieron el mismo volumen por hectárea, de modo que la muestra no " +
                    "permite medir variación alguna: el error sale del 0 % y el diseño no pide ninguna " +
                    "parcela más. Bajo el modelo es cierto, y como consejo es engañoso; se explica en el " +
                    "apartado de precisión."
                // With missing plots, the text states both the required total nNecesario and the
                // shortfall. For example, nNecesario 14 with 4 missing reads as "pide 14 parcelas
                // y faltan 4".
                r.parcelasFaltantes > 0 ->
                    "Ese error queda por encima del objetivo del ${formatNumber(r.errorObjetivoPct, 0)} %, " +
                    "de modo que el diseño pide ${Cuenta.de(r.nNecesario, "parcela")} y " +
                    "${Cuenta.verbo(r.parcelasFaltantes, "falta", "faltan")} ${r.parcelasFaltantes}."
                else ->
                    "Ese error cumple el objetivo del ${formatNumber(r.errorObjetivoPct, 0)} %, de modo " +
                    "que la muestra levantada es suficiente."
            }, false)

        // When the engine flags the interval as impossible, the negative lower bound is kept as
        // printed above and is explained in its own paragraph rather than clipped.
        if (r.intervaloImposible) {
            pdf.parrafo("Advertencia sobre ese intervalo: su límite inferior es negativo, y un volumen " +
                    "por hectárea no puede serlo. No se recorta a cero, porque recortarlo taparía el " +
                    "síntoma sin arreglar la causa: con esta variabilidad y este número de parcelas, el " +
                    "intervalo es más ancho que la propia media y no informa de nada. Lo que dice es que " +
                    "hacen falta más parcelas, no que el rodal pueda estar vacío.", false)
        }

        pdf.espacio(0.5)
        pdf.linea("Palabras clave: premuestreo, parcelas de superficie fija, volumen por hectárea, " +
                "coeficiente de variación, error de muestreo, relación altura-diámetro.")
    }

    /** Superficie de las parcelas con volumen, única o como recorrido. */
    private fun superficieParcelas(r: PremuestreoEngine.Resultado): String {
        // Only plots with positive volume per hectare count, so empty plots never widen the range.
        // Example: areas 500, 500 and 1000 become the distinct list [500, 1000] and read "entre
        // 500 y 1,000 m2".
        val superficies = r.parcelas.filter { it.volumenHa > 0 }.map { it.areaM2 }.distinct()
        return when {
            // This branch is reached when no plot has volume.
            superficies.isEmpty() -> "superficie no declarada"
            // A single distinct area is shown once with "cada una". In the else branch the list
            // has at least two entries, so min and max exist.
            superficies.size == 1 -> "${formatNumber(superficies.first(), 0)} m2 cada una"
            else -> "entre ${formatNumber(superficies.minOrNull()!!, 0)} y " +
                    "${formatNumber(superficies.maxOrNull()!!, 0)} m2"
        }
    }

    // ══ MÉTODO ════════════════════════════════════════════════════════════

    private fun metodo(pdf: PdfApa, inv: Inventarios.Inventario, r: PremuestreoEngine.Resultado) {
        // The method section covers the plots, the strata, the height-diameter curve, the
        // per-stratum curves and the volume equations, in that order.
        pdf.nivel1("Método")

        // Las parcelas observadas y cómo se expande su volumen a la hectárea.
        pdf.nivel2("Parcelas levantadas")
        // The expansion factor is 10 000 m² divided by the plot area, taken only over plots with
        // volume. A 500 m² plot gives 20.0 and a 1000 m² plot gives 10.0, and distinct() leaves
        // one entry per plot size.
        val suHa = r.parcelas.filter { it.volumenHa > 0.0 }
        val factores = suHa.map { 10_000.0 / it.areaM2 }.distinct()
        // Here r.parcelas.size counts every plot surveyed, while r.numParcelas counts those
        // entering the statistics; the clause on the remaining plots appears only when the first
        // is larger. The factor clause is omitted when no plot has volume, and gives a single
        // value or a range otherwise.
        pdf.parrafo(
            "Se ${Cuenta.verbo(r.parcelas.size, "levantó", "levantaron")} " +
            "${Cuenta.de(r.parcelas.size, "parcela")}, " +
            "de ${if (r.parcelas.size == 1) "la cual " else "las cuales "}" +
            "${r.numParcelas} ${Cuenta.verbo(r.numParcelas, "aportó", "aportaron")} conteo y " +
            "${Cuenta.verbo(r.numParcelas, "entra", "entran")} en la estadística" +
            (if (r.parcelas.size > r.numParcelas)
                ". Las ${r.parcelas.size - r.numParcelas} restantes se levantaron sin arbolado " +
                "registrado y quedan fuera de la media y del coeficiente de variación, aunque se " +
                "listan para dejar constancia" else "") +
            ". Cada parcela expande su arbolado a la hectárea por el cociente de 10 000 entre su " +
            "superficie" + (if (factores.isEmpty()) "" else if (factores.size == 1)
                ", que en este inventario vale ${formatNumber(factores.first(), 1)} para todas"
            else ", que aquí varía entre ${formatNumber(factores.minOrNull()!!, 1)} y " +
                 "${formatNumber(factores.maxOrNull()!!, 1)} porque las parcelas no tienen la " +
                 "misma superficie") + "."
        )

        // This paragraph is written only with two or more strata. Each stratum lists its area only
        // when areaIntervenirHa is positive, and always lists its volume weight.
        if (r.numEstratos >= 2) {
            pdf.parrafo(
                "El inventario está estratificado en ${r.numEstratos} estratos: " +
                r.estratos.joinToString("; ") { e ->
                    val sup = if (e.areaIntervenirHa > 0)
                        "${formatNumber(e.areaIntervenirHa, 0)} ha, ${formatNumber(e.pesoVolumenPct, 1)} % del volumen"
                    else "${formatNumber(e.pesoVolumenPct, 1)} % del volumen"
                    "${e.nombre} (${e.numParcelas} ${if (e.numParcelas == 1) "parcela" else "parcelas"}, $sup)"
                } + ". Por haber más de un estrato, el coeficiente de variación que interviene en el " +
                "error y en el tamaño de muestra es el ponderado por el peso en volumen de cada " +
                "estrato, y no el coeficiente global de las parcelas; ambos figuran en la tabla de " +
                "variables estadísticas para que la diferencia quede a la vista."
            )
        }

        // La relación altura–diámetro de este bosque y su justificación.
        pdf.nivel2("Relación altura-diámetro")
        // The number of sample trees comes from r.arbolesTipoUsados as the engine counted them.
        pdf.parrafo(
            "El volumen sale del conteo por clases diamétricas, y una clase no tiene altura medida: " +
            "tiene un diámetro de marca de clase. Por eso TODAS las alturas que intervienen en el " +
            "volumen de este informe proceden de una curva altura-diámetro, sin excepción. La curva " +
            "se ajusta con los ${r.arbolesTipoUsados} árboles tipo del inventario, " +
            "aquellos a los que se midió la altura además del diámetro; esos árboles calibran la " +
            "curva y no suman volumen por sí mismos, porque son una selección de los más " +
            "representativos y contarlos como individuos sobreestimaría el rodal."
        )

        // The model name is turned back into its formula by formulaDe. The caution about few pairs
        // is added when fewer than 5 sample trees were used.
        pdf.parrafo(
            "Comparados los modelos por correlación, el que mejor ajustó al conjunto fue ${r.modeloHD}, " +
            "de ecuación ${formulaDe(r.modeloHD)}, donde H es la altura en metros y D el diámetro a " +
            "la altura del pecho en centímetros." +
            if (r.arbolesTipoUsados < 5)
                " Conviene advertir que ${r.arbolesTipoUsados} pares son pocos para fijar una curva: " +
                "las alturas de las clases extremas, que son las que más pesan en volumen, se apoyan " +
                "en muy poca información." else ""
        )

        // La curva altura-diámetro de cada estrato.
        curvasDeEstrato(pdf, r)

        // La ecuación de volumen de cada especie, con su procedencia.
        pdf.nivel2("Ecuaciones de volumen")
        // Species are read again from the inventory, in the same order that the table and the
        // evaluable list below use.
        val especies = Inventarios.especiesDe(inv)
        // A species counts as fitted by group when the inventory gives it no equation and
        // SibEngine does not resolve it to its own species equation. Such species are named in the
        // paragraph.
        val porAjuste = especies.filter {
            Inventarios.ecuacionDe(inv, it) == null &&
                    SibEngine.resolverEspecieDetallada(it).origen != SibEngine.OrigenEcuacion.ESPECIE_PROPIA
        }
        // pdf.proximaTabla is read before the table at the end of this block is added, so the
        // paragraph cites the equations table.
        pdf.parrafo(
            "El volumen de cada árbol se obtuvo aplicando la ecuación de su especie al diámetro de la " +
            "marca de clase y a la altura estimada con la curva anterior. La Tabla ${pdf.proximaTabla}" +
            (if (especies.size == 1) " recoge la ecuación de la única especie presente." else
                " recoge la ecuación usada en cada una de las ${especies.size} especies presentes.") +
            (if (porAjuste.isEmpty()) " Todas cuentan con ecuación propia."
            else " De ellas, ${porAjuste.joinToString(", ")} " +
                (if (porAjuste.size == 1) "no cuenta" else "no cuentan") +
                " con ecuación propia y se calcularon con la del grupo que les corresponde, lo que " +
                "introduce una aproximación que debe tenerse presente al leer el volumen.")
        )

        // There are five columns, and the rows below fill them in the same order.
        val cabEcuaciones = listOf("Código", "Nombre científico", "Ecuación", "Coeficientes", "Procedencia")
        // For each species the inventory's own equation takes precedence over the automatic one.
        // With an own equation, the coefficients column says they are already substituted, and the
        // source is its sourceTitle instead of the origin from SibEngine.
        val filasEcuaciones = especies.map { codigo ->
            val propia = Inventarios.ecuacionDe(inv, codigo)
            val delCatalogo = EcuacionAutomatica.describir(codigo)
            val resuelta = SibEngine.resolverEspecieDetallada(codigo)
            // When the catalog has no detail, the scientific name cell says so instead of staying
            // blank.
            val det = CommercialSpeciesCatalog.detailOf(codigo)
            listOf(
                codigo,
                det?.scientificName ?: "no consta en el catálogo",
                propia?.formula ?: delCatalogo.formula,
                if (propia != null) "ya sustituidos en la fórmula" else delCatalogo.parametros,
                propia?.sourceTitle ?: procedencia(resuelta.origen)
            )
        }
        // The note explains the units of D and H for every formula in the table.
        pdf.tabla(
            "Ecuaciones de volumen aplicadas por especie",
            cabEcuaciones, filasEcuaciones,
            "D es el diámetro a la altura del pecho en centímetros y H la altura total en metros. " +
                "La fórmula y sus coeficientes se publican juntos para que cualquier volumen de este " +
                "informe pueda recalcularse sin consultar ninguna otra fuente."
        )

        // La ecuación en forma evaluable de cada especie, con los coeficientes sustituidos.
        pdf.nivel3("Ecuación evaluable de cada especie")
        // The evaluable list repeats the species in the same order, one paragraph each, with
        // coefficients already in the formula.
        pdf.parrafo(
            "Se escriben con los coeficientes sustituidos, en la forma exacta en que el programa las calcula. " +
            "D en centímetros, H en metros, resultado en metros cúbicos."
        )
        // The name falls back to the species code when the catalog has no detail. The formula is
        // the inventory's own when present, otherwise EcuacionAutomatica's evaluable form.
        for (codigo in especies) {
            val propia = Inventarios.ecuacionDe(inv, codigo)
            val det = CommercialSpeciesCatalog.detailOf(codigo)
            val nombre = det?.scientificName ?: codigo
            val formula = propia?.formula ?: EcuacionAutomatica.formulaEvaluableDe(codigo)
            pdf.parrafo("$nombre ($codigo):  V = $formula")
        }
    }

    /** Explica qué valor t se usa y por qué, o que no hay intervalo si falta muestra. */
    private fun justificacionDeT(inv: Inventarios.Inventario, r: PremuestreoEngine.Resultado): String {
        // The degrees of freedom are the plots with volume minus one. With 0 or 1 such plots this
        // is below 1, and the function returns only the no-interval sentence.
        val gl = r.numParcelas - 1
        if (gl < 1) {
            return "Con menos de dos parcelas con volumen no hay variación entre parcelas que medir, " +
                    "de modo que no se calcula intervalo de confianza."
        }
        // The confidence comes from confianzaDe, so a t fixed by hand is described with the
        // confidence it implies and not with the inventory's setting.
        val p = confianzaDe(inv, r)
        val sb = StringBuilder()
        sb.append("El valor t = ${formatNumber(r.t, 4)} es el de la distribución t de Student de ")
        sb.append("dos colas para $gl grados de libertad —las ${r.numParcelas} parcelas con volumen ")
        sb.append("menos una— y un nivel de confianza del ${formatNumber(p * 100.0, 0)} %. Se emplea ")
        sb.append("el de dos colas porque el intervalo tiene dos extremos, uno por encima de la media y ")
        sb.append("otro por debajo. El de una cola para la misma confianza sería ")
        // The one-tailed value at the same confidence is printed only as a comparison; r.t is the
        // value actually used.
        sb.append("${formatNumber(TStudent.unaCola(gl, p), 4)}, más pequeño, y produciría un intervalo ")
        sb.append("más estrecho y un error de muestreo menor que el que corresponde. ")
        // With an automatic t the text says it follows the sample size. Otherwise it adds the 95 %
        // two-tailed value for the same degrees of freedom as a reference.
        sb.append(
            if (inv.tAutomatico) "El valor se deriva del propio tamaño de la muestra, de manera que se " +
                    "mantiene correcto conforme se levantan más parcelas."
            else {
                val estandar = TStudent.valor(gl, 0.95)
                "El valor lo fijó el técnico. Para esta muestra, el que correspondería a una confianza " +
                        "del 95 % es ${formatNumber(estandar, 4)}."
            }
        )
        return sb.toString()
    }

    /**
     * Nivel de confianza de la muestra: el fijado en el inventario si t es
     * automático, o el que corresponde al t fijado por el técnico.
     */
    private fun confianzaDe(inv: Inventarios.Inventario, r: PremuestreoEngine.Resultado): Double {
        // This uses the same degrees-of-freedom rule as justificacionDeT; below 1 it returns the
        // inventory's confidence unchanged.
        val gl = r.numParcelas - 1
        if (gl < 1) return inv.confianza
        // For a manual t, the confidence is one minus the two-tailed tail probability beyond t.
        // For instance, t ≈ 2.262 with 9 degrees of freedom leaves about 0.05 in the tails, so the
        // result is about 0.95.
        return if (inv.tAutomatico) inv.confianza else 1.0 - TStudent.colaDoble(r.t, gl)
    }

    /** Nota sobre cómo se obtuvo el número de parcelas necesarias. */
    private fun notaDeN(r: PremuestreoEngine.Resultado): String {
        // This note is appended to the statistics table note and explains where nNecesario comes
        // from.
        val base = "El número de parcelas necesarias sale de n = (t x CV / E objetivo)^2. "
        // A non-positive iteration count means nNecesario used the t of the present sample
        // directly.
        if (r.iteracionesN <= 0)
            return base + "El valor t es el mismo de la tabla, el de esta muestra."
        // The iterated and non-iterated counts are compared so the text says either that the
        // iteration changed nothing or what the one-step value would have been.
        val igual = r.nEstadisticoSinIterar == r.nNecesario
        return base + "Esa ecuación es implícita, porque el t que corresponde a una muestra de n " +
                "parcelas tiene n − 1 grados de libertad y no los de la muestra ya levantada. Se " +
                "resolvió por iteración, en ${r.iteracionesN} " +
                (if (r.iteracionesN == 1) "vuelta" else "vueltas") + ": se parte del t de esta " +
                "muestra, se obtiene un n, se recalcula el t con los grados de libertad de ESE n, " +
                "y así hasta que el valor no cambia. " +
                if (igual) "Aquí la iteración no cambió el resultado."
                else "Con el t de esta muestra " +
                        "${Cuenta.verbo(r.nEstadisticoSinIterar, "saldría", "saldrían")} " +
                        "${Cuenta.de(r.nEstadisticoSinIterar, "parcela")}; resuelta la ecuación, " +
                        "${r.nNecesario}. La diferencia no es un ajuste cosmético: pedir de más " +
                        "obliga a levantar parcelas que el diseño no necesita."
    }

    /** La curva altura-diámetro aplicada en cada estrato. */
    private fun curvasDeEstrato(pdf: PdfApa, r: PremuestreoEngine.Resultado) {
        // An empty list of per-stratum curves is taken to mean the inventory is not stratified,
        // and no table is written.
        val filas = r.curvasPorEstrato
        if (filas.isEmpty()) {
            pdf.parrafo("El inventario no está estratificado, de modo que esa curva es la única y " +
                    "sus coeficientes son los que estimaron todas las alturas.")
            return
        }
        // The number of strata with their own curve feeds Cuenta.deUnTotal and the verb's number.
        // More than one distinct model adds the clause on selection by correlation.
        val propias = filas.count { it.propia }
        val modelos = filas.map { it.modelo }.distinct()
        pdf.parrafo(
            "Al estar estratificado, cada estrato calibra su propia curva con sus propios árboles " +
            "tipo, siempre que tenga al menos 3 pares diámetro-altura; con menos, hereda la ajustada " +
            "con todos. Aquí ${Cuenta.deUnTotal(propias, filas.size, "estrato")} " +
            "${Cuenta.verbo(Cuenta.cuantosDe(propias, filas.size), "tiene", "tienen")} curva propia. " +
            "Los coeficientes que estimaron las alturas son los de la tabla siguiente, no los del " +
            "párrafo anterior" +
            if (modelos.size > 1)
                ", y no todos los estratos usan el mismo modelo: la elección se hace por " +
                "correlación dentro de cada uno." else "."
        )
        val cabecera = listOf("Estrato", "Pares diámetro-altura", "Modelo", "Ecuación", "a", "b", "Origen")
        // There is one row per stratum. The origin text separates three cases: a curve of its own,
        // inherited with zero pairs, and inherited with some pairs below the minimum.
        val cuerpo = filas.map { e ->
            listOf(
                e.estrato,
                e.pares.toString(),
                PremuestreoEngine.nombreModelo(e.modelo),
                PremuestreoEngine.formulaModelo(e.modelo),
                formatNumber(e.a, 6),
                formatNumber(e.b, 6),
                if (e.propia) "ajustada con los árboles tipo del estrato"
                else if (e.pares == 0) "heredada del conjunto: sin ninguna altura medida propia"
                else "heredada del conjunto: no llega al mínimo de pares"
            )
        }
        val notaCurvas =
            "H en metros y D en centímetros. Un estrato que hereda la curva del conjunto no tiene " +
            "alturas propias suficientes: su volumen se apoya en la relación altura-diámetro de los " +
            "demás estratos, que puede no ser la suya."
        // The index set names the numeric columns here, which are pairs, a and b. Each table call
        // in this file passes such a set.
        pdf.tabla(
            "Curva altura-diámetro aplicada en cada estrato",
            cabecera, cuerpo, notaCurvas, setOf(1, 4, 5)
        )
    }

    /**
     * The model is matched by name against the engine's models numbered 1 to 6, and the first
     * whose name equals modelo gives the formula. With no match, the formula reads "no declarada".
     */
    private fun formulaDe(modelo: String): String =
        (1..6).firstOrNull { PremuestreoEngine.nombreModelo(it) == modelo }
            ?.let { PremuestreoEngine.formulaModelo(it) } ?: "no declarada"

    /**
     * The when is exhaustive over OrigenEcuacion with no else branch, so a new origin constant
     * will not compile until it gets a label here.
     */
    private fun procedencia(origen: SibEngine.OrigenEcuacion): String = when (origen) {
        SibEngine.OrigenEcuacion.ESPECIE_PROPIA -> "Ecuación propia de la especie"
        SibEngine.OrigenEcuacion.GRUPO_CONIFERA -> "Ecuación del grupo de coníferas"
        SibEngine.OrigenEcuacion.TAXONOMIA_CONIFERA -> "Conífera según taxonomía del catálogo"
        SibEngine.OrigenEcuacion.TAXONOMIA_LATIFOLIADA -> "Latifoliada según taxonomía del catálogo"
        SibEngine.OrigenEcuacion.NO_RECONOCIDA -> "Especie no reconocida: latifoliada genérica"
    }

    // ══ RESULTADOS ════════════════════════════════════════════════════════

    private fun resultados(pdf: PdfApa, inv: Inventarios.Inventario, r: PremuestreoEngine.Resultado) {
        // The management tables from ordenacion come first, then the plot volumes, precision,
        // strata, stand structure, regeneration and site expansion.
        pdf.nivel1("Resultados")

        // La ordenación con fines de manejo va antes del resto de resultados.
        ordenacion(pdf, inv, r)

        // Volumen por parcela.
        pdf.nivel2("Volumen por parcela")
        // Only plots with volume are searched for the extremes, so an empty plot never appears as
        // the minimum.
        val concon = r.parcelas.filter { it.volumenHa > 0 }
        val altaV = concon.maxByOrNull { it.volumenHa }
        val bajaV = concon.minByOrNull { it.volumenHa }
        // The first table number is kept because the zero-variance warning further down points
        // back to this plot table.
        val primeraTabla = pdf.proximaTabla
        // The range sentence needs two different plots. If all volumes are equal, maxByOrNull and
        // minByOrNull both return the first plot, the numbers match, and the sentence is dropped.
        pdf.parrafo(
            "La Tabla $primeraTabla recoge el volumen de cada parcela y su expansión a la " +
            "hectárea. " +
            if (altaV != null && bajaV != null && altaV.numero != bajaV.numero)
                "El recorrido va de la parcela ${bajaV.numero}, con " +
                "${formatNumber(bajaV.volumenHa, 2)} m3/ha, a la parcela ${altaV.numero}, con " +
                "${formatNumber(altaV.volumenHa, 2)} m3/ha: una diferencia de " +
                "${formatNumber(altaV.volumenHa - bajaV.volumenHa, 2)} m3/ha, que es la " +
                "que sostiene el coeficiente de variación del inventario. Antes de dar el trabajo " +
                "por cerrado conviene comprobar que responde al bosque y no a un conteo mal anotado."
            else ""
        )

        val cabecera = listOf("Parcela", "Estrato", "Superficie (m²)", "Árboles",
            "Volumen (m³)", "Volumen (m³/ha)")
        // Every plot is listed, including those with no volume. A blank stratum name is shown as
        // "sin estratificar".
        val cuerpo = r.parcelas.map { p ->
            listOf(p.numero.toString(),
                   p.estrato.ifBlank { "sin estratificar" },
                   formatNumber(p.areaM2, 0),
                   p.nArboles.toString(),
                   formatNumber(p.volumenParcela, 4),
                   formatNumber(p.volumenHa, 2))
        }
        val notaParcelas = "Las parcelas sin árboles contados no intervienen en la media ni en el " +
            "coeficiente de variación; se listan porque fueron levantadas y su ausencia se leería " +
            "como un olvido."
        pdf.tabla("Volumen observado en cada parcela",
            cabecera, cuerpo, notaParcelas, setOf(2, 3, 4, 5))

        // La precisión y la justificación del t.
        pdf.nivel2("Precisión de la estimación")
        // cvPct is the global coefficient. The weighted and applied coefficients are printed
        // separately, and cvUsadoPct is what the error used.
        val cvFinal = r.cvPct
        // This number is kept for the precision paragraphs and for the stand-structure note that
        // compares its mean with this table.
        val segundaTabla = pdf.proximaTabla
        pdf.parrafo(
            "La Tabla $segundaTabla reúne las variables estadísticas del muestreo. " +
            (if (r.numEstratos >= 2)
                "Los dos coeficientes de variación no son el mismo número y conviene no confundirlos: el global, "
            else "El coeficiente de variación, ") + formatNumber(cvFinal, 2) +
            (if (r.numEstratos >= 2)
                " %, es el cociente entre la desviación típica y la media de todas las parcelas sin " +
                "distinguir estratos. Al estar el inventario estratificado, el cálculo se hace en dos " +
                "pasos: primero se obtienen la media, la desviación típica y el coeficiente de variación " +
                "de CADA estrato por separado, y después se promedian esos coeficientes ponderándolos por " +
                "el peso en volumen de su estrato, lo que da " + formatNumber(r.cvPonderadoPct, 2) +
                " %. Ese ponderado es el que interviene en el error de muestreo y en el número de " +
                "parcelas necesarias."
            else " %, es el cociente entre la desviación típica y la media de las parcelas. Este " +
                "inventario tiene un solo estrato, de modo que no hay ponderación: el coeficiente " +
                "aplicado es directamente ese.")
        )
        // The three cautions differ between one stratum and several, because only with strata do
        // the simple mean, the area-weighted mean and the volume-weighted error diverge.
        pdf.parrafo(
            "Tres advertencias para quien intente rehacer las cuentas de la Tabla $segundaTabla" +
            ", porque no todas las cifras se dividen entre sí. Primera: la desviación típica y el " +
            "coeficiente de variación global describen el reparto SIMPLE de las parcelas, de modo que " +
            "el coeficiente sale de dividir la desviación entre la media simple" +
            (if (r.numEstratos >= 2)
                ", que es ${formatNumber(r.volMedioSimpleHa, 2)} m3/ha y también figura en la tabla, " +
                "y no entre el volumen medio del rodal, que es el ponderado por superficie."
            else ", que con un solo estrato es el mismo volumen medio de la tabla.") +
            " Segunda: el error estándar no es la desviación entre la raíz del número de parcelas; es " +
            "el que corresponde a la media que se entrega y al error de muestreo declarado, " +
            "EE = media × (E%/100) / t" +
            (if (r.numEstratos >= 2)
                ", y con estratos esas dos cantidades no coinciden porque la media está ponderada por " +
                "superficie y el error por volumen."
            else ", que con un solo estrato es exactamente la desviación entre la raíz de n.") +
            " Tercera, y es la que importa: el intervalo de confianza de la tabla corresponde " +
            "exactamente al error de muestreo declarado, media ± t × EE."
        )
        // The warning points back to the plot table captured above, because copied counts would
        // show there as identical rows.
        if (r.varianzaNula) {
            pdf.parrafo(
                "Advertencia. Todas las parcelas de cada estrato dieron el mismo volumen por hectárea, " +
                "así que el coeficiente de variación es cero, el error de muestreo es cero y el diseño " +
                "no pide ninguna parcela adicional. Bajo el modelo estadístico eso es correcto; como " +
                "conclusión de campo no lo es. Un bosque real no da parcelas idénticas: lo habitual es " +
                "que el conteo se haya copiado entre parcelas o que se haya levantado una sola y " +
                "repetido. Antes de aceptar este resultado hay que revisar la Tabla $primeraTabla."
            )
        }
        pdf.parrafo(justificacionDeT(inv, r))

        // Tabla de variables estadísticas del muestreo.
        val cabVars = listOf("Variable", "Valor", "Unidad")
        // The rows are appended in display order. Some are conditional, so the row count varies
        // between inventories.
        val fVars = mutableListOf<List<String>>()

        fVars += listOf("Parcelas con volumen", r.numParcelas.toString(), "parcelas")
        // With strata the label says the mean is area-weighted, and the simple mean follows as its
        // own row.
        fVars += listOf(
            if (r.numEstratos >= 2) "Volumen medio por hectárea (ponderado por superficie)"
            else "Volumen medio por hectárea",
            formatNumber(r.volMedioHa, 2), "m3/ha")
        if (r.numEstratos >= 2) {
            fVars += listOf("Volumen medio por hectárea (media simple entre parcelas)",
                formatNumber(r.volMedioSimpleHa, 2), "m3/ha")
        }
        fVars += listOf("Desviación típica entre parcelas", formatNumber(r.desviacion, 2), "m3/ha")
        // With strata, three coefficients are shown so the applied one can be compared with the
        // global and weighted ones. With one stratum only the applied coefficient is shown.
        if (r.numEstratos >= 2) {
            fVars += listOf("Coeficiente de variación global", formatNumber(cvFinal, 2), "%")
            fVars += listOf("Coeficiente de variación ponderado", formatNumber(r.cvPonderadoPct, 2), "%")
            fVars += listOf("Coeficiente de variación aplicado", formatNumber(r.cvUsadoPct, 2), "%")
        } else {
            fVars += listOf("Coeficiente de variación", formatNumber(r.cvUsadoPct, 2), "%")
        }
        // coerceAtLeast(0) shows 0 instead of -1 when no plot has volume.
        fVars += listOf("Grados de libertad", (r.numParcelas - 1).coerceAtLeast(0).toString(), "")
        // The confidence is printed as a whole percentage, so 0.95 reads "95".
        fVars += listOf("Nivel de confianza", formatNumber(confianzaDe(inv, r) * 100.0, 0), "%")
        fVars += listOf("Valor t empleado (dos colas)", formatNumber(r.t, 4), "")
        fVars += listOf("Error estándar de la media", formatNumber(r.errorEstandarMedia, 2), "m3/ha")
        fVars += listOf("Límite inferior del intervalo", formatNumber(r.icInferior, 2), "m3/ha")
        fVars += listOf("Límite superior del intervalo", formatNumber(r.icSuperior, 2), "m3/ha")
        fVars += listOf("Error de muestreo obtenido", formatNumber(r.errorActualPct, 2), "%")
        fVars += listOf("Error de muestreo objetivo", formatNumber(r.errorObjetivoPct, 2), "%")
        fVars += listOf("Parcelas necesarias", r.nNecesario.toString(), "parcelas")
        if (r.iteracionesN > 0 && r.nEstadisticoSinIterar != r.nNecesario) {
            // Solo cuando la iteración cambió el número de parcelas necesarias.
            fVars += listOf("Parcelas necesarias con el t de esta muestra",
                r.nEstadisticoSinIterar.toString(), "parcelas")
        }
        // Missing plots are printed as the engine gives them, after the optional row with the
        // non-iterated count.
        fVars += listOf("Parcelas faltantes", r.parcelasFaltantes.toString(), "parcelas")

        // The note states the error formula and then appends the explanation of n from notaDeN.
        val notaVars = "El error de muestreo se obtuvo como E = t x CV / raíz(n), siguiendo a " +
            "Cochran (1977), con el coeficiente de variación aplicado. " + notaDeN(r)
        pdf.tabla("Variables estadísticas del muestreo", cabVars, fVars, notaVars, setOf(1))

        // Variables por estrato, con lo que cada uno aporta al conjunto.
        if (r.estratos.size >= 2) {
            // This block runs with at least two strata and names the stratum with the largest
            // volume weight, if any.
            pdf.nivel2("Resultados por estrato")
            var resumen = ""
            val capital = r.estratos.maxByOrNull { it.pesoVolumenPct }
            if (capital != null) {
                resumen = "El estrato ${capital.nombre} concentra el ${formatNumber(capital.pesoVolumenPct, 1)} " +
                    "% del volumen total, de modo que su variabilidad es la que más pesa en el error " +
                    "del inventario completo. "
            }
            // The number is taken before the warning paragraph, so both the text and the warning
            // cite the strata table that follows.
            val terceraTabla = pdf.proximaTabla
            pdf.parrafo(
                "La Tabla $terceraTabla desglosa el inventario por estrato. $resumen" +
                "Un estrato con una sola parcela no tiene variabilidad propia y adopta el coeficiente " +
                "de variación global: su aportación al coeficiente ponderado es prestada, no medida."
            )
            // Aviso cuando las superficies declaradas se descartan por estar incompletas.
            if (r.estratosSinArea.isNotEmpty()) {
                // When any stratum lacks a declared area, the text and the table note both say the
                // areas shown are a proportional split and not the declared ones.
                pdf.parrafo(
                    "Advertencia sobre las superficies de la Tabla $terceraTabla. Se declaró la superficie " +
                    "de algunos estratos pero no la de " + r.estratosSinArea.joinToString(", ") + ", " +
                    "y con las superficies a medias no se puede ponderar: los pesos sumarían más de uno " +
                    "y la media saldría inflada sin ningún síntoma. Por eso NO se usó ninguna de las " +
                    "superficies declaradas; la que aparece en la tabla es el reparto de la superficie " +
                    "total en proporción a lo muestreado en cada estrato. Declarar la superficie de " +
                    "todos los estratos, o de ninguno, devuelve el cálculo correcto.")
            }

            val caH = listOf("Estrato", "Parcelas", "Superficie (ha)", "Volumen (m³/ha)",
                "CV (%)", "Volumen total (m3)", "Peso (%)")
            // The rows follow the seven headers in order, with the area from areaIntervenirHa as
            // the engine left it after any redistribution.
            val fH = r.estratos.map { e ->
                listOf(e.nombre, e.numParcelas.toString(),
                    formatNumber(e.areaIntervenirHa, 2),
                    formatNumber(e.volumenHaPromedio, 2), formatNumber(e.cvPct, 2),
                    formatNumber(e.volTotalEstrato, 2), formatNumber(e.pesoVolumenPct, 1))
            }
            // The note follows the same test as the warning, so the table never claims declared
            // areas when they were replaced.
            val notaEstr = if (r.estratosSinArea.isEmpty())
                "La superficie de cada estrato es la declarada por el técnico, y de ella sale el peso " +
                "con que interviene en el resultado."
            else
                "Estas superficies NO son las declaradas: son el reparto de la superficie total en " +
                "proporción a lo muestreado en cada estrato, por el motivo explicado arriba."
            pdf.tabla("Volumen y variabilidad de cada estrato",
                caH, fH, notaEstr, setOf(1, 2, 3, 4, 5, 6))
        }

        // Clases diamétricas del RODAL.
        if (r.tablaRodal.isNotEmpty()) {
            // This section is written only when the engine produced diameter classes. The
            // paragraph names the class with the most trees and the one with the most volume.
            pdf.nivel2("Estructura del rodal")
            val numTabla = pdf.proximaTabla
            val masNumerosa = r.tablaRodal.maxByOrNull { it.arbolesHa }
            val masVolumen = r.tablaRodal.maxByOrNull { it.volumenHa }
            pdf.parrafo(
                "La Tabla $numTabla describe el rodal por clase diamétrica, por hectárea. " +
                (if (masNumerosa != null) "La clase más numerosa es la de ${formatNumber(masNumerosa.dapCm, 0)} cm, con " +
                    "${formatNumber(masNumerosa.arbolesHa, 1)} árboles por hectárea" else "") +
                (if (masVolumen != null) ", mientras que la que más volumen aporta es la de " +
                    "${formatNumber(masVolumen.dapCm, 0)} cm, con ${formatNumber(masVolumen.volumenHa, 3)} " +
                    "m3/ha" else "") +
                ". En conjunto resultan ${formatNumber(r.arbolesHaTotal, 1)} árboles y " +
                "${formatNumber(r.areaBasalHaTotal, 2)} m2 de área basal por hectárea."
            )
            // A fixed class width of 2.0 is passed with each class's dapCm to
            // inv.disenoClases.nombre to label the row.
            val ancho = 2.0
            val caT = listOf(inv.disenoClases.tituloDeColumna(), "Árboles en muestra", "Árboles/ha",
                "Área basal (m²/ha)", "Volumen (m³/ha)")
            val fT = r.tablaRodal.map { c ->
                listOf(inv.disenoClases.nombre(c.dapCm, ancho), c.nArboles.toString(),
                    formatNumber(c.arbolesHa, 1), formatNumber(c.areaBasalHa, 3),
                    formatNumber(c.volumenHa, 3))
            }
            // The totals row sums trees in the sample from the classes but takes the per-hectare
            // totals from the result, with volume from volumenHaRodal. It is appended after the
            // class rows.
            val totalArboles = r.tablaRodal.sumOf { it.nArboles }
            val totalFila = listOf("Total", totalArboles.toString(),
                formatNumber(r.arbolesHaTotal, 1), formatNumber(r.areaBasalHaTotal, 3),
                formatNumber(r.volumenHaRodal, 3))
            // The note compares this stand volume with the mean in the precision table, worded
            // differently for one stratum or several.
            val notaRodal = "El área basal de cada árbol es pi partido por cuatro por el cuadrado " +
                "del diámetro en metros. El volumen de esta tabla expande el conteo de TODAS las " +
                "parcelas juntas sobre la superficie muestreada total, de modo que cada parcela " +
                "pesa según su tamaño" +
                (if (r.numEstratos >= 2)
                    ". No tiene por qué coincidir con el volumen medio de la Tabla $segundaTabla, " +
                    "que es la media ponderada por la superficie de cada ESTRATO: son dos " +
                    "ponderaciones distintas y la diferencia entre ambas es real, no un descuadre."
                else ". Coincide con el volumen medio de la Tabla $segundaTabla cuando todas las parcelas miden lo mismo, y " +
                    "difiere de él cuando no.")
            // The totals row is added last, and every column except the class label is marked
            // numeric.
            pdf.tabla("Estructura del rodal por clase diamétrica", caT, fT + listOf(totalFila),
                notaRodal, setOf(0, 1, 2, 3, 4))
        }

        // Regeneración.
        if (inv.regeneracion > 0) {
            // Regeneration is reported only when individuals were counted. The per-hectare values
            // divide by the inventory's sampled area and show "-" when that area is zero. Example:
            // 30 individuals over 0.5 ha give 60.
            pdf.nivel2("Regeneración natural")
            val haReg = inv.superficieMuestreadaHa
            pdf.parrafo(
                "Se contaron ${inv.regeneracion} individuos de regeneración: " +
                "${inv.regeneracionAltura} por superar 1,3 m de altura y ${inv.regeneracionDiametro} " +
                "por quedar bajo los 10 cm de diámetro. No aportan volumen, porque todavía no alcanzan " +
                "la clase diamétrica más baja del inventario; su interés es indicar si el rodal se está " +
                "renovando."
            )
            val caG = listOf("Criterio", "Individuos contados", "Individuos por hectárea")
            val fG = listOf(
                listOf("Altura mayor de 1,3 m", inv.regeneracionAltura.toString(),
                    if (haReg > 0) formatNumber(inv.regeneracionAltura / haReg, 0) else "-"),
                listOf("Diámetro menor de 10 cm", inv.regeneracionDiametro.toString(),
                    if (haReg > 0) formatNumber(inv.regeneracionDiametro / haReg, 0) else "-"))
            val notaReg = "La expansión a la hectárea usa las ${formatNumber(haReg, 4)} hectáreas muestreadas."
            pdf.tabla("Regeneración natural observada", caG, fG, notaReg, setOf(1, 2))
        }

        // Expansión al sitio.
        val areaSitio = r.areaTotalHa
        val extrapolado = r.volumenTotalSitio
        if (areaSitio != null && extrapolado != null) {
            pdf.nivel2("Expansión al sitio")
            // The bounds apply the sampling error percentage to the total. For example, 1000 m³
            // with a 12 % error gives 880.00 to 1,120.00 m³.
            pdf.parrafo(
                "Sobre las ${formatNumber(areaSitio, 2)} hectáreas declaradas, el volumen total " +
                "estimado asciende a ${formatNumber(extrapolado, 2)} m3. Esa cifra arrastra el error " +
                "de muestreo del ${formatNumber(r.errorActualPct, 1)} %: con ese margen, el volumen " +
                "del sitio se sitúa entre " + formatNumber(extrapolado * (1 - r.errorActualPct / 100), 2) +
                " y " + formatNumber(extrapolado * (1 + r.errorActualPct / 100), 2) + " m3. Presentarla " +
                "como un valor exacto sería atribuirle una precisión que el muestreo no tiene."
            )
        }
    }

    /**
     * Ordenación con fines de manejo: reparto del inventario entre los rodales,
     * incremento medio anual y variables dasométricas y estadísticas por estrato.
     */
    private fun ordenacion(pdf: PdfApa, inv: Inventarios.Inventario, r: PremuestreoEngine.Resultado) {
        // The management table is built from the inventory's plots and rodales together with the
        // result, and is written only when hayCuadro is true.
        val cuadro = OrdenacionPremuestreo.cuadro(inv.parcelas, inv.rodales.values, r)
        if (cuadro.hayCuadro) {
            // Landscape mode wraps only this wide table and is switched off again afterwards;
            // otherwise the following sections would stay landscape.
            pdf.apaisado(true)
            pdf.nivel2("Ordenación con fines de manejo")
            // Rodales without volume are ignored when picking the largest contributor, which is
            // named only when more than one rodal has volume.
            val importa = cuadro.filas.filter { it.volumenRodalM3 > 0 }
            val mayor = importa.maxByOrNull { it.volumenRodalM3 }
            pdf.parrafo(
                "La Tabla ${pdf.proximaTabla} reparte el inventario entre los ${cuadro.filas.size} rodales del " +
                "plan, que suman ${formatNumber(cuadro.supIntervenirHa, 2)} ha a intervenir y " +
                "${formatNumber(cuadro.volumenTotalM3, 2)} m³ en pie. " +
                (if (mayor != null && importa.size > 1)
                    "El rodal ${mayor.rodal} es el que más aporta, con " +
                    "${formatNumber(mayor.volumenRodalM3, 2)} m³ sobre sus " +
                    "${formatNumber(mayor.supIntervenirHa, 2)} ha. " else "") +
                "Los valores por hectárea son los del ESTRATO al que pertenece cada rodal, " +
                "obtenidos al procesar sus parcelas; el rodal aporta su superficie, dónde " +
                "está y su calidad de sitio. Así se presenta un plan de manejo: un rodal " +
                "donde no cayó ninguna parcela recibe los valores de su estrato, y por eso " +
                "el cuadro cubre toda la superficie del plan y no solo la muestreada."
            )
            // The data rows and a final totals row are converted with the same decimals map. The
            // numeric column indices are 5 to 14 plus 16 and 17.
            pdf.tabla(
                "Ordenación con fines de manejo, por rodal",
                CuadrosDeOrdenacion.COLUMNAS_ORDENACION,
                CuadrosDeOrdenacion.filasOrdenacion(cuadro).map { f -> enTexto(f, CuadrosDeOrdenacion.DECIMALES_ORDENACION) } +
                    listOf(enTexto(CuadrosDeOrdenacion.totalesOrdenacion(cuadro), CuadrosDeOrdenacion.DECIMALES_ORDENACION)),
                CuadrosDeOrdenacion.notasOrdenacion(cuadro).joinToString(" "),
                (5..14).toSet() + setOf(16, 17)
            )
            pdf.apaisado(false)
        }

        // El incremento medio anual de cada estrato y cómo se calcula.
        val incremento = OrdenacionPremuestreo.incremento(r)
        // The increment section is written whenever the engine returns any stratum rows, even when
        // none has an age.
        if (incremento.isNotEmpty()) {
            pdf.nivel2("Descripción del cálculo del incremento")
            // Strata marked sinEdad are left out of the figures in the sentence but still appear
            // in the table.
            val conIma = incremento.filter { !it.sinEdad }
            val numInc = pdf.proximaTabla
            // With one stratum the sentence quotes its volume, mean age and increment as the
            // engine stored them. With several it gives the lowest and highest increment. With
            // none, it says the column is zero.
            val cola = when {
                conIma.size == 1 -> {
                    val f = conIma.first()
                    "En este inventario resulta ${formatNumber(f.volumenHaM3, 2)} m³/ha entre " +
                    "${formatNumber(f.edadPromedioAnos, 1)} años, es decir " +
                    "${formatNumber(f.imaM3HaAno, 2)} m³/ha/año."
                }
                conIma.size > 1 -> "Los estratos van de " +
                    "${formatNumber(conIma.minOf { it.imaM3HaAno }, 2)} a " +
                    "${formatNumber(conIma.maxOf { it.imaM3HaAno }, 2)} m³/ha/año."
                else -> "Ningún estrato tiene edad anotada en sus árboles tipo, de modo que el " +
                    "incremento no se puede calcular y la columna sale en cero."
            }
            pdf.parrafo(
                "El incremento medio anual de cada estrato es su volumen por hectárea dividido entre " +
                "la edad promedio de sus árboles tipo, que son los únicos a los que se les toma la " +
                "edad en campo. La Tabla $numInc enseña la cuenta entera, cifra a cifra, para que se " +
                "pueda repetir con una calculadora. $cola"
            )
            pdf.tabla(
                "Incremento medio anual por estrato",
                CuadrosDeOrdenacion.COLUMNAS_INCREMENTO,
                CuadrosDeOrdenacion.filasIncremento(incremento).map { f -> enTexto(f, CuadrosDeOrdenacion.DECIMALES_INCREMENTO) },
                CuadrosDeOrdenacion.notasIncremento(incremento).joinToString(" "),
                setOf(1, 2, 3, 4)
            )
        }

        // Without strata the method returns here, which skips the dasometric, diameter-statistics
        // and sample-tree tables; the management and increment sections above have already run.
        if (r.estratos.isEmpty()) return

        // The statistics use the same t and target error as the main result, and feed both the
        // diameter-statistics table and the sample-tree table.
        val est = OrdenacionPremuestreo.estadisticas(inv.parcelas, r, r.t, r.errorObjetivoPct)

        // Variables dasométricas por estrato: valores por hectárea y sobre toda su superficie.
        pdf.nivel2("Variables dasométricas por estrato")
        val numDasom = pdf.proximaTabla
        pdf.parrafo(
            "La Tabla $numDasom es el puente entre la parcela y el plan: lo que cada estrato da " +
            "por hectárea, y lo que eso significa sobre las hectáreas que tiene. La última " +
            "columna -volumen por hectárea × superficie a intervenir- es la que se reparte " +
            "después entre los rodales del cuadro anterior, y por eso las dos tienen que " +
            "cuadrar."
        )
        // This table has no note, so null is passed. Its rows combine the strata with the
        // per-stratum dasometry from the result.
        pdf.tabla(
            "Lo que da cada estrato por hectárea y en toda su superficie",
            CuadrosDeOrdenacion.COLUMNAS_DASOMETRICAS,
            CuadrosDeOrdenacion.filasDasometricas(r.estratos, r.dasometriaPorEstrato).map { f -> enTexto(f, CuadrosDeOrdenacion.DECIMALES_DASOMETRICAS) },
            null,
            setOf(1, 2, 3, 4, 5, 6)
        )

        // Variables estadísticas por estrato calculadas sobre la distribución
        // diamétrica; se publican aparte del error de muestreo entre parcelas.
        pdf.nivel2("Variables estadísticas por distribución diamétrica")
        pdf.parrafo(
            "Este es el método con el que se calculan las variables estadísticas en las " +
            "hojas de cálculo de los planes de manejo de la región: el coeficiente de " +
            "variación se obtiene sobre el DIÁMETRO de los árboles contados -tomando la " +
            "marca de su clase- y se pondera por el volumen de cada estrato. No es el " +
            "mismo que el error de muestreo del resumen de este informe, que sale de la " +
            "variabilidad del VOLUMEN ENTRE PARCELAS. Los dos son legítimos y miden cosas " +
            "distintas; se publican los dos, cada uno con su nombre, porque enseñar solo " +
            "el más bajo sería elegir el resultado antes que el método."
        )
        val cabEst = CuadrosDeOrdenacion.COLUMNAS_ESTADISTICAS
        // A totals row from totalesEstadisticas is appended after the per-stratum rows, converted
        // with the same decimals map.
        val fEst = CuadrosDeOrdenacion.filasEstadisticas(est).map { f -> enTexto(f, CuadrosDeOrdenacion.DECIMALES_ESTADISTICAS) } +
            listOf(enTexto(CuadrosDeOrdenacion.totalesEstadisticas(est), CuadrosDeOrdenacion.DECIMALES_ESTADISTICAS))
        // The notes receive the sampling error between plots so the two kinds of coefficient can
        // be set side by side.
        pdf.tabla(
            "Variables estadísticas por estrato, sobre la distribución diamétrica",
            cabEst, fEst,
            CuadrosDeOrdenacion.notasEstadisticas(est, r.errorActualPct).joinToString(" "),
            (1..8).toSet()
        )

        // La altura y la edad de los árboles tipo, con su dispersión.
        pdf.nivel2("Altura y edad de los árboles tipo")
        pdf.parrafo(
            "La edad lleva su dispersión por la misma razón que la lleva el diámetro: el " +
            "incremento sale de dividir el volumen entre la edad promedio, y un promedio sin " +
            "su desviación no dice si el rodal es coetáneo -y entonces lo describe- o si " +
            "mezcla árboles de veinte y de ochenta años, donde no describe a ninguno."
        )
        // This table uses the same statistics object as the one above and also has no note.
        pdf.tabla(
            "Altura y edad medidas en los árboles tipo, por estrato",
            CuadrosDeOrdenacion.COLUMNAS_TIPO,
            CuadrosDeOrdenacion.filasTipo(est).map { f -> enTexto(f, CuadrosDeOrdenacion.DECIMALES_TIPO) },
            null,
            setOf(2, 3, 4, 5, 6)
        )
    }

    /**
     * Each cell is turned into text by type. Null becomes an empty cell, Double and Float use the
     * decimals for that column index or 2 by default, and anything else uses toString. Example:
     * with decimals {3: 1}, the row ["A", null, 2.0, 3.456] becomes ["A", "", "2.00", "3.5"].
     */
    private fun enTexto(fila: List<Any?>, decimales: Map<Int, Int>): List<String> =
        fila.mapIndexed { i, v ->
            when (v) {
                null -> ""
                is Double -> formatNumber(v, decimales[i] ?: 2)
                is Float -> formatNumber(v.toDouble(), decimales[i] ?: 2)
                else -> v.toString()
            }
        }

    /**
     * The "%," flag adds thousands grouping under Locale.US. For example, 12345.678 with 2
     * decimals gives "12,345.68", and with 0 decimals gives "12,346".
     */
    private fun formatNumber(v: Double, decimales: Int): String =
        String.format(NUM, "%,.${decimales}f", v)
}
