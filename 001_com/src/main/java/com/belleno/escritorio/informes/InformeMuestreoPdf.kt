package com.belleno.escritorio.informes

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.analisis.Texto
import com.belleno.escritorio.modulos.parcelas.CuadrosDeOrdenacion
import com.belleno.escritorio.proyecto.Inventarios
import com.talbetec.calc.TStudent
import com.talbetec.data.AvisosDelInventario
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.EcuacionAutomatica
import com.talbetec.data.MuestreoPorIntensidad
import com.talbetec.data.OrdenacionPremuestreo
import com.talbetec.data.PremuestreoEngine
import com.talbetec.data.SibEngine
import com.talbetec.informes.PdfApa
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// =====================================================================
// El informe completo del inventario, en un PDF con normas APA.
//
// El CV del error de muestreo es el de la variabilidad del volumen entre
// parcelas, y el de la tabla por distribución diamétrica es el del diámetro
// de los árboles contados; van etiquetados para no confundirlos.
// =====================================================================
object InformeMuestreoPdf {

    fun generar(destino: File, inv: Inventarios.Inventario,
                r: PremuestreoEngine.Resultado): PdfApa {
        // Sin el catálogo cargado la identificación de especie sería "no consta
        // en el catálogo", y la procedencia de las ecuaciones saldría
        // incorrecta. Si la carga falla, el informe se genera igualmente.
        runCatching { Anfitrion.cargarCatalogoDeEspecies() }

        val doc = PdfApa(
            titulo = "Inventario forestal: ${inv.nombre}",
            fecha = LocalDate.now()
                .format(DateTimeFormatter
                    .ofPattern("d 'de' MMMM 'de' yyyy", Locale("es"))))
        doc.portada("Premuestreo y variables estadísticas")

        resumen(doc, inv, r)
        // An empty map of stratum areas is passed as null rather than as an empty map.
        AvisosEnElPdf.escribir(doc, AvisosDelInventario.dePremuestreo(
            inv.parcelas,
            inv.areasEstratoHa.takeIf { it.isNotEmpty() }
        ))
        metodo(doc, inv, r)
        resultados(doc, inv, r)

        // The document is saved before it is returned, so the caller gets one already written to
        // destino.
        doc.guardar(destino)
        return doc
    }

    /**
     * Number formatting is pinned to Locale.US, so every figure uses a comma for thousands and a
     * point for decimals whatever the machine's default locale is. For example, n(1234.5, 2) gives
     * "1,234.50". The hand-written text, such as "10,000" and "1.3 m", follows the same
     * convention, so changing this locale would leave the report mixing both styles.
     */
    private val NUM: Locale = Locale.US

    // -------- Resumen --------

    private fun resumen(doc: PdfApa, inv: Inventarios.Inventario,
                         r: PremuestreoEngine.Resultado) {
        doc.nivel1("Resumen")

        val especies = Inventarios.especiesDe(inv)
        val estratos = CuadrosDeOrdenacion.unirConY(r.estratos.map { it.nombre })

        // Cada cifra sale de los datos, y solo se nombran los estratos si los
    // hay: un inventario de un estrato no se describe como "distribuido".
    doc.parrafo(buildString {
        append("El inventario ${inv.nombre} se levantó con ")
        append(Redaccion.cuenta(r.numParcelas, "parcela útil", "parcelas útiles", true))
        append(" de ")
        append(superficieParcelas(r))
        append(", con una superficie muestreada de ")
        append(n(r.areaMuestreadaHa, 4)).append(" ha")
        // The intensity clause appears only when the engine supplies an intensity. If the total
        // area is null at the same time, it prints as 0.00 ha.
        r.intensidadMuestreoPct?.let {
            append(" sobre ${n(r.areaTotalHa ?: 0.0, 2)} ha " +
                "(intensidad de muestreo del ${n(it, 3)} %)")
        }
        append(". Se contaron ")
        // The tree count is summed over diameter-class rows, the same sum shown in the "Total" row
        // of the stand-structure table.
        append(Redaccion.cuenta(r.tablaRodal.sumOf { row -> row.nArboles },
            "árbol", "árboles"))
        append(" de ")
        append(Redaccion.cuenta(especies.size, "especie", "especies", true))
        if (r.numEstratos >= 2) append(", distribuidos en los estratos $estratos")
        append(". El volumen medio es de ")
        append(n(r.volMedioHa, 2))
        append(" m³/ha, con un intervalo de confianza de ")
        append(n(r.icInferior, 2))
        append(" a ").append(n(r.icSuperior, 2))
        append(" m³/ha, un error de muestreo del ")
        append(n(r.errorActualPct, 1))
        append(" % (t = ").append(n(r.t, 2))
        append(") y un coeficiente de variación del ")
        append(n(r.cvUsadoPct, 1)).append(" %. ")
        // The zero-variance case is tested first. With identical plots the error is 0 % and no
        // plots are missing, so the "meets the objective" branch would otherwise call a degenerate
        // sample sufficient.
        append(if (r.varianzaNula)
            "Todas las parcelas dieron el mismo volumen por hectárea, por lo que " +
            "la muestra no permite medir variación: el error resulta del 0 % y el " +
            "diseño no requiere parcelas adicionales. El resultado es correcto bajo " +
            "el modelo estadístico, pero no como conclusión de campo; se analiza en " +
            "el apartado Precisión de la estimación."
        else if (r.parcelasFaltantes > 0)
            "Ese error supera el objetivo del ${n(r.errorObjetivoPct, 0)} " +
            "%; para alcanzarlo se requieren " +
            Redaccion.cuenta(r.nNecesario, "parcela", "parcelas", true) + ", es decir, " +
            Redaccion.cuenta(r.parcelasFaltantes, "adicional", "adicionales", true) + "."
        else
            "Ese error cumple el objetivo del ${n(r.errorObjetivoPct, 0)} " +
            "%, por lo que la muestra levantada es suficiente.")
    }, false)

    // Un intervalo cuyo límite inferior NEGATIVO no se oculta con un 0: un
    // volumen por hectárea no puede ser negativo, pero truncarlo esconde la
    // causa. Con esta variabilidad y este número de parcelas el intervalo es
    // más ancho que la propia media y no informa de nada; por eso se avisa y el
    // valor se deja como sale, para que se vea que hacen falta más parcelas.
    if (r.intervaloImposible) {
        doc.parrafo("Advertencia: el límite inferior del intervalo es negativo, " +
            "valor imposible para un volumen por hectárea. No se trunca a cero, " +
            "porque ocultaría la causa: con esta variabilidad y este número de " +
            "parcelas, el intervalo es más amplio que la propia media y no resulta " +
            "informativo. Indica que se requieren más parcelas, no que el rodal " +
            "pueda carecer de volumen.", false)
    }

        doc.espacio(0.5)
        doc.linea("Palabras clave: premuestreo, parcelas de superficie fija, " +
                "volumen por hectárea, coeficiente de variación, error de muestreo, " +
                "relación altura-diámetro.")
    }

    /** La superficie de las parcelas en palabras, según como sean. */
    private fun superficieParcelas(r: PremuestreoEngine.Resultado): String {
        // Only plots with volume count, and each distinct area is kept once. Plots of 500 and
        // 1,000 m² give "entre 500 y 1,000 m²", plots all of 500 m² give "500 m² cada una", and
        // with no plot with volume the wording is "superficie no declarada".
        val areas = r.parcelas.filter { it.volumenHa > 0.0 }
            .map { it.areaM2 }.distinct()
        return when {
            areas.isEmpty() -> "superficie no declarada"
            areas.size == 1 -> "${n(areas.first(), 0)} m² cada una"
            else -> "entre ${n(areas.min(), 0)} y " +
                "${n(areas.max(), 0)} m²"
        }
    }

    // -------- Método --------

