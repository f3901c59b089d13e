/*
 * Builds a Spanish-language PDF report for a census inventory, in which every tree was measured,
 * from a finished InventariosCenso.Resultado. generar opens a PdfApa, writes the cover, then the
 * summary, method and results sections in that fixed order, and saves to the destination file.
 * Each section reads precomputed totals, curve fits, equations and per-class, per-band,
 * per-species and per-unit breakdowns from the result. It picks wording from counts: singular or
 * plural, none, some or all. Little is calculated here beyond percentages, column sums for total
 * rows and the diameter class width. Every decimal passes through n, which prints a dash for null,
 * NaN or infinite values.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.proyecto.InventariosCenso
import com.talbetec.calc.CensoEngine
import com.talbetec.calc.CensoInventarioEngine
import com.talbetec.data.TreeFieldOptions
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Stateless singleton: the only field is the number locale, so generar can be called repeatedly or
 * for different results without any reset.
 */
object InformeCensoPdf {

    private val NUM = Locale.US

    /**
     * Entry point. Section order matters because PdfApa receives content sequentially: the cover
     * must come first and guardar last. Anything written after guardar would not reach the saved
     * file.
     */
    fun generar(destino: File, resultado: InventariosCenso.Resultado) {
        val inv = resultado.inventario
        // The date is taken from the system clock at generation time, not from the inventory, so
        // regenerating the same result on another day changes the cover.
        val fecha = LocalDate.now()
            .format(DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale("es")))
        val pdf = PdfApa(
            titulo = "Inventario forestal: ${InventariosCenso.nombreDe(inv)}",
            fecha = fecha,
        )
        // The cover subtitle is fixed text; the title above already carries the inventory name
        // from InventariosCenso.nombreDe.
        pdf.portada("Censo: todos los arboles medidos, por unidades")
        // Each section method receives the same PdfApa and Resultado and only appends to the
        // document; none of them changes the result.
        resumen(pdf, resultado)
        metodo(pdf, resultado)
        resultados(pdf, resultado)
        pdf.guardar(destino)
    }

    // =====================================================================
    //  Resumen
    // =====================================================================

    private fun resumen(pdf: PdfApa, res: InventariosCenso.Resultado) {
        // inv supplies names, units and configuration; t holds the inventory-wide totals that the
        // whole summary reads.
        val inv = res.inventario
        val t = res.totales
        pdf.nivel1("Resumen")

        // Blank sitio or municipio values are dropped through takeIf, so no stray ", " appears.
        // The unit count chooses "la unidad" for exactly one and "cada una de las N unidades"
        // otherwise. The last sentence depends on hayArea: with no area recorded, the reader is
        // told up front that no per-hectare values follow.
        pdf.parrafo(
            "Se inventarió ${InventariosCenso.nombreDe(inv)}" +
                (inv.metadata.sitio.takeIf { it.isNotBlank() }?.let { ", en $it" } ?: "") +
                (inv.metadata.municipio.takeIf { it.isNotBlank() }?.let { ", $it" } ?: "") + ", mediante un " +
                "censo: se recorrió ${if (inv.rodales.size == 1) "la unidad" else "cada una de las ${inv.rodales.size} unidades"} " +
                "y se midió árbol por árbol. Se midieron ${t.arboles} árboles de ${t.especies} " +
                "especie${if (t.especies == 1) "" else "s"}" +
                (if (t.hayArea) ", sobre ${n(t.areaHa, 2)} ha."
                else ". No se registró la superficie de ninguna unidad, así que este informe no presenta " +
                    "valores por hectárea.")
        )
        // Per-hectare basal area and volume are nullable and are simply left out of the sentence
        // when null. The totals in m³ and m² are always printed.
        pdf.parrafo(
            "El área basal medida es de ${n(t.areaBasalM2, 3)} m²" +
                (t.areaBasalHa?.let { " (${n(it, 2)} m²/ha)" } ?: "") +
                " y el volumen total de ${n(t.volumenTotalM3, 2)} m³" +
                (t.volumenHa?.let { " (${n(it, 2)} m³/ha)" } ?: "") +
                ". Descontado el defecto, el volumen neto es de " +
                "${n(t.volumenNetoM3, 2)} m³. Por tratarse de un censo y no de un muestreo, estas " +
                "cifras no llevan intervalo de confianza: no hay una muestra de la que estimar, sino " +
                "la cuenta de lo que se midió."
        )

        // Rows of the headline table. Null per-hectare values reach n and print as "—". The
        // surface row uses the literal "sin registrar" instead of a number when hayArea is false.
        // Density is shown with 0 decimals because it is a tree count per hectare.
        val tabla = listOf(
            listOf("Árboles medidos", "${t.arboles}", n(t.densidadHa, 0)),
            listOf("Área basal (m²)", n(t.areaBasalM2, 3), n(t.areaBasalHa, 2)),
            listOf("Volumen total (m³)", n(t.volumenTotalM3, 3), n(t.volumenHa, 2)),
            listOf("Volumen neto (m³)", n(t.volumenNetoM3, 3), n(t.volumenNetoHa, 2)),
            listOf("Superficie (ha)", if (t.hayArea) n(t.areaHa, 2) else "sin registrar", "—"),
        )
        // The final set passes the indices of the two numeric columns (Total and Por hectárea) to
        // PdfApa.tabla; column 0 holds the text labels. The footnote is chosen by the same hayArea
        // test as the summary paragraph, so the two always agree.
        pdf.tabla(
            "Cifras principales del inventario",
            listOf("Magnitud", "Total", "Por hectárea"),
            tabla,
            if (t.hayArea) "Los valores por hectárea se obtienen dividiendo entre las " +
                "${n(t.areaHa, 2)} ha de las unidades censadas."
            else "No hay valores por hectárea porque ninguna unidad tiene superficie registrada. Los " +
                "totales sí son correctos: lo que falta es entre cuántas hectáreas repartirlos.",
            setOf(1, 2),
        )

        // El volumen queda por debajo del real si hay árboles fuera del
        // cálculo, y hay que decirlo donde se lee el número.
        if (!res.volumenCompleto) {
            // fueraDelVolumen is the number of trees left out of the volume. The causes listed
            // below come from three separate counters, and each one is added only when it is above
            // zero.
            val fuera = t.fueraDelVolumen
            val porQue = buildList {
                // A missing diameter is listed first because every later step (basal area,
                // estimated height, volume) needs the diameter.
                if (t.sinDiametro > 0) add(
                    "${Cuenta.de(t.sinDiametro, "árbol", "árboles")} sin diámetro capturado, " +
                        "que es el dato del que cuelga todo lo demás"
                )
                // Counts trees that have neither a field height nor a usable curve prediction at
                // their diameter.
                if (t.sinAltura > 0) add(
                    "${Cuenta.de(t.sinAltura, "árbol", "árboles")} sin altura medida y sin curva " +
                        "que pueda estimarla en su diámetro"
                )
                // Counts trees whose equation returned zero or a negative volume even though a
                // height was available.
                if (t.sinVolumen > 0) add(
                    "${Cuenta.de(t.sinVolumen, "árbol", "árboles")} con altura pero con volumen no " +
                        "positivo: la ecuación se está aplicando por debajo del rango de diámetros " +
                        "para el que se ajustó"
                )
            }
            // The remaining tree count is computed as arboles minus fuera. Example: 120 trees with
            // 7 outside gives "los otros 113". The verb form comes from Cuenta.verbo, which
            // receives both the singular and the plural form.
            pdf.parrafo(
                "Advertencia: ${Cuenta.deUnTotal(fuera, t.arboles, "árbol", "árboles")} " +
                    "${Cuenta.verbo(Cuenta.cuantosDe(fuera, t.arboles), "quedó", "quedaron")} FUERA " +
                    "del volumen — ${porQue.joinToString("; ")} —. El volumen presentado es el de " +
                    "los otros ${t.arboles - fuera} y está por debajo del real. Se dice aquí en vez " +
                    "de presentarlo como completo: un volumen calculado sobre parte de los árboles " +
                    "tiene el mismo aspecto que uno entero."
            )
        }
    }

    // =====================================================================
    //  Método
    // =====================================================================

    private fun metodo(pdf: PdfApa, res: InventariosCenso.Resultado) {
        // The method section runs through design, units, variables, height, equations, height
        // uncertainty, commercial classes, diameter bands and defect, in that order.
        val inv = res.inventario
        val t = res.totales
        pdf.nivel1("Método")

        pdf.nivel2("Diseño del inventario")
        pdf.parrafo(
            "El diseño es un censo, también llamado inventario al ciento por ciento: se recorre la " +
                "unidad completa y se mide cada árbol que cumple el criterio de inclusión, en lugar " +
                "de levantar parcelas y estimar. La consecuencia estadística es directa y conviene " +
                "dejarla escrita: no hay error de muestreo, porque no hay muestreo. Lo que se " +
                "presenta no es una estimación con su intervalo, sino el recuento de lo medido."
        )
        // The plural suffix is appended only when there is not exactly one unit. Example: 1 gives
        // "unidad", 4 gives "unidades".
        pdf.parrafo(
            "El inventario se organiza en ${inv.rodales.size} unidad" +
                "${if (inv.rodales.size == 1) "" else "es"} de corta. Los valores por hectárea son de " +
                "cada unidad; los totales del inventario son la suma de las unidades."
        )
        // Units without a declared area. Their trees still count in the totals, which is why
        // per-hectare figures for the whole set come out high when this list is not empty.
        val sinArea = InventariosCenso.rodalesSinArea(inv)
        if (sinArea.isNotEmpty()) {
            // The count phrase opens the warning sentence, so its first character is upper-cased.
            // Unit names are then quoted and joined with commas.
            val qué = Cuenta.deUnTotal(sinArea.size, inv.rodales.size, "unidad", "unidades", true)
                .replaceFirstChar { it.uppercase() }
            pdf.parrafo(
                "Advertencia sobre la superficie: $qué no " +
                    "${Cuenta.verbo(Cuenta.cuantosDe(sinArea.size, inv.rodales.size), "tiene", "tienen")} " +
                    "superficie registrada — ${sinArea.joinToString(", ") { "“${it.nombre}”" }} —. " +
                    "Sus árboles SÍ entran en los totales, pero sus hectáreas no, porque no se " +
                    "declararon. En consecuencia, los valores por hectárea del conjunto reparten el " +
                    "volumen de todas las unidades entre la superficie de solo algunas, y salen por " +
                    "encima del real. Los totales en metros cúbicos no están afectados."
            )
        }

        // Field variables and the basal area formula g = π/4 × (DAP/100)². Example: a 40 cm
        // diameter gives π/4 × 0.16 ≈ 0.126 m².
        pdf.nivel2("Variables medidas en cada árbol")
        pdf.parrafo(
            "De cada árbol se registra la especie y el diámetro a 1,30 m sobre el suelo, y cuando se " +
                "midió, también la altura total, la clase de calidad y el defecto. El área basal " +
                "individual se obtiene como g = π/4 × (DAP/100)², con el diámetro en centímetros y el " +
                "resultado en metros cuadrados."
        )

        // Fixed explanation that estimated heights are computed when the equation is applied and
        // never written over field data.
        pdf.nivel2("Altura: medida y estimada")
        pdf.parrafo(
            "Medir la altura de todos los árboles de un censo es inviable en campo, así que se mide " +
                "el diámetro de todos y la altura de una parte. Las alturas que faltan se estiman con " +
                "la curva diámetro-altura ajustada con los árboles de este mismo inventario. No se " +
                "copian encima de los datos de campo: se calculan al aplicar la ecuación, de modo que " +
                "lo medido y lo estimado nunca se confunden. La altura entra en la ecuación " +
                "redondeada a una décima de metro, como en el método del censo."
        )
        // La clase II es la única en la que la altura anotada en campo es la
        // aprovechable y no la total. Se cuentan sus árboles para no afirmar
        // nada de ellos en un inventario que no tiene ninguno.
        val cls2 = res.calculados.count { it.clase == 2 }
        // Two wordings depending on whether class II trees exist. cls2 counts the computed class
        // (it.clase), not the raw field class, so trees classified by diameter are included. With
        // one tree the sentence switches to the singular.
        if (cls2 > 0) {
            pdf.parrafo(
                "${if (cls2 == 1) "El árbol de clase II es la excepción: en él" else "Los $cls2 árboles de clase II son la excepción: en ellos"} " +
                    "la altura anotada en campo es la aprovechable y no la total, así que su altura " +
                    "total también sale de la curva, y la parte del fuste que queda por encima de lo " +
                    "aprovechable se descuenta del volumen neto."
            )
        } else {
            pdf.parrafo(
                "En este inventario no hay ningún árbol de clase II. Conviene decirlo porque es la " +
                    "única clase en la que la altura de campo es la aprovechable y no la total: al no " +
                    "haberla, toda altura medida de este inventario es altura total."
            )
        }
        // Height provenance rows. Each percentage is taken against t.arboles through pct, so the
        // four rows share one denominator. Example: 30 measured out of 120 gives 25.0.
        val alturas = listOf(
            listOf("Medida en campo", "${t.conAlturaMedida}", n(pct(t.conAlturaMedida, t.arboles), 1)),
            listOf("Estimada con la curva", "${t.conAlturaDeCurva}", n(pct(t.conAlturaDeCurva, t.arboles), 1)),
            listOf("Sin diámetro, fuera del volumen", "${t.sinDiametro}", n(pct(t.sinDiametro, t.arboles), 1)),
            listOf("Sin altura, fuera del volumen", "${t.sinAltura}", n(pct(t.sinAltura, t.arboles), 1)),
        )
        pdf.tabla(
            "Procedencia de la altura de cada árbol",
            listOf("Procedencia", "Árboles", "% del total"),
            alturas,
            "Un volumen construido en parte sobre alturas estimadas es defendible; lo que no " +
                "lo es es no decir cuántas lo son.",
            setOf(1, 2),
        )

        // Three mutually exclusive branches. The census model paragraph applies only when the
        // ensemble option is off and a census fit exists. Otherwise the ensemble curve is
        // described if present. With neither, a no-curve paragraph is written. An inventory with
        // curvaEnsamble false but no census fit therefore falls through to the ensemble branch.
        val curva = res.curva
        val ajCenso = res.curvaCenso
        if (!inv.curvaEnsamble && ajCenso != null) {
            pdf.parrafo(
                "La curva se ajusta comparando los siete modelos hipsométricos del censo por mínimos " +
                    "cuadrados y aplicando el de mayor correlación. Resultó el modelo M${ajCenso.numero}, " +
                    "con una correlación de ${n(ajCenso.r, 1)} %, ajustado con las " +
                    "${t.conAlturaMedida} alturas medidas del inventario."
            )
            // Coefficients are printed with 8 decimals so that a reader can recompute heights by
            // hand. The true flag is the same one used for every formula line in this report.
            pdf.linea(
                "H(D), modelo M${ajCenso.numero}:  a = ${n(ajCenso.a, 8)},  b = ${n(ajCenso.b, 8)},  c = ${n(ajCenso.c, 8)}",
                true,
            )
            // Adds a half-unit gap after the formula line before the next paragraph.
            pdf.espacio(0.5)
            pdf.parrafo(
                "Los árboles de clase II no entran en este ajuste. En ellos lo que se mide en campo " +
                    "es la altura aprovechable y no la total, de modo que incluirlos tiraría de la " +
                    "curva hacia abajo justo en los árboles dañados, que son los que más pesan en el " +
                    "volumen neto."
            )
            // Per-unit curves are described only in the census-model branch. curvasDeRodal also
            // receives the common model so its table note can refer to it by number.
            curvasDeRodal(pdf, res, ajCenso)
        } else if (curva != null) {
            // The validation method name, the best single model number and both RMSE values all
            // come from the curve object.
            pdf.parrafo(
                "La curva se ajusta comparando siete modelos hipsométricos y combinando los que " +
                    "aportan, con pesos obtenidos de su error FUERA DE MUESTRA " +
                    "(${curva.metodoValidacion}). No se elige por el coeficiente de determinación: un " +
                    "R² alto puede venir de sobreajustar unos pocos puntos, y esa curva se comporta " +
                    "mal justo donde no hay datos, que es donde se la va a usar. El mejor modelo " +
                    "individual fue el M${curva.mejorIndividual}, con un error de " +
                    "${n(curva.rmseMejorIndividual, 3)} m; el ensamble queda en " +
                    "${n(curva.rmseEnsamble, 3)} m."
            )
            // The ensemble expression is optional. When it is null, neither the formula line nor
            // the spacing is written.
            curva.expresionHens?.let { pdf.linea("H(D) = $it", true); pdf.espacio(0.5) }
            // Coverage compares the diameter range of trees with measured heights against the
            // whole inventory's range. fraccionCubierta is a fraction and is multiplied by 100 for
            // display. Example: 0.85 gives "85.0 %".
            val c = curva.cobertura
            pdf.parrafo(
                "Se ajustó con ${c.nAlturas} alturas medidas, que cubren de " +
                    "${n(c.dapMinConAltura, 1)} a ${n(c.dapMaxConAltura, 1)} cm de diámetro, o sea " +
                    "el ${n(c.fraccionCubierta * 100, 1)} % del rango del inventario " +
                    "(${n(c.dapMinInventario, 1)} a ${n(c.dapMaxInventario, 1)} cm).${
                        if (c.huecos.isNotEmpty()) " Hay tramos sin ninguna altura medida — " +
                            "${c.huecos.joinToString("; ") { it.etiqueta }} —, y en ellos la curva " +
                            "extrapola en vez de interpolar."
                        else ""
                    }"
            )
        } else {
            // The threshold of 5 heights is stated in the text only. The actual count printed is
            // t.conAlturaMedida.
            pdf.parrafo(
                "No se pudo ajustar ninguna curva diámetro-altura: hacen falta al menos 5 árboles " +
                    "con altura medida y hay ${t.conAlturaMedida}. Los árboles sin altura quedan " +
                    "fuera del volumen."
            )
        }

        // --- Ecuaciones de volumen ---------------------------------------
        pdf.nivel2("Ecuación de volumen")
        // Manual choice means one equation for every tree. The automatic mode resolves an equation
        // per species and shows them in a table.
        if (!inv.ecuacionAutomatica) {
            // Una ecuación elegida a mano puede tener dos tramos; si los tiene,
            // se escriben los dos con su condición.
            val expr = InventariosCenso.ecuacionVisible(inv)
            // A two-piece equation is detected only by the substring "si D" in its visible
            // expression. If that wording changes, the paragraph falls back to the
            // single-expression text.
            val tramos = expr.contains("si D")
            pdf.parrafo(
                "Se aplicó UNA sola ecuación a todos los árboles del inventario, con el diámetro en " +
                    "centímetros y la altura en metros. Se escribe con los coeficientes ya sustituidos " +
                    "para que cualquiera pueda rehacer un árbol con una calculadora, sin depender de " +
                    "ninguna tabla externa." +
                    (if (tramos) " Esta ecuación cambia de expresión por encima de un diámetro límite, " +
                        "así que se escriben sus dos tramos con la condición de cada uno: usar solo el " +
                        "primero daría de menos en los árboles gruesos, que son los que más volumen " +
                        "aportan."
                    else " Es una sola expresión, sin tramos: se aplica igual en todo el rango de " +
                        "diámetros del inventario.")
            )
            // The visible expression is printed as is, with its coefficients already substituted.
            pdf.linea("V = $expr", true)
            pdf.espacio(0.5)
        } else {
            pdf.parrafo(
                "Cada especie recibe su propia ecuación. El programa la reconoce por su código y, " +
                    "cuando la especie no figura en la tabla oficial, la clasifica por su taxonomía: " +
                    "a las coníferas les aplica la ecuación de pino y a las latifoliadas la genérica. " +
                    "Aplicar una sola ecuación a un bosque mixto es un error sin síntoma: la cilíndrica " +
                    "subestima un pino y la de pino sobreestima una caoba."
            )
            val encabezado = listOf("Especie", "Árboles", "Cómo se resolvió", "Ecuación")
            // One row per resolved equation, in the order res.ecuaciones provides. The tree count
            // is rendered as an integer string.
            val filas = res.ecuaciones.map { eq ->
                listOf(eq.codigo, eq.arboles.toString(), eq.comoSeResolvio, eq.formula)
            }
            pdf.tabla(
                "Ecuación aplicada a cada especie", encabezado, filas,
                "Las fórmulas llevan los coeficientes dentro para que cualquiera pueda rehacer " +
                    "un árbol con una calculadora, sin depender de ninguna tabla externa.",
                setOf(1),
            )
            // Species that received the broadleaf equation as a questionable fallback are named
            // explicitly. The verb endings switch with the count: 1 gives "reconoció/recibió", 2
            // or more give "reconocieron/recibieron".
            val dudosas = res.ecuaciones.filter { it.esRespaldoDudoso }
            if (dudosas.isNotEmpty()) {
                pdf.parrafo(
                    "Advertencia: " +
                        "${dudosas.size} especie${if (dudosas.size == 1) "" else "s"} no se " +
                        "reconoci${if (dudosas.size == 1) "ó" else "eron"} " +
                        "— ${dudosas.joinToString(", ") { "“${it.nombre}”" }} — y " +
                        "recib${if (dudosas.size == 1) "ió" else "ieron"} la ecuación de latifoliada " +
                        "como respaldo. Su volumen es una aproximación, no el de esa especie."
                )
            }
        }

        // Árboles con defecto propio anotado y árboles sin clase de campo.
        val conPropio = res.calculados.count { it.arbol.defectoPct != null }
        // Uses the raw field record (it.arbol.clase), unlike cls2 above, because the question here
        // is how many trees arrived without a class and had one deduced from their diameter.
        val sinClase = res.calculados.count { it.arbol.clase == null }

        // --- Incertidumbre por las alturas estimadas ---------------------
        val banda = res.banda
        // The uncertainty subsection appears only when the result carries a bootstrap band. When
        // it is null, the heading is skipped as well.
        if (banda != null) {
            pdf.nivel2("Incertidumbre por las alturas estimadas")
            pdf.parrafo(
                "Un censo mide la unidad entera, de modo que no existe error de muestreo y no procede " +
                    "un intervalo de confianza en el sentido habitual. Sí existe, en cambio, una " +
                    "incertidumbre real: ${banda.conAlturaEstimada} de los ${banda.arboles} árboles " +
                    "reciben una altura estimada por la curva, y de ellos procede el " +
                    "${n(banda.volumenConAlturaEstimadaPct, 1)} % del volumen. Omitirla presentaría " +
                    "como medido un número que en su mayor parte es modelado."
            )
            // The repetition count and the curve's residual error are read from the band, so the
            // text always matches the run that produced the limits.
            pdf.parrafo(
                "El margen se obtiene por remuestreo: se rehace el inventario completo " +
                    "${banda.repeticiones} veces, en cada una con la curva reajustada sobre un " +
                    "remuestreo con reemplazo de los pares diámetro-altura medidos, y añadiendo a " +
                    "cada altura estimada un residuo del orden de la dispersión que la curva deja sin " +
                    "explicar (${n(banda.errorDeLaCurvaM, 2)} m). El procedimiento captura que los " +
                    "errores de las alturas estimadas NO son independientes entre sí: todas proceden " +
                    "de la misma curva, de modo que una curva sesgada lo está en todos los árboles a " +
                    "la vez. La semilla del generador es fija, por lo que el margen es reproducible."
            )
            // Each row carries its unit in a separate column instead of inside the value, so only
            // column 1 is flagged as numeric below.
            val incert = listOf(
                listOf("Árboles con altura estimada", "${banda.conAlturaEstimada}", "árboles"),
                listOf("Volumen que depende de la curva", n(banda.volumenConAlturaEstimadaPct, 1), "%"),
                listOf("Error típico de la curva", n(banda.errorDeLaCurvaM, 3), "m"),
                listOf("Desviación típica del volumen total", n(banda.desviacionM3, 3), "m³"),
                listOf("Límite inferior (95 %)", n(banda.inferiorM3, 3), "m³"),
                listOf("Límite superior (95 %)", n(banda.superiorM3, 3), "m³"),
                listOf("Margen relativo", n(banda.errorRelativoPct, 2), "%"),
            )
            pdf.tabla(
                "Efecto de las alturas estimadas sobre el volumen",
                listOf("Concepto", "Valor", "Unidad"),
                incert,
                "El volumen que se entrega no cambia: esta tabla dice cuánto puede moverse.",
                setOf(1),
            )
        }

        pdf.nivel2("Clases comerciales")
        // Three cases on sinClase. Zero means every tree had a field class. Equal to the size of
        // calculados means none did. Anything else is a mix of both criteria. An empty calculados
        // list matches the first case, because zero is checked first.
        pdf.parrafo(
            "La clase comercial de un árbol la decide el registro de campo cuando la trae anotada; el " +
                "diámetro solo la deduce cuando falta. " +
                when {
                    // En todos hubo clase de campo: los umbrales no intervinieron
                    // en ninguna.
                    sinClase == 0 -> "En este inventario TODOS los árboles llegaron con su clase " +
                        "anotada en campo, de modo que los límites de diámetro de la venta no " +
                        "intervinieron en la clasificación de ninguno. Se publican abajo porque son " +
                        "los que se aplicarían a un árbol que llegara sin clase, y porque de ellos " +
                        "salen los rangos de la tabla de diámetros."
                    // Y al revés: aquí no se usó el registro de campo en absoluto.
                    sinClase == res.calculados.size -> "En este inventario ningún árbol traía la " +
                        "clase anotada, así que ${Cuenta.deUnTotal(sinClase, res.calculados.size, "árbol", "árboles")} " +
                        "se clasificó por su diámetro con los límites de la venta."
                    else -> "En este inventario ${res.calculados.size - sinClase} árboles traían la " +
                        "clase anotada y $sinClase se clasificaron por su diámetro. Conviene " +
                        "saberlo: son dos criterios distintos aplicados al mismo inventario."
                }
        )
        pdf.parrafo(
            "La clase comercial NO es un rango de diámetros ascendente, y conviene decirlo porque es " +
                "el error de lectura más fácil: la clase 1 es la de los árboles MÁS GRUESOS. Este es " +
                "el criterio, el mismo que aplica la captura de campo:"
        )
        // Prints the commercial class definitions used by field capture. A blank complemento is
        // skipped so no trailing space is added.
        for (c in TreeFieldOptions.commercialClasses) {
            pdf.linea(c.title, true)
            pdf.parrafo(c.description +
                (c.complemento.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""))
        }
        pdf.parrafo(
            "De ahí que la clase 2 no pueda deducirse de un diámetro: depende de la condición del " +
                "árbol y aparece en cualquiera. Cuando un árbol llega sin clase anotada, se le " +
                "asigna la 1 o la 3 según su diámetro, nunca la 2: inventarle un defecto que nadie " +
                "observó en campo le aplicaría un descuento que no le corresponde. Y la clase no es " +
                "una etiqueta descriptiva: determina cómo se descuenta el volumen neto, como se " +
                "explica más abajo."
        )
        // One row per class with its share of the volume, shown to 2 decimals. Percentages are
        // taken from the result, not recomputed here.
        val porClase = res.porClase.map {
            listOf(it.nombre, "${it.arboles}", n(it.volumenTotalM3, 3), n(it.volumenNetoM3, 3), n(it.porcentajeVolumen, 2))
        }
        pdf.tabla(
            "Reparto por clase comercial",
            listOf("Clase", "Árboles", "Volumen (m³)", "Volumen neto (m³)", "% del volumen"),
            porClase,
            "El reparto por clase es el que sostiene el volumen aprovechable del plan de corta.",
            setOf(1, 2, 3, 4),
        )
        // The diameter band table is placed right after the class table so the two criteria can be
        // read side by side. It returns silently when every band is empty.
        bandasDeDap(pdf, res)

        pdf.nivel2("Descuento por defecto")
        // The general defect percentage is printed with one decimal inside the fixed description
        // of how each class discounts volume.
        pdf.parrafo(
            "El volumen neto no descuenta el defecto de la misma forma en todas las clases " +
                "comerciales, y esa diferencia es del método del censo, no una decisión de este " +
                "programa. En las clases I y II se descuenta el defecto del propio árbol, " +
                "V_neto = V × (1 − defecto/100), y en los de clase II se descuenta además la parte " +
                "que queda por encima de la altura aprovechable. En la clase III el descuento se " +
                "aplica por clase diamétrica de 2 cm: se promedian los defectos de los árboles de " +
                "esa clase y se suma el defecto general del inventario, " +
                "${n(inv.defectoGeneralPct, 1)} %."
        )
        // Two cases. With no per-tree defect at all, the sentence depends on whether the general
        // defect is above zero. Otherwise it reports how many trees carry one, and whether the
        // rest entered with zero because their field box was empty.
        val textoDefecto = when {
            // Ningún defecto anotado: en las clases I y II el volumen neto es
            // el total, y se dice para que no parezca que se descontó algo.
            conPropio == 0 ->
                "Ningún árbol trae defecto propio anotado en campo, de modo que en las clases I y II " +
                    "el volumen neto coincide con el total" +
                    if (inv.defectoGeneralPct > 0) ", y en la clase III el único descuento es el " +
                        "defecto general del ${n(inv.defectoGeneralPct, 1)} %."
                    else ". Y como el defecto general también es cero, el volumen neto de todo el " +
                        "inventario coincide con el total: no es que no haya defecto en el monte, " +
                        "es que no se registró."
            else ->
                "${Cuenta.deUnTotal(conPropio, res.calculados.size, "árbol", "árboles").replaceFirstChar { it.uppercase() }} " +
                    "${Cuenta.verbo(Cuenta.cuantosDe(conPropio, res.calculados.size), "lleva", "llevan")} " +
                    "defecto propio anotado en campo" +
                    (if (conPropio < res.calculados.size)
                        "; los demás entran con defecto cero, que es lo que significa la casilla vacía " +
                            "en el registro de campo."
                    else ": ninguno entra con defecto cero por falta de dato.")
        }
        pdf.parrafo(textoDefecto)
    }

    // =====================================================================
    //  Bandas por rango de diámetro
    // =====================================================================

    // Esta tabla y la de clases comerciales son dos criterios distintos sobre
    // el mismo inventario: el rango lo decide solo el diámetro medido, la clase
    // el registro de campo.

    private fun bandasDeDap(pdf: PdfApa, res: InventariosCenso.Resultado) {
        // Returns before writing the heading when every band has zero trees, which also covers an
        // empty band list, since all() is true on an empty list.
        val bandas = res.porBandaDap
        if (bandas.all { it.arboles == 0 }) return
        val inv = res.inventario
        pdf.nivel2("Reparto por rangos de diámetro")
        // The band edges shown are r1Cm and r4Cm from the inventory, each with one decimal.
        pdf.parrafo(
            "Esta tabla NO es la anterior con otros nombres. La clase comercial la decide el " +
                "registro de campo; estos rangos miran únicamente el diámetro medido, y sus bordes " +
                "—${n(inv.r1Cm, 1)} y ${n(inv.r4Cm, 1)} cm— no son límites de clase: son los que " +
                "la venta usa para repartir el volumen por diámetros en el informe. El primero y el " +
                "último rango son abiertos; el segundo y el cuarto son estrechos a propósito, de una " +
                "décima de centímetro, para aislar los árboles que caen justo sobre esos bordes."
        )
        // Los rangos estrechos aíslan los árboles que caen justo en los bordes:
        // se dice cuántos son.
        val enLimite = bandas.filter { it.indice == 1 || it.indice == 3 }.sumOf { it.arboles }
        // The total is the sum over bands. It feeds both the boundary percentage and the Total
        // row, so those two always agree with each other.
        val totalArboles = bandas.sumOf { it.arboles }
        // The boundary paragraph is written only when at least one tree falls in band index 1 or
        // 3. coerceAtLeast(1) keeps the division defined. Example: 9 of 150 trees gives "6.0 %".
        if (enLimite > 0) {
            pdf.parrafo(
                "En este inventario $enLimite de los $totalArboles árboles caen justo en esos dos " +
                    "rangos estrechos, el ${n(enLimite * 100.0 / totalArboles.coerceAtLeast(1), 1)} % " +
                    "del total. No es una casualidad: los diámetros se anotan en centímetros enteros, " +
                    "así que los árboles de ${n(inv.r1Cm + 0.1, 0)} y ${n(inv.r4Cm, 0)} cm exactos " +
                    "se acumulan ahí. Vale la pena mirarlos: son los árboles a los que un centímetro " +
                    "de diferencia al medir les cambia de rango en esta tabla."
            )
        }
        // Rows in band order, followed by a Total row that sums arboles, total volume and net
        // volume over all bands.
        val tabla = bandas.map {
            listOf(it.etiqueta, "${it.arboles}", n(it.volumenTotalM3, 3), n(it.volumenNetoM3, 3))
        } + listOf(
            listOf("Total", "$totalArboles",
                n(bandas.sumOf { it.volumenTotalM3 }, 3),
                n(bandas.sumOf { it.volumenNetoM3 }, 3)),
        )
        pdf.tabla(
            "Árboles y volumen por rango de diámetro",
            listOf("Rango de DAP (cm)", "Árboles", "Volumen (m³)", "Volumen neto (m³)"),
            tabla,
            "El signo <= significa \"hasta ese diámetro inclusive\". La columna de volumen " +
                "suma el del inventario completo." + if (abs(res.diferenciaBandasConElNeto) >= 0.001)
                    " La de volumen NETO no, y no es un descuadre: se separa " +
                        "${n(abs(res.diferenciaBandasConElNeto), 3)} m³ del neto del inventario " +
                        "porque el descuento de la clase III se promedia por clase diamétrica de " +
                        "2 cm, y esas clases cruzan los bordes de estos rangos. Promediar dentro de " +
                        "un rango no es promediar dentro del inventario. La cifra que vale es el " +
                        "neto del inventario, no la suma de esta columna."
                else "",
            setOf(1, 2, 3),
        )
    }

    /** Escribe la curva de cada unidad solo cuando hay algo que decir. */
    private fun curvasDeRodal(
        pdf: PdfApa, res: InventariosCenso.Resultado, comun: CensoEngine.ModeloAjustado,
    ) {
        // Nothing is written when the result has no per-unit curves.
        val inv = res.inventario
        val curvas = res.curvasRodal
        if (curvas.isEmpty()) return
        // Counts units whose curve origin is PROPIA. That count feeds both the early exit and the
        // sentence below.
        val propias = curvas.values.count { it.origen == CensoInventarioEngine.OrigenCurva.PROPIA }
        // Con una sola unidad, su curva es la del inventario y ya se escribió
        // arriba.
        if (inv.rodales.size == 1 && propias <= 1) {
            pdf.parrafo("El inventario tiene una sola unidad de corta, de modo que esa curva es la " +
                "del inventario entero y los coeficientes de arriba son los que calcularon todas las " +
                "alturas estimadas.")
            return
        }
        pdf.parrafo(
            "La curva no es la misma en todas las unidades. Una unidad de corta es otro sitio y " +
                "otra calidad de estación, así que la relación entre diámetro y altura cambia de " +
                "una a otra; aplicar una sola curva a todas mete esa diferencia dentro del error y " +
                "se la reparte a todos por igual. Cada unidad con al menos 5 alturas medidas ajusta " +
                "la suya; con menos, se le aplica la común desplazada en altura por la media de sus " +
                "residuos; sin ninguna, la común tal cual. En este inventario " +
                "${Cuenta.deUnTotal(propias, curvas.size, "unidad", "unidades", true)} " +
                "${Cuenta.verbo(Cuenta.cuantosDe(propias, curvas.size), "tiene", "tienen")} " +
                "curva propia."
        )
        // Rows follow the order of inv.rodales. Units without an entry in curvasRodal are skipped
        // by mapNotNull rather than shown empty.
        val tabla = inv.rodales.mapNotNull { r ->
            val c = curvas[r.id] ?: return@mapNotNull null
            // Every origin value has its own label, so the when needs no else branch.
            val origen = when (c.origen) {
                CensoInventarioEngine.OrigenCurva.PROPIA -> "propia de la unidad"
                CensoInventarioEngine.OrigenCurva.CALIBRADA -> "común, desplazada"
                CensoInventarioEngine.OrigenCurva.COMUN -> "común, sin alturas propias"
            }
            listOf(
                r.nombre, "${c.alturasUsadas}", "M${c.modelo}",
                n(c.a, 8), n(c.b, 8), n(c.c, 8),
                n(c.ajusteM, 2), origen,
            )
        }
        // The model column (index 2) and the origin column (index 7) are text, so they are left
        // out of the numeric column set.
        pdf.tabla(
            "Curva diámetro-altura aplicada en cada unidad de corta",
            listOf("Unidad", "Alturas medidas", "Modelo", "a", "b", "c", "Ajuste (m)", "Origen"),
            tabla,
            "La curva común de referencia es la del modelo M${comun.numero} escrito arriba. " +
                "El ajuste es el desplazamiento vertical en metros: cero cuando la unidad tiene " +
                "curva propia, porque entonces no se desplaza nada.",
            setOf(1, 3, 4, 5, 6),
        )
    }

    // =====================================================================
    //  Resultados
    // =====================================================================

    private fun resultados(pdf: PdfApa, res: InventariosCenso.Resultado) {
        // The results section holds the per-unit table, the species composition and the diameter
        // class table, in that order.
        val inv = res.inventario
        pdf.nivel1("Resultados")

        // The per-unit table is written only for two or more units. With one unit it would repeat
        // the inventory totals.
        if (res.porRodal.size >= 2) {
            pdf.nivel2("Por unidad de corta")
            // Each entry is destructured into the unit and its totals. A unit without area shows
            // "sin registrar", and its m³/ha is printed by n, which gives a dash when the value is
            // null.
            val tabla = res.porRodal.map { (r, t) ->
                listOf(
                    r.nombre,
                    if (t.hayArea) n(t.areaHa, 2) else "sin registrar",
                    "${t.arboles}", "${t.especies}",
                    n(t.areaBasalM2, 3), n(t.volumenTotalM3, 3), n(t.volumenNetoM3, 3),
                    n(t.volumenHa, 2),
                )
            }
            pdf.tabla(
                "Resultado de cada unidad",
                listOf("Unidad", "Superficie (ha)", "Árboles", "Especies",
                    "Área basal (m²)", "Volumen (m³)", "Volumen neto (m³)", "m³/ha"),
                tabla,
                "La columna de especies no se suma entre unidades: la misma especie puede " +
                    "estar en varias, y sumarlas contaría de más.",
                setOf(1, 2, 3, 4, 5, 6, 7),
            )
        }

        pdf.nivel2("Composición por especie")
        // A blank scientific name prints as "—" so the cell is never left empty.
        val porEspecie = res.porEspecie.map {
            listOf(it.codigo, it.nombre.ifBlank { "—" }, "${it.arboles}",
                n(it.areaBasalM2, 3), n(it.volumenTotalM3, 3), n(it.volumenNetoM3, 3),
                n(it.porcentajeVolumen, 2))
        }
        pdf.tabla(
            "Árboles y volumen por especie",
            listOf("Especie", "Nombre científico", "Árboles", "Área basal (m²)",
                "Volumen (m³)", "Volumen neto (m³)", "% del volumen"),
            porEspecie,
            "Ordenadas por volumen, que es como se lee un plan de corta.",
            setOf(2, 3, 4, 5, 6),
        )

        pdf.nivel2("Distribución por clase diamétrica")
        // An empty class table produces an explanatory paragraph and ends the section, which also
        // ends the report body. The text names both possible causes because the code cannot tell
        // which one applied.
        if (res.tablaRodal.isEmpty()) {
            pdf.parrafo("La tabla de la unidad salió vacía: ningún árbol llega al diámetro mínimo " +
                "de ${n(inv.dapMinimoCm, 0)} cm, o ninguno tiene volumen calculable.")
            return
        }
        // La amplitud de clase se deduce de la primera clase de la tabla.
        val ancho = res.tablaRodal.first().claseSup - res.tablaRodal.first().claseInf + 0.01
        // A class with zero or negative height shows "—" instead of a number. The Total row leaves
        // the limit and height columns blank, because those values do not add up.
        val tabla = res.tablaRodal.map {
            listOf(
                "${it.claseInf}", n(it.claseSup, 2),
                if (it.altura > 0) n(it.altura, 1) else "—",
                "${it.arboles}", n(it.areaBasal, 3), n(it.volTotal, 3), n(it.volNeto, 3),
            )
        } + listOf(
            listOf("Total", "", "", "${res.tablaRodal.sumOf { it.arboles }}",
                n(res.tablaRodal.sumOf { it.areaBasal }, 3),
                n(res.tablaRodal.sumOf { it.volTotal }, 3),
                n(res.tablaRodal.sumOf { it.volNeto }, 3)),
        )
        // The note describes the first class's range explicitly, printing claseInf both as the
        // label and as a decimal bound.
        pdf.tabla(
            "Tabla de la unidad",
            listOf("Clase (cm)", "Límite superior", "Altura (m)", "Árboles",
                "Área basal (m²)", "Volumen (m³)", "Volumen neto (m³)"),
            tabla,
            "Clases de ${n(ancho, 0)} cm a partir de ${n(inv.dapMinimoCm, 0)} cm: la clase " +
                "${res.tablaRodal.first().claseInf} agrupa desde " +
                "${n(res.tablaRodal.first().claseInf.toDouble(), 2)} cm hasta " +
                "${n(res.tablaRodal.first().claseSup, 2)} cm inclusive. La amplitud es fija y no se " +
                "configura. La altura de la clase es informativa y sale de la curva; los volúmenes son " +
                "la suma de los árboles de esa clase, cada uno con su propia altura, y por eso el " +
                "total de esta tabla es el mismo del inventario y no una reconstrucción.",
            setOf(1, 2, 3, 4, 5, 6),
        )
    }

    // =====================================================================
    //  Utilidades
    // =====================================================================

    private fun pct(parte: Int, total: Int): Double = if (total <= 0) 0.0 else parte * 100.0 / total

    /**
     * Returns "—" for null, NaN or infinite values. Otherwise it formats with thousands grouping
     * and dec decimals in Locale.US. Example: n(1234.5678, 3) gives "1,234.568", and n(0.5, 0)
     * rounds half-even to "0".
     */
    private fun n(v: Double?, dec: Int): String = if (v == null || v.isInfinite() || v.isNaN()) "—"
        else String.format(NUM, "%,.${dec}f", v)
}
