package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.proyecto.Inventarios
import com.talbetec.data.ParcelaPre

/**
 * Los textos que se ven sobre un inventario y sobre una parcela.
 *
 * Esto es texto puro: sin dibujar nada, sin tocar nada, sin Swing.
 */
object Etiquetas {

    /** El nombre principal de un inventario. */
    fun nombre(inv: Inventarios.Inventario): String =
        inv.nombre.trim().ifBlank { "Inventario sin nombre" }

    /**
     * Lo que cuenta el inventario, en una linea corta. El caso sin parcelas
     * se dice aparte.
     */
    fun resumen(inv: Inventarios.Inventario): String {
        // With no parcels the summary stops here, so tree and regeneration counts are never shown
        // as zeros.
        if (inv.parcelas.isEmpty()) return "sin parcelas todavia"

        val partes = mutableListOf(
            "${inv.parcelas.size} ${plural(inv.parcelas.size, "parcela", "parcelas")}",
            "${inv.arboles} ${plural(inv.arboles, "arbol", "arboles")}"
        )
        // These two only appear when above zero, so a zero count adds no part.
        if (inv.arbolesTipo > 0) partes += "${inv.arbolesTipo} tipo"
        if (inv.regeneracion > 0) partes += "${inv.regeneracion} regen."
        return partes.joinToString("  ·  ")
    }

    /** El nombre de una parcela: el numero y el estrato. */
    fun nombre(p: ParcelaPre): String {
        val estrato = p.estrato.trim()
        return if (estrato.isEmpty()) "Parcela ${p.numero}"
        else "Parcela ${p.numero}  ·  $estrato"
    }

    /** Un resumen corto de lo anotado en una parcela. */
    fun resumen(p: ParcelaPre): String {
        val arboles = p.totalArboles()
        // Una parcela sin nada anotado se dice aparte, en lugar de "0 arboles".
        if (arboles == 0 && p.arbolesTipo.isEmpty()) return "vacia"

        // Only reached with trees or tipo trees present, so "0 arboles" can still show next to "2
        // tipo".
        val partes = mutableListOf("$arboles ${plural(arboles, "arbol", "arboles")}")
        if (p.arbolesTipo.isNotEmpty()) partes += "${p.arbolesTipo.size} tipo"
        val especies = Inventarios.especiesDe(p).size
        if (especies > 0) partes += "$especies ${plural(especies, "especie", "especies")}"
        // Both regeneration counts are summed, e.g. 3 + 2 gives "5 regen.".
        val regen = p.regeneracionAlturaMayor13m + p.regeneracionDiametroMenor10cm
        if (regen > 0) partes += "$regen regen."
        return partes.joinToString("  ·  ")
    }

    /**
     * Si un inventario entra en una busqueda. Mira el nombre Y lo que tiene
     * adentro: tambien entra si alguna de sus parcelas coincide.
     */
    fun coincide(inv: Inventarios.Inventario, busqueda: String): Boolean {
        // A blank query, or one of only spaces, matches every inventory.
        val q = busqueda.trim().lowercase()
        if (q.isEmpty()) return true
        if (nombre(inv).lowercase().contains(q)) return true
        // Each parcel trims and lowercases the query again; an inventory with a non-matching name
        // still matches through any parcel.
        return inv.parcelas.any { coincide(it, q) }
    }

    /** Si una parcela entra en una busqueda. */
    fun coincide(p: ParcelaPre, busqueda: String): Boolean {
        val q = busqueda.trim().lowercase()
        if (q.isEmpty()) return true

        // This is a substring test, so "1" matches parcels 1, 10, 21 and so on.
        if ("parcela ${p.numero}".contains(q)) return true
        if (p.estrato.lowercase().contains(q)) return true
        if (p.sitio.lowercase().contains(q)) return true
        if (p.municipio.lowercase().contains(q)) return true
        return Inventarios.especiesDe(p).any { it.lowercase().contains(q) }
    }

    /**
     * Only exactly 1 takes the singular; 0 takes the plural.
     */
    private fun plural(n: Int, uno: String, varios: String) =
        if (n == 1) uno else varios
}
