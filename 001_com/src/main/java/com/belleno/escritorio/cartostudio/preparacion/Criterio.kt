package com.belleno.escritorio.cartostudio.preparacion

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.simbologia.ConvencionesForestales

/**
 * Criterio fijo para leer lo que el forestal describe de un plan y convertirlo, frase a frase,
 * en una interpretación.
 */
object Criterio {
    /**
     * Several synonyms map to one field. The linked map keeps this order, with "registro
     * profesional" listed ahead of "registro".
     */
    private val CLAVES_DE_DATOS = linkedMapOf(
        "registro profesional" to "registro_profesional",
        "colegiatura" to "registro_profesional",
        "tipo de plan" to "tipo_de_plan",
        "hoja cartográfica" to "hoja_cartografica",
        "elaborado por" to "autor",
        "elaboro" to "autor",
        "autor" to "autor",
        "propietario" to "propietario",
        "propietaria" to "propietario",
        "dueno" to "propietario",
        "sitio" to "sitio",
        "predio" to "sitio",
        "finca" to "sitio",
        "municipio" to "municipio",
        "departamento" to "departamento",
        "provincia" to "departamento",
        "registro" to "registro",
        "inscripcion" to "registro",
        "titulo" to "titulo",
        "ano" to "anio",
        "anio" to "anio"
    )

    /** Interpreta [texto] contra las capas de la carta [capas]; in-memory, sin tocar archivos. */
    fun entender(texto: String, capas: List<CapaCarto>, papeles: List<PapelDeCapa> = emptyList()): Interpretacion {
        // One resolver serves every phrase of the text.
        val r = ResolutorDeCapas(capas, papeles)
        // Phrases keep the order in which they were written.
        val frases = frases(texto).map { entenderFrase(it, r) }
        return Interpretacion(frases)
    }

    /**
     * El forestal redacta libre: se parte por saltos de línea, ';', puntos que no estén entre cifras y
     * conectores como "luego" o "después".
     */
    fun frases(texto: String): List<String> {
        // Protegemos títulos/abreviaturas ("Ing. ", "Lic. ", "No. ", "Art. ", "Dr. ", "Sra. ", …) para que su
        // punto no cierre la frase y corte el nombre. El punto se marca con \u0001 y se restaura tras partir.
        val protegido = texto.replace(
            Regex("\\b(Ing|Lic|Dr|Dra|Sr|Sra|Srta|Arq|MSc|Msc|No|Art|Av|Ph)\\.", RegexOption.IGNORE_CASE),
            "$1\u0001"
        )
        // A run of '.', ';' or newlines splits unless a digit sits on both sides, so "3.5 ha"
        // stays whole while "parcela 3. luego" splits. "y luego" is listed before "luego" so the
        // "y" is dropped too. Pieces with no letter, like a bare number, are discarded.
        return protegido.split(
            Regex("""(?<![0-9])[.;\n]+|[.;\n]+(?![0-9])|\by luego\b|\bdespués\b|\bdespues\b|\bluego\b""", RegexOption.IGNORE_CASE)
        ).map { it.replace('\u0001', '.').trim().trim(',').trim() }
            .filter { it.isNotBlank() && it.any { ch -> ch.isLetter() } }
    }

    /** Normalización de nombres: la de [ConvencionesForestales], con '_' como espacio y espacios colapsados. */
    internal fun normal(s: String): String =
        ConvencionesForestales.normal(s).replace('_', ' ').replace(Regex("\\s+"), " ").trim()

    // true si alguna de las raíces aparece en [n] al comienzo de una palabra.
    private fun dice(n: String, vararg raices: String): Boolean =
        raices.any { Regex("(^|[^a-z])" + Regex.escape(it)).containsMatchIn(n) }

}
