/*
 * Builds a PDF report of a felled-tree taper study with section measurements, using PdfApa for
 * layout. generar computes the study result once with InventariosAhusamiento.calcular. It then
 * writes the sections in a fixed order: a demonstration-data warning, summary, method, results,
 * the raw measurements and the step-by-step procedure. Summary, method and results all read that
 * same Resultado, while the measurement tables recompute per-tree volume and the 6 m diameter
 * directly through StemSectionEngine. Numbers are formatted with a point decimal separator, and
 * non-finite values become empty cells.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.automatizacion.motivoEnPalabras
import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.talbetec.calc.AhusamientoDeEjemplo
import com.talbetec.calc.PROCEDIMIENTO_ECUACION
import com.talbetec.calc.StemSectionEngine
import com.talbetec.data.CommercialSpeciesCatalog
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Informe PDF de un estudio de ahusamiento: cuantos arboles se apearon y que se encontro,
 * que ecuacion de volumen salio, que tan buena es, donde se equivoca, y las mediciones
 * con las que se puede rehacer el ajuste.
 */
object InformeAhusamientoPdf {

    /**
     * Fixed locale for String.format, so decimals use a point whatever the machine's default
     * locale is; for example 0.12345 at 5 decimals prints "0.12345", not "0,12345".
     */
    private val NUM = Locale.US

