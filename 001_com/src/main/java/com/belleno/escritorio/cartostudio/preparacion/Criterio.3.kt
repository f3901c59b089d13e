package com.belleno.escritorio.cartostudio.preparacion

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.ui.Idiomas
import java.util.Locale

/**
 * El criterio cartográfico: reglas fijas para interpretar frases sencillas.
 */
object Criterio {

    /**
     * Insertion order decides matches: the first entry whose key equals or ends the label wins,
     * and the phrase forms below are tried in this order.
     */
    private val CLAVES_DE_DATOS = linkedMapOf(
        "superficie" to "superficie", "area" to "superficie",
        "profundidad" to "profundidad", "batimetria" to "profundidad", "prof" to "profundidad",
        "nombre" to "nombre", "clave" to "clave", "tipo" to "tipo", "etiqueta" to "nombre",
        "parcela" to "clave")

    private fun datoDe(texto: String): Pair<String, String>? {
        val t = texto.trim()
        val n = normal(t)
        // Matched on the trimmed original text so the value keeps its own spelling; an unknown
        // label falls through to the phrase forms.
        Regex("^([a-zA-ZáéíóúñÁÉÍÓÚÑ ]{3,30}?)\\s*[:=]\\s*(.+)$").find(t)?.let { m ->
            val clave = CLAVES_DE_DATOS.entries.firstOrNull { normal(m.groupValues[1]) == it.key ||
                normal(m.groupValues[1]).endsWith(it.key) }?.value
            if (clave != null) return clave to m.groupValues[2].trim()
        }
        for ((k, clave) in CLAVES_DE_DATOS) {
            // Matched on the normalized text, then the value is recovered from the original
            // through textoOriginal.
            Regex("^(?:el |la )?${Regex.escape(k)} (?:es|sera|se llama) (.+)$").find(n)?.let { m ->
                return clave to textoOriginal(t, m.groupValues[1])
            }
        }
        Regex("^(?:mapa )?(?:elaborado|hecho|realizado) por (.+)$").find(n)
            ?.let { return "autor" to textoOriginal(t, it.groupValues[1]) }
        return null
    }

    /** Si [normalizado] corresponde a un tramo de [original], conserva su escritura y espacios internos. */
    internal fun textoOriginal(original: String, normalizado: String): String {
        val partesNuevas = normalizado.trim().split(' ').filter { it.isNotBlank() }
        if (partesNuevas.isEmpty()) return normalizado
        val tokens = Regex("[\\p{L}\\p{N}#.'-]+").findAll(original).toList()
        for (inicio in tokens.indices) {
            if (normal(tokens[inicio].value) != partesNuevas.first()) continue
            var pos = inicio
            var parte = 0
            while (pos < tokens.size && parte < partesNuevas.size &&
                normal(tokens[pos].value) == partesNuevas[parte]) { pos++; parte++ }
            if (parte == partesNuevas.size) {
                // Spans from the first to the last matched token, so the original spacing between
                // tokens is kept.
                val intervalo = tokens[inicio].range.first..tokens[pos - 1].range.last
                // '.' is a token character, so a trailing period can be part of the match and is
                // stripped here.
                return original.substring(intervalo).trim('«', '»', '"', '.', ',')
            }
        }
        return normalizado
    }

    /**
     * Locale.US keeps '.' as the separator: 12.0 gives "12", 3.5 gives "3.5", 2.999 gives "3".
     */
    private fun fmt(v: Double): String =
        if (v == Math.floor(v) && v < 1e9) v.toLong().toString()
        else String.format(Locale.US, "%.2f", v).trimEnd('0').trimEnd('.')

    // ---- Resolución de capas y tipos --------------------------------------

    /** Capas que corresponden a [fragmento]; si no hay ninguna y [ninguna] es cierto, se anota una duda. */
    private fun entenderFraseCapas(capas: ResolutorDeCapas, dudas: MutableList<String>,
                       fragmento: String, tipo: Papel? = null,
                       ninguna: Boolean = true): List<CapaCarto> {
        val lista = capas.buscar(fragmento, tipo)
        if (lista.isEmpty() && ninguna) {
            dudas += Idiomas.conValores("No encontré ninguna capa que sea «%s».", arrayOf(fragmento.trim()))
        }
        return lista
    }

    private fun entenderFraseNombres(l: List<CapaCarto>) = l.joinToString(", ") { nombreCapa(it) }

    // ---- Frase -> órdenes --------------------------------------------------

    /**
     * Resultado de interpretar UNA frase.
     */
    data class Frase(
        val texto: String,
        val ordenes: List<Orden>,
        val entendido: List<String>,
        val dudas: List<String>) {
        /**
         * A sentence counts as understood only with at least one order and no doubts.
         */
        val entendida: Boolean get() = ordenes.isNotEmpty() && dudas.isEmpty()
    }

}
