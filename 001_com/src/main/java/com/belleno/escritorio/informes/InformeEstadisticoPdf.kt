/*
 * Builds an APA-style PDF report from a list of statistical sections. generar writes each section
 * in order into a single PdfApa document: its heading, description, formulas with their
 * interpretations, tables, and notes. It then scans the sections' text and tables to choose which
 * bibliographic references to append, and saves the file. celda formats each table cell, and
 * numerica decides which columns are right-aligned.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.modulos.estadistica.Laboratorio
import com.talbetec.informes.PdfApa

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Informe técnico en formato APA de los análisis estadísticos.
 * Cada sección se exporta con sus fórmulas, tablas de resultados y notas,
 * seguidas de las referencias bibliográficas que correspondan.
 */
object InformeEstadisticoPdf {

    fun generar(destino: File, tabla: String, secciones: List<Laboratorio.Seccion>) {
        // An empty list still yields a cover page with the fallback title and a saved document
        // with no sections.
        val titulo = secciones.firstOrNull()?.titulo ?: "Análisis estadístico"
        // The month name is written out in Spanish, and the day has no leading zero.
        val fecha = LocalDate.now().format(DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale("es")))
        val doc = PdfApa(titulo, fecha = fecha)
        doc.portada(if (tabla.isNotBlank()) "Datos: $tabla" else "")
        secciones.forEach { s ->
            doc.nivel1(s.titulo)
            if (s.descripcion.isNotBlank()) {
                // A period is added only when missing, so "Media" becomes "Media." and "Media."
                // stays unchanged.
                val p = if (s.descripcion.endsWith(".")) s.descripcion else "${s.descripcion}."
                doc.parrafo(p)
            }
            // The first component of each formula is ignored. The third is the interpretation,
            // which is also searched later for citation keywords.
            s.formulas.forEach { (_, eq, interpretacion) ->
                doc.formula(eq)
                if (interpretacion.isNotBlank()) doc.parrafo(interpretacion, false)
            }
            s.tablas.forEach { tb ->
                val filas = tb.filas.map { row -> row.mapIndexed { i, v -> celda(v, tb.decimales[i]) } }
                // Columnas alineadas a la derecha: todas sus celdas son numéricas y al menos una no es nula.
                val derechas = tb.columnas.indices
                    .filter { i -> tb.filas.all { numerica(it.getOrNull(i)) } && tb.filas.any { it.getOrNull(i) != null } }.toSet()
                doc.tabla(tb.titulo, tb.columnas, filas, alineacionDerecha = derechas)
            }
            s.notas.forEach { doc.parrafo(it) }
        }
        // Citas según los modelos/ajustes realmente presentes.
        val fuente = secciones.joinToString(" ") { s -> "${s.titulo} ${s.descripcion} ${s.formulas.joinToString(" ") { it.third }} ${s.notas.joinToString(" ")}" }
        val refs = mutableListOf<String>()
        if (fuente.contains("Cochran")) refs += "Cochran, W. G. (1977). Sampling techniques (3.ª ed.). John Wiley & Sons."
        if (fuente.contains("Bitterlich")) refs += "Bitterlich, W. (1948). Die Winkelzählprobe. Allgemeine Forst- und Holzwirtschaftliche Zeitung, 59(1/2), 4-5."
        // Any table row whose first cell starts with "Breusch" adds three references.
        if (secciones.any { s -> s.tablas.any { tb -> tb.filas.any { f -> f.firstOrNull()?.toString()?.startsWith("Breusch") == true } } }) {
            refs += "Breusch, T. S., & Pagan, A. R. (1979). A simple test for heteroscedasticity and random coefficient variation. Econometrica, 47(5), 1287-1294."
            refs += "Jarque, C. M., & Bera, A. K. (1980). Efficient tests for normality, homoscedasticity and serial independence of regression residuals. Economics Letters, 6(3), 255-259."
            refs += "Koenker, R. (1981). A note on studentizing a test for heteroscedasticity. Journal of Econometrics, 17(1), 107-112."
        }
        if (fuente.contains("Distancia de Cook") || fuente.contains("distancia de Cook")) {
            refs += "Cook, R. D. (1977). Detection of influential observation in linear regression. Technometrics, 19(1), 15-18."
        }
        if (fuente.contains("Self y Liang")) {
            refs += "Self, S. G., & Liang, K.-Y. (1987). Asymptotic properties of maximum likelihood estimators and likelihood ratio tests under nonstandard conditions. Journal of the American Statistical Association, 82(398), 605-610."
        }
        if (fuente.contains("Baskerville")) refs += "Baskerville, G. L. (1972). Use of logarithmic regression in the estimation of plant biomass. Canadian Journal of Forest Research, 2(1), 49-53."
        // REML is searched only in the descriptions, not in the rest of the source text.
        if (secciones.joinToString { it.descripcion }.contains("REML")) refs += "Pinheiro, J. C., & Bates, D. M. (2000). Mixed-effects models in S and S-PLUS. Springer."
        if (fuente.contains("Bailey y Dell")) refs += "Bailey, R. L., & Dell, T. R. (1973). Quantifying diameter distributions with the Weibull function. Forest Science, 19(2), 97-104."
        // Sorting orders the references alphabetically by first author.
        if (refs.isNotEmpty()) doc.referencias(refs.sorted())
        doc.guardar(destino)
    }

    private val NUM = Locale.US
    private fun numerica(v: Any?): Boolean {
        if (v == null) return true
        if (v is Number) return true
        if (v !is String) return false
        val s = v.toString()
        if (s == "—") return true
        // "< 0.001" becomes "0.001", and "1,234.5" becomes "1234.5", and both parse as numbers.
        return s.removePrefix("< ").replace(",", "").toDoubleOrNull() != null
    }
    /**
     * A Double 12345.678 with 2 decimals gives "12,345.68", and 3 decimals are used when none are
     * set. Other Number types are truncated through toLong, so a Float 2.9 prints as "2".
     */
    private fun celda(v: Any?, decimales: Int?): String = when (v) {
        null -> "—"
        is Double -> if (v.isInfinite() || v.isNaN()) "—"
            else String.format(NUM, "%,.${decimales ?: 3}f", v)
        is Number -> String.format(NUM, "%,d", v.toLong())
        else -> v.toString()
    }
}