    private fun metodo(doc: PdfApa, inv: Inventarios.Inventario,
                        r: PremuestreoEngine.Resultado) {
        doc.nivel1("Método")

        doc.nivel2("Parcelas levantadas")
        // Las superficies que INTERVIENEN en la estadística son las de las
        // parcelas con datos; un 0 postizo diría lo contrario.
        val superficies = r.parcelas.filter { it.volumenHa > 0 }
            .map { 10_000.0 / it.areaM2 }.distinct()
        doc.parrafo(buildString {
            // Se cuentan todas las parcelas levantadas y solo se explica cuáles
            // aportan medición, si es que hay alguna sin ella.
            append("Se ")
                .append(Cuenta.verbo(r.parcelas.size, "levantó", "levantaron"))
                .append(" ").append(Redaccion.cuenta(r.parcelas.size, "parcela", "parcelas", true))
            // Equal counts mean every listed plot has counted trees. Otherwise the difference is
            // the number of plots without trees, which stay in the list but out of the mean and
            // the CV.
            if (r.parcelas.size == r.numParcelas) {
                append(if (r.parcelas.size == 1) ", con conteo, que entra en la estadística"
                       else ", todas con conteo, que entran en la estadística")
            } else {
                append(", de ${if (r.parcelas.size == 1) "la cual " else "las cuales "}")
                append("${Redaccion.entero(r.numParcelas)} " +
                    Cuenta.verbo(r.numParcelas, "aportó", "aportaron") + " conteo y " +
                    Cuenta.verbo(r.numParcelas, "entra", "entran") + " en la estadística. Las " +
                    "${Redaccion.entero(r.parcelas.size - r.numParcelas)} restantes no tienen " +
                    "arbolado registrado y quedan fuera de la media y del coeficiente " +
                    "de variación, aunque se listan para dejar constancia")
            }
            append(". Cada parcela se expande a la hectárea con el cociente entre 10,000 y su ")
            append("superficie")
            // The expansion factor is 10,000 divided by the plot area in m², taken only from plots
            // with volume. For example, 500 m² gives 20.0 and 1,000 m² gives 10.0.
            if (superficies.size == 1) {
                append(", que en este inventario es ")
                    .append(n(superficies.first(), 1)).append(" para todas")
            } else if (superficies.size > 1) {
                append(", que varía entre ${n(superficies.min(), 1)} y ")
                    .append(n(superficies.max(), 1))
                    .append(" porque las parcelas tienen superficies distintas")
            }
            append(".")
        })

        // Two or more strata is the test used throughout for stratified wording. With one stratum,
        // the report never mentions weighting or a second CV.
        if (r.numEstratos >= 2) {
            doc.parrafo("El inventario está estratificado en " +
                "${Redaccion.cuenta(r.numEstratos, "estrato", "estratos")}: " +
                r.estratos.joinToString("; ") { it.nombre } + ". Al haber más de un " +
                "estrato, el coeficiente de variación que interviene en el error y en " +
                "el tamaño de muestra es el ponderado por el peso en volumen de cada " +
                "estrato, no el coeficiente global de las parcelas; ambos figuran en " +
                "la tabla de variables estadísticas.")
        }

        doc.nivel2("Relación altura-diámetro")
        doc.parrafo("El volumen procede del conteo por clases diamétricas, y una " +
            "clase no tiene altura medida, sino un diámetro de marca de clase. Por " +
            "ello, todas las alturas que intervienen en el volumen de este informe " +
            "proceden de una curva altura-diámetro. La curva se ajusta con los " +
            "${Redaccion.entero(r.arbolesTipoUsados)} árboles tipo del inventario, a " +
            "los que se midió la altura además del diámetro; estos árboles calibran " +
            "la curva pero no suman volumen, porque son una selección de los más " +
            "representativos y contarlos como individuos sobrestimaría el rodal.")

        // Sin curva, las alturas salieron del criterio de respaldo, y así debe
        // quedar escrito. El lector ve cómo de sólidas son las cifras.
        if (r.respaldoDeAltura.isNotBlank()) {
            doc.parrafo("En este inventario no se ajustó ninguna curva. " +
                r.respaldoDeAltura + " Las alturas que intervienen en el volumen " +
                "proceden de ese criterio, por lo que las cifras de este informe " +
                "deben considerarse una estimación aproximada hasta que se midan más " +
                "árboles tipo.")
        } else {
        // The few-pairs warning lives only in this branch, where a curve exists. It is added when
        // fewer than five tree-type pairs were used.
        doc.parrafo("Comparados los modelos por su coeficiente de correlación, el " +
            "de mejor ajuste para el conjunto fue el de ${r.modeloHD}, con H en " +
            "metros y D (diámetro a la altura del pecho) en centímetros:" +
            // Lo de la alturas extremas aplica cuando HAY curva con pocos datos;
            // sin ninguna curva la razón no es esa y lo dice el párrafo de antes.
            (if (r.arbolesTipoUsados < 5) " Debe advertirse que " +
                "${Redaccion.cuenta(r.arbolesTipoUsados, "par", "pares")} " +
                "son insuficientes para fijar una curva: las alturas de las clases " +
                "extremas, que más pesan en el volumen, se apoyan en muy poca " +
                "información." else ""))

        // The curve formula is printed only when a curve was fitted. With the fallback criterion
        // there is no model to show.
        doc.formula(Redaccion.formulaDeTexto(formulaDe(r.modeloHD)))
        }

        // La curva por estrato: con estratos, las alturas salen de los
    // coeficientes de CADA estrato, no de la curva del conjunto.
    curvasDeEstrato(doc, r)

        doc.nivel2("Ecuaciones de volumen")

        // La ecuación de cada especie es la elegida en el proyecto y, si no la
        // hay, la automática.
        val especies = Inventarios.especiesDe(inv)
        // Las especies sin ecuación elegida que tampoco tienen ecuación propia
        // se calcularon con la de su grupo.
        val prestadas = especies.filter {
            val eq = Inventarios.ecuacionDe(inv, it)
            // A species counts as borrowing a group equation only when the project assigned it no
            // equation and the automatic resolution did not find one of its own.
            eq == null && SibEngine.resolverEspecieDetallada(it).origen !=
                SibEngine.OrigenEcuacion.ESPECIE_PROPIA
        }
        // doc.proximaTabla is read while the paragraph is built, before the matching doc.tabla
        // call, so the number quoted is that of the table emitted right after. Inserting another
        // table between the two would make the text cite the wrong one.
        doc.parrafo("El volumen de cada árbol se obtuvo aplicando la ecuación de " +
            "su especie al diámetro de la marca de clase y a la altura estimada con " +
            "la curva. La Tabla ${doc.proximaTabla}" +
            (if (especies.size == 1) " recoge la ecuación de la única especie presente."
             else " recoge la ecuación usada en cada una de las " +
                  "${Redaccion.entero(especies.size)} especies presentes.") +
            if (prestadas.isEmpty()) {
                if (especies.size == 1) " La especie cuenta con ecuación propia."
                else " Todas cuentan con ecuación propia."
            } else {
                " De ellas, ${prestadas.joinToString(", ")} " +
                    "${if (prestadas.size == 1) "no cuenta" else "no cuentan"} " +
                    "con ecuación propia y se calcularon con la del grupo " +
                    "correspondiente, lo que introduce una aproximación en su " +
                    "volumen."
            })

        doc.tabla(
            titulo = "Ecuaciones de volumen aplicadas por especie",
            columnas = listOf("Código", "Nombre científico", "Ecuación",
                "Coeficientes", "Procedencia"),
            filas = especies.map { sp ->
                val eq = Inventarios.ecuacionDe(inv, sp)
                // The automatic description and the resolution are computed for every species, but
                // they fill the row only when no project equation exists. With a project equation,
                // the coefficients cell just says they are substituted, and the source is the
                // equation's own title.
                val auto = EcuacionAutomatica.describir(sp)
                val res = SibEngine.resolverEspecieDetallada(sp)
                listOf(
                    sp,
                    CommercialSpeciesCatalog.detailOf(sp)?.scientificName
                        ?: "no consta en el catálogo",
                    Redaccion.formulaEnTabla(eq?.formula ?: auto.formula),
                    (if (eq != null) "sustituidos en la ecuación"
                     else Redaccion.sinNotacionCientifica(auto.parametros)),
                    eq?.sourceTitle ?: procedencia(res.origen))
            },
            nota = "D: diámetro a la altura del pecho (cm); H: altura total (m). " +
                "La ecuación y sus coeficientes se presentan juntos, de modo que " +
                "cualquier volumen del informe puede recalcularse sin otras fuentes.",
            cursiva = setOf(1))

        // Y la ecuación con los coeficientes sustituidos, en la forma en que
    // se evalúa.
    doc.nivel3("Ecuación evaluable de cada especie")
    doc.parrafo("Con los coeficientes sustituidos, en la forma exacta en que se " +
        "evalúan (D en centímetros, H en metros y V en metros cúbicos):")
    especies.forEach { sp ->
        val eq = Inventarios.ecuacionDe(inv, sp)
        // Without a catalogue entry, the species code replaces the scientific name, so the line is
        // never empty.
        doc.linea("${CommercialSpeciesCatalog.detailOf(sp)?.scientificName ?: sp} ($sp)",
                  cursiva = true)
        doc.formula("V = ${eq?.formula ?: EcuacionAutomatica.formulaEvaluableDe(sp)}")
    }
    }

