package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.talbetec.data.squareplot.SquareInventoryResult
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquarePlotRecord

// Resuelve los inventarios cuadrados abiertos y sus parcelas, con mensajes
// que explican que falta para calcular.

object ContextoCuadradas {

    fun parametroInventario() =
        Parametro("inventario", Parametro.Tipo.TEXTO,
            "Nombre del inventario cuadrado, o su numero de posicion. Si se omite, el que este abierto.", requerido = false)

    fun parametroParcela() =
        Parametro("parcela", Parametro.Tipo.ENTERO, "Numero de la parcela dentro del inventario")

    fun parametroConfianza() =
        Parametro("confianza", Parametro.Tipo.NUMERO,
            "Confianza del intervalo, entre 0 y 1. Si se omite, la guardada del inventario.", requerido = false)

    fun inventario(a: Argumentos): SquarePlotInventory {
        if (!a.tiene("inventario")) return InventariosCuadrados.actual
            ?: throw ErrorDeOrden(
                "No hay ningun inventario cuadrado abierto. Abre uno con " +
                    "cuadrada.abrir(\"nombre\") o indica cual con inventario=.")
        return resolver(a.texto("inventario"))
    }

    fun resolver(referencia: String): SquarePlotInventory {
        // The name match runs before the position match, so an inventory named "2" wins over
        // position 2.
        val ref = referencia.trim()
        val porNombre = InventariosCuadrados.lista.filter {
            InventariosCuadrados.nombreDe(it).equals(ref, ignoreCase = true)
        }
        if (porNombre.size == 1) return porNombre.first()
        // Duplicate names fail instead of picking one, because the position is the only
        // unambiguous reference.
        if (porNombre.size > 1) throw ErrorDeOrden(
            "Hay ${porNombre.size} inventarios cuadrados llamados \"$ref\". " +
                "Usa su numero de posicion en su lugar.")
        ref.toIntOrNull()?.let { pos ->
            return InventariosCuadrados.lista.getOrNull(pos - 1) ?: throw ErrorDeOrden(
                "No hay inventario cuadrado en la posicion $pos. Hay ${InventariosCuadrados.lista.size}.")
        }
        val nombres = InventariosCuadrados.lista
            .joinToString(", ") { "\"${InventariosCuadrados.nombreDe(it)}\"" }
        // The list of names is blank only when there are no inventories.
        throw ErrorDeOrden(
            "No encuentro el inventario cuadrado \"$ref\". " +
                if (nombres.isBlank()) "Todavia no hay ninguno." else "Los que hay son: $nombres")
    }

    fun parcela(inv: SquarePlotInventory, a: Argumentos): SquarePlotRecord {
        val numero = a.entero("parcela")
        // If several plots share a number, the first one is used.
        return inv.plots.firstOrNull { it.number == numero } ?: throw ErrorDeOrden(
            "No hay parcela $numero en \"${InventariosCuadrados.nombreDe(inv)}\". " +
                if (inv.plots.isEmpty()) "Este inventario no tiene parcelas todavia."
                else "Las que hay son: ${inv.plots.map { it.number }.sorted().joinToString(", ")}")
    }

    fun confianza(inv: SquarePlotInventory, a: Argumentos): Double {
        val pedida = a.numeroOpcional("confianza")
        // Only an explicit confidence goes through confianzaValida. The stored one is used as it
        // is.
        return if (pedida != null) confianzaValida(pedida) else InventariosCuadrados.confianzaDe(inv)
    }

    fun resultado(inv: SquarePlotInventory, a: Argumentos): SquareInventoryResult {
        val falta = InventariosCuadrados.faltaParaCalcular(inv)
        // Every missing item is listed, one per line, before the engine is called.
        if (falta.isNotEmpty()) throw ErrorDeOrden(
            "No se puede calcular \"${InventariosCuadrados.nombreDe(inv)}\":" +
                falta.joinToString("") { "${System.lineSeparator()}  - $it" })
        // A null from the engine is also an error.
        return InventariosCuadrados.calcular(inv, confianza(inv, a)) ?: throw ErrorDeOrden(
            "El motor no pudo calcular \"${InventariosCuadrados.nombreDe(inv)}\".")
    }
}
