/*
 * Builds the PDF report of a taper study on a PdfApa document and saves it to a file. It computes
 * the study results once through InventariosAhusamiento.calcular, then writes the sections in a
 * fixed order: a warning about example trees, the summary, the method, the results (volume
 * equation, stem curve and applied profile), the raw measurements and the step-by-step procedure.
 * The summary, method and results sections all read the same Resultado, so they quote the same
 * figures. The measurements section instead recomputes each tree's volume and diameter at 6 m
 * directly through StemSectionEngine. Numbers are printed with a decimal point, and non-finite
 * values are printed as empty cells.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.automatizacion.motivoEnPalabras
import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.talbetec.calc.AhusamientoDeEjemplo
import com.talbetec.calc.ArbolSeccionado
import com.talbetec.calc.PROCEDIMIENTO_ECUACION
import com.talbetec.calc.StemSectionEngine
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.informes.PdfApa
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Genera el informe del estudio de ahusamiento en PDF: resumen, método, resultados (ecuación de
 * volumen, curva del fuste y perfil aplicado), mediciones y el procedimiento de cálculo paso a
 * paso.
 */
object InformeAhusamientoPdf {

    /**
     * Fixed US locale so decimals always print with a point, whatever the machine's default
     * locale; it is used only by num.
     */
    private val NUM = Locale.US
    /**
     * Sorts ids by length first and then alphabetically, so "2" comes before "10" and "EJ-1":
     * lengths 1, 2 and 4 give the order 2, 10, EJ-1.
     */
    private val ORDEN_NATURAL = compareBy<ArbolSeccionado>({ it.id.length }, { it.id })

    /**
     * The order of calls sets the order of sections in the PDF, and guardar must come last. A
     * failure to load the catalog is swallowed, but exceptions from calcular or guardar reach the
     * caller.
     */
    fun generar(destino: File, estudio: EstudioAhusamiento) {
        // Si el catálogo no carga, las especies se nombran por su código.
        runCatching { Anfitrion.cargarCatalogoDeEspecies() }

        // Computed once and passed to the summary, method and results sections, so the figures in
        // each agree.
        val resultado = InventariosAhusamiento.calcular(estudio)
        val titulo = "Ahusamiento del fuste: ${InventariosAhusamiento.nombreDe(estudio)}"
        // The Spanish locale gives Spanish month names; the pattern prints the day number, then
        // "de", the month name, "de" and the four-digit year.
        val fecha = LocalDate.now().format(DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale("es")))
        val doc = PdfApa(titulo, fecha = fecha)

        doc.portada(
            "Árboles apeados y medidos por secciones, y la ecuación de volumen que sale de ellos",
        )

        // Runs before any section with figures, so the warning about demonstration trees comes
        // ahead of every number.
        aviso(doc, estudio)
        resumen(doc, estudio, resultado)
        metodo(doc, estudio, resultado)
        resultados(doc, estudio, resultado)
        mediciones(doc, estudio)
        procedimiento(doc)