    private fun justificacionDeT(inv: Inventarios.Inventario,
                                  r: PremuestreoEngine.Resultado): String {
        val gl = r.numParcelas - 1
        // gl below 1 means zero or one plot with volume. In that case no t value, one-tailed or
        // reference, is requested from TStudent.
        if (gl < 1) return "Con menos de dos parcelas con volumen no hay " +
            "variación entre parcelas que medir, de modo que no se calcula " +
            "intervalo de confianza."
        // La confianza REAL de la t usada: con ella se obtiene también el valor
        // de una cola con el que se compara.
        val conf = confianzaDe(inv, r)
        val verde = "El valor t = ${n(r.t, 4)} corresponde a la " +
            "distribución t de Student de dos colas con " +
            "${Redaccion.entero(gl)} grados de libertad " +
            "(${Redaccion.entero(r.numParcelas)} parcelas con volumen menos una) y " +
            "un nivel de confianza del ${n(conf * 100.0, 0)} %. " +
            "Se emplea el de dos colas porque el intervalo tiene dos extremos. " +
            "El valor de una cola para la misma confianza sería " +
            "${n(TStudent.unaCola(gl, conf), 4)} y produciría un " +
            "intervalo más estrecho y un error de muestreo inferior al que " +
            "corresponde. "
        // For a hand-set t, the comparison value is always the two-tailed t at 95 %, not at the
        // inventory's chosen confidence.
        return verde + if (inv.tAutomatico) {
            "El valor se deriva del tamaño de la muestra, por lo que se mantiene " +
            "correcto a medida que se levantan más parcelas."
        } else {
            // Fijado a mano: se dice cuánto vale ESTA muestra, para que el lector
            // vea el margen (o la falta) entre el valor usado y el correcto.
            val correcto = TStudent.valor(gl, 0.95)
            "El valor fue fijado por el técnico; para esta muestra, el " +
                "correspondiente a una confianza del 95 % es " +
                "${n(correcto, 4)}."
        }
    }

    /**
     * La confianza REAL a la que corresponde la t usada, recuperada con
     * [TStudent.colaDoble] cuando la t se fijó a mano.
     */
    private fun confianzaDe(inv: Inventarios.Inventario,
                             r: PremuestreoEngine.Resultado): Double {
        val gl = r.numParcelas - 1
        // With fewer than two plots with volume, the chosen confidence is returned unchanged.
        // Otherwise a hand-set t is turned back into a confidence as 1 minus its two-tailed tail
        // probability, so the level printed matches the t actually used, not the one selected.
        if (gl < 1) return inv.confianza
        // Automática: la t sale del tamaño de la muestra y la confianza ES la
        // escogida. Fijada a mano: se recupera de la t con la misma inversa.
        return if (inv.tAutomatico) inv.confianza
        else 1.0 - TStudent.colaDoble(r.t, gl)
    }

    /**
     * Pie explicativo del despeje de n, y cuándo una iteración cambió el
     * resultado. Paralelo a [justificacionDeT]: sin él, el lector no verificaría
     * el tamaño de muestra, porque n no se reduce a un múltiplo del CV sobre E
     * y el t de la muestra pide despejarlo por iteración.
     */
    private fun notaDeN(r: PremuestreoEngine.Resultado): String {
        // Worked example: with t = 2.0, CV = 30 % and E = 10 %, n = (2.0 × 30/10)² = 36 plots.
        val base = "El número de parcelas necesarias se obtiene de n = (t × CV/E)², " +
                   "con E el error objetivo. "
        // Zero or negative iteration counts both mean n came out directly from this sample's t.
        if (r.iteracionesN <= 0) {
            // Sin iterar, el t es el de la muestra y n sale de forma directa.
            return base + "El valor t es el mismo de la tabla, el de esta muestra."
        }
        // When the iteration ends on the same n as the direct result, this note drops the
        // comparison, and the extra table row is left out on the same condition.
        val mismo = r.nEstadisticoSinIterar == r.nNecesario
        return base + "La ecuación es implícita, porque el t de una muestra de n parcelas " +
            "tiene n − 1 grados de libertad y no los de la muestra levantada. Se resolvió " +
            "por iteración (${Redaccion.cuenta(r.iteracionesN, "iteración", "iteraciones", true)}): " +
            "se parte del t de esta muestra, se obtiene n, se recalcula t con los grados " +
            "de libertad de ese n y se repite hasta que el valor no cambia. " +
            (if (mismo) "En este caso la iteración no modificó el resultado."
             else "Con el t de esta muestra resultarían " +
                  "${Redaccion.cuenta(r.nEstadisticoSinIterar, "parcela", "parcelas", true)}; " +
                  "resuelta la ecuación, ${Redaccion.entero(r.nNecesario)}. La " +
                  "diferencia es relevante: sobrestimar el tamaño de muestra obliga a " +
                  "levantar parcelas innecesarias.")
    }

