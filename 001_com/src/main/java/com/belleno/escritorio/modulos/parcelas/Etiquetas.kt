/*
 * Builds display names and one-line summaries for inventories and plots, and decides whether each
 * one matches a search text. Summaries join counts with a spaced middle dot, and `plural` picks
 * the singular or plural word for each count. Searching an inventory first checks its name and
 * then tries each of its plots, so an inventory matches if any one of its plots matches.
 */
package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.proyecto.Inventarios.Inventario
import com.talbetec.data.ParcelaPre

/**
 * Textos y búsquedas de inventarios y parcelas.
 */
internal object Etiquetas {

    /**
     * The name is trimmed, and a blank name gets a fixed placeholder so the label is never empty.
     */
    fun nombre(inv: Inventario): String =
        inv.nombre.trim().ifBlank { "Inventario sin nombre" }

    /** "3 parcelas  ·  42 árboles  ·  1 tipo" */
    fun resumen(inv: Inventario): String {
        // Once at least one plot exists, the plot and tree counts are always shown, even "0
        // árboles"; type trees and regeneration appear only when positive.
        if (inv.parcelas.isEmpty()) return "sin parcelas todavía"
        val partes = mutableListOf(
            "${inv.parcelas.size} ${plural(inv.parcelas.size, "parcela", "parcelas")}",
            "${inv.arboles} ${plural(inv.arboles, "árbol", "árboles")}"
        )
        if (inv.arbolesTipo > 0) partes.add("${inv.arbolesTipo} tipo")
        if (inv.regeneracion > 0) partes.add("${inv.regeneracion} regen.")
        return partes.joinToString("  ·  ")
    }

    fun nombre(p: ParcelaPre): String {
        val etiqueta = p.estrato.trim()
        return if (etiqueta.isEmpty()) "Parcela ${p.numero}" else "Parcela ${p.numero}  ·  $etiqueta"
    }

    fun resumen(p: ParcelaPre): String {
        val arboles = p.totalArboles()
        // A plot is "vacia" only with no counted trees and no type trees, so a plot with just type
        // trees still reads "0 árboles · N tipo".
        if (arboles == 0 && p.arbolesTipo.isEmpty()) return "vacia"
        val partes = mutableListOf("$arboles ${plural(arboles, "árbol", "árboles")}")
        if (p.arbolesTipo.isNotEmpty()) partes.add("${p.arbolesTipo.size} tipo")
        val especies = Inventarios.especiesDe(p).size
        if (especies > 0) partes.add("$especies ${plural(especies, "especie", "especies")}")
        // Regeneration is the sum of the two regeneration counters.
        val regen = p.regeneracionAlturaMayor13m + p.regeneracionDiametroMenor10cm
        if (regen > 0) partes.add("$regen regen.")
        return partes.joinToString("  ·  ")
    }

    fun coincide(inv: Inventario, busqueda: String): Boolean {
        val q = busqueda.trim().lowercase()
        if (q.isEmpty()) return true
        if (nombre(inv).lowercase().contains(q)) return true
        return inv.parcelas.any { coincide(it, q) }
    }

    fun coincide(p: ParcelaPre, busqueda: String): Boolean {
        val q = busqueda.trim().lowercase()
        if (q.isEmpty()) return true
        // This text is already lowercase, so a query of "Parcela 7" becomes "parcela 7" and
        // matches; a bare "7" also matches plot 17.
        if ("parcela ${p.numero}".contains(q)) return true
        if (p.estrato.lowercase().contains(q)) return true
        if (p.sitio.lowercase().contains(q)) return true
        if (p.municipio.lowercase().contains(q)) return true
        return Inventarios.especiesDe(p).any { it.lowercase().contains(q) }
    }

    /**
     * Only exactly 1 takes the singular; 0 takes the plural ("0 árboles").
     */
    private fun plural(n: Int, uno: String, varios: String): String =
        if (n == 1) uno else varios
}