        doc.guardar(destino)
    }

    // ── Advertencia ──────────────────────────────────────────────────────────────────────────

    /**
     * Solo cuando hay árboles de ejemplo. Se señala antes que ninguna cifra para que nadie tome
     * una ecuación de volumen por buena sin saber que algunos árboles no se midieron en campo.
     */
    private fun aviso(doc: PdfApa, estudio: EstudioAhusamiento) {
        // The check through AhusamientoDeEjemplo decides whether the section appears at all. The
        // count on the next line counts ids with the "EJ-" prefix, which is the prefix the
        // paragraph names.
        if (!AhusamientoDeEjemplo.hayEjemplo(estudio.arboles)) return
        val ejemplo = estudio.arboles.count { it.id.startsWith("EJ-") }

        doc.nivel1("Advertencia")
        doc.linea("Este documento no describe un trabajo de campo completo.", negrita = true)
        doc.parrafo(
            "El estudio incluye ${Redaccion.cuenta(ejemplo, "árbol", "árboles")} de demostración, " +
                "identificados con el prefijo EJ-, que no se midieron " +
                "en campo. Todas las cifras que siguen los incluyen; antes de emitir este informe " +
                "deben eliminarse.",
        )
        doc.espacio()
    }

    // ── 1. Resumen ───────────────────────────────────────────────────────────────────────────

    private fun resumen(doc: PdfApa, estudio: EstudioAhusamiento, r: InventariosAhusamiento.Resultado) {
        // Study settings: bark flag, section count, stump height, log length and minimum top
        // diameter.
        val d = estudio.datos
        doc.nivel1("Resumen")

        // Chooses between the with-bark and without-bark wording, which must match the sections
        // the results were computed from.
        val corteza = if (d.conCorteza) "con corteza" else "sin corteza"
        doc.parrafo(
            "Se apearon ${Redaccion.cuenta(estudio.arboles.size, "árbol", "árboles")} y se midieron " +
                "${Redaccion.cuenta(d.nSecciones, "rodaja", "rodajas", femenino = true)} " +
                "$corteza. El volumen de cada árbol se obtuvo por seccionamiento, sin intervención de " +
                "ninguna ecuación, y con esos volúmenes se ajustó la ecuación de volumen que se " +
                "entrega. El producto del estudio no es la curva del fuste, que es un paso intermedio, " +
                "sino esa ecuación, con la que se cubica el resto del rodal sin apear más árboles.",
        )

        // La nota por defecto de los estudios recibidos del teléfono no describe la población.
        val nota = estudio.nota.trim()
        // The note is trimmed and compared ignoring case, so the default text received from the
        // phone never shows up as a population description.
        if (nota.isNotBlank() && !nota.equals("Recibido del teléfono", ignoreCase = true)) {
            // Any final period is dropped before one is appended, so "Pinar joven." prints as
            // "Pinar joven." and not with two periods.
            doc.parrafo("Población descrita: ${nota.removeSuffix(".")}.")
        }

        // Blank species codes are dropped before counting, so one named species plus unlabelled
        // trees does not trigger the mixed-species warning.
        val especies = estudio.arboles.map { it.especie }.filter { it.isNotBlank() }.distinct()
        if (especies.size > 1) {
            doc.linea(
                "Atención: el estudio mezcla ${Redaccion.cuenta(especies.size, "especie", "especies", femenino = true)}.",
                negrita = true,
            )
            doc.parrafo(
                "Una curva de ahusamiento describe la forma del fuste de una sola población; ajustada " +
                    "sobre varias especies, describe una forma que no corresponde a ninguna. " +
                    "Especies presentes: ${especies.joinToString(", ") { nombreDeEspecie(it) }}.",
            )
        }

        // Both values can be null. Their rows are built with let, so listOfNotNull removes them
        // from the table when no equation or no curve exists.
        val mejor = r.mejorEcuacion
        val curva = r.curva
        doc.tabla(
            titulo = "Cifras principales del estudio",
            columnas = listOf("Concepto", "Valor"),
            filas = listOfNotNull(
                listOf("Árboles apeados", Redaccion.entero(estudio.arboles.size)),
                listOf("Rodajas medidas", Redaccion.entero(d.nSecciones)),
                listOf("Volumen medido total (m³)", num(r.volumenMedidoTotal, 4)),
                listOf("DAP mínimo y máximo (cm)", rango(estudio.arboles.map { it.dapCm }, 1)),
                listOf("Altura mínima y máxima (m)", rango(estudio.arboles.map { it.alturaTotalM }, 1)),
                mejor?.let { listOf("Ecuación elegida", it.forma.etiqueta) },
                mejor?.let {
                    // Prefers rmseAplicable, the error of the expression applied with DAP and
                    // height only, and falls back to rmse when that value is infinite or NaN.
                    listOf(
                        "Error de la ecuación en validación cruzada (m³)",
                        num(it.rmseAplicable.takeIf { v -> !v.isInfinite() && !v.isNaN() } ?: it.rmse, 5),
                    )
                },
                curva?.let {
                    // An infinite or NaN validation error prints "sin validar" instead of a
                    // number.
                    listOf(
                        "Error de la curva en validación cruzada (cm)",
                        it.rmseValidacionCm.takeIf { v -> !v.isInfinite() && !v.isNaN() }?.let { v -> num(v, 3) }
                            ?: "sin validar",
                    )
                },
                listOf("Rodajas señaladas para revisión", Redaccion.entero(r.nSospechas)),
            ),
            nota = "El volumen medido es la suma de los tramos entre rodajas por la fórmula de " +
                "Smalian, con un cono en la punta; no interviene ninguna ecuación de volumen.",
            alineacionDerecha = setOf(1),
        )
    }

    // ── 2. Método ────────────────────────────────────────────────────────────────────────────

    private fun metodo(doc: PdfApa, estudio: EstudioAhusamiento, r: InventariosAhusamiento.Resultado) {
        val d = estudio.datos
        doc.nivel1("Método")

        doc.nivel2("Volumen medido de cada árbol")
        // The stump height printed here comes from the study settings, not from each tree.
        doc.parrafo(
            "El fuste se trata como una sucesión de trozas. Cada tramo entre dos rodajas se cubica " +
                "con la fórmula de Smalian; el tramo del tocón, con el diámetro de la primera rodaja; " +
                "y la punta, desde la última rodaja hasta la altura total, como un cono. El volumen se " +
                "cuenta desde el tocón (${num(d.alturaToconM, 2)} m), para que sea comparable con las " +
                "ecuaciones publicadas:",
        )
        // These formulas are printed text only; the measured volumes come from StemSectionEngine.
        // For example, d = 30 cm gives g = 0.7854 × 0.09 ≈ 0.0707 m². A 2 m section between that
        // disc and one of 25 cm (g ≈ 0.0491 m²) then gives v = 2 × (0.0707 + 0.0491)/2 ≈ 0.120 m³.
        doc.formula("g = π/4 × (d/100)^2")
        doc.formula("v = L × (g1 + g2)/2")
        doc.formula("v_p = g_n × (H - h_n)/3")
        doc.parrafo("donde:", conSangria = false)
        doc.definicion("g", "área de la sección (m²), con el diámetro d en cm")
        doc.definicion("L", "longitud del tramo entre dos rodajas (m)")
        doc.definicion("g1, g2", "áreas de las secciones extremas del tramo (m²)")
        doc.definicion("v_p", "volumen de la punta, cubicada como un cono (m³)")
        doc.definicion("g_n, h_n", "área y altura de la última rodaja")
        doc.definicion("H", "altura total del árbol (m)")
        doc.espacio(0.5)

        doc.nivel2("Curva de ahusamiento")
        doc.parrafo(
            "Se ajusta el polinomio segmentado de Max y Burkhart (1976), que describe las tres formas " +
                "del fuste: el ensanchamiento de la base, el tramo comercial y la punta:",
        )
        // The model is only described here; its fitted coefficients and join points are printed in
        // the curve section.
        doc.formula("(d/D)^2 = b1(x - 1) + b2(x^2 - 1) + b3(a1 - x)^2 I1 + b4(a2 - x)^2 I2")
        doc.parrafo("donde:", conSangria = false)
        doc.definicion("x = h/H", "altura relativa de la sección")
        doc.definicion("d, D", "diámetro de la sección y diámetro normal (DAP), en cm")
        doc.definicion("a1, a2", "puntos de unión superior e inferior de los segmentos")
        doc.definicion("I1, I2", "valen 1 cuando x no supera a1 (o a2, respectivamente) y 0 en caso contrario")
        doc.definicion("b1, b2, b3, b4", "coeficientes del ajuste")
        doc.espacio(0.5)

        doc.parrafo(
            "Los puntos de unión no se eligen por el ajuste sobre los propios datos, sino por el error " +
                "de predicción en árboles completos excluidos del ajuste. Se excluye el árbol completo " +
                "y no la rodaja aislada, porque las rodajas de un mismo fuste no son observaciones " +
                "independientes: excluir una mientras las demás permanecen en el ajuste no constituye " +
                "una validación.",
        )

        doc.nivel2("Ecuación de volumen")
        // The count of seven forms and the minimum of 20 trees are written into the text as
        // literals; neither is read from r.
        doc.parrafo(
            "Se prueban siete formas funcionales contra el volumen medido de cada árbol y se elige la " +
                "de menor error en validación cruzada dejando un árbol fuera cada vez. No se elige por " +
                "el ajuste sobre los propios datos, que siempre mejora al añadir parámetros y " +
                "favorecería la forma más compleja. Se requieren al menos 20 " +
                "árboles con volumen medido para disponer de una validación.",
        )
        doc.parrafo(
            "Tres de las formas emplean el diámetro del fuste a 6 m como tercera variable. El diámetro " +
                "normal y la altura no describen la forma del fuste (dos árboles con el mismo DAP y la " +
                "misma altura pueden ahusarse de manera muy distinta), y esa diferencia afecta al " +
                "volumen; es el principio con el que Laasasenaho (1982) construyó las funciones de " +
                "volumen de Finlandia. El diámetro a 6 m se interpola del propio seccionamiento y " +
                "nunca se supone: los árboles cuyo fuste no alcanza esa altura no participan en esas formas.",
        )

        doc.nivel2("Aprovechamiento")
        doc.parrafo(
            "Los surtidos se calculan con trozas de ${num(d.largoTrozaM, 2)} m y un diámetro mínimo " +
                "en punta de ${num(d.diametroMinimoCm, 1)} cm. Estos parámetros no modifican el " +
                "volumen medido de ningún árbol, solo el reparto en trozas y el volumen comercial " +
                "derivado de la curva.",
        )

        // The flagged-discs subsection is only written when there is at least one flag, so it
        // appears inside the Method section.
        if (r.nSospechas > 0) revision(doc, estudio, r)
    }

    // ── 2.1 Rodajas para revisar ─────────────────────────────────────────────────────────────

    private fun revision(doc: PdfApa, estudio: EstudioAhusamiento, r: InventariosAhusamiento.Resultado) {
        doc.nivel2("Rodajas señaladas para revisión")
        doc.parrafo(
            "Se señalan las rodajas que contradicen la geometría del fuste, sin corregir ninguna: un " +
                "fuste puede presentar una horqueta, un tumor o un abultamiento real, y eso solo puede " +
                "confirmarlo quien midió el árbol. Las cifras del informe incluyen estas rodajas.",
        )

        val encabezado = listOf("Árbol", "Altura (m)", "Diámetro (cm)", "Esperado (cm)", "Motivo")
        // Rows follow the study's tree order, not ORDEN_NATURAL. Flags are looked up by tree id,
        // so a tree with no entry adds no rows, and a flag without an expected diameter leaves
        // that cell empty.
        val filas = estudio.arboles.flatMap { arbol ->
            r.sospechas[arbol.id].orEmpty().map { s ->
                listOf(
                    arbol.id,
                    num(s.alturaM, 2),
                    num(s.diametroCm, 1),
                    s.esperadoCm?.let { num(it, 1) } ?: "",
                    motivoEnPalabras(s.motivo),
                )
            }
        }
        // Column indices are zero-based; 1 to 3 are the numeric columns height, diameter and
        // expected diameter.
        doc.tabla(
            titulo = "Rodajas que deben revisarse",
            columnas = encabezado,
            filas = filas,
            nota = "Señaladas con el mismo criterio de revisión que aplica la aplicación de campo.",
            alineacionDerecha = setOf(1, 2, 3),
        )
    }

    // ── 3. Resultados ────────────────────────────────────────────────────────────────────────

    private fun resultados(doc: PdfApa, estudio: EstudioAhusamiento, r: InventariosAhusamiento.Resultado) {
        // The subsections are written in this order: equation, curve, applied profile.
        doc.nivel1("Resultados")
        ecuacion(doc, estudio, r)
        curva(doc, estudio, r)
        perfilAplicado(doc, estudio, r)
    }

    // ── 3.1 Ecuación elegida ────────────────────────────────────────────────────────────────

    private fun ecuacion(doc: PdfApa, estudio: EstudioAhusamiento, r: InventariosAhusamiento.Resultado) {
        doc.nivel2("Ecuación de volumen")

        val mejor = r.mejorEcuacion
        // With no equation, the report states how many more trees with measured volume are needed
        // and returns, skipping the comparison table, the class table and the validity domain.
        if (mejor == null) {
            val faltan = InventariosAhusamiento.faltanArbolesParaEcuacion(estudio)
            doc.parrafo(
                "No hay ecuación todavía: faltan $faltan árboles con volumen medido para poder ajustar " +
                    "y validar.",
            )
            return
        }

        // The label's first letter is lowercased so that it reads inside the sentence.
        doc.parrafo(
            "La forma elegida es la del ${mejor.forma.etiqueta.replaceFirstChar { it.lowercase() }}. " +
                "Con D en centímetros, H en metros y V en metros cúbicos, la expresión que se aplica " +
                "en el inventario, que solo requiere el diámetro y la altura, es:",
        )
        doc.formula("V = ${mejor.expresionAplicable}")

        // modeloD6 is non-null only when the chosen form used the diameter at 6 m. The full fitted
        // expression is then printed, followed by the model that predicts d6 from DAP and height.
        mejor.modeloD6?.let { modeloD6 ->
            doc.parrafo(
                "La ecuación se ajustó con el diámetro a 6 m (d6) como tercera variable; su forma " +
                    "completa es:",
            )
            doc.formula("V = ${mejor.expresionFinal}")
            doc.parrafo(
                "Como en el inventario no se mide d6, se sustituyó por su predicción a partir del DAP " +
                    "y la altura, ajustada con estos mismos árboles:",
            )
            doc.formula(modeloD6)
            doc.parrafo("El error que se declara a continuación ya incluye esta sustitución.")
        }

        // El factor de corrección es parte de la ecuación, no un detalle: se escribe.
        mejor.factorLogAplicado?.let { factor ->
            doc.parrafo(
                "La forma se ajustó sobre el logaritmo del volumen; al deshacer la transformación se " +
                    "aplicó el factor de corrección ${num(factor, 5)}, sin el cual la media de los " +
                    "logaritmos subestima el volumen de forma sistemática.",
            )
        } ?: run { mejor.nota?.let { doc.parrafo(it) } }

        // The rows keep the order of r.ecuaciones, and the title's claim about error order relies
        // on that. The error column shows each form's rmse, not rmseAplicable.
        val encabezado = listOf("Forma", "Expresión", "Error (m³)", "EAM (m³)", "Sesgo (%)", "R²", "Árboles")
        val filas = r.ecuaciones.map { e ->
            listOf(
                e.forma.etiqueta,
                e.forma.expresion,
                num(e.rmse, 5),
                num(e.mae, 5),
                num(e.sesgoPct, 2),
                num(e.r2, 4),
                Redaccion.entero(e.n),
            )
        }
        doc.tabla(
            titulo = "Formas de ecuación probadas, ordenadas por su error de predicción",
            columnas = encabezado,
            filas = filas,
            nota = "Error: raíz del error cuadrático medio en validación cruzada dejando un árbol " +
                "fuera (se excluye un árbol, se ajusta con los demás y se predice el excluido). EAM: " +
                "error absoluto medio. Ninguna forma se descartó de antemano.",
            alineacionDerecha = setOf(2, 3, 4, 5, 6),
        )

        /* Un error global uniforme no es lo mismo que uno concentrado en los diámetros mayores,
           que son los que llevan el volumen del rodal. */
        if (mejor.sesgoPorClase.isNotEmpty()) {
            val encClases = listOf("Clase (cm)", "Árboles", "Sesgo medio (m³)")
            // Each entry destructures into class, tree count and mean bias. The label assumes 10
            // cm classes, so class 20 prints as "20 a < 30".
            val filasClases = mejor.sesgoPorClase.map { (clase, n, sesgo) ->
                listOf("$clase a < ${clase + 10}", Redaccion.entero(n), num(sesgo, 5))
            }
            doc.tabla(
                titulo = "Sesgo de la ecuación elegida por clase diamétrica",
                columnas = encClases,
                filas = filasClases,
                nota = "Un error global pequeño puede ocultar subestimaciones en los árboles grandes y " +
                    "sobrestimaciones en los pequeños; como los árboles grandes concentran el volumen del " +
                    "rodal, sus clases son las determinantes.",
                alineacionDerecha = setOf(1, 2),
            )
        }

        // La ecuación está acotada por los árboles con los que se ajustó: fuera de ese rango,
        // extrapola. Es una limitación real de cualquier ecuación de volumen y no se esconde.
        val dapMin = estudio.arboles.minOfOrNull { it.dapCm }
        // The range covers every tree in the study. These values are null only when there are no
        // trees, and then the domain paragraph is omitted.
        val dapMax = estudio.arboles.maxOfOrNull { it.dapCm }
        val hMin = estudio.arboles.minOfOrNull { it.alturaTotalM }
        val hMax = estudio.arboles.maxOfOrNull { it.alturaTotalM }
        if (dapMin != null && dapMax != null && hMin != null && hMax != null) {
            doc.linea("Dominio de validez", negrita = true)
            doc.parrafo(
                "La ecuación se ajustó con árboles de ${num(dapMin, 1)} a ${num(dapMax, 1)} cm de DAP y " +
                    "de ${num(hMin, 1)} a ${num(hMax, 1)} m de altura. Fuera de ese rango extrapola, y una " +
                    "ecuación de volumen extrapolada puede producir errores importantes sin ninguna " +
                    "señal.",
                conSangria = false,
            )
        }
    }

    // ── 3.2 Curva de ahusamiento ────────────────────────────────────────────────────────────

    private fun curva(doc: PdfApa, estudio: EstudioAhusamiento, r: InventariosAhusamiento.Resultado) {
        doc.nivel2("Curva del fuste")

        val c = r.curva
        // With no curve, the report states how many discs with the study's bark type are missing
        // against the minimum of 60 and returns. The 60 is written into the text as a literal.
        if (c == null) {
            val faltan = estudio.datos.faltanSecciones()
            val esp = if (estudio.datos.conCorteza) "con" else "sin"
            doc.parrafo(
                "No se ajustó la curva: faltan ${Redaccion.cuenta(faltan, "rodaja", "rodajas", femenino = true)} $esp corteza; el mínimo es de 60.",
            )
            return
        }

        val encabezado = listOf("Coeficiente", "Valor")
        // Coefficients are printed with 8 decimals and the join points with 4, so a reader can
        // reproduce the curve from the table.
        val filas = listOf(
            listOf("b1", num(c.b1, 8)),
            listOf("b2", num(c.b2, 8)),
            listOf("b3", num(c.b3, 8)),
            listOf("b4", num(c.b4, 8)),
            listOf("a1 (unión superior)", num(c.a1, 4)),
            listOf("a2 (unión inferior)", num(c.a2, 4)),
            listOf("Árboles usados", Redaccion.entero(c.nArboles)),
            listOf("Rodajas usadas", Redaccion.entero(c.nSecciones)),
        )
        doc.tabla(
            titulo = "Coeficientes de la curva ajustada",
            columnas = encabezado,
            filas = filas,
            nota = "Polinomio segmentado de Max y Burkhart (1976), con x = h/H.",
            alineacionDerecha = setOf(1),
        )

        // ── Calidad del ajuste, y las condiciones que la acotan ──
        doc.nivel3("Calidad del ajuste")

        /* El error que se declara es el de predicción, no el de ajuste. Reportar el ajuste sobre
           los propios datos sería declarar un error que mide la flexibilidad de la curva y no su
           precisión. */
        doc.parrafo(
            "El error de predicción en árboles excluidos del ajuste es de " +
                "${c.rmseValidacionCm.takeIf { !it.isInfinite() && !it.isNaN() }?.let { "${num(it, 3)} cm" } ?: "no calculable"}. " +
                "El error dentro de la muestra es de ${num(c.rmseDiametroCm, 3)} cm; este último " +
                "siempre resulta menor, porque esos árboles intervinieron en el ajuste, y por ello no " +
                "es el que se declara.",
        )

        // El modelo no está obligado a pasar por el DAP; se avisa cuando se aparta más de 0.5 cm.
        c.desviacionEnDapCm.takeIf { !it.isInfinite() && !it.isNaN() }?.let { d ->
            if (kotlin.math.abs(d) > 0.5) {
                // Written only when the finite deviation exceeds 0.5 cm in absolute value: −0.7
                // prints this paragraph, and 0.4 prints nothing.
                doc.parrafo(
                    "A 1.30 m, la curva difiere en ${num(c.desviacionEnDapCm, 2)} cm del DAP medido " +
                        "con forcípula. El modelo no está obligado a pasar por el DAP, lo que es una " +
                        "propiedad suya y no un error, pero el volumen comercial hereda esa diferencia.",
                )
            }
        }

        // A curve whose diameter increases with height somewhere gets a bold warning, because
        // commercial height and volume are read from that profile.
        if (!c.perfilMonotono) {
            doc.linea(
                "El perfil ajustado no es decreciente en todo el fuste: en algún tramo el diámetro " +
                    "aumenta con la altura.",
                negrita = true,
            )
        }

        // Each warning produced by the curve fit is printed as its own paragraph, exactly as
        // given.
        for (aviso in c.avisos) doc.parrafo(aviso)

        /* ── Dónde falla ──────────────────────────────────────────────────────────────────
           El error global (el de arriba) mezcla cosas distintas: puede ser uniforme a lo largo del
           fuste o concentrarse en la punta, y el volumen comercial responde de manera muy distinta
           a esos dos casos. Ver SesgoTramo. */
        if (c.sesgoPorTramo.isNotEmpty()) {
            val encTramos = listOf("Desde (h/H)", "Hasta (h/H)", "Rodajas", "Sesgo (cm)", "Error (cm)")
            // One row per stem segment: relative bounds, number of discs, mean bias and error, all
            // in cm except the bounds.
            val filasTramos = c.sesgoPorTramo.map { t ->
                listOf(num(t.desdeRelativa, 2), num(t.hastaRelativa, 2), Redaccion.entero(t.nSecciones),
                       num(t.sesgoCm, 3), num(t.rmseCm, 3))
            }
            doc.tabla(
                titulo = "Dónde falla la curva a lo largo del fuste",
                columnas = encTramos,
                filas = filasTramos,
                nota = "Un mismo error global puede corresponder a un ajuste uniforme o a uno preciso " +
                    "en la base y deficiente en la punta; este último afecta al volumen comercial, y el " +
                    "error global no lo distingue.",
                alineacionDerecha = setOf(0, 1, 2, 3, 4),
            )
        }
    }

    // ── 3.3 Perfil aplicado ──────────────────────────────────────────────────────────────────

    /**
     * El rango de diámetros sale de los árboles del estudio, para no extrapolar fuera de él.
     */
    private fun perfilAplicado(doc: PdfApa, estudio: EstudioAhusamiento, r: InventariosAhusamiento.Resultado) {
        // With no curve or no trees the whole subsection is skipped, heading included.
        val c = r.curva ?: return
        val d = estudio.datos
        val dapMin = estudio.arboles.minOfOrNull { it.dapCm } ?: return
        val dapMax = estudio.arboles.maxOfOrNull { it.dapCm } ?: return
        // Heights for the table rows come from a line fitted on the felled trees, because a row
        // stands for a DAP and not for a measured tree.
        val alturaPorDap = rectaDeAlturas(estudio)

        // Se cubre el rango observado y nada más: no tiene sentido reportar el volumen de un árbol
        // de 120 cm si el seccionamiento no midió árboles de ese tamaño.
        val diametros = if (dapMax - dapMin < 0.5) listOf(dapMin)
        else (0..9).map { dapMin + it * (dapMax - dapMin) / 9.0 }

        doc.nivel2("Perfil aplicado")

        val encabezado = listOf(
            "DAP (cm)", "Altura (m)", "Altura comercial (m)",
            "Volumen del fuste (m³)", "Volumen comercial (m³)", "Aprovechamiento (%)",
            "Trozas",
        )
        // Diameters are ten evenly spaced values from the smallest to the largest DAP: 12 to 39 cm
        // gives 12, 15, 18 and so on up to 39. When the spread is under 0.5 cm there is a single
        // row at the minimum.
        val filas = diametros.map { dap ->
            val altura = alturaPorDap(dap)
            // Commercial height, both volumes and the logs all use the same DAP, the height from
            // the line, the minimum top diameter and, for volumes and logs, the stump height from
            // the settings.
            val comercial = c.alturaComercialM(dap, altura, d.diametroMinimoCm)
            val volTotal = c.volumenTotalM3(dap, altura, d.alturaToconM)
            val volComercial = c.volumenHastaLimiteM3(dap, altura, d.diametroMinimoCm, d.alturaToconM)
            // The share of usable volume is a percentage, such as 0.42 / 0.50 × 100 = 84.0. A
            // total volume of zero or less leaves the cell empty instead of dividing by it.
            val aprovechamiento = if (volTotal > 0) volComercial / volTotal * 100.0 else null
            // Only the number of assortments is reported, not their dimensions.
            val trozas = c.surtidos(dap, altura, d.largoTrozaM, d.diametroMinimoCm, d.alturaToconM).size
            listOf(
                num(dap, 1), num(altura, 2), num(comercial, 2),
                num(volTotal, 5), num(volComercial, 5),
                aprovechamiento?.let { num(it, 1) } ?: "",
                trozas.toString(),
            )
        }
        doc.tabla(
            titulo = "Volumen y aprovechamiento por tamaño de árbol",
            columnas = encabezado,
            filas = filas,
            nota = "El rango de diámetros corresponde a los árboles del estudio, para no extrapolar " +
                "fuera de él. La altura de cada fila procede de una recta ajustada a los árboles " +
                "apeados. Volumen comercial: hasta el diámetro mínimo en punta " +
                "(${num(d.diametroMinimoCm, 1)} cm), con trozas de ${num(d.largoTrozaM, 2)} m.",
            alineacionDerecha = setOf(0, 1, 2, 3, 4, 5, 6),
        )
    }

    // ── 4. Mediciones ────────────────────────────────────────────────────────────────────────

    private fun mediciones(doc: PdfApa, estudio: EstudioAhusamiento) {
        // A study without trees gets no Measurements section.
        if (estudio.arboles.isEmpty()) return
        doc.nivel1("Mediciones")
        doc.parrafo(
            "Las mediciones constituyen el dato irrepetible del estudio, porque cada árbol se apeó " +
                "para medirlo. Con estas tablas y el procedimiento del apartado siguiente, el ajuste " +
                "puede reproducirse completo.",
        )

        // ── Árboles ──
        val encabezado = listOf(
            "Árbol", "Especie", "DAP (cm)", "Altura total (m)", "Tocón (m)", "Rodajas",
            "Volumen medido (m³)", "d6 (cm)",
        )
        // Trees are listed in ORDEN_NATURAL order, the same order used by the disc table below.
        val filas = estudio.arboles
            .sortedWith(ORDEN_NATURAL)
            .map { a ->
                val volumen = StemSectionEngine.volumenPorSecciones(a, estudio.datos.conCorteza)
                // cocienteDeForma returns a ratio to DAP; multiplying by DAP gives d6 in cm, so
                // 0.8 × 30 cm = 24.0 cm. A null ratio prints "no llega a 6 m", and a null volume
                // prints the text on insufficient discs.
                val d6 = StemSectionEngine.cocienteDeForma(a, 6.0, estudio.datos.conCorteza)
                // The disc count includes only discs with the study's bark type, which are the
                // ones used in the volume.
                listOf(
                    a.id,
                    nombreDeEspecie(a.especie),
                    num(a.dapCm, 1),
                    num(a.alturaTotalM, 1),
                    num(a.alturaToconM, 2),
                    Redaccion.entero(a.secciones.count { it.conCorteza == estudio.datos.conCorteza }),
                    volumen?.let { num(it.volumenM3, 5) } ?: "sin rodajas suficientes",
                    d6?.let { num(it * a.dapCm, 1) } ?: "no llega a 6 m",
                )
            }
        doc.tabla(
            titulo = "Árboles apeados",
            columnas = encabezado,
            filas = filas,
            nota = "El diámetro a 6 m se interpola del propio seccionamiento; nunca se supone.",
            alineacionDerecha = setOf(2, 3, 4, 5, 6, 7),
            cursiva = setOf(1),
        )

        // ── Rodajas ──
        // Es el dato del que sale todo lo anterior y, por eso mismo, el que permite repetir el
        // cálculo. Se entregan todas, con la altura también en forma relativa (h/H), que es la
        // variable con la que trabaja la curva.
        val encSecciones = listOf("Árbol", "Altura (m)", "Diámetro (cm)", "Altura relativa", "Medición")
        // Unlike the tree table, this table lists every disc whatever its bark type, labels each
        // one, and orders them by height within each tree. Relative height is height over total
        // height, so 3.9 / 13 prints as 0.3000. A total height of zero or less leaves that cell
        // empty.
        val filasSecciones = estudio.arboles
            .sortedWith(ORDEN_NATURAL)
            .flatMap { a ->
                a.secciones.sortedBy { it.alturaM }.map { s ->
                    listOf(
                        a.id, num(s.alturaM, 2), num(s.diametroCm, 1),
                        if (a.alturaTotalM > 0) num(s.alturaM / a.alturaTotalM, 4) else "",
                        if (s.conCorteza) "Con corteza" else "Sin corteza",
                    )
                }
            }
        doc.tabla(
            titulo = "Rodajas medidas, árbol por árbol",
            columnas = encSecciones,
            filas = filasSecciones,
            nota = "La altura relativa es h/H y es la variable con la que trabaja la curva.",
            alineacionDerecha = setOf(1, 2, 3),
        )
    }

    // ── 5. Procedimiento ─────────────────────────────────────────────────────────────────────

    private fun procedimiento(doc: PdfApa) {
        doc.nivel1("Cómo se calculó, paso a paso")
        doc.parrafo(
            "Una ecuación de volumen solo es verificable si quien la recibe puede reproducirla. Se " +
                "describe a continuación todo el tratamiento de las mediciones, con sus fórmulas.",
        )
        // Each procedure step becomes a level-2 heading. Its text is split on blank lines into
        // paragraphs, empty pieces are dropped, and the step's formulas follow.
        PROCEDIMIENTO_ECUACION.forEach { p ->
            doc.nivel2(p.titulo)
            for (parrafo in p.texto.split("\n\n")) {
                val limpio = parrafo.trim()
                if (limpio.isNotEmpty()) doc.parrafo(limpio)
            }
            escribirFormulas(doc, p.formulas)
            doc.espacio(0.5)
        }
    }

    /**
     * Escribe las fórmulas de un paso del método.
     *
     * Una línea con tres o más espacios separa la expresión de su significado y se escribe como
     * definición; si el significado empieza por "con " se escribe como una sola fórmula. Las
     * definiciones de un paso comparten una columna, fijada por el símbolo más ancho con un
     * margen. Las demás líneas se escriben como definición en palabras, como párrafo o como
     * fórmula.
     */
    private fun escribirFormulas(doc: PdfApa, formulas: List<String>) {
        // A step without formulas writes nothing, so no column width is computed for it.
        if (formulas.isEmpty()) return

        // The separator is a run of three or more whitespace characters between an expression and
        // its meaning.
        val separador = Regex("\\s{3,}")
        // True when the separator occurs anywhere in the line, since split with limit 2 then
        // always returns two parts.
        fun esFormula(f: String) = separador.split(f, limit = 2).size == 2
        // Un " = " seguido de al menos tres palabras y sin operadores es una definición en prosa.
        fun esDefinicionEnPalabras(f: String): Boolean {
            // A line containing the separator is never a word definition. For "n = número de
            // árboles medidos", the right side has "número", "árboles" and "medidos": three
            // all-letter words longer than two characters, so it counts; Char::isLetter accepts
            // accented letters. "V = b0 + b1 × D" has operators and does not count.
            val i = f.indexOf(" = ")
            if (i < 0 || separador.containsMatchIn(f)) return false
            val derecho = f.substring(i + 3)
            return derecho.split(' ').count { it.length > 2 && it.all(Char::isLetter) } >= 3 &&
                derecho.none { it in "*^+/·×" }
        }
        // Prose is a line with none of these mathematical symbols and at least four
        // space-separated tokens.
        fun esProsa(f: String) = f.none { it in "=Σ√²³^_·×ᵢ₀₁₂₃₄₅₆₇₈₉ᵀ⁻λσ" } && f.trim().split(' ').size >= 4

        // Todas las definiciones de un paso se alinean en una misma columna.
        val columna = formulas.mapNotNull { f ->
            val partes = separador.split(f, limit = 2)
            // The column collects the symbol side of every separator definition that is not a "con
            // " continuation and of every word definition. The widest symbol as measured by
            // anchoDeFormula gets a margin of 16, capped at 220: a width of 50 gives 66, and 230
            // gives 220. With no definitions the column is null.
            when {
                partes.size == 2 && !partes[1].trim().startsWith("con ") -> partes[0]
                esDefinicionEnPalabras(f) -> f.substringBefore(" = ")
                else -> null
            }
        }.maxOfOrNull { doc.anchoDeFormula(it) }?.let { (it + 16.0).coerceAtMost(220.0) }

        for (f in formulas) {
            // Branch order sets precedence: separator lines first, then word definitions, then
            // prose, and anything left over is printed as a formula.
            when {
                esFormula(f) -> {
                    val partes = separador.split(f, limit = 2)
                    // "con …" continúa la oración de la fórmula, no es una definición.
                    if (partes[1].trim().startsWith("con ")) {
                        // The continuation is joined with a comma into a single formula, so "V = g
                        // × L" and "con L en m" become "V = g × L, con L en m".
                        doc.formula(partes[0] + ", " + partes[1])
                    } else {
                        // The definition is placed at the column shared by all definitions of this
                        // step.
                        doc.definicion(partes[0], partes[1], columna)
                    }
                }
                esDefinicionEnPalabras(f) -> {
                    val i = f.indexOf(" = ")
                    doc.definicion(f.substring(0, i), f.substring(i + 3), columna)
                }
                esProsa(f) -> {
                    // The first letter is capitalised and a final period is added if missing, so
                    // "se suman los tramos" becomes "Se suman los tramos."
                    val p = f.trim().replaceFirstChar { it.uppercase() }
                    doc.parrafo(if (p.endsWith(".")) p else "$p.")
                }
                else -> doc.formula(f)
            }
        }
    }

    // ── Utilidades ───────────────────────────────────────────────────────────────────────────

    /**
     * Nombre científico de la especie según el catálogo; si no figura, el propio código.
     */
    internal fun nombreDeEspecie(codigo: String): String {
        // A blank code prints "sin especie" instead of an empty cell.
        if (codigo.isBlank()) return "sin especie"
        // Falls back to the code itself when detailOf has no entry for it.
        return CommercialSpeciesCatalog.detailOf(codigo)?.scientificName ?: codigo
    }

    private fun rango(valores: List<Double>, decimales: Int): String {
        // An empty list gives an empty cell; otherwise min and max are asserted non-null, which
        // holds after the empty check.
        if (valores.isEmpty()) return ""
        val min = valores.minOrNull()!!
        val max = valores.maxOrNull()!!
        return "${num(min, decimales)} a ${num(max, decimales)}"
    }

    /**
     * Altura estimada en función del DAP, ajustada por mínimos cuadrados sobre los árboles del
     * estudio. Solo sirve para mostrar el perfil aplicado: el volumen de un árbol concreto se
     * calcula siempre con su altura medida, nunca con esta recta.
     */
    private fun rectaDeAlturas(estudio: EstudioAhusamiento): (Double) -> Double {
        // Only trees with positive DAP and height above breast height (1.3 m) enter the fit.
        val pares = estudio.arboles.filter { it.dapCm > 0 && it.alturaTotalM > 1.3 }
        // The fallbacks are: no usable tree gives a constant 10 m, one tree gives its height, and
        // identical DAPs (sxx ≤ 0) give the mean height, which also avoids dividing by zero.
        if (pares.isEmpty()) return { 10.0 }
        val mediaH = pares.map { it.alturaTotalM }.average()
        if (pares.size < 2) return { mediaH }

        val mediaD = pares.map { it.dapCm }.average()
        val sxx = pares.sumOf { (it.dapCm - mediaD) * (it.dapCm - mediaD) }
        if (sxx <= 0) return { mediaH }
        val sxy = pares.sumOf { (it.dapCm - mediaD) * (it.alturaTotalM - mediaH) }
        // Ordinary least squares. Trees at (20 cm, 15 m) and (30 cm, 21 m) give means 25 and 18,
        // sxx = 50, sxy = 30, b1 = 0.6 and b0 = 3, so a DAP of 40 cm gives 27 m.
        val b1 = sxy / sxx
        val b0 = mediaH - b1 * mediaD
        // Predicted heights never fall below 1.3 m, even where the line would go lower for small
        // diameters.
        return { dap -> (b0 + b1 * dap).coerceAtLeast(1.3) }
    }

    private fun num(v: Double, decimales: Int): String {
        // Infinite and NaN values print as empty strings; finite values are rounded to the given
        // decimals with a point, so num(0.12345678, 5) gives "0.12346".
        if (v.isInfinite() || v.isNaN()) return ""
        return String.format(NUM, "%.${decimales}f", v)
    }
}