    /**
     * La relación altura-diámetro por estrato: qué curva se calibró en cada uno
     * y con cuántos árboles. Es el respaldo de las alturas que aplican los
     * coeficientes por estrato; sin inventario estratificado hay una sola curva
     * y se resume en un párrafo.
     */
    private fun curvasDeEstrato(doc: PdfApa, r: PremuestreoEngine.Resultado) {
        val curvas = r.curvasPorEstrato
        // An empty curve list is taken as an unstratified inventory. The function then writes one
        // sentence and no table.
        if (curvas.isEmpty()) {
            doc.parrafo("El inventario no está estratificado, por lo que esa curva es " +
                "la única y con ella se estimaron todas las alturas.")
            return
        }
        // propias feeds the "x of y strata" phrase, and the number of distinct models decides
        // whether the paragraph mentions that strata use different models.
        val propias = curvas.count { it.propia }
        // Con curva propia a medias, el lector tiene que encontrarlo en la tabla;
        // decirlo aquí evita que dé por hecho que todas las alturas salen de la
        // curva del conjunto, que es justo lo que NO ocurre en esos estratos.
        val modelos = curvas.map { it.modelo }.distinct()
        doc.parrafo("Al estar el inventario estratificado, cada estrato calibra su " +
            "propia curva con sus árboles tipo, siempre que tenga al menos 3 pares " +
            "diámetro-altura; con menos, hereda la curva ajustada con todos. En este " +
            "inventario, ${Cuenta.deUnTotal(propias, curvas.size, "estrato")} " +
            "${Cuenta.verbo(Cuenta.cuantosDe(propias, curvas.size), "tiene", "tienen")} " +
            "curva propia. Las alturas se " +
            "estimaron con los coeficientes de la tabla siguiente, no con los de la " +
            "curva del conjunto" +
            // Solo se nombra la heterogeneidad si EXISTE; con una sola curva en
            // todo el inventario el párrafo quedaba contradiciéndose a sí mismo.
            (if (modelos.size > 1)
                ", y no todos los estratos usan el mismo modelo, porque la elección " +
                "se hace por correlación dentro de cada uno."
             else "."))

        doc.tabla(
            titulo = "Curva altura-diámetro aplicada en cada estrato",
            columnas = listOf("Estrato", "Pares diámetro-altura", "Modelo",
                "Ecuación", "a", "b", "Origen"),
            filas = curvas.map { c ->
                listOf(
                    c.estrato,
                    Redaccion.entero(c.pares),
                    PremuestreoEngine.nombreModelo(c.modelo),
                    Redaccion.formulaEnTabla(PremuestreoEngine.formulaModelo(c.modelo)),
                    n(c.a, 6),
                    n(c.b, 6),
                    when {
                        // A stratum without its own curve is told apart by its pair count. Zero
                        // pairs means no measured heights at all; any other count means fewer
                        // pairs than the minimum stated in the paragraph above.
                        c.propia -> "ajustada con los árboles tipo del estrato"
                        c.pares == 0 -> "heredada del conjunto " +
                            "(sin alturas medidas propias)"
                        else -> "heredada del conjunto " +
                            "(no alcanza el mínimo de pares)"
                    })
            },
            nota = "H en metros y D en centímetros. Un estrato que hereda la curva " +
                "del conjunto carece de alturas propias suficientes, y su volumen se " +
                "apoya en la relación altura-diámetro de los demás estratos, que " +
                "puede no corresponderle.",
            // Las tres columnas numéricas a la derecha, donde un "-0.000" se
            // distingue de un "0.000" sin leer dos veces.
            negrita = setOf(1, 4, 5))
    }

    /** La fórmula del modelo que SE APLICÓ, buscada por su nombre. */
    private fun formulaDe(nombre: String): String {
        // Only model ids 1 to 6 are tried, and both names pass through Texto.plano before
        // comparing. A name that matches none of them yields "no declarada" instead of a formula.
        val id = (1..6).firstOrNull {
            Texto.plano(PremuestreoEngine.nombreModelo(it)) == Texto.plano(nombre)
        }
        return id?.let { PremuestreoEngine.formulaModelo(it) } ?: "no declarada"
    }

    /**
     * The when is used as an expression over the enum, so it must stay exhaustive. A new
     * OrigenEcuacion constant will not compile until it gets its own text here.
     */
    private fun procedencia(origen: SibEngine.OrigenEcuacion): String = when (origen) {
        SibEngine.OrigenEcuacion.ESPECIE_PROPIA -> "Ecuación propia de la especie"
        SibEngine.OrigenEcuacion.GRUPO_CONIFERA -> "Ecuación del grupo de coníferas"
        SibEngine.OrigenEcuacion.TAXONOMIA_CONIFERA ->
            "Conífera según taxonomía del catálogo"
        SibEngine.OrigenEcuacion.TAXONOMIA_LATIFOLIADA ->
            "Latifoliada según taxonomía del catálogo"
        SibEngine.OrigenEcuacion.NO_RECONOCIDA ->
            "Especie no reconocida: latifoliada genérica"
    }

    // -------- Resultados --------