    fun generar(destino: File, estudio: EstudioAhusamiento) {
        // Computed once and handed to resumen, metodo and resultados, so every figure in those
        // sections comes from the same calculation; mediciones and procedimiento do not use it.
        val r = InventariosAhusamiento.calcular(estudio)
        // The date uses Spanish month names and joins day, month and year with the quoted literal
        // "de".
        val doc = PdfApa(
            titulo = "Ahusamiento del fuste: ${InventariosAhusamiento.nombreDe(estudio)}",
            fecha = LocalDate.now().format(DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale("es"))),
        )
        doc.portada("Arboles apeados y medidos por secciones, y la ecuacion de volumen que sale de ellos")
        // The order of these calls is the order of sections in the PDF; the warning comes before
        // any figure, and guardar runs last, once all content has been added.
        aviso(doc, estudio)
        resumen(doc, estudio, r)
        metodo(doc, estudio, r)
        resultados(doc, estudio, r)
        mediciones(doc, estudio)
        procedimiento(doc)
        doc.guardar(destino)
    }

    // ---- Aviso previo ---------------------------------------------------------------

    private fun aviso(doc: PdfApa, estudio: EstudioAhusamiento) {
        // Writes nothing when no demonstration trees are detected, so ordinary studies get no
        // warning section.
        if (!AhusamientoDeEjemplo.hayEjemplo(estudio.arboles)) return
        // The count printed is taken by the "EJ-" id prefix, which is the prefix the warning text
        // tells the reader to look for.
        val n = estudio.arboles.count { it.id.startsWith("EJ-") }
        doc.nivel1("Advertencia")
        doc.linea(
            "Este documento NO describe un trabajo de campo completo.",
            negrita = true,
        )
        doc.parrafo(
            "El estudio incluye $n arboles de demostracion, identificados con el prefijo " +
                "EJ-, que no fueron medidos en campo. Todas " +
                "las cifras que siguen estan calculadas con ellos dentro. Para emitir este " +
                "informe hay que quitarlos primero.",
        )
        doc.espacio()
    }

    // ---- Resumen --------------------------------------------------------------------

    private fun resumen(doc: PdfApa, estudio: EstudioAhusamiento, r: InventariosAhusamiento.Resultado) {
        // d holds the study-wide settings used below: section count, bark flag, stump height, log
        // length and minimum top diameter.
        val d = estudio.datos
        doc.nivel1("Resumen")
        // Counts are passed with their singular and plural words so the sentence matches the
        // number of trees and sections.
        doc.parrafo(
            "Se apearon ${Cuenta.de(estudio.arboles.size, "arbol", "arboles")} y se midieron " +
                "${Cuenta.de(d.nSecciones, "rodaja", "rodajas")}, ${if (d.conCorteza) "con corteza" else "sin corteza"}. " +
                "El volumen de cada arbol se obtuvo por seccionamiento -sin ninguna ecuacion " +
                "de por medio- y contra esos volumenes se ajusto la ecuacion de volumen que " +
                "se entrega. El objetivo del estudio no es la curva del fuste, que es un " +
                "paso intermedio, sino esa ecuacion: con ella se cubica el resto del rodal " +
                "sin apear mas arboles.",
        )
        // The population note is optional; a blank note adds no paragraph.
        if (estudio.nota.isNotBlank()) doc.parrafo("Poblacion descrita: ${estudio.nota}.")
        // Blank species codes are removed before distinct, so untagged trees do not count as
        // another species; for example ["A", "", "A", "B"] gives ["A", "B"], size 2, and triggers
        // the mixed-species warning.
        val especies = estudio.arboles.map { it.especie }.filter { it.isNotBlank() }.distinct()
        if (especies.size > 1) {
            doc.linea(
                "Atencion: el estudio mezcla ${especies.size} especies.",
                negrita = true,
            )
            doc.parrafo(
                "Una curva de ahusamiento describe la forma del fuste de UNA poblacion. " +
                    "Ajustada sobre varias especies da una forma que no es la de ninguna " +
                    "de ellas. Las presentes son: ${especies.joinToString(", ") { nombreDeEspecie(it) }}.",
            )
        }

        // listOfNotNull drops the rows whose let returns null: with no chosen equation its two
        // rows vanish, and with no curve its row vanishes, so the table has between six and nine
        // rows.
        val filas = listOfNotNull(
            listOf("Arboles apeados", estudio.arboles.size.toString()),
            listOf("Rodajas medidas", d.nSecciones.toString()),
            listOf("Volumen medido, suma (m3)", num(r.volumenMedidoTotal, 4)),
            listOf("DAP minimo y maximo (cm)", rango(estudio.arboles.map { it.dapCm }, 1)),
            listOf("Altura minima y maxima (m)", rango(estudio.arboles.map { it.alturaTotalM }, 1)),
            r.mejorEcuacion?.let { listOf("Ecuacion elegida", it.forma.etiqueta) },
            r.mejorEcuacion?.let {
                // Uses rmseAplicable when it is finite and otherwise falls back to rmse, printed
                // with 5 decimals.
                listOf(
                    "Error al predecir arboles no vistos (m3)",
                    num(if (it.rmseAplicable.isFinite()) it.rmseAplicable else it.rmse, 5),
                )
            },
            r.curva?.let {
                // A non-finite validation error is shown as "sin validar" instead of the empty
                // cell that num would produce.
                listOf(
                    "Error de la curva prediciendo arboles no vistos (cm)",
                    if (it.rmseValidacionCm.isFinite()) num(it.rmseValidacionCm, 3) else "sin validar",
                )
            },
            listOf("Rodajas senaladas para revision", r.nSospechas.toString()),
        )
        // derechaDesde lists column indexes starting at zero; here it is only the value column.
        doc.tabla(
            titulo = "Cifras principales del estudio",
            encabezados = listOf("Concepto", "Valor"),
            filas = filas,
            nota = "El volumen medido es la suma por Smalian entre rodajas, con cono en la " +
                "punta. No interviene ninguna ecuacion.",
            derechaDesde = setOf(1),
        )
    }

    // ---- Metodo ---------------------------------------------------------------------

    private fun metodo(doc: PdfApa, estudio: EstudioAhusamiento, r: InventariosAhusamiento.Resultado) {
        val d = estudio.datos
        doc.nivel1("Metodo")

        doc.nivel2("Volumen medido de cada arbol")
        // The stump height is read from the study settings, so the text reports the same cut-off
        // the volumes were counted from.
        doc.parrafo(
            "El fuste se trata como una pila de trozos. Cada tramo entre dos rodajas se " +
                "cubica por la formula de Smalian, el tramo del tocon con el diametro de " +
                "la primera rodaja, y la punta -desde la ultima rodaja hasta la altura " +
                "total- como un cono. El volumen se cuenta desde el tocon, a " +
                "${num(d.alturaToconM, 2)} m, para que sea comparable con las ecuaciones publicadas.",
        )
        // These three lines are printed text only; nothing is computed here. For example, sections
        // of 30 and 25 cm taken 2 m apart give g1 ≈ 0.0707 and g2 ≈ 0.0491 m2, so v ≈ 2 × (0.0707
        // + 0.0491) / 2 ≈ 0.1198 m3.
        doc.linea("g = (pi/4) (d/100)^2        area de la rodaja, m2, con d en cm", negrita = true)
        doc.linea("v = L (g1 + g2) / 2         Smalian entre dos rodajas", negrita = true)
        doc.linea("v_punta = g_ultima (H - h_ultima) / 3", negrita = true)

        doc.nivel2("Curva de ahusamiento")
        doc.parrafo(
            "Se ajusta el polinomio segmentado de Max y Burkhart (1976), que describe las " +
                "tres formas de un fuste: el ensanchamiento de la base, el tramo comercial " +
                "y la punta.",
        )
        // The bracketed conditions are indicator terms: each squared term only counts while x =
        // h/H is at or below its join point a1 or a2.
        doc.linea(
            "(d/D)^2 = b1(x-1) + b2(x^2-1) + b3(a1-x)^2 [x<=a1] + b4(a2-x)^2 [x<=a2],  x = h/H",
            negrita = true,
        )
        doc.parrafo(
            "Los dos puntos de union, a1 y a2, no se eligen por el ajuste sobre los " +
                "propios datos sino por el error prediciendo arboles enteros que el ajuste " +
                "no vio. Se deja fuera el ARBOL completo y no la rodaja suelta: las diez " +
                "rodajas de un mismo fuste no son diez observaciones independientes, y " +
                "dejar fuera una mientras sus nueve hermanas siguen dentro no valida nada.",
        )

        doc.nivel2("Ecuacion de volumen")
        // The seven forms and the 20-tree minimum are fixed in this prose and are not read from r,
        // so they have to be kept in step with the calculation by hand.
        doc.parrafo(
            "Se prueban siete formas funcionales contra el volumen medido de cada arbol y " +
                "se elige por su error prediciendo arboles no vistos, dejando uno fuera " +
                "cada vez. No se elige por el ajuste sobre los propios datos, porque ese " +
                "siempre mejora al anadir parametros y elegir por ahi seria elegir la " +
                "formula mas complicada. Hacen falta al menos 20 arboles con volumen " +
                "medido: con menos no queda con que validar.",
        )
        // "Three of the forms" is likewise literal text and is not counted from r.ecuaciones.
        doc.parrafo(
            "Tres de las formas usan el diametro del fuste a 6 m como tercera variable. " +
                "El diametro normal y la altura no describen la FORMA del fuste -dos " +
                "arboles con el mismo DAP y la misma altura pueden estrecharse de maneras " +
                "muy distintas- y ahi es donde se escapa el volumen. Es la idea con la que " +
                "Laasasenaho (1982) construyo las funciones de volumen de Finlandia. El " +
                "diametro a 6 m se interpola del propio seccionamiento y nunca se supone: " +
                "el arbol cuyo fuste no llega a esa altura simplemente no compite por esas " +
                "formas.",
        )

        doc.nivel2("Aprovechamiento")
        // The same two settings are passed later to volumenHastaLimiteM3, alturaComercialM and
        // surtidos in perfilAplicado, so the text and the table agree.
        doc.parrafo(
            "Los surtidos se calculan con trozas de ${num(d.largoTrozaM, 2)} m y punta " +
                "minima de ${num(d.diametroMinimoCm, 1)} cm. Estos dos parametros no " +
                "cambian el volumen medido de ningun arbol: solo el reparto en trozas y el " +
                "volumen comercial que se deriva de la curva.",
        )

        // The review subsection is only added when at least one section is flagged, which avoids
        // an empty table.
        if (r.nSospechas > 0) revision(doc, estudio, r)
    }

    /**
     * Builds one row per flagged section, looked up in r.sospechas by tree id; a missing expected
     * diameter gives an empty cell.
     */
    private fun revision(doc: PdfApa, estudio: EstudioAhusamiento, r: InventariosAhusamiento.Resultado) {
        doc.nivel2("Rodajas senaladas para revision")
        doc.parrafo(
            "El programa senala las rodajas que contradicen la geometria del fuste. No " +
                "corrige ninguna: un fuste puede tener una horqueta, un tumor o una " +
                "hinchazon real, y eso solo lo decide quien tuvo el arbol delante. Las " +
                "cifras de este informe estan calculadas CON ellas dentro.",
        )
        // Iterates over the trees in study order, so rows come grouped by tree; orEmpty lets trees
        // with no entry add nothing, and entries whose id matches no tree never appear.
        val filas = estudio.arboles.flatMap { a ->
            r.sospechas[a.id].orEmpty().map { s ->
                listOf(
                    a.id,
                    num(s.alturaM, 2),
                    num(s.diametroCm, 1),
                    s.esperadoCm?.let { num(it, 1) } ?: "",
                    motivoEnPalabras(s.motivo),
                )
            }
        }
        doc.tabla(
            titulo = "Rodajas que conviene volver a mirar",
            encabezados = listOf("Arbol", "Altura (m)", "Diametro (cm)", "Esperado (cm)", "Motivo"),
            filas = filas,
            nota = "Senaladas por el mismo revisor que corre en la aplicacion de campo.",
            derechaDesde = setOf(1, 2, 3),
        )
    }

    // ---- Resultados -----------------------------------------------------------------

    private fun resultados(doc: PdfApa, estudio: EstudioAhusamiento, r: InventariosAhusamiento.Resultado) {
        doc.nivel1("Resultados")
        // The subsections appear in this order; perfilAplicado adds nothing at all when there is
        // no curve.
        ecuacion(doc, estudio, r)
        curva(doc, estudio, r)
        perfilAplicado(doc, estudio, r)
    }

    private fun ecuacion(doc: PdfApa, estudio: EstudioAhusamiento, r: InventariosAhusamiento.Resultado) {
        doc.nivel2("Ecuacion de volumen")
        val mejor = r.mejorEcuacion
        // With no chosen equation, the section states how many trees are missing and returns, so
        // the table of tested forms is skipped even if r.ecuaciones has entries.
        if (mejor == null) {
            doc.parrafo(
                "No hay ecuacion todavia: faltan " +
                    "${InventariosAhusamiento.faltanArbolesParaEcuacion(estudio)} arboles con " +
                    "volumen medido para poder ajustar y validar.",
            )
            return
        }

        doc.parrafo("La forma elegida es ${mejor.forma.etiqueta}, ${mejor.forma.expresion}.")
        // The DAP-and-height-only expression is printed in bold, because it is the one meant for
        // inventory use.
        doc.linea(mejor.expresionAplicable, negrita = true)
        doc.parrafo(
            "Con D en centimetros y H en metros; el volumen sale en metros cubicos. Es la " +
                "expresion que se lleva al inventario: usa solo el diametro y la altura, " +
                "que es lo unico que se mide en un censo.",
            bullet = false,
        )
        // Printed only when the chosen form carried the 6 m diameter, together with its full
        // expression and the d6 prediction model.
        mejor.modeloD6?.let { modelo ->
            doc.parrafo(
                "La ecuacion se ajusto con el diametro a 6 m como tercera variable; su " +
                    "forma completa es ${mejor.expresionFinal}. Como en el inventario no se " +
                    "mide esa altura, el diametro a 6 m se sustituyo por su prediccion a " +
                    "partir del DAP y la altura -$modelo-, ajustada con estos mismos " +
                    "arboles. El error que se declara abajo ya incluye ese paso.",
            )
        }
        mejor.nota?.let { doc.parrafo(it) }
        // The log-back-transform factor is printed with 5 decimals, and only when one is present.
        mejor.factorLogAplicado?.let { f ->
            doc.parrafo(
                "La forma se ajusto sobre el logaritmo del volumen, asi que al deshacer el " +
                    "logaritmo se aplico el factor de correccion ${num(f, 5)}. Sin el, la " +
                    "media de los logaritmos subestima el volumen de forma sistematica.",
            )
        }

        // Rows keep the order of r.ecuaciones; no sorting happens here, so the "ordered by error"
        // in the title depends on that list.
        val filas = r.ecuaciones.map {
            listOf(
                it.forma.etiqueta,
                it.forma.expresion,
                num(it.rmse, 5),
                num(it.mae, 5),
                num(it.sesgoPct, 2),
                num(it.r2, 4),
                it.n.toString(),
            )
        }
        doc.tabla(
            titulo = "Formas de ecuacion probadas, ordenadas por su error de prediccion",
            encabezados = listOf("Forma", "Expresion", "Error (m3)", "MAE (m3)", "Sesgo (%)", "R2", "Arboles"),
            filas = filas,
            nota = "El error es de validacion dejando uno fuera: se quita un arbol, se " +
                "ajusta con los demas y se predice el que falta. Ninguna forma se " +
                "descarto de entrada.",
            derechaDesde = setOf(2, 3, 4, 5, 6),
        )

        // Each class entry is destructured into class start, tree count and mean bias, and the
        // label spans 10 cm: a class starting at 30 reads "30 a 40".
        if (mejor.sesgoPorClase.isNotEmpty()) {
            doc.tabla(
                titulo = "Sesgo de la ecuacion elegida por clase diametrica",
                encabezados = listOf("Clase (cm)", "Arboles", "Sesgo medio (m3)"),
                filas = mejor.sesgoPorClase.map { (clase, n, sesgo) ->
                    listOf("$clase a ${clase + 10}", n.toString(), num(sesgo, 5))
                },
                nota = "Un error global pequeno puede esconder que la ecuacion se queda " +
                    "corta en los arboles grandes y larga en los pequenos. Como el " +
                    "volumen del rodal lo ponen los grandes, esa es la fila que decide.",
                derechaDesde = setOf(1, 2),
            )
        }

        // The validity domain comes from every tree in the study, not from the tree count of the
        // chosen form; minOfOrNull and maxOfOrNull are null only for an empty study, so the check
        // skips the paragraph in that case.
        val dapMin = estudio.arboles.minOfOrNull { it.dapCm }
        val dapMax = estudio.arboles.maxOfOrNull { it.dapCm }
        val hMin = estudio.arboles.minOfOrNull { it.alturaTotalM }
        val hMax = estudio.arboles.maxOfOrNull { it.alturaTotalM }
        if (dapMin != null && dapMax != null && hMin != null && hMax != null) {
            doc.linea("Dominio de validez", negrita = true)
            doc.parrafo(
                "La ecuacion se ajusto con arboles de ${num(dapMin, 1)} a ${num(dapMax, 1)} " +
                    "cm de DAP y de ${num(hMin, 1)} a ${num(hMax, 1)} m de altura. Fuera de " +
                    "ese rango extrapola, y una ecuacion de volumen extrapolada puede " +
                    "equivocarse mucho sin dar ninguna senal.",
                bullet = false,
            )
        }
    }

    private fun curva(doc: PdfApa, estudio: EstudioAhusamiento, r: InventariosAhusamiento.Resultado) {
        doc.nivel2("Curva del fuste")
        val c = r.curva
        // With no fitted curve, the section reports the missing sections and returns; the 60 in
        // the text is a literal.
        if (c == null) {
            doc.parrafo(
                "No hay curva: faltan ${estudio.datos.faltanSecciones()} rodajas " +
                    "${if (estudio.datos.conCorteza) "con" else "sin"} corteza. El minimo son 60.",
            )
            return
        }

        // Coefficients are printed with 8 decimals and the join points with 4.
        doc.tabla(
            titulo = "Coeficientes de la curva ajustada",
            encabezados = listOf("Coeficiente", "Valor"),
            filas = listOf(
                listOf("b1", num(c.b1, 8)),
                listOf("b2", num(c.b2, 8)),
                listOf("b3", num(c.b3, 8)),
                listOf("b4", num(c.b4, 8)),
                listOf("a1 (union superior)", num(c.a1, 4)),
                listOf("a2 (union inferior)", num(c.a2, 4)),
                listOf("Arboles usados", c.nArboles.toString()),
                listOf("Rodajas usadas", c.nSecciones.toString()),
            ),
            nota = "Polinomio segmentado de Max y Burkhart (1976), con x = h/H.",
            derechaDesde = setOf(1),
        )

        doc.linea("Que tan buena es", negrita = true)
        // A non-finite validation error reads "no calculable", while the in-sample error goes
        // through num and would be blank if non-finite.
        doc.parrafo(
            "El error prediciendo arboles que el ajuste NO vio es de " +
                "${if (c.rmseValidacionCm.isFinite()) "${num(c.rmseValidacionCm, 3)} cm" else "no calculable"}. " +
                "El error dentro de la muestra es de ${num(c.rmseDiametroCm, 3)} cm; este " +
                "segundo siempre sale mejor, porque esos arboles ayudaron a elegir los " +
                "coeficientes, y por eso no es el que se publica.",
            bullet = false,
        )

        // The paragraph appears only for a finite gap larger than 0.5 cm in either direction: -0.7
        // prints it, 0.3 does not, and NaN is skipped.
        if (c.desviacionEnDapCm.isFinite() && abs(c.desviacionEnDapCm) > 0.5) {
            doc.parrafo(
                "A 1,30 m la curva predice ${num(c.desviacionEnDapCm, 2)} cm de diferencia " +
                    "respecto del DAP medido con forcipula. El modelo no obliga a pasar por " +
                    "el DAP: es una propiedad suya, no un fallo, pero todo el volumen " +
                    "comercial hereda ese desfase.",
            )
        }

        // A bold warning is added when the fitted profile widens upward somewhere.
        if (!c.perfilMonotono) {
            doc.linea(
                "El perfil ajustado NO se estrecha en todo el fuste: en algun tramo " +
                    "engorda hacia arriba.",
                negrita = true,
            )
        }
        // Each warning string from the curve becomes its own paragraph.
        c.avisos.forEach { doc.parrafo(it) }

        if (c.sesgoPorTramo.isNotEmpty()) {
            doc.tabla(
                titulo = "Donde falla la curva a lo largo del fuste",
                encabezados = listOf("Desde (h/H)", "Hasta (h/H)", "Rodajas", "Sesgo (cm)", "Error (cm)"),
                filas = c.sesgoPorTramo.map {
                    listOf(
                        num(it.desdeRelativa, 2),
                        num(it.hastaRelativa, 2),
                        it.nSecciones.toString(),
                        num(it.sesgoCm, 3),
                        num(it.rmseCm, 3),
                    )
                },
                nota = "Un error global de dos centimetros puede ser un ajuste bueno " +
                    "repartido, o uno que clava la base y se equivoca en toda la punta. " +
                    "La segunda situacion arruina el volumen comercial y el numero global " +
                    "no la distingue.",
                derechaDesde = setOf(0, 1, 2, 3, 4),
            )
        }
    }

    private fun perfilAplicado(doc: PdfApa, estudio: EstudioAhusamiento, r: InventariosAhusamiento.Resultado) {
        // Returns before writing the heading when there is no curve or no trees, so the whole
        // subsection is absent.
        val c = r.curva ?: return
        val d = estudio.datos
        val dapMin = estudio.arboles.minOfOrNull { it.dapCm } ?: return
        val dapMax = estudio.arboles.maxOfOrNull { it.dapCm } ?: return
        // The height for each row comes from the DAP-height line fitted to the felled trees, not
        // from measured heights.
        val alturaPorDap = rectaDeAlturas(estudio)
        // Un solo renglon si no hay rango de diametros que mostrar.
        val pasos = if (dapMax - dapMin < 0.5) listOf(dapMin) else (0..9).map { dapMin + it * (dapMax - dapMin) / 9.0 }

        // For example, a DAP range of 20 to 47 cm gives ten rows, 3 cm apart: 20, 23, ..., 47,
        // with both ends included.
        doc.nivel2("Perfil aplicado")
        val filas = pasos.map { dap ->
            val h = alturaPorDap(dap)
            // Both volumes are counted from the study stump height; vUtil stops at the minimum top
            // diameter.
            val vTotal = c.volumenTotalM3(dap, h, d.alturaToconM)
            val vUtil = c.volumenHastaLimiteM3(dap, h, d.diametroMinimoCm, d.alturaToconM)
            // Utilization is only printed when the total volume is positive, for example 0.8 of
            // 1.0 m3 gives "80.0"; the last column is the number of logs that surtidos returns.
            listOf(
                num(dap, 1),
                num(h, 2),
                num(c.alturaComercialM(dap, h, d.diametroMinimoCm), 2),
                num(vTotal, 5),
                num(vUtil, 5),
                if (vTotal > 0) num(vUtil / vTotal * 100.0, 1) else "",
                c.surtidos(dap, h, d.largoTrozaM, d.diametroMinimoCm, d.alturaToconM).size.toString(),
            )
        }
        doc.tabla(
            titulo = "Que sale de un arbol de cada tamano",
            encabezados = listOf(
                "DAP (cm)", "Altura (m)", "Altura comercial (m)",
                "Volumen del fuste (m3)", "Hasta la punta (m3)",
                "Aprovechamiento (%)", "Trozas",
            ),
            filas = filas,
            nota = "El rango de diametros sale de los arboles de este estudio, no de una " +
                "lista fija: una tabla que empezara en 15 cm cuando se apearon arboles de " +
                "30 a 60 estaria extrapolando en la mitad de sus renglones. La altura de " +
                "cada renglon sale de una recta ajustada a los propios arboles apeados. " +
                "Trozas de ${num(d.largoTrozaM, 2)} m y punta minima de " +
                "${num(d.diametroMinimoCm, 1)} cm.",
            derechaDesde = (0..6).toSet(),
        )
    }

    // ---- Mediciones -----------------------------------------------------------------

    private fun mediciones(doc: PdfApa, estudio: EstudioAhusamiento) {
        // An empty study adds no measurements section.
        if (estudio.arboles.isEmpty()) return
        doc.nivel1("Mediciones")
        doc.parrafo(
            "Es el dato irrepetible del estudio: hubo que apear cada arbol para tomarlo. " +
                "Con esta tabla y el procedimiento del apartado siguiente, el ajuste se " +
                "puede rehacer entero.",
        )

        // Both measurement tables list trees by ascending DAP, so the same tree sits in the same
        // relative place in each.
        doc.tabla(
            titulo = "Arboles apeados",
            encabezados = listOf(
                "Arbol", "Especie", "DAP (cm)", "Altura total (m)",
                "Tocon (m)", "Rodajas", "Volumen medido (m3)", "d6 (cm)",
            ),
            filas = estudio.arboles.sortedBy { it.dapCm }.map { a ->
                val vol = StemSectionEngine.volumenPorSecciones(a, estudio.datos.conCorteza)
                // The form quotient at 6 m times DAP gives d6 in cm: a quotient of 0.8 with a DAP
                // of 35 cm prints 28.0; null prints "no llega a 6 m".
                val k6 = StemSectionEngine.cocienteDeForma(a, 6.0, estudio.datos.conCorteza)
                // The sections column counts only sections that match the study bark setting,
                // while the next table lists every section of either kind.
                listOf(
                    a.id,
                    nombreDeEspecie(a.especie),
                    num(a.dapCm, 1),
                    num(a.alturaTotalM, 1),
                    num(a.alturaToconM, 2),
                    a.secciones.count { it.conCorteza == estudio.datos.conCorteza }.toString(),
                    vol?.let { num(it.volumenM3, 5) } ?: "sin rodajas suficientes",
                    k6?.let { num(it * a.dapCm, 1) } ?: "no llega a 6 m",
                )
            },
            nota = "El diametro a 6 m se interpola del propio seccionamiento; nunca se supone.",
            derechaDesde = setOf(2, 3, 4, 5, 6, 7),
        )

        // Sections are sorted by height within each tree; relative height is blank when total
        // height is not positive, and 3.9 m on a 26 m tree gives 0.1500.
        doc.tabla(
            titulo = "Rodajas medidas, arbol por arbol",
            encabezados = listOf("Arbol", "Altura (m)", "Diametro (cm)", "Altura relativa", "Medicion"),
            filas = estudio.arboles.sortedBy { it.dapCm }.flatMap { a ->
                a.secciones.sortedBy { it.alturaM }.map { s ->
                    listOf(
                        a.id,
                        num(s.alturaM, 2),
                        num(s.diametroCm, 1),
                        if (a.alturaTotalM > 0) num(s.alturaM / a.alturaTotalM, 4) else "",
                        if (s.conCorteza) "Con corteza" else "Sin corteza",
                    )
                }
            },
            nota = "La altura relativa es h/H y es la variable con la que trabaja la curva.",
            derechaDesde = setOf(1, 2, 3),
        )
    }

    // ---- Procedimiento --------------------------------------------------------------

    private fun procedimiento(doc: PdfApa) {
        doc.nivel1("Como se calculo, paso a paso")
        doc.parrafo(
            "Una ecuacion solo vale si quien la recibe puede rehacerla. Aqui esta todo lo " +
                "que se hizo con las mediciones, con las formulas.",
        )
        // Each procedure step adds a level-two heading, its text paragraphs, its bold formula
        // lines and a half space.
        PROCEDIMIENTO_ECUACION.forEach { paso ->
            doc.nivel2(paso.titulo)
            // The text is split at blank lines into paragraphs; empty pieces are dropped and each
            // piece is trimmed, so "A\n\n\n\nB" yields just A and B.
            paso.texto.split("\n\n").filter { it.isNotBlank() }.forEach { doc.parrafo(it.trim()) }
            paso.formulas.forEach { doc.linea(it, negrita = true) }
            doc.espacio(0.5)
        }
    }

    // ---- Utilidades -----------------------------------------------------------------

    internal fun nombreDeEspecie(codigo: String): String =
        if (codigo.isBlank()) "sin especie"
        else CommercialSpeciesCatalog.detailOf(codigo)?.scientificName ?: codigo

    /**
     * An empty list gives an empty cell; [32.4, 18.06, 41.0] at 1 decimal gives "18.1 a 41.0".
     */
    private fun rango(valores: List<Double>, decimales: Int): String {
        if (valores.isEmpty()) return ""
        return "${num(valores.min(), decimales)} a ${num(valores.max(), decimales)}"
    }

    /**
     * Altura que se escribe junto a cada DAP en la tabla del perfil aplicado: una recta
     * altura-DAP ajustada por minimos cuadrados a los arboles con dato. Con menos de dos
     * arboles, o sin variacion de DAP entre ellos, la altura media para todo el rango; sin
     * ningun arbol, 60 m.
     */
    private fun rectaDeAlturas(estudio: EstudioAhusamiento): (Double) -> Double {
        // Trees with DAP of zero or less, or height up to 1.3 m, are left out of the fit.
        val conDato = estudio.arboles.filter { it.dapCm > 0 && it.alturaTotalM > 1.3 }
        if (conDato.isEmpty()) return { _ -> 60.0 }
        val hMedia = conDato.map { it.alturaTotalM }.average()
        if (conDato.size < 2) return { _ -> hMedia }
        val dapMedio = conDato.map { it.dapCm }.average()
        // Ordinary least squares: with trees (20 cm, 18 m), (30, 22) and (40, 26), the means are
        // 30 and 22, sxx = 200 and sxy = 80, so the slope is 0.4 and the intercept is 10.
        val sxx = conDato.sumOf { (it.dapCm - dapMedio) * (it.dapCm - dapMedio) }
        if (sxx <= 0) return { _ -> hMedia }
        val sxy = conDato.sumOf { (it.dapCm - dapMedio) * (it.alturaTotalM - hMedia) }
        val pendiente = sxy / sxx
        val corte = hMedia - pendiente * dapMedio
        // Continuing that example, a DAP of 35 cm gives 10 + 0.4 × 35 = 24 m.
        return { dap -> corte + pendiente * dap }
    }

    /** Numero con punto decimal y los decimales pedidos; vacio si no es finito. */
    private fun num(v: Double, decimales: Int): String =
        if (v.isFinite()) String.format(NUM, "%.${decimales}f", v) else ""
}
