/*
 * Measures and wraps text in canvas millimetres using AWT fonts. One size-100 Font per family,
 * bold and italic combination is cached in a concurrent map, and each measurement divides the
 * size-100 result by 100 and scales it by the font's tamanoMm. envolver splits on '\n', breaks
 * over-wide words through partirPalabra, then packs the pieces greedily into lines no wider than
 * the box.
 */
package com.belleno.escritorio.cartostudio.render

import java.awt.Font
import java.awt.font.FontRenderContext
import java.util.concurrent.ConcurrentHashMap

/** Métrica de texto en mm a partir de fuentes AWT. */
object Metricas {
    /**
     * An identity transform with antialiasing and fractional metrics, shared by every measurement.
     */
    private val contexto = FontRenderContext(null, true, true)
    // Una instancia de Font por familia/estilo (tamaño base grande): todas
    // las mediciones se escalan por tamanoMm.
    private val bases = java.util.concurrent.ConcurrentHashMap<Triple<Familia, Boolean, Boolean>, Font>()

    fun base(f: FuenteMapa): Font {
        val key = Triple(f.familia, f.negrita, f.cursiva)
        val estilo = (if (f.negrita) Font.BOLD else 0) or (if (f.cursiva) Font.ITALIC else 0)
        // For example, a width of 250 at size 100 with tamanoMm 3.175 gives 2.5 × 3.175 ≈ 7.94 mm
        // in ancho.
        return bases.getOrPut(key) { Font(f.familia.enPantalla, estilo, 100) }
    }

    fun ancho(texto: String, f: FuenteMapa): Double =
        if (texto.isEmpty()) 0.0
        else base(f).getStringBounds(texto, contexto).width / 100.0 * f.tamanoMm

    fun ascenso(f: FuenteMapa): Double =
        base(f).getLineMetrics("Hg", contexto).ascent / 100.0 * f.tamanoMm * 0.93

    fun descenso(f: FuenteMapa): Double =
        base(f).getLineMetrics("Hg", contexto).descent / 100.0 * f.tamanoMm

    fun altoDeLinea(f: FuenteMapa, interlineado: Double = 1.18): Double =
        f.tamanoMm * interlineado

    private fun partirPalabra(p: String, f: FuenteMapa, anchoMm: Double): List<String> {
        // A width of zero or less turns off splitting, so the word stays whole.
        if (anchoMm <= 0 || ancho(p, f) <= anchoMm) return listOf(p)
        // Each piece keeps its surrounding separators, so "a-b/c" becomes "a-", "b/" and "c".
        val trozos = Regex("[_\\-/]*[^_\\-/]+[_\\-/]*").findAll(p).map { it.value }.toList()
            .ifEmpty { listOf(p) }
        val salida = mutableListOf<String>()
        var actual = ""
        for (t in trozos) {
            if (actual.isNotEmpty() && ancho(actual + t, f) > anchoMm) {
                salida.add(actual); actual = ""
            }
            actual += t
            while (ancho(actual, f) > anchoMm && actual.length > 1) {
                // Corta por el prefijo más largo que cabe en la caja
                var n = actual.length - 1
                // Stopping at n = 1 emits at least one character per round, so the loop ends even
                // when a single character exceeds the box.
                while (n > 1 && ancho(actual.substring(0, n), f) > anchoMm) n--
                salida.add(actual.substring(0, n)); actual = actual.substring(n)
            }
        }
        if (actual.isNotEmpty()) salida.add(actual)
        return salida
    }

    /**
     * Envoltura por palabras: respeta saltos explícitos '\n'; las palabras
     * más anchas que la caja se parten por subtokens (`_`, `-`, `/`).
     */
    fun envolver(texto: String, f: FuenteMapa, anchoMm: Double): List<String> {
        val salida = mutableListOf<String>()
        for (parrafo in texto.split('\n')) {
            val palabras = parrafo.split(' ').filter { it.isNotEmpty() }
            // A blank paragraph still yields an empty line, so repeated '\n' keep their vertical
            // space.
            if (palabras.isEmpty()) { salida.add(""); continue }
            var linea = StringBuilder()
            val partes = palabras.flatMap { partirPalabra(it, f, anchoMm) }
            for (p in partes) {
                val prueba = if (linea.isEmpty()) p else "$linea $p"
                // The first piece of a line is always accepted, so a piece wider than the box
                // takes a line of its own.
                if (linea.isNotEmpty() && ancho(prueba, f) > anchoMm) {
                    salida.add(linea.toString()); linea = StringBuilder(p)
                } else linea = StringBuilder(prueba)
            }
            salida.add(linea.toString())
        }
        return salida
    }
}