    private fun resultados(doc: PdfApa, inv: Inventarios.Inventario,
                            r: PremuestreoEngine.Resultado) {
        doc.nivel1("Resultados")

        // These two sections are emitted before the per-plot volumes, so their tables take the
        // lower numbers. Reordering them renumbers every later table; references stay right only
        // because each one reads proximaTabla at the point of use.
        disenoPorIntensidad(doc, inv, r)
        ordenacion(doc, inv, r)

    doc.nivel2("Volumen por parcela")
    // Sobre las parcelas CON datos: una parcela sin arbolado no tiene volumen
    // y no puede ser la más productiva ni la más pobre.
    val conVolumen = r.parcelas.filter { it.volumenHa > 0 }
    // Both extremes come from plots with volume. If all such plots share one volume, maxByOrNull
    // and minByOrNull both return the first of them, so the numbers match and the range sentence
    // is dropped. The same happens with a single plot.
    val maxP = conVolumen.maxByOrNull { it.volumenHa }
    val minP = conVolumen.minByOrNull { it.volumenHa }
    // The table number is kept in a variable because the zero-variance warning cites it again
    // after other tables have been emitted. Reading proximaTabla at that point would give a later
    // number.
    val tablaDeParcelas = doc.proximaTabla
    doc.parrafo("La Tabla $tablaDeParcelas recoge el volumen de cada parcela " +
        "y su expansión a la hectárea. " +
        if (maxP != null && minP != null && maxP.numero != minP.numero)
            "El recorrido va de la parcela ${minP.numero}, con " +
            "${n(minP.volumenHa, 2)} m³/ha, a la parcela ${maxP.numero}, " +
            "con ${n(maxP.volumenHa, 2)} m³/ha: una diferencia de " +
            "${n(maxP.volumenHa - minP.volumenHa, 2)} m³/ha, que " +
            "determina el coeficiente de variación del inventario. Antes de cerrar " +
            "el inventario debe verificarse que esa variación responde al bosque y " +
            "no a errores de conteo."
        else "")

    // Every plot is listed, including those without trees, so this table can have more rows than
    // the plot count used in the statistics.
    doc.tabla(
        titulo = "Volumen observado en cada parcela",
        columnas = listOf("Parcela", "Estrato", "Superficie (m²)",
            "Árboles", "Volumen (m³)", "Volumen (m³/ha)"),
        filas = r.parcelas.map { p -> listOf(
            p.numero.toString(), p.estrato.ifBlank { "sin estratificar" },
            n(p.areaM2, 0), Redaccion.entero(p.nArboles),
            n(p.volumenParcela, 4), n(p.volumenHa, 2)) },
        nota = "Las parcelas sin árboles contados no intervienen en la media ni " +
            "en el coeficiente de variación; se listan porque fueron levantadas.",
        negrita = setOf(2, 3, 4, 5))

    // -------- Precisión --------
    doc.nivel2("Precisión de la estimación")

    val cvGlobal = r.cvPct
    // Kept for reuse: the verification paragraph and the notes of the stand-structure table cite
    // this table after later tables have advanced the counter.
    val tablaDeVariables = doc.proximaTabla

    doc.parrafo("La Tabla $tablaDeVariables reúne las variables estadísticas del " +
        "muestreo. " +
        (if (r.numEstratos >= 2)
            "Los dos coeficientes de variación no deben confundirse. El global, "
        else "El coeficiente de variación, ") +
        n(cvGlobal, 2) +
        (if (r.numEstratos >= 2)
            " %, es el cociente entre la desviación típica y la media de todas las " +
            "parcelas sin distinguir estratos. " +
            "Al estar el inventario estratificado, el cálculo se realiza en dos pasos: " +
            "primero se obtienen la media, la desviación típica y el coeficiente de " +
            "variación de cada estrato, y después se promedian esos coeficientes " +
            "ponderados por el peso en volumen de su estrato, lo que da " +
            n(r.cvPonderadoPct, 2) + " %. Este coeficiente ponderado es el " +
            "que interviene en el error de muestreo y en el número de parcelas necesarias."
        else
            " %, es el cociente entre la desviación típica y la media de las " +
            "parcelas. " +
            "Al tener el inventario un solo estrato, no hay ponderación y ese es el " +
            "coeficiente aplicado."))

    // Por qué cada cifra de la tabla no se puede verificar «a ojo»: la media
    // presentada es la ponderada por superficie, la desviación y el error son
    // simples entre parcelas, y el intervalo de la tabla NO es media ± t×S como
    // suele pedirse, sino media ± t×EE. Decirlo evita la discrepancia aparente.
    doc.parrafo("Para verificar las cifras de la Tabla $tablaDeVariables deben " +
        "considerarse tres aspectos. Primero, la desviación típica y el coeficiente " +
        "de variación global describen la distribución simple de las parcelas, por " +
        "lo que el coeficiente resulta de dividir la desviación entre la media " +
        "simple" +
        (if (r.numEstratos >= 2)
            " (${n(r.volMedioSimpleHa, 2)} m³/ha, también incluida en la " +
            "tabla) y no entre el volumen medio del rodal, ponderado por superficie."
         else ", que con un solo estrato coincide con el volumen medio de la tabla.") +
        " Segundo, el error estándar no es la desviación dividida entre la raíz del " +
        "número de parcelas, sino el que corresponde a la media presentada y al error " +
        "de muestreo declarado, EE = media × (E/100)/t" +
        (if (r.numEstratos >= 2)
            "; con estratos, ambas cantidades difieren porque la media se pondera " +
            "por superficie y el error, por volumen."
         else ", que con un solo estrato equivale a la desviación dividida entre la " +
              "raíz de n.") +
        " Tercero, el intervalo de confianza de la tabla corresponde exactamente al " +
        "error de muestreo declarado: media ± t × EE.")

    // Advertencia cuando el error es 0 % por ausencia de variación: el diseño
    // no exige más parcelas, pero eso NO es una conclusión de campo. Con todas
    // las parcelas idénticas la muestra es DEGENERADA, lo habitual es que el
    // conteo se copiara entre parcelas, y el informe lo dice sin rodeos.
    if (r.varianzaNula) {
        // The warning cites the per-plot table by the number saved earlier, so the reader can
        // check whether counts repeat between plots.
        doc.parrafo("Advertencia: todas las parcelas de cada estrato dieron el " +
            "mismo volumen por hectárea, por lo que el coeficiente de variación y " +
            "el error de muestreo son cero y el diseño no requiere parcelas " +
            "adicionales. Ese resultado es correcto bajo el modelo estadístico, " +
            "pero no como conclusión de campo: un bosque real no produce parcelas " +
            "idénticas, y lo habitual es que el conteo se haya copiado entre " +
            "parcelas. Antes de aceptarlo debe revisarse la Tabla " +
            "$tablaDeParcelas.")
    }

    doc.parrafo(justificacionDeT(inv, r))

    val cabeceras = listOf("Variable", "Valor", "Unidad")
    val filas = mutableListOf<List<String>>()
    filas += listOf("Parcelas con volumen", Redaccion.entero(r.numParcelas), "parcelas")
    // Con estratos la media por ha ya viene ponderada por la superficie de cada
    // uno; la media simple se conserva como fila propia porque es la que entra
    // en el cálculo del coeficiente de variación.
    filas += listOf(
        if (r.numEstratos >= 2) "Volumen medio por hectárea (ponderado por superficie)"
        else "Volumen medio por hectárea",
        n(r.volMedioHa, 2), "m³/ha")
    // Stratified inventories get the simple mean as an extra row, because that is the mean the
    // global CV is divided by.
    if (r.numEstratos >= 2) {
        filas += listOf("Volumen medio por hectárea (media simple entre parcelas)",
                        n(r.volMedioSimpleHa, 2), "m³/ha")
    }
    filas += listOf("Desviación típica entre parcelas",
                    n(r.desviacion, 2), "m³/ha")
    // With strata, the applied CV gets its own row next to the global and weighted ones, since it
    // is the one that enters the error and the sample size.
    if (r.numEstratos >= 2) {
        filas += listOf("Coeficiente de variación global", n(cvGlobal, 2), "%")
        filas += listOf("Coeficiente de variación ponderado", n(r.cvPonderadoPct, 2), "%")
        filas += listOf("Coeficiente de variación aplicado", n(r.cvUsadoPct, 2), "%")
    } else {
        filas += listOf("Coeficiente de variación", n(r.cvUsadoPct, 2), "%")
    }
    // Clamped at zero, so an inventory with no plot with volume shows 0 degrees of freedom rather
    // than −1.
    filas += listOf("Grados de libertad",
                    (r.numParcelas - 1).coerceAtLeast(0).toString(), "")
    // La confianza y la t REALES.
    filas += listOf("Nivel de confianza",
                    n(confianzaDe(inv, r) * 100.0, 0), "%")
    filas += listOf("Valor t empleado (dos colas)", n(r.t, 4), "")
    // The paragraph above states that this value equals mean × (E/100)/t. With 200 m³/ha, E = 10 %
    // and t = 2.0 that is 10 m³/ha, and the interval becomes 200 ± 2.0 × 10, or 180 to 220 m³/ha.
    filas += listOf("Error estándar de la media",
                    n(r.errorEstandarMedia, 2), "m³/ha")
    filas += listOf("Límite inferior del intervalo", n(r.icInferior, 2), "m³/ha")
    filas += listOf("Límite superior del intervalo", n(r.icSuperior, 2), "m³/ha")
    filas += listOf("Error de muestreo obtenido", n(r.errorActualPct, 2), "%")
    filas += listOf("Error de muestreo objetivo", n(r.errorObjetivoPct, 2), "%")
    filas += listOf("Parcelas necesarias", Redaccion.entero(r.nNecesario), "parcelas")
    // Solo cuando la iteración cambió el resultado: si fue la misma, sobra.
    if (r.iteracionesN > 0 && r.nEstadisticoSinIterar != r.nNecesario) {
        // This row is shown only when iteration changed the answer, which is the same test notaDeN
        // uses to describe the difference.
        filas += listOf("Parcelas necesarias con el t de esta muestra",
                        Redaccion.entero(r.nEstadisticoSinIterar), "parcelas")
    }
    filas += listOf("Parcelas faltantes", Redaccion.entero(r.parcelasFaltantes), "parcelas")

    // Worked example for the note: t = 2.0, CV = 30 % and n = 16 give 2.0 × 30 / 4 = 15 % error.
    doc.tabla(
        titulo = "Variables estadísticas del muestreo",
        columnas = cabeceras,
        filas = filas,
        nota = "El error de muestreo es t por el coeficiente de variación, dividido " +
                "entre la raíz cuadrada de n (Cochran, 1977). " + notaDeN(r),
        negrita = setOf(1))

    // --- Desglose por estrato ---
    if (r.estratos.size >= 2) {
        doc.nivel2("Resultados por estrato")

        // El estrato más pesado se nombra COMO TAL, con su peso.
        val dominante = r.estratos.maxByOrNull { it.pesoVolumenPct }
        val tablaDeEstratos = doc.proximaTabla
        doc.parrafo("La Tabla $tablaDeEstratos desglosa el inventario por " +
            "estrato. " +
            (dominante?.let {
                "El estrato ${it.nombre} concentra el " +
                "${n(it.pesoVolumenPct, 1)} % del volumen total, por lo " +
                "que su variabilidad es la que más influye en el error del " +
                "inventario. "
            } ?: "") +
            "Un estrato con una sola parcela no tiene variabilidad propia y adopta " +
            "el coeficiente de variación global, de modo que su aportación al " +
            "coeficiente ponderado no procede de una medición.")

        // Declarar la superficie de algunos estratos y no de otros es un estado
        // ambiguo, y se explica de palabra.
        if (r.estratosSinArea.isNotEmpty()) {
            // Shown whenever estratosSinArea is not empty. The table notes below switch wording on
            // the same condition, so both must change together.
            doc.parrafo("Advertencia sobre las superficies de la Tabla " +
                "$tablaDeEstratos: se declaró la superficie de algunos estratos, " +
                "pero no la de " +
                "${CuadrosDeOrdenacion.unirConY(r.estratosSinArea)}. Con " +
                "superficies incompletas no puede ponderarse, porque los pesos " +
                "sumarían más de uno y la media resultaría inflada. Por ello no se " +
                "usó ninguna de las superficies declaradas: la tabla presenta la " +
                "superficie total repartida en proporción a lo muestreado en cada " +
                "estrato. Para un cálculo correcto debe declararse la superficie de " +
                "todos los estratos o de ninguno.")
        }

        doc.tabla(
            titulo = "Volumen y variabilidad de cada estrato",
            columnas = listOf("Estrato", "Parcelas", "Superficie (ha)",
                "Volumen (m³/ha)", "CV (%)", "Volumen total (m³)", "Peso (%)"),
            filas = r.estratos.map { e -> listOf(
                e.nombre,
                Redaccion.entero(e.numParcelas),
                n(e.areaIntervenirHa, 2),
                n(e.volumenHaPromedio, 2),
                n(e.cvPct, 2),
                n(e.volTotalEstrato, 2),
                n(e.pesoVolumenPct, 1)) },
            nota = if (r.estratosSinArea.isEmpty())
                "La superficie de cada estrato es la declarada por el técnico y " +
                "determina su peso en el resultado."
            else
                "Estas superficies no son las declaradas, sino el reparto de la superficie " +
                "total en proporción a lo muestreado en cada estrato, por el motivo " +
                "indicado.",
            negrita = setOf(1, 2, 3, 4, 5, 6))
    }

    // With no diameter-class rows, the whole stand-structure section is skipped, which also
    // ensures the maxima below are never null.
    if (r.tablaRodal.isNotEmpty()) {
        doc.nivel2("Estructura del rodal")
        val tSt = doc.proximaTabla
        // Quién domina se dice con su CIFRA.
        val mayorN = r.tablaRodal.maxByOrNull { it.arbolesHa }
        val mayorV = r.tablaRodal.maxByOrNull { it.volumenHa }
        doc.parrafo("La Tabla $tSt describe el rodal por clase diamétrica, por " +
            "hectárea. " +
            (mayorN?.let {
                "La clase más numerosa es la de ${n(it.dapCm, 0)} cm, " +
                "con ${n(it.arbolesHa, 1)} árboles por hectárea"
            } ?: "") +
            (mayorV?.let {
                ", mientras que la de mayor volumen es la de " +
                "${n(it.dapCm, 0)} cm, con " +
                "${n(it.volumenHa, 3)} m³/ha"
            } ?: "") +
            ". En conjunto resultan ${n(r.arbolesHaTotal, 1)} árboles y " +
            "${n(r.areaBasalHaTotal, 2)} m² de área basal por hectárea.")

        // El título de la columna y el nombre de cada clase los da el diseño
        // de clases del inventario.
        val aLaVista = 2.0
        // The "Total" row is appended after the class rows. Its tree count is summed here again,
        // while the per-hectare totals come from the result.
        doc.tabla(
            titulo = "Estructura del rodal por clase diamétrica",
            columnas = listOf(inv.disenoClases.tituloDeColumna(), "Árboles en muestra",
                "Árboles/ha", "Área basal (m²/ha)", "Volumen (m³/ha)"),
            filas = r.tablaRodal.map { row -> listOf(
                inv.disenoClases.nombre(row.dapCm, aLaVista),
                Redaccion.entero(row.nArboles),
                n(row.arbolesHa, 1),
                n(row.areaBasalHa, 3),
                n(row.volumenHa, 3)) } +
                listOf(listOf("Total",
                    Redaccion.entero(r.tablaRodal.sumOf { it.nArboles }),
                    n(r.arbolesHaTotal, 1),
                    n(r.areaBasalHaTotal, 3),
                    n(r.volumenHaRodal, 3))),
            nota = "El área basal de cada árbol es la del círculo de su diámetro, " +
                "en metros cuadrados. El volumen de esta tabla expande el conteo " +
                "de todas las parcelas en conjunto sobre la superficie muestreada " +
                "total, de modo que cada parcela pesa según su tamaño" +
                when {
                    // With two or more strata, the stand volume and the mean volume use different
                    // weightings and may differ. With one stratum they match only when all plots
                    // share one area.
                    r.numEstratos >= 2 ->
                        ". Puede diferir del volumen medio de la Tabla $tablaDeVariables, que " +
                        "es la media ponderada por la superficie de cada estrato: " +
                        "son dos ponderaciones distintas y la diferencia es real, " +
                        "no un error."
                    else ->
                        ". Coincide con el volumen medio de la Tabla $tablaDeVariables cuando " +
                        "todas las parcelas tienen la misma superficie."
                },
            negrita = setOf(0, 1, 2, 3, 4))
    }

    // Regeneración natural: dato contado en las parcelas y expandido a la
    // MISMA superficie muestreada.
    if (inv.regeneracion > 0) {
        doc.nivel2("Regeneración natural")
        // Counts are divided by the sampled area in hectares, so 30 individuals over 0.1 ha give
        // 300 per hectare. When that area is not positive, the cell shows "-" instead of dividing.
        val ha = inv.superficieMuestreadaHa
        doc.parrafo("Se contaron ${Redaccion.entero(inv.regeneracion)} individuos " +
            "de regeneración: " +
            "${Redaccion.entero(inv.regeneracionAltura)} con más de 1.3 " +
            "m de altura y " +
            "${Redaccion.entero(inv.regeneracionDiametro)} con menos de 10 " +
            "cm de diámetro. No aportan volumen porque aún no alcanzan la clase " +
            "diamétrica inferior del inventario; indican si el rodal se está " +
            "renovando.")
        doc.tabla(
            titulo = "Regeneración natural observada",
            columnas = listOf("Criterio", "Individuos contados",
                               "Individuos por hectárea"),
            filas = listOf(
                listOf("Altura mayor de 1.3 m",
                    Redaccion.entero(inv.regeneracionAltura),
                    if (ha > 0) n(inv.regeneracionAltura / ha, 0) else "-"),
                listOf("Diámetro menor de 10 cm",
                    Redaccion.entero(inv.regeneracionDiametro),
                    if (ha > 0) n(inv.regeneracionDiametro / ha, 0) else "-")),
            nota = "La expansión a la hectárea emplea la superficie muestreada " +
                "(${n(ha, 4)} ha).",
            negrita = setOf(1, 2))
    }

    // Expansión al sitio: el dato parcial hacia el total, con su error.
    val haTotal = r.areaTotalHa
    val volSitio = r.volumenTotalSitio
    // The section needs both the declared total area and the site volume. If either is null, it is
    // left out entirely.
    if (haTotal != null && volSitio != null) {
        doc.nivel2("Expansión al sitio")
        // The site range applies the relative error in both directions. For example, 1,000 m³ with
        // a 10 % error gives 900 to 1,100 m³.
        doc.parrafo("Sobre las ${n(haTotal, 2)} ha declaradas, el " +
            "volumen total estimado es de ${n(volSitio, 2)} m³. Esta " +
            "cifra conlleva el error de muestreo del " +
            "${n(r.errorActualPct, 1)} %, por lo que el volumen del " +
            "sitio se sitúa entre ${n(volSitio * (1 - r.errorActualPct / 100.0), 2)} " +
            "y ${n(volSitio * (1 + r.errorActualPct / 100.0), 2)} m³ " +
            "y no debe presentarse como un valor exacto.")
    }

    }

