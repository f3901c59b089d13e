package com.belleno.escritorio.automatizacion

import com.talbetec.data.ParcelaPre

/**
 * La tabla de conteos por clase diamétrica: una fila por clase con árboles
 * contados, con conteos p1…pN por parcela mostrada, suma y árboles/ha, más
 * una fila de totales.
 *
 * Parámetros con nombre:
 *  - estrato (texto, opt.): solo las parcelas de ese estrato.
 *
 * Las columnas p1…pN son las parcelas mostradas, ordenadas por número.
 */
object TablaConteosPorClase : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = Contexto.inventario(a)
        // A blank or whitespace-only estrato counts as no filter, so every parcel is shown.
        val pedido = a.textoOpcional("estrato")?.trim()?.takeIf { it.isNotBlank() }
        val parcelas = inv.parcelas
            .filter { pedido == null || it.estrato.trim().equals(pedido, ignoreCase = true) }
            .sortedBy { it.numero }
        // Only a requested stratum can fail; an inventory with no parcels and no filter yields an
        // empty table.
        if (pedido != null && parcelas.isEmpty()) throw ErrorDeOrden(
            "El inventario \"${inv.nombre}\" no tiene parcelas del estrato \"$pedido\". " +
            if (inv.estratos.isEmpty()) "Todavia no tiene estratos." else "Tiene: ${inv.estratos.joinToString(", ")}")

        val clases = ParcelaPre.clases()
        val area = parcelas.sumOf { it.areaM2 }
        // Factor de expansión de la superficie muestreada a la hectárea.
        val f = if (area > 0) 10_000.0 / area else 0.0
        val columnas = buildList {
            add("clase_cm")
            parcelas.forEach { add("p${it.numero}") }
            add("suma"); add("arboles_ha")
        }
        val cls = clases
        val pps = parcelas.map { p ->
            IntArray(cls.size).also { acc ->
                p.conteos.forEach { c -> cls.indices.forEach { i -> acc[i] += c.conteos.getOrElse(i) { 0 } } }
            }
        }
        return tabla(columnas, filas = FilasConteosPorClase(cls, parcelas, pps, f))
    }
}
