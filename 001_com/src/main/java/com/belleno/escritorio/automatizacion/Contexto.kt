package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.Inventarios
import com.talbetec.data.ParcelaPre

/**
 * Cómo la automatización llega a un inventario concreto.
 *
 * Si una orden no lleva `inventario=`, se usa el que esté abierto.
 */
internal object Contexto {

    /** El parámetro `inventario=` de las órdenes de inventario. */
    fun parametroInventario() = Parametro(
        nombre = "inventario",
        tipo = Parametro.Tipo.TEXTO,
        ayuda = "Nombre del inventario, o su número de posición. Si se omite, el que esté abierto.",
        false,
    )

    fun parametroParcela() = Parametro(
        nombre = "parcela",
        tipo = Parametro.Tipo.ENTERO,
        ayuda = "Número de la parcela dentro del inventario",
    )

    /**
     * Resuelve el inventario al que se refiere una orden.
     *
     * @throws ErrorDeOrden si se nombra uno que no existe, o si no se nombra
     *   ninguno y tampoco hay inventario abierto.
     */
    fun inventario(a: Argumentos): Inventarios.Inventario {
        // Without inventario= the open inventory is used. If the parameter is given, it is always
        // resolved and never falls back to the open one.
        if (!a.tiene("inventario")) {
            return Inventarios.actual
                ?: throw ErrorDeOrden(
                    "No hay ningún inventario abierto. Abre uno con inventario.abrir(\"nombre\") o " +
                        "indica cuál con inventario=."
                )
        }
        return resolver(a.texto("inventario"))
    }

    /**
     * Por nombre (sin distinguir mayúsculas) o por número de posición.
     *
     * El nombre manda y el número es último recurso.
     */
    fun resolver(referencia: String): Inventarios.Inventario {
        // Trimming lets " Norte " match by name and " 3 " parse as a position.
        val ref = referencia.trim()

        // Names are tried before positions, so an inventory literally named "2" wins over the one
        // in position 2.
        val conNombre = Inventarios.lista.filter { it.nombre.equals(ref, ignoreCase = true) }
        if (conNombre.size == 1) return conNombre.first()
        // Several matches are an error rather than a silent pick of the first one.
        if (conNombre.size > 1) throw ErrorDeOrden(
            "Hay ${conNombre.size} inventarios llamados \"$ref\". " +
                "Usa su número de posición en su lugar."
        )

        // Positions are 1-based, so "1" is the first entry. "0", negatives or numbers past the end
        // raise the error instead of falling through to "not found".
        ref.toIntOrNull()?.let { posicion ->
            return Inventarios.lista.getOrNull(posicion - 1) ?: throw ErrorDeOrden(
                "No hay inventario en la posición $posicion. Hay ${Inventarios.lista.size}."
            )
        }

        // Blank when there are no inventories, or when every name is blank.
        val disponibles = Inventarios.lista.joinToString(", ") { it.nombre }
        throw ErrorDeOrden(
            "No encuentro el inventario \"$ref\". " +
                if (disponibles.isBlank()) "Todavía no hay ninguno."
                else "Los que hay son: $disponibles"
        )
    }

    /** Una parcela por número. */
    fun parcela(inv: Inventarios.Inventario, numero: Int): ParcelaPre =
        inv.parcelas.find { it.numero == numero } ?: throw ErrorDeOrden(
            "El inventario \"${inv.nombre}\" no tiene la parcela $numero. " +
                if (inv.parcelas.isEmpty()) "Todavía no tiene ninguna."
                else "Tiene la ${inv.parcelas.map { it.numero }.sorted().joinToString(", ")}."
        )

    /** Atajo: resuelve inventario y parcela en una sola orden. */
    fun parcela(a: Argumentos) = parcela(inventario(a), a.entero("parcela"))

    /**
     * posicion is indexOf plus one, so an inventory missing from the list reports 0. abierto
     * compares by identity, not equality.
     */
    fun ficha(inv: Inventarios.Inventario) = Valor.registro(
        "nombre" to Valor.Texto(inv.nombre),
        "posicion" to Valor.de(Inventarios.lista.indexOf(inv) + 1),
        "parcelas" to Valor.de(inv.parcelas.size),
        "arboles" to Valor.de(inv.arboles),
        "arboles_tipo" to Valor.de(inv.arbolesTipo),
        "regeneracion" to Valor.de(inv.regeneracion),
        "estratos" to Valor.textos(inv.estratos),
        "especies" to Valor.textos(Inventarios.especiesDe(inv)),
        "area_total_ha" to Valor.de(inv.areaTotalHa),
        "superficie_muestreada_ha" to Valor.redondo(inv.superficieMuestreadaHa, 4),
        "error_objetivo_pct" to Valor.de(inv.errorObjetivoPct),
        "t" to Valor.de(inv.t),
        "abierto" to Valor.de(Inventarios.actual === inv),
    )
}