    // --- El inventario por intensidad fija ---
    // La alternativa a calcular las parcelas desde un error objetivo.
    private fun disenoPorIntensidad(doc: PdfApa, inv: Inventarios.Inventario,
                                     r: PremuestreoEngine.Resultado) {
        // The section appears only when intensity design is enabled and a positive total area is
        // declared. Otherwise nothing is written.
        if (!inv.disenoPorIntensidad) return
        val haEfectivas = inv.areaTotalHa?.takeIf { it > 0.0 } ?: return
        // El diseño se calcula con la misma función del cálculo por intensidad,
        // para que los totales cuadren.
        val d = MuestreoPorIntensidad.disenar(
            areaHa           = haEfectivas,
            areaParcelaM2         = inv.areaParcelaDisenoM2,
            modo                  = MuestreoPorIntensidad.Modo.HA_POR_PARCELA,
            valor = inv.haPorParcela)

        doc.nivel2("Diseño del muestreo por intensidad fija")
        doc.parrafo("El muestreo por intensidad fija determina el número de " +
            "parcelas a partir de una densidad de muestreo elegida de antemano, " +
            "por ejemplo una parcela cada cierta cantidad de hectáreas. A " +
            "diferencia del método basado en un error máximo admisible, no necesita " +
            "conocer previamente el coeficiente de variación del bosque. La " +
            "relación seleccionada define cuántas parcelas se establecerán y qué " +
            "proporción del área se observará. Después del levantamiento se evalúa " +
            "la variabilidad encontrada y la precisión alcanzada, de modo que una " +
            "misma intensidad puede producir errores distintos en bosques con " +
            "distinta heterogeneidad.")

        doc.parrafo("En este inventario la relación elegida fue de una parcela " +
            "cada ${n(d.haPorParcela, 2)} ha sobre " +
            "${n(haEfectivas, 2)} ha efectivas, lo que da " +
            "${n(d.nContinuo, 4)} parcelas y, redondeando hacia " +
            "arriba para no quedar por debajo de la densidad, ${d.n}. Con parcelas " +
            "de ${n(d.areaParcelaM2, 0)} m² se miden " +
            "${n(d.areaMuestreadaHa, 4)} ha, es decir el " +
            "${n(d.intensidadRealPct, 4)} % del área; la intensidad " +
            "nominal de la relación era del " +
            "${n(d.intensidadNominalPct, 4)} %, y la diferencia la " +
            "produce ese redondeo. Cada parcela acaba representando " +
            "${n(d.haRealPorParcela, 2)} ha.")

        val filas1 = MuestreoPorIntensidad.bloqueDelDiseno(d)
        val cabeceras = listOf("Concepto", "Valor")
        // The design rows are followed by the number of plots with volume, so planned and obtained
        // counts sit in one table.
        val filas = filas1.map { (concepto, valor) -> listOf(concepto, valor) } +
            listOf(listOf("Parcelas levantadas", Redaccion.entero(r.numParcelas)))
        doc.tabla(
            titulo = "Diseño del muestreo por intensidad fija",
            columnas = cabeceras,
            filas = filas,
            nota = "La separación es la de una cuadrícula cuadrada y es orientativa: " +
                "la forma del polígono, las zonas excluidas y los estratos " +
                "modifican el patrón final.")

        // Los dos métodos lado a lado: la intensidad fija dice cuántas parcelas
        // da la densidad elegida, el de error objetivo dice CUÁNTAS se necesitan
        // según la variabilidad medida. Son respuestas distintas a preguntas
        // distintas, y conviene verlo en una misma tabla.
        val cabeceras2 = listOf("Diseño", "Parcelas", "Criterio")
        val filas2 = listOf(
            listOf("Por intensidad fija", Redaccion.entero(d.n),
                "Una parcela cada ${n(d.haPorParcela, 2)} ha"),
            listOf("Por error objetivo", Redaccion.entero(r.nNecesario),
                "Error del ${n(r.errorObjetivoPct, 0)} % con el CV " +
                "medido (${n(r.cvUsadoPct, 1)} %)"))
        doc.tabla(
            titulo = "Los dos diseños, uno al lado del otro",
            columnas = cabeceras2,
            filas = filas2,
            nota = "Los dos métodos responden a criterios diferentes (densidad " +
                "operativa frente a precisión estadística objetivo) y ninguno " +
                "sustituye al otro. Una intensidad fija no garantiza ningún " +
                "porcentaje de error: con la misma densidad, un bosque más " +
                "variable produce un error mayor. El error alcanzado en este " +
                "inventario es el que consta en el resumen.",
            negrita = setOf(1))

        // Avisos: lo que el lector tiene que saber antes de tomar la cifra.
        d.avisos.forEach { doc.parrafo(it) }

        // La justificación, en partes, para que quede citada en el informe.
        doc.nivel3("Por qué se calcula así, y cuándo conviene")
        // Line breaks in each body become spaces, so the text flows as one paragraph.
        MuestreoPorIntensidad.EXPLICACION.forEach { apartado ->
            doc.parrafo("${apartado.titulo}. " +
                apartado.cuerpo.replace("\n", " ").replace("  ", " "))
        }
    }

