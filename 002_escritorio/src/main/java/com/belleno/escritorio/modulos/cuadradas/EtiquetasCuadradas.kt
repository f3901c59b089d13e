/*
 * Builds short display labels for square-plot inventories and their plots, and decides whether an
 * inventory matches a search text. Names and per-plot tree and strata lookups come from
 * InventariosCuadrados, while counts are read straight from the inventory's plot and tree lists.
 * The summaries join their parts with a middle dot, and the search scans several text fields at
 * once.
 */
package com.belleno.escritorio.modulos.cuadradas

import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquarePlotRecord

object EtiquetasCuadradas {

    fun nombre(inv: SquarePlotInventory): String =
        InventariosCuadrados.nombreDe(inv)

    /** Resumen legible de un proyecto. */
    fun resumen(inv: SquarePlotInventory): String {
        val parcelas = inv.plots.size
        val arboles = inv.trees.size
        val estratos = InventariosCuadrados.estratosDe(inv).size
        val partes = mutableListOf<String>()
        // Singular and plural are chosen by count, so one plot reads "1 parcela" and zero reads "0
        // parcelas".
        partes += if (parcelas == 1) "1 parcela" else "$parcelas parcelas"
        partes += if (arboles == 1) "1 arbol" else "$arboles arboles"
        // A single stratum adds nothing to the summary, so strata are listed only from two upward;
        // for example, 3 plots, 1 tree, one stratum and 1250.4 m2 give "3 parcelas · 1 arbol ·
        // 1250 m2".
        if (estratos >= 2) partes += "$estratos estratos"
        partes += "%.0f m2".format(inv.geometry.areaM2)
        return partes.joinToString(" · ")
    }

    fun nombre(p: SquarePlotRecord): String = "Parcela ${p.number}"

    /** Resumen de una parcela: cuantos arboles tiene y en que estrato cae. */
    fun resumen(inv: SquarePlotInventory, p: SquarePlotRecord): String {
        val arboles = InventariosCuadrados.arbolesDe(inv, p).size
        val cuantos = if (arboles == 1) "1 arbol" else "$arboles arboles"
        // A blank stratum is dropped entirely rather than leaving a trailing separator.
        return if (p.stratum.isBlank()) cuantos else "$cuantos · ${p.stratum}"
    }

    fun coincide(inv: SquarePlotInventory, filtro: String): Boolean {
        val f = filtro.trim().lowercase()
        // A filter that is empty after trimming matches every inventory.
        if (f.isEmpty()) return true
        // The match is a case-insensitive substring test over the name, site, municipality,
        // technician, every plot stratum and each distinct species code.
        return listOf(
            nombre(inv),
            inv.metadata.site,
            inv.metadata.municipality,
            inv.metadata.technician,
        ).plus(inv.plots.map { it.stratum })
            .plus(inv.trees.map { it.speciesCode }.distinct())
            .any { it.lowercase().contains(f) }
    }
}
