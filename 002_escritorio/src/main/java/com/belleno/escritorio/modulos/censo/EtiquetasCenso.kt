/*
 * Builds the texts that census lists show for an inventory and its units, and decides whether an
 * inventory matches a search filter. Both summaries join their parts with a middle dot and switch
 * to fixed wording for exactly one item or for an area that is not positive.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.CensoRodal
import com.belleno.escritorio.proyecto.InventariosCenso

/** Nombres y resúmenes de los censos para las listas. */
object EtiquetasCenso {

    fun nombre(inv: CensoInventario): String = InventariosCenso.nombreDe(inv)

    /** Resumen de una línea: unidades, árboles y superficie total. */
    fun resumen(inv: CensoInventario): String {
        val partes = mutableListOf<String>()
        // Only a count of exactly 1 takes the singular, so an empty inventory reads "0 unidades".
        partes += if (inv.rodales.size == 1) "1 unidad" else "${inv.rodales.size} unidades"
        partes += if (inv.arboles.size == 1) "1 arbol" else "${inv.arboles.size} arboles"
        val ha = inv.areaTotalHa
        // A zero or negative area both read as having none; 3.456 is shown rounded to two
        // decimals, as 3.46.
        partes += if (ha > 0) "%.2f ha".format(ha) else "sin superficie"
        return partes.joinToString(" \u00b7 ")
    }

    fun nombre(r: CensoRodal): String = r.nombre.trim().ifBlank { "Unidad sin nombre" }

    fun resumen(inv: CensoInventario, r: CensoRodal): String {
        val n = inv.arbolesDe(r).size
        val partes = mutableListOf<String>()
        partes += if (n == 1) "1 arbol" else "$n arboles"
        partes += if (r.areaHa > 0) "%.2f ha".format(r.areaHa) else "sin superficie"
        return partes.joinToString(" \u00b7 ")
    }

    /**
     * Búsqueda del listado. Mira el nombre, la ficha, las unidades y las
     * especies.
     */
    fun coincide(inv: CensoInventario, filtro: String): Boolean {
        val f = filtro.trim().lowercase()
        // A blank or whitespace-only filter matches every inventory.
        if (f.isEmpty()) return true
        val campos = buildList {
            add(nombre(inv))
            add(inv.metadata.sitio)
            add(inv.metadata.municipio)
            add(inv.metadata.tecnico)
            addAll(inv.rodales.map { it.nombre })
            addAll(inv.arboles.map { it.especie }.distinct())
        }
        // Both the fields and the filter are lowercased, so matching is a case-insensitive
        // substring test over the collected fields.
        return campos.any { it.lowercase().contains(f) }
    }
}