    // --- La ordenación con fines de manejo: plan de trabajo e incremento ---
    private fun ordenacion(doc: PdfApa, inv: Inventarios.Inventario,
                            r: PremuestreoEngine.Resultado) {
        val cuadro = OrdenacionPremuestreo.cuadro(
            inv.parcelas, inv.rodales.values, r)
        // El cuadro sale aunque un rodal no tenga parcelas: sus valores salen
        // del ESTRATO al que pertenece.
        if (cuadro.hayCuadro) {
            // El cuadro de ordenación es ancho: va apaisado.
        doc.apaisado(true)
            doc.nivel2("Ordenación con fines de manejo")
            // The largest contributor is named only when more than one stand has volume.
            val mayorVol = cuadro.filas.filter { it.volumenRodalM3 > 0 }
                .maxByOrNull { it.volumenRodalM3 }
            doc.parrafo("La Tabla ${doc.proximaTabla} reparte el inventario " +
                "entre los ${cuadro.filas.size} rodales del plan, que suman " +
                "${n(cuadro.supIntervenirHa, 2)} ha a intervenir y " +
                "${n(cuadro.volumenTotalM3, 2)} m³ en pie. " +
                (if (mayorVol != null && cuadro.filas.count { it.volumenRodalM3 > 0 } > 1)
                    "El rodal ${mayorVol.rodal} es el que más aporta, con " +
                    "${n(mayorVol.volumenRodalM3, 2)} m³ sobre sus " +
                    "${n(mayorVol.supIntervenirHa, 2)} ha. "
                 else "") +
                "Los valores por hectárea son los del estrato al que pertenece " +
                "cada rodal, obtenidos al procesar sus parcelas; el rodal aporta " +
                "su superficie, su ubicación y su calidad de sitio. Un rodal sin " +
                "parcelas recibe los valores de su estrato, de modo que el cuadro " +
                "cubre toda la superficie del plan y no solo la muestreada.")

            doc.tabla(
                titulo = "Ordenación con fines de manejo, por rodal",
                columnas = CuadrosDeOrdenacion.COLUMNAS_ORDENACION,
                filas = CuadrosDeOrdenacion.filasOrdenacion(cuadro).map {
                    enTexto(it, CuadrosDeOrdenacion.DECIMALES_ORDENACION)
                } +
                    // La fila de totales, al final.
                    listOf(enTexto(CuadrosDeOrdenacion.totalesOrdenacion(cuadro),
                        CuadrosDeOrdenacion.DECIMALES_ORDENACION)),
                nota = CuadrosDeOrdenacion.notasOrdenacion(cuadro).joinToString(" "),
                negrita = (5..14).toSet() + setOf(16, 17))
        // Landscape is switched on and off inside the same branch, so only the management table is
        // landscape and later sections return to portrait.
        doc.apaisado(false)
        }

        // Cómo se calcula el incremento, antes de la cifra.
        val inc = OrdenacionPremuestreo.incremento(r)
        // With no increment rows, the increment heading, formula and table are all omitted.
        if (inc.isNotEmpty()) {
            doc.nivel2("Descripción del cálculo del incremento")
            doc.parrafo("El incremento medio anual (IMA) de cada estrato es su " +
                "volumen por hectárea dividido entre la edad promedio de sus " +
                "árboles tipo, los únicos a los que se mide la edad en campo. La " +
                "Tabla ${doc.proximaTabla} presenta el cálculo completo. " +
                run {
                    // Strata marked sinEdad are excluded. One stratum with age gives a worked
                    // figure, several give the IMA range, and none gives the sentence that the
                    // increment cannot be computed.
                    val conEdad = inc.filter { !it.sinEdad }
                    if (conEdad.size == 1) {
                        val e = conEdad.first()
                        "En este inventario resulta " +
                            "${n(e.volumenHaM3, 2)} m³/ha entre " +
                            "${n(e.edadPromedioAnos, 1)} años, es " +
                            "decir, ${n(e.imaM3HaAno, 2)} m³/ha/año."
                    } else if (conEdad.size > 1) {
                        "Los estratos van de " +
                            "${n(conEdad.minOf { it.imaM3HaAno }, 2)} a " +
                            "${n(conEdad.maxOf { it.imaM3HaAno }, 2)} m³/ha/año."
                    } else "Ningún estrato tiene edad registrada en sus árboles " +
                        "tipo, por lo que el incremento no puede calcularse."
                })

            doc.formula("IMA = V/E")
            doc.parrafo("donde:", false)
            doc.definicion("V", "volumen por hectárea del estrato (m³/ha)")
            doc.definicion("E", "edad promedio de los árboles tipo del estrato (años)")
                doc.espacio(0.5)

            doc.tabla(
                titulo = "Incremento medio anual por estrato",
                columnas = CuadrosDeOrdenacion.COLUMNAS_INCREMENTO,
                filas = CuadrosDeOrdenacion.filasIncremento(inc).map {
                    enTexto(it, CuadrosDeOrdenacion.DECIMALES_INCREMENTO)
                },
                nota = CuadrosDeOrdenacion.notasIncremento(inc)
                    .drop(1).joinToString(" "),
                negrita = setOf(1, 2, 3, 4))
        }

        // Without strata, the dasometric, statistics and tree-type tables are skipped. This return
        // leaves only ordenacion, so resultados goes on with the per-plot volumes.
        if (r.estratos.isEmpty()) return
        val est = OrdenacionPremuestreo.estadisticas(
            inv.parcelas, r, r.t, r.errorObjetivoPct)

        // Las variables dasométricas por estrato, en el mismo bloque que el
    // resto del cálculo.
    doc.nivel2("Variables dasométricas por estrato")
    doc.parrafo("La Tabla ${doc.proximaTabla} presenta las existencias de cada " +
        "estrato por hectárea y sobre su superficie total. La última columna " +
        "(volumen por hectárea × superficie a intervenir) es la que se reparte " +
        "entre los rodales del cuadro de ordenación, por lo que ambos deben " +
        "coincidir.")
    doc.tabla(
        titulo = "Existencias de cada estrato por hectárea y sobre su superficie",
        columnas = CuadrosDeOrdenacion.COLUMNAS_DASOMETRICAS,
        filas = CuadrosDeOrdenacion.filasDasometricas(r.estratos, r.dasometriaPorEstrato)
            .map { enTexto(it, CuadrosDeOrdenacion.DECIMALES_DASOMETRICAS) },
        negrita = setOf(1, 2, 3, 4, 5, 6))

        // Las variables estadísticas por estrato, como en las hojas de cálculo:
        // sobre la distribución por clases diamétricas, no sobre el error.
        doc.nivel2("Variables estadísticas por distribución diamétrica")
        doc.parrafo("Este método es el que emplean las hojas de cálculo de los " +
            "planes de manejo de la región: el coeficiente de variación se " +
            "obtiene sobre el diámetro de los árboles contados (marca de clase) " +
            "y se pondera por el volumen de cada estrato. No equivale al error " +
            "de muestreo del resumen, que procede de la variabilidad del volumen " +
            "entre parcelas. Ambos son válidos y miden cosas distintas; se " +
            "presentan los dos, cada uno con su denominación.")
        for (f in est.formulas) doc.formula(f)
        // The notes drop as many leading entries as there are formulas, the same count just
        // printed with doc.formula above.
        doc.tabla(
            titulo = "Variables estadísticas por estrato, sobre la distribución " +
                "diamétrica",
            columnas = CuadrosDeOrdenacion.COLUMNAS_ESTADISTICAS,
            filas = CuadrosDeOrdenacion.filasEstadisticas(est)
                .map { enTexto(it, CuadrosDeOrdenacion.DECIMALES_ESTADISTICAS) } +
                listOf(enTexto(CuadrosDeOrdenacion.totalesEstadisticas(est),
                    CuadrosDeOrdenacion.DECIMALES_ESTADISTICAS)),
            nota = CuadrosDeOrdenacion.notasEstadisticas(est, r.errorActualPct)
                .drop(est.formulas.size).joinToString(" "),
            // Todas las numéricas a la derecha, para leer la tabla por columnas.
            negrita = (1..8).toSet())

        // Y los datos de los árboles tipo, que sostienen la cifra del IMA.
    doc.nivel2("Altura y edad de los árboles tipo")
    // La edad se presenta como la media: sin su desviación, la edad promedio
    // no indica si el rodal es coetáneo (y entonces describe a todos) o mezcla
    // épocas (y entonces no describe a ninguno). Es, además, el otro factor del
    // IMA, así que merece la misma mirada que el diámetro y la altura.
    val conEdad = est.porEstrato.any { it.edad.n > 0 }
    // conEdad is true when any stratum has at least one tree with a recorded age. Only when none
    // does is the height-only sentence appended.
    doc.parrafo("La edad se presenta con su dispersión, igual que el diámetro: " +
        "el incremento resulta de dividir el volumen entre la edad promedio, y " +
        "un promedio sin su desviación no indica si el rodal es coetáneo, caso " +
        "en que lo describe, o si mezcla árboles de edades muy distintas, caso " +
        "en que no describe a ninguno." +
        (if (!conEdad) " En este inventario no se registró la edad de ningún " +
            "árbol tipo, por lo que la tabla solo presenta la altura." else ""))
    doc.tabla(
        titulo = "Altura y edad medidas en los árboles tipo, por estrato",
        columnas = CuadrosDeOrdenacion.COLUMNAS_TIPO,
        filas = CuadrosDeOrdenacion.filasTipo(est)
            .map { enTexto(it, CuadrosDeOrdenacion.DECIMALES_TIPO) },
        // Las cinco numéricas a la derecha, para leer la tabla por columnas.
        negrita = (2..6).toSet())

    }

    /** Convierte una fila de números del catálogo neutro a cifras listas para
     *  imprimir, con los decimales que fije cada informe. */
    private fun enTexto(fila: List<Any?>, decimales: Map<Int, Int>): List<String> =
        fila.mapIndexed { c, v ->
            when (v) {
                // Cells are formatted by column index. A column missing from the decimals map gets
                // 2 decimals, null becomes an empty cell, and anything other than Double or Float,
                // such as an integer count, is printed with toString and therefore without
                // thousands separators.
                null -> ""
                is Double -> n(v, decimales[c] ?: 2)
                is Float -> n(v.toDouble(), decimales[c] ?: 2)
                else -> v.toString()
            }
        }

    /** Una cifra con separador de miles y los decimales pedidos. */
    internal fun n(v: Double, decimales: Int): String =
        String.format(NUM, "%,." + decimales + "f", v)
}
