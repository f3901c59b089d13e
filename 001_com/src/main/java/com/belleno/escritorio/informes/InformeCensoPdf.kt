/*
 * Builds the PDF report of a census inventory from an already computed InventariosCenso.Resultado.
 * generar creates the PdfApa document and writes the cover. It then writes three top-level
 * sections in a fixed order (summary, method, results) and saves the file last. Each section reads
 * the result and its inventory and keeps nothing between calls. Helpers are called from inside the
 * sections: bandasDeDap from the method section, and fueraDeLaTabla when the note of the last
 * table is built. Numbers go through n, and counts and verb agreement go through Redaccion and
 * Cuenta, so the Spanish wording switches between singular and plural with the data.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.proyecto.InventariosCenso
import com.talbetec.calc.CensoEngine
import com.talbetec.calc.CensoInventarioEngine
import com.talbetec.data.TreeFieldOptions
import com.talbetec.informes.PdfApa

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Informe en PDF de un inventario por censo: todos los árboles que cumplen el criterio de inclusión,
 * organizados por unidades de corta, con la altura de la curva en los árboles sin altura medida.
 */
object InformeCensoPdf {

    /**
     * Locale.US is fixed so that every number in the report uses a comma for thousands and a dot
     * for decimals, whatever the default locale of the machine that generates it.
     */
    private val NUM: Locale = Locale.US

    /**
     * Writes the whole report to destino. The order of the section calls is the order of the
     * chapters in the PDF, and guardar runs only after all content has been added.
     */
    fun generar(destino: File, resultado: InventariosCenso.Resultado) {
        // Si el catálogo de especies no carga, el informe se genera igualmente.
        runCatching { Anfitrion.cargarCatalogoDeEspecies() }
        val inv = resultado.inventario
        // The date is formatted as day, Spanish month name and four-digit year, using a Spanish
        // locale that is separate from NUM.
        val doc = PdfApa(
            titulo = "Inventario forestal: ${InventariosCenso.nombreDe(inv)}",
            fecha = LocalDate.now().format(DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale("es"))),
        )
        doc.portada("Censo: todos los árboles medidos, por unidades")

        // The three sections share the same document and append to it in sequence, so reordering
        // these calls reorders the chapters.
        resumen(doc, resultado)
        metodo(doc, resultado)
        resultados(doc, resultado)

