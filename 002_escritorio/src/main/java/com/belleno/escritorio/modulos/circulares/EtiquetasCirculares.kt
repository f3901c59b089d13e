/*
 * Builds display names and one-line summaries for circular multi-plot inventories and their plots,
 * and tests a text filter against an inventory; per-plot trees and strata come from
 * InventariosCirculares.
 */
package com.belleno.escritorio.modulos.circulares

import com.belleno.escritorio.proyecto.InventariosCirculares
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord

/**
 * Nombre y resumen de inventarios y parcelas.
 */
object EtiquetasCirculares {

    fun nombre(inv: CircularMultiPlotInventory): String =
        InventariosCirculares.nombreDe(inv)

    /**
     * Joins plot count, tree count, stratum count (only when two or more) and radius with a middle
     * dot, e.g. 3 plots, 1 tree, 1 stratum gives "3 parcelas · 1 arbol · radio …".
     */
    fun resumen(inv: CircularMultiPlotInventory): String {
        val parcelas = inv.plots.size
        val arboles = inv.trees.size
        val estratos = InventariosCirculares.estratosDe(inv).size
        val partes = mutableListOf<String>()

        partes += if (parcelas == 1) "1 parcela" else "$parcelas parcelas"
        partes += if (arboles == 1) "1 arbol" else "$arboles arboles"
        if (estratos >= 2) partes += "$estratos estratos"
        // String.format uses the default locale, so the decimal separator follows it.
        partes += "radio %.2f m".format(inv.geometry.radiusM)
        return partes.joinToString(" \u00b7 ")
    }

    fun nombre(p: CircularMultiPlotRecord): String = "Parcela ${p.number}"

    fun resumen(inv: CircularMultiPlotInventory, p: CircularMultiPlotRecord): String {
        val arboles = InventariosCirculares.arbolesDe(inv, p).size
        val partes = mutableListOf<String>()
        partes += if (arboles == 1) "1 arbol" else "$arboles arboles"
        if (p.stratum.isNotBlank()) partes += p.stratum
        // Blank stratum is skipped, so 2 trees, no stratum, no center gives "2 arboles · sin
        // centro".
        partes += if (p.center != null) "con centro" else "sin centro"
        return partes.joinToString(" \u00b7 ")
    }

    /** Indica si el filtro aparece en el nombre, los metadatos, los estratos o las especies del inventario. */
    fun coincide(inv: CircularMultiPlotInventory, filtro: String): Boolean {
        val f = filtro.trim().lowercase()
        // After trimming, a blank filter matches every inventory.
        if (f.isEmpty()) return true
        val campos = listOf(
            nombre(inv),
            inv.metadata.site,
            inv.metadata.municipality,
            inv.metadata.technician,
        ) + inv.plots.map { it.stratum } + inv.trees.map { it.speciesCode }.distinct()
        // Both sides are lower-cased, so matching ignores case and accepts any substring.
        return campos.any { it.lowercase().contains(f) }
    }
}