        doc.guardar(destino)
    }

    // ── Resumen ─────────────────────────────────────────────────────────────

    private fun resumen(doc: PdfApa, res: InventariosCenso.Resultado) {
        val inv = res.inventario
        doc.nivel1("Resumen")

        val t = res.totales
        val nombre = InventariosCenso.nombreDe(inv)
        // The place text keeps sitio and municipio only when they are non-blank and differ,
        // ignoring case, from the inventory name. distinct drops a repeat, so a site and a
        // municipality both called "X" are shown once.
        val lugar = listOf(inv.metadata.sitio, inv.metadata.municipio)
            .map { it.trim() }.filter { it.isNotBlank() && !it.equals(nombre.trim(), ignoreCase = true) }
            .distinct()
        // The unit phrase changes with the number of cutting units: one unit gives the singular
        // wording, and two or more give the count. When no area was recorded, the sentence ends by
        // saying that per-hectare values are not given.
        doc.parrafo(
            "Se presenta el inventario por censo de $nombre" +
                (if (lugar.isNotEmpty()) ", ubicado en ${lugar.joinToString(", ")}" else "") + ". " +
                "Se ${if (inv.rodales.size == 1) "recorrió la unidad de corta completa" else "recorrieron completas las " + Redaccion.cuenta(inv.rodales.size, "unidad", "unidades", true) + " de corta"} " +
                "y se midieron todos los árboles que cumplen el criterio de inclusión: " +
                "${Redaccion.cuenta(t.arboles, "árbol", "árboles")} de " +
                "${Redaccion.cuenta(t.especies, "especie", "especies", true)}" +
                if (t.hayArea) ", sobre una superficie de ${n(t.areaHa, 2)} ha."
                else ". No se registró la superficie de ninguna unidad, por lo que el informe no presenta " +
                    "valores por hectárea." )

        // Per-hectare figures are nullable and are appended in parentheses only when present, so
        // with no area the sentence gives only totals.
        doc.parrafo(
            "El área basal total es de ${n(t.areaBasalM2, 3)} m²" +
                (t.areaBasalHa?.let { " (${n(it, 2)} m²/ha)" } ?: "") + " " +
                "y el volumen total, de ${n(t.volumenTotalM3, 3)} m³" +
                (t.volumenHa?.let { " (${n(it, 2)} m³/ha)" } ?: "") + "; " +
                "descontado el defecto, el volumen neto es de ${n(t.volumenNetoM3, 3)} m³. " +
                "Al tratarse de un censo, estas cifras son un recuento de lo medido y no una estimación " +
                "muestral, por lo que no llevan intervalo de confianza."
        )

        // In the main table, n turns a null per-hectare value into a dash. The area row has no
        // per-hectare value and writes "sin registrar" when no unit area exists.
        doc.tabla(
            titulo = "Cifras principales del inventario",
            columnas = listOf("Magnitud", "Total", "Por hectárea"),
            filas = listOf(
                listOf("Árboles medidos", Redaccion.entero(t.arboles), n(t.densidadHa, 0)),
                listOf("Área basal (m²)", n(t.areaBasalM2, 3), n(t.areaBasalHa, 2)),
                listOf("Volumen total (m³)", n(t.volumenTotalM3, 3), n(t.volumenHa, 2)),
                listOf("Volumen neto (m³)", n(t.volumenNetoM3, 3), n(t.volumenNetoHa, 2)),
                listOf("Superficie (ha)", if (t.hayArea) n(t.areaHa, 2) else "sin registrar", "—"),
            ),
            nota = if (t.hayArea)
                "Los valores por hectárea se obtienen dividiendo entre las ${n(t.areaHa, 2)} ha de las " +
                    "unidades censadas."
            else "Sin superficie registrada no se calculan valores por hectárea. Los totales no dependen " +
                    "de la superficie.",
            alineacionDerecha = setOf(1, 2),
        )

        // Si el volumen no abarca todos los árboles, se avisa de cuántos quedaron fuera y por qué.
        if (!res.volumenCompleto) {
            // fuera is the number of trees without volume. The reasons list has one entry for each
            // non-zero counter among missing diameter, missing height and non-positive volume, and
            // joinToString separates them with semicolons.
            val fuera = t.fueraDelVolumen
            val motivos = buildList {
                if (t.sinDiametro > 0) add("${Cuenta.de(t.sinDiametro, "árbol", "árboles")} " +
                    "sin diámetro capturado, que es el dato del que cuelga todo lo demás")
                if (t.sinAltura > 0) add("${Cuenta.de(t.sinAltura, "árbol", "árboles")} " +
                    "sin altura medida y sin curva que pueda estimarla en su diámetro")
                if (t.sinVolumen > 0) add("${Cuenta.de(t.sinVolumen, "árbol", "árboles")} " +
                    "con altura pero con volumen no positivo: la ecuación se está aplicando por debajo " +
                    "del rango de diámetros para el que se ajustó")
            }
            // The remaining count is t.arboles - fuera. For example, 120 trees with 8 left out
            // reports a volume for 112 trees.
            doc.parrafo(
                "Advertencia: ${Cuenta.deUnTotal(fuera, t.arboles, "árbol", "árboles")} " +
                    "${Cuenta.verbo(Cuenta.cuantosDe(fuera, t.arboles), "quedó", "quedaron")} " +
                    "fuera del cálculo de volumen (${motivos.joinToString("; ")}). " +
                    "El volumen presentado corresponde a los ${Redaccion.entero(t.arboles - fuera)} árboles " +
                    "restantes y es inferior al real."
            )
        }

        // The diameter check runs at the end of the summary, so its warning follows the volume
        // warning.
        diametrosSospechosos(doc, res)
    }

    /**
     * Detecta árboles cuyo DAP es inferior al diámetro mínimo del inventario. El censo los incluye en el
     * volumen, pero esos árboles no aparecen en la tabla de la unidad, que comienza precisamente en el mínimo.
     * Un DAP de exactamente 1.3 cm se señala como probable altura de medición anotada en lugar del diámetro.
     */
    private fun diametrosSospechosos(doc: PdfApa, res: InventariosCenso.Resultado) {
        // A tree counts as below the minimum only if its DAP is positive and less than
        // dapMinimoCm. A zero diameter belongs to the missing-diameter count instead.
        val inv = res.inventario
        val enBajoMinimo = res.calculados.filter {
            it.arbol.dapCm > 0.0 && it.arbol.dapCm < inv.dapMinimoCm
        }
        // With no tree below the minimum, nothing is written.
        if (enBajoMinimo.isEmpty()) return

        // The 1.3 match uses a tolerance of 1e-6 instead of exact equality, because a stored
        // double may not equal 1.3 exactly.
        val alturaIgualA13 = enBajoMinimo.count { abs(it.arbol.dapCm - 1.3) < 1e-6 }
        val sustantivo = Redaccion.cuenta(enBajoMinimo.size, "árbol tiene", "árboles tienen")

        doc.parrafo(
            "Advertencia: $sustantivo un DAP inferior al diámetro mínimo del inventario " +
                "(${n(inv.dapMinimoCm, 0)} cm)" +
                (if (alturaIgualA13 > 0)
                    "; ${if (alturaIgualA13 == enBajoMinimo.size) "todos registran"
                        else "${Redaccion.entero(alturaIgualA13)} registran"} 1.3 cm, valor que coincide con " +
                        "la altura de medición del diámetro (1.30 m), por lo que es probable que se haya " +
                        "anotado la altura en lugar del diámetro"
                else "") +
                ". Estos árboles se incluyen en los totales con un volumen de " +
                "${n(enBajoMinimo.sumOf { it.volumenTotalM3 ?: 0.0 }, 3)} m³ y no aparecen en la tabla " +
                "de la unidad, que comienza en el diámetro mínimo. Se recomienda revisarlos en el registro " +
                "de campo antes de entregar el informe."
        )
    }

    // ── Método ──────────────────────────────────────────────────────────────

    private fun metodo(doc: PdfApa, res: InventariosCenso.Resultado) {
        val inv = res.inventario
        val t = res.totales
        doc.nivel1("Método")

        doc.nivel2("Diseño del inventario")
        doc.parrafo(
            "El diseño corresponde a un censo (inventario al 100 %): se recorre la unidad completa y se " +
                "mide cada árbol que cumple el criterio de inclusión, en lugar de levantar parcelas de " +
                "muestreo. En consecuencia, no existe error de muestreo: los resultados son el recuento " +
                "de lo medido y no una estimación con su intervalo de confianza."
        )
        // rodalesSinArea lists the units that have no recorded area. It is used only for the
        // partial-area warning below.
        val sinArea = InventariosCenso.rodalesSinArea(inv)
        doc.parrafo(
            "El inventario se organiza en ${Redaccion.cuenta(inv.rodales.size, "unidad", "unidades", true)} de " +
                "corta. Los valores por hectárea se calculan por unidad y los totales del inventario son " +
                "la suma de las unidades."
        )
        // The warning appears only when some units, but not all, lack area. When all lack area,
        // hayArea is false and the summary has already said that no per-hectare values are given.
        if (sinArea.isNotEmpty() && sinArea.size < inv.rodales.size) {
            val nombres = sinArea.joinToString(", ") { "“${it.nombre}”" }
            doc.parrafo(
                "Advertencia sobre la superficie: ${Cuenta.deUnTotal(sinArea.size, inv.rodales.size, "unidad", "unidades", true).replaceFirstChar { it.uppercase() }} " +
                    "no ${Cuenta.verbo(Cuenta.cuantosDe(sinArea.size, inv.rodales.size), "tiene", "tienen")} " +
                    "superficie registrada ($nombres). Sus árboles se incluyen en los totales, pero su " +
                    "superficie no, por lo que los valores por hectárea del conjunto distribuyen el volumen de " +
                    "todas las unidades sobre la superficie de solo una parte y resultan superiores a los " +
                    "reales. Los totales en metros cúbicos no se ven afectados."
            )
        }

        doc.nivel2("Variables medidas en cada árbol")
        doc.parrafo(
            "De cada árbol se registran la especie y el diámetro a 1.30 m sobre el suelo (DAP) y, cuando se " +
                "midieron, la altura total, la clase comercial y el defecto. El área basal individual, en " +
                "metros cuadrados y con el DAP en centímetros, es:"
        )
        // Basal area in m² with DAP in cm: a DAP of 40 cm gives π/4 × 0.4² ≈ 0.1257 m².
        doc.formula("g = π/4 × (DAP/100)^2")

        doc.nivel2("Altura: medida y estimada")
        doc.parrafo(
            "En un censo no es operativo medir la altura de todos los árboles: se mide el diámetro de todos " +
                "y la altura de una submuestra. Las alturas faltantes se estiman con la curva diámetro-altura " +
                "ajustada con los árboles de este mismo inventario. Las alturas estimadas no sustituyen a los " +
                "datos de campo, sino que se calculan al aplicar la ecuación, de modo que lo medido y lo " +
                "estimado se mantienen separados. Conforme al método del censo, la altura entra en la " +
                "ecuación redondeada a 0.1 m."
        )

        // Clase II: la altura anotada en campo es la aprovechable, no la total.
        val claseII = res.calculados.count { it.clase == 2 }
        // This count uses the computed class of each tree, it.clase, and the paragraph wording
        // switches between one class II tree and several.
        if (claseII > 0) {
            doc.parrafo(
                "${if (claseII == 1) "El árbol de clase II es la excepción: en él" else "Los ${Redaccion.entero(claseII)} árboles de clase II son la excepción: en ellos"} " +
                    "la altura anotada en campo es la aprovechable y no la total. Su altura total se " +
                    "obtiene también de la curva, y la porción del fuste situada por encima de la altura " +
                    "aprovechable se descuenta del volumen neto."
            )
        } else {
            doc.parrafo(
                "En este inventario no hay árboles de clase II, la única en la que la altura de campo es " +
                    "la aprovechable; por tanto, todas las alturas medidas corresponden a altura total."
            )
        }

        // Each share is taken against t.arboles through pct, so an inventory with zero trees shows
        // 0.0 % instead of dividing by zero.
        doc.tabla(
            "Procedencia de la altura de cada árbol",
            columnas = listOf("Procedencia", "Árboles", "% del total"),
            filas = listOf(
                listOf("Medida en campo", Redaccion.entero(t.conAlturaMedida), n(pct(t.conAlturaMedida, t.arboles), 1)),
                listOf("Estimada con la curva", Redaccion.entero(t.conAlturaDeCurva), n(pct(t.conAlturaDeCurva, t.arboles), 1)),
                listOf("Sin diámetro, fuera del volumen", Redaccion.entero(t.sinDiametro), n(pct(t.sinDiametro, t.arboles), 1)),
                listOf("Sin altura, fuera del volumen", Redaccion.entero(t.sinAltura), n(pct(t.sinAltura, t.arboles), 1)),
            ),
            nota = "La proporción de alturas estimadas determina cuánto depende el volumen de la " +
                    "curva diámetro-altura.",
            alineacionDerecha = setOf(1, 2),
        )

        // The curve description has three cases. The census method's single best model is used
        // when the inventory is not set to the ensemble and curvaCenso exists. Otherwise the
        // ensemble curve is used when it exists. When neither exists, a paragraph explains that no
        // curve could be fitted.
        val curva = res.curva
        val censo = res.curvaCenso
        if (!inv.curvaEnsamble && censo != null) {
            // Método del censo: los siete ajustes, se aplica el de correlación más alta.
            doc.parrafo(
                "La curva se seleccionó ajustando por mínimos cuadrados los siete modelos hipsométricos " +
                    "del método del censo y aplicando el de mayor coeficiente de correlación. Resultó el " +
                    "modelo M${censo.numero} (r = ${n(censo.r, 1)} %), ajustado con " +
                    "${Redaccion.cuenta(t.conAlturaMedida, "altura medida", "alturas medidas", true)}, con el " +
                    "diámetro en centímetros y la altura en metros:"
            )
            // The formula is rendered with the chosen model number and its coefficients a, b and c
            // already substituted.
            doc.formula(Redaccion.curvaAltura(censo.numero, censo.a, censo.b, censo.c))
            doc.parrafo(
                "Los árboles de clase II se excluyen del ajuste: su altura de campo es la aprovechable y " +
                    "no la total, y su inclusión sesgaría la curva hacia abajo precisamente en los árboles " +
                    "con defectos."
            )
            // The per-unit curves are described only in this census-method case, and they are
            // compared against the global model passed in.
            curvasDeRodal(doc, res, censo)
        } else if (curva != null) {
            // The text reports the validation method and the out-of-sample errors of the best
            // single model and of the ensemble, each with three decimals.
            doc.parrafo(
                "La curva se obtiene comparando siete modelos hipsométricos y combinando los que aportan " +
                    "información, ponderados por su error de predicción fuera de muestra " +
                    "(${curva.metodoValidacion}). No se selecciona por el coeficiente de determinación: " +
                    "un R² alto puede deberse al sobreajuste de pocos puntos, y una curva sobreajustada " +
                    "se comporta mal fuera del rango de los datos, que es justamente donde se aplica. El " +
                    "mejor modelo individual fue el M${curva.mejorIndividual}, con un error de " +
                    "${n(curva.rmseMejorIndividual, 3)} m; el del ensamble es de " +
                    "${n(curva.rmseEnsamble, 3)} m."
            )
            // The closed-form expression is printed only when the curve provides one.
            curva.expresionHens?.let { doc.formula("H = $it") }

            // La cobertura indica con qué alturas se ajustó la curva y sobre qué rango de diámetros.
            val cob = curva.cobertura
            // fraccionCubierta is multiplied by 100 for display: 0.8 is shown as 80.0 %.
            doc.parrafo(
                "Se ajustó con ${Redaccion.cuenta(cob.nAlturas, "altura medida", "alturas medidas", true)}, que " +
                    "cubren de ${n(cob.dapMinConAltura, 1)} a ${n(cob.dapMaxConAltura, 1)} cm de " +
                    "diámetro, es decir, el ${n(cob.fraccionCubierta * 100, 1)} % del rango del " +
                    "inventario (${n(cob.dapMinInventario, 1)} a ${n(cob.dapMaxInventario, 1)} cm)." +
                    // En los tramos sin alturas medidas la curva extrapola.
                    (if (cob.huecos.isNotEmpty())
                        " Hay tramos sin alturas medidas " +
                            "(${cob.huecos.joinToString("; ") { (desde, hasta) -> "de ${n(desde, 1)} a ${n(hasta, 1)} cm (${res.inventario.arboles.count { it.dapCm >= desde && it.dapCm < hasta }} árboles)" }}), " +
                            "en los que la curva extrapola en lugar de interpolar."
                    else "")
            )
        } else {
            // This branch is reached when neither curve is available. The text states a minimum of
            // 5 measured heights and the inventory's actual count.
            doc.parrafo(
                "No se pudo ajustar una curva diámetro-altura: se requieren al menos 5 árboles con altura " +
                    "medida y el inventario tiene ${Redaccion.entero(t.conAlturaMedida)}. Los árboles sin altura " +
                    "quedan fuera del volumen."
            )
        }

        doc.nivel2("Ecuación de volumen")
        // When ecuacionAutomatica is false, one equation covers the whole inventory. Otherwise a
        // table lists one equation per species, followed by a warning for species that were not
        // recognised.
        if (!inv.ecuacionAutomatica) {
            // Una sola ecuación para todo el inventario.
            val expresion = InventariosCenso.ecuacionVisible(inv)
            // A two-piece equation is recognised only by the text "si D" inside the visible
            // expression, so the wording depends on how ecuacionVisible writes the condition.
            val tieneLimite = expresion.contains("si D")
            doc.parrafo(
                "Se aplicó una única ecuación de volumen a todos los árboles del inventario, con el " +
                    "diámetro en centímetros, la altura en metros y el volumen en metros cúbicos. Se presenta " +
                    "con los coeficientes sustituidos, de modo que el volumen de cada árbol puede verificarse " +
                    "sin tablas externas." +
                    // Con un diámetro límite, la ecuación tiene dos tramos.
                    (if (tieneLimite)
                        " La ecuación cambia de expresión a partir de un diámetro límite; se presentan sus " +
                            "dos tramos con la condición de aplicación de cada uno."
                    else
                        " Es una expresión única, válida en todo el rango de diámetros del inventario.")
            )
            doc.formula("V = $expresion")
        } else {
        doc.parrafo(
            "Cada especie recibe su propia ecuación de volumen. La especie se identifica por su código y, " +
                "cuando no figura en la tabla oficial, se clasifica por su taxonomía: a las coníferas se les " +
                "aplica la ecuación de pino y a las latifoliadas la genérica. Una sola ecuación para un bosque " +
                "mixto introduce un error sistemático que no se manifiesta en los resultados: la ecuación " +
                "cilíndrica subestima el volumen de un pino y la de pino sobreestima el de una caoba."
        )
        // There is one row per entry of res.ecuaciones, and each formula goes through
        // formulaEnTabla for display inside a table cell. Only the tree count column is
        // right-aligned.
        doc.tabla(
            "Ecuación aplicada a cada especie",
            columnas = listOf("Especie", "Árboles", "Cómo se resolvió", "Ecuación"),
            filas = res.ecuaciones.map {
                listOf(
                    it.codigo,
                    Redaccion.entero(it.arboles),
                    it.comoSeResolvio,
                    Redaccion.formulaEnTabla(it.formula)
                )
            },
            nota = "Las ecuaciones se presentan con los coeficientes sustituidos (D en cm, H en m, V en m³), " +
                    "de modo que el volumen de cada árbol puede verificarse sin tablas externas.",
            alineacionDerecha = setOf(1),
        )

        // Only the entries flagged esRespaldoDudoso are named in the warning, and the verbs follow
        // the number of such species.
        val dudosas = res.ecuaciones.filter { it.esRespaldoDudoso }
        if (dudosas.isNotEmpty()) {
            doc.parrafo(
                "Advertencia: ${Redaccion.cuenta(dudosas.size, "especie", "especies", true)} no se " +
                    "${if (dudosas.size == 1) "reconoció" else "reconocieron"} " +
                    "(${dudosas.joinToString(", ") { "“${it.codigo}”" }}) y " +
                    "${if (dudosas.size == 1) "recibió" else "recibieron"} la ecuación de latifoliada como " +
                    "respaldo. Su volumen es una aproximación y no corresponde a la especie."
            )
        }
        }

        // ── Incertidumbre por las alturas estimadas ─────────────────────────
        res.banda?.let { b ->
            doc.nivel2("Incertidumbre por las alturas estimadas")
            // The uncertainty subsection exists only when res.banda is non-null. Its figures
            // describe how the total volume varies, and the reported volume itself is not changed.
            doc.parrafo(
                "Al medirse la unidad completa no existe error de muestreo ni procede un intervalo de " +
                    "confianza en sentido estricto. Existe, sin embargo, una incertidumbre asociada a las " +
                    "alturas estimadas: ${Redaccion.entero(b.conAlturaEstimada)} de los " +
                    "${Redaccion.entero(b.arboles)} árboles reciben una altura de la curva, y de ellos " +
                    "procede el ${n(b.volumenConAlturaEstimadaPct, 1)} % del volumen."
            )
            doc.parrafo(
                "El margen se obtiene por remuestreo (bootstrap): el inventario completo se recalcula " +
                    "${Redaccion.entero(b.repeticiones)} veces, cada una con la curva reajustada sobre un " +
                    "remuestreo con reemplazo de los pares diámetro-altura medidos y con un residuo, del " +
                    "orden del error típico de la curva (${n(b.errorDeLaCurvaM, 2)} m), añadido a cada " +
                    "altura estimada. El procedimiento recoge que los errores de las alturas estimadas no " +
                    "son independientes entre sí: todas proceden de la misma curva, y un sesgo de esta " +
                    "afecta a todos los árboles a la vez. La semilla del generador es fija, por lo que el " +
                    "resultado es reproducible."
            )
            // The table gives the curve's standard error and the total-volume deviation with three
            // decimals, both 95 % limits in m³, and the relative margin with two decimals.
            doc.tabla(
                "Efecto de las alturas estimadas sobre el volumen",
                columnas = listOf("Concepto", "Valor", "Unidad"),
                filas = listOf(
                    listOf("Árboles con altura estimada", Redaccion.entero(b.conAlturaEstimada), "árboles"),
                    listOf("Volumen que depende de la curva", n(b.volumenConAlturaEstimadaPct, 1), "%"),
                    listOf("Error típico de la curva", n(b.errorDeLaCurvaM, 3), "m"),
                    listOf("Desviación típica del volumen total", n(b.desviacionM3, 3), "m³"),
                    listOf("Límite inferior (95 %)", n(b.inferiorM3, 3), "m³"),
                    listOf("Límite superior (95 %)", n(b.superiorM3, 3), "m³"),
                    listOf("Margen relativo", n(b.errorRelativoPct, 2), "%"),
                ),
                nota = "El volumen informado no se modifica; la tabla expresa su variación atribuible a " +
                    "las alturas estimadas.",
                alineacionDerecha = setOf(1),
            )
        }

        // ── Clases comerciales ──────────────────────────────────────────────
        // La clase procede del registro de campo; sin ella, se deduce del diámetro.
        doc.nivel2("Clases comerciales")
        // porDiametro counts trees whose field record has no class, and anotadas is the rest of
        // the calculated trees. The three cases below are all annotated, none annotated, or a mix.
        val porDiametro = res.calculados.count { it.arbol.clase == null }
        val anotadas = res.calculados.size - porDiametro
        doc.parrafo(
            "La clase comercial de cada árbol procede del registro de campo cuando está anotada; solo cuando " +
                "falta se deduce del diámetro. " +
                when {
                    porDiametro == 0 -> "En este inventario todos los árboles tienen la clase anotada en " +
                        "campo, por lo que los límites de diámetro de la venta no intervinieron en la " +
                        "clasificación. Se incluyen porque se aplicarían a un árbol sin clase anotada y " +
                        "porque definen los rangos de la tabla de diámetros."
                    anotadas == 0 -> "En este inventario ningún árbol tiene la clase anotada, por lo que " +
                        "${Cuenta.deUnTotal(porDiametro, res.calculados.size, "árbol", "árboles")} " +
                        "${if (porDiametro == 1) "se clasificó" else "se clasificaron"} por su diámetro con " +
                        "los límites de la venta."
                    else -> "En este inventario ${Redaccion.cuenta(anotadas, "árbol tiene", "árboles tienen")} " +
                        "la clase anotada y ${Redaccion.entero(porDiametro)} " +
                        "${if (porDiametro == 1) "se clasificó" else "se clasificaron"} por su diámetro: son " +
                        "dos criterios distintos dentro del mismo inventario."
                }
        )
        doc.parrafo(
            "La clase comercial no es un rango de diámetros ascendente: la clase 1 corresponde a los árboles " +
                "de mayor diámetro. El criterio, idéntico al de la captura de campo, es el siguiente:"
        )
        // Descripción + complemento, uno por clase, del mismo catálogo de TreeFieldOptions que usa la captura
        // de campo.
        for (clase in TreeFieldOptions.commercialClasses) {
            // Each commercial class from TreeFieldOptions is written as a bold title followed by
            // its description. The complement is appended after a space only when it is not blank.
            doc.linea(clase.title, negrita = true)
            doc.parrafo(
                clase.description +
                    (if (clase.complemento.isBlank()) "" else " ${clase.complemento}")
            )
        }
        doc.parrafo(
            "Por ello, la clase 2 no puede deducirse del diámetro: depende de la condición del árbol y " +
                "puede presentarse en cualquier tamaño. A un árbol sin clase anotada se le asigna la clase 1 " +
                "o la 3 según su diámetro, nunca la 2, que le aplicaría un descuento por un defecto no " +
                "observado. La clase determina, además, la forma de descontar el volumen neto, descrita en " +
                "el apartado Descuento por defecto."
        )
        // There is one row per entry of porClase, and every numeric column is right-aligned.
        doc.tabla(
            "Reparto por clase comercial",
            columnas = listOf("Clase", "Árboles", "Volumen (m³)", "Volumen neto (m³)", "% del volumen"),
            filas = res.porClase.map {
                listOf(it.nombre, Redaccion.entero(it.arboles), n(it.volumenTotalM3, 3),
                    n(it.volumenNetoM3, 3), n(it.porcentajeVolumen, 2))
            },
            nota = "El reparto por clase comercial es la base del volumen aprovechable del plan de corta.",
            alineacionDerecha = setOf(1, 2, 3, 4),
        )

        // The diameter-band section is placed between the commercial classes and the defect
        // discount, and it writes nothing when no band has trees.
        bandasDeDap(doc, res)

        doc.nivel2("Descuento por defecto")
        doc.parrafo(
            "El método del censo no descuenta el defecto de la misma forma en todas las clases comerciales. " +
                "En las clases I y II se descuenta el defecto del propio árbol:"
        )
        // For example, a tree with V = 2.0 m³ and a 15 % defect has V_neto = 2.0 × 0.85 = 1.7 m³.
        doc.formula("V_neto = V × (1 - defecto/100)")
        doc.parrafo(
            "En la clase II se descuenta, además, la porción del fuste situada por encima de la altura " +
                "aprovechable. En la clase III el descuento se aplica por clase diamétrica de 2 cm: se " +
                "promedian los defectos de los árboles de cada clase y se suma el defecto general del " +
                "inventario (${n(inv.defectoGeneralPct, 1)} %)."
        )
        // Solo cuenta el defecto anotado en campo; una casilla vacía entra como defecto cero.
        val conDefecto = res.calculados.count { it.arbol.defectoPct != null }
        // The defect paragraph depends on conDefecto. With zero trees, the text also depends on
        // whether the general defect is above zero. Otherwise it says whether any trees entered
        // with zero defect because their field was empty.
        doc.parrafo(
            when {
                conDefecto == 0 ->
                    "Ningún árbol tiene defecto propio anotado en campo, de modo que en las clases I y II el " +
                        "volumen neto coincide con el total" +
                        (if (inv.defectoGeneralPct > 0.0) {
                            ", y en la clase III el único descuento es el defecto general del " +
                                "${n(inv.defectoGeneralPct, 1)} %."
                        } else {
                            ". Como el defecto general también es cero, el volumen neto de todo el " +
                                "inventario coincide con el total, lo que indica que el defecto no se " +
                                "registró, no que no exista."
                        })
                else ->
                    "${Cuenta.deUnTotal(conDefecto, res.calculados.size, "árbol", "árboles").replaceFirstChar { it.uppercase() }} " +
                        "${Cuenta.verbo(Cuenta.cuantosDe(conDefecto, res.calculados.size), "lleva", "llevan")} " +
                        "defecto propio anotado en campo" +
                        (if (conDefecto < res.calculados.size) "; los demás entran con defecto cero, que es " +
                            "el valor de una casilla vacía en el registro de campo." else
                            "; ninguno entra con defecto cero por falta de dato.")
            }
        )
    }

    /**
     * Árboles y volumen por rango de diámetro, con los bordes r1 y r4 del inventario. Se omite si ningún
     * rango tiene árboles.
     */
    private fun bandasDeDap(doc: PdfApa, res: InventariosCenso.Resultado) {
        // Bands are identified by their index: 1 and 3 are the narrow 0.1 cm bands on the r1 and
        // r4 edges.
        val bandas = res.porBandaDap
        // all returns true on an empty list, so an empty band list also skips the whole section.
        if (bandas.all { it.arboles == 0 }) return
        val inv = res.inventario

        doc.nivel2("Reparto por rangos de diámetro")
        doc.parrafo(
            "Esta tabla no equivale a la anterior. La clase comercial procede del registro de campo, " +
                "mientras que estos rangos dependen únicamente del diámetro medido; sus bordes " +
                "(${n(inv.r1Cm, 1)} y ${n(inv.r4Cm, 1)} cm) no son límites de clase, sino los que la " +
                "venta emplea para repartir el volumen por diámetros. El primer y el último rango son " +
                "abiertos; el segundo y el cuarto tienen una amplitud de 0.1 cm para aislar los árboles " +
                "situados exactamente sobre esos bordes."
        )

        // Árboles en los dos rangos estrechos de 0.1 cm situados sobre los bordes.
        val enBorde = bandas.filter { it.indice == 1 || it.indice == 3 }.sumOf { it.arboles }
        // The edge paragraph appears only when at least one tree falls in a narrow band.
        // coerceAtLeast(1) keeps the divisor positive; for example, 12 edge trees out of 80 give
        // 15.0 %.
        if (enBorde > 0) {
            val total = bandas.sumOf { it.arboles }
            doc.parrafo(
                "En este inventario, ${Redaccion.entero(enBorde)} de los ${Redaccion.entero(total)} árboles " +
                    "(${n(enBorde * 100.0 / total.coerceAtLeast(1), 1)} %) se encuentran en esos dos " +
                    "rangos estrechos. Se debe a que los diámetros se anotan en centímetros enteros, de " +
                    "modo que los árboles de ${n(inv.r1Cm + 0.1, 0)} y ${n(inv.r4Cm, 0)} cm exactos se " +
                    "concentran en ellos; son los árboles cuyo rango cambiaría con una diferencia de 1 cm " +
                    "en la medición."
            )
        }

        // The band rows are followed by a total row that sums trees, total volume and net volume
        // over all bands.
        doc.tabla(
            titulo = "Árboles y volumen por rango de diámetro",
            columnas = listOf("Rango de DAP (cm)", "Árboles", "Volumen (m³)", "Volumen neto (m³)"),
            filas = bandas.map {
                listOf(it.etiqueta, Redaccion.entero(it.arboles), n(it.volumenTotalM3, 3), n(it.volumenNetoM3, 3))
            } + listOf(listOf(
                "Total",
                Redaccion.entero(bandas.sumOf { it.arboles }),
                n(bandas.sumOf { it.volumenTotalM3 }, 3),
                n(bandas.sumOf { it.volumenNetoM3 }, 3),
            )),
            nota = "El signo <= indica «hasta ese diámetro, inclusive». La columna de volumen suma el " +
                "volumen del inventario completo." +
                // Las clases diamétricas de 2 cm del descuento de la clase III cruzan los bordes de los
                // rangos, así que el neto por rangos puede diferir del neto del inventario.
                (if (abs(res.diferenciaBandasConElNeto) >= 0.001)
                    " La de volumen neto difiere en ${n(abs(res.diferenciaBandasConElNeto), 3)} m³ del " +
                        "neto del inventario porque el descuento de la clase III se promedia por clase " +
                        "diamétrica de 2 cm y esas clases atraviesan los bordes de los rangos; el valor de " +
                        "referencia es el volumen neto del inventario."
                else ""),
            alineacionDerecha = setOf(1, 2, 3),
        )
    }

    // ── Curva de cada unidad ────────────────────────────────────────────────

    /**
     * Curva diámetro-altura aplicada en cada unidad de corta: propia, común desplazada o común sin cambios.
     * Con una sola unidad y a lo sumo una curva propia, solo se indica que la curva es la de todo el inventario.
     */
    private fun curvasDeRodal(
        doc: PdfApa,
        res: InventariosCenso.Resultado,
        global: CensoEngine.ModeloAjustado,
    ) {
        // curvasDeRodal holds an entry per unit id. With no entries, the method returns without
        // writing anything.
        val inv = res.inventario
        if (res.curvasRodal.isEmpty()) return
        val propias = res.curvasRodal.values.count {
            it.origen == CensoInventarioEngine.OrigenCurva.PROPIA
        }
        // With one unit and at most one curve of its own, a single sentence says that the curve
        // applies to the whole inventory, and the table is skipped.
        if (inv.rodales.size == 1 && propias <= 1) {
            doc.parrafo(
                "Al haber una sola unidad de corta, esta curva se aplica a todo el inventario y es la que " +
                    "generó todas las alturas estimadas."
            )
            return
        }
        // The paragraph states the per-unit rules (at least 5 heights for an own curve, a shift by
        // the mean residual below that, the common curve when a unit has none) and counts the
        // units with an own curve among those that have an entry.
        doc.parrafo(
            "La curva no es la misma en todas las unidades. Cada unidad de corta corresponde a un sitio y " +
                "una calidad de estación propios, por lo que la relación diámetro-altura cambia entre ellas; " +
                "aplicar una sola curva incorpora esa diferencia al error y la distribuye por igual entre " +
                "todas. Cada unidad con al menos 5 alturas medidas ajusta la suya; con menos, se le aplica " +
                "la curva común desplazada en altura por la media de sus residuos; sin ninguna, la curva " +
                "común sin cambios. En este inventario ${Cuenta.deUnTotal(propias, res.curvasRodal.size, "unidad", "unidades", true)} " +
                "${Cuenta.verbo(Cuenta.cuantosDe(propias, res.curvasRodal.size), "tiene", "tienen")} curva propia."
        )
        // Rows follow the order of inv.rodales, and a unit without an entry in curvasRodal is left
        // out. The coefficients are printed with eight decimals and the shift with two.
        doc.tabla(
            titulo = "Curva diámetro-altura aplicada en cada unidad de corta",
            columnas = listOf("Unidad", "Alturas medidas", "Modelo", "a", "b", "c", "Ajuste (m)", "Origen"),
            filas = inv.rodales.mapNotNull { r ->
                val c = res.curvasRodal[r.id] ?: return@mapNotNull null
                listOf(
                    r.nombre,
                    Redaccion.entero(c.alturasUsadas),
                    "M${c.modelo}",
                    n(c.a, 8), n(c.b, 8), n(c.c, 8),
                    n(c.ajusteM, 2),
                    when (c.origen) {
                        // The when statement covers the three OrigenCurva values, each with its
                        // own label in the table.
                        CensoInventarioEngine.OrigenCurva.PROPIA -> "propia de la unidad"
                        CensoInventarioEngine.OrigenCurva.CALIBRADA -> "común, desplazada"
                        CensoInventarioEngine.OrigenCurva.COMUN -> "común, sin alturas propias"
                    },
                )
            },
            nota = "La curva común de referencia es la del modelo M${global.numero} presentada arriba. " +
                "El ajuste es el desplazamiento vertical en metros; vale cero cuando la unidad tiene curva propia.",
            alineacionDerecha = setOf(1, 3, 4, 5, 6),
        )
    }

    // ── Resultados ──────────────────────────────────────────────────────────

    private fun resultados(doc: PdfApa, res: InventariosCenso.Resultado) {
        // Writes the results chapter: per-unit results, species composition and the diameter-class
        // table, in that order.
        val inv = res.inventario
        doc.nivel1("Resultados")

        // ── Por unidad ──────────────────────────────────────────────────────
        if (res.porRodal.size >= 2) {
            doc.nivel2("Por unidad de corta")
            // The per-unit table is shown only when there are two or more units. Each unit's area
            // prints "sin registrar" when missing, and m³/ha becomes a dash through n when
            // volumenHa is null.
            doc.tabla(
                "Resultado de cada unidad",
                columnas = listOf(
                    "Unidad", "Superficie (ha)", "Árboles", "Especies",
                    "Área basal (m²)", "Volumen (m³)", "Volumen neto (m³)", "m³/ha",
                ),
                filas = res.porRodal.map { (u, t) ->
                    listOf(
                        u.nombre,
                        if (t.hayArea) n(t.areaHa, 2) else "sin registrar",
                        Redaccion.entero(t.arboles),
                        Redaccion.entero(t.especies),
                        n(t.areaBasalM2, 3),
                        n(t.volumenTotalM3, 3),
                        n(t.volumenNetoM3, 3),
                        n(t.volumenHa, 2),
                    )
                },
                nota = "La columna de especies no se suma entre unidades, porque una misma especie puede " +
                    "estar presente en varias.",
                alineacionDerecha = setOf(1, 2, 3, 4, 5, 6, 7),
            )
        }

        // ── Por especie ─────────────────────────────────────────────────────
        doc.nivel2("Composición por especie")
        // Species rows keep the order of porEspecie, and a blank scientific name is shown as a
        // dash. Column 1 is centred and the numeric columns are right-aligned.
        doc.tabla(
            "Árboles y volumen por especie",
            columnas = listOf(
                "Especie", "Nombre científico", "Árboles",
                "Área basal (m²)", "Volumen (m³)", "Volumen neto (m³)", "% del volumen",
            ),
            filas = res.porEspecie.map { e ->
                listOf(
                    e.codigo,
                    e.nombre.ifBlank { "—" },
                    Redaccion.entero(e.arboles),
                    n(e.areaBasalM2, 3),
                    n(e.volumenTotalM3, 3),
                    n(e.volumenNetoM3, 3),
                    n(e.porcentajeVolumen, 2),
                )
            },
            nota = "Especies ordenadas de mayor a menor volumen.",
            alineacionDerecha = setOf(2, 3, 4, 5, 6),
            textoCentrado = setOf(1),
        )

        // ── Tabla de la unidad ──────────────────────────────────────────────
        doc.nivel2("Distribución por clase diamétrica")
        // With no rows, an explanatory paragraph replaces the table and the method returns. This
        // is the last section, so nothing after it is skipped.
        val filas = res.tablaRodal
        if (filas.isEmpty()) {
            doc.parrafo(
                "La tabla de la unidad no tiene filas: ningún árbol alcanza el diámetro mínimo de " +
                    "${n(inv.dapMinimoCm, 0)} cm o ninguno tiene volumen calculable."
            )
            return
        }
        // The class width is taken from the first row and adds 0.01 because claseSup is an
        // inclusive two-decimal upper limit. For example, claseInf 10 and claseSup 11.99 give 1.99
        // + 0.01 = 2.
        val amplitud = filas.first().let { it.claseSup - it.claseInf } + 0.01
        // The table ends with a total row. Its note describes the first class as an example and
        // finishes with the sentence returned by fueraDeLaTabla.
        doc.tabla(
            titulo = "Tabla de la unidad",
            columnas = listOf(
                "Clase (cm)", "Límite superior", "Altura (m)",
                "Árboles", "Área basal (m²)", "Volumen (m³)", "Volumen neto (m³)",
            ),
            filas = filas.map { c ->
                listOf(
                    c.claseInf.toString(),
                    n(c.claseSup, 2),
                    if (c.altura > 0.0) n(c.altura, 1) else "—",
                    Redaccion.entero(c.arboles),
                    n(c.areaBasal, 3),
                    n(c.volTotal, 3),
                    n(c.volNeto, 3),
                )
            } + listOf(
                listOf("Total", "", "",
                    Redaccion.entero(filas.sumOf { it.arboles }),
                    n(filas.sumOf { it.areaBasal }, 3),
                    n(filas.sumOf { it.volTotal }, 3),
                    n(filas.sumOf { it.volNeto }, 3)),
            ),
            nota = "Clases de ${n(amplitud, 0)} cm a partir de ${n(inv.dapMinimoCm, 0)} cm: la clase " +
                "${filas.first().claseInf} agrupa de ${n(filas.first().claseInf.toDouble(), 2)} a " +
                "${n(filas.first().claseSup, 2)} cm, inclusive. La amplitud de clase es fija, conforme al " +
                "método del censo. La altura de la clase es informativa y procede de la curva; los " +
                "volúmenes son la suma de los árboles de cada clase, cada uno con su propia altura. " +
                fueraDeLaTabla(res),
            alineacionDerecha = setOf(1, 2, 3, 4, 5, 6),
        )
    }

    /**
     * Indica si el total de la tabla de la unidad coincide con el del inventario: los árboles con volumen
     * y diámetro inferior al mínimo entran en los totales pero no en esa tabla.
     */
    private fun fueraDeLaTabla(res: InventariosCenso.Resultado): String {
        // The comparison uses two counts: the trees shown in the unit table, and the calculated
        // trees that have a non-null volume.
        val mostrados = res.tablaRodal.sumOf { it.arboles }
        val calculados = res.calculados.count { it.volumenTotalM3 != null }
        // When aparte is zero or negative, the note says that the totals match. Otherwise the
        // sentence gives the number of trees left out, with singular or plural wording.
        val aparte = calculados - mostrados
        if (aparte <= 0) return "Por eso el total de esta tabla coincide con el del inventario."
        return "${Redaccion.cuenta(aparte, "árbol", "árboles").replaceFirstChar { it.uppercase() }} " +
            "con DAP inferior a ${n(res.inventario.dapMinimoCm, 0)} cm " +
            "${if (aparte == 1) "queda" else "quedan"} fuera de esta tabla, por lo que su total difiere " +
            "del de la Tabla 1."
    }

    // ── Apoyo ───────────────────────────────────────────────────────────────

    private fun pct(parte: Int, total: Int): Double =
        if (total <= 0) 0.0 else parte * 100.0 / total

    /** Número con separador de miles y punto decimal; «—» si no hay valor o no es finito. */
    internal fun n(v: Double?, decimales: Int): String {
        // null, infinite and NaN values all print as a dash. Any other value uses NUM with
        // grouping, so n(1234.5, 2) gives "1,234.50".
        if (v == null || v.isInfinite() || v.isNaN()) return "—"
        return String.format(NUM, "%,.${decimales}f", v)
    }
}
