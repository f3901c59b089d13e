package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.proyecto.Inventarios.Inventario
import com.talbetec.data.ParcelaPre

/**
 * Resolución del "contexto": en qué inventario se está trabajando.
 *
 * El contexto es el inventario abierto en el proyecto. No se guarda un "ahora estás en X" aparte:
 * se lee en cada llamada.
 *
 * Cada función devuelve el objeto o explica con [ErrorDeOrden] por qué no lo encuentra.
 */
object Contexto {

    /** Parámetro opcional compartido para nombrar el inventario. */
    fun parametroInventario() = Parametro(
        "inventario", Parametro.Tipo.TEXTO,
        "Nombre del inventario, o su numero de posicion. Si se omite, el que este abierto.",
        false
    )

    fun parametroParcela() = Parametro(
        "parcela", Parametro.Tipo.ENTERO,
        "Numero de la parcela dentro del inventario"
    )

    /**
     * El inventario sobre el que dar la orden: el que se nombra, o el abierto si no se nombra
     * ninguno.
     *
     * Si se nombra, se busca por nombre y, como respaldo, por posición en la lista.
     */
    fun inventario(argumentos: Argumentos): Inventario {
        // Without an inventario argument, the open inventory is read on every call, so changing
        // the open inventory between commands takes effect at once. Null means none is open.
        if (!argumentos.tiene("inventario")) return Inventarios.actual
            ?: throw ErrorDeOrden(
                "No hay ningun inventario abierto. Abre uno con inventario.abrir(\"nombre\") o indica cual con inventario=."
            )
        return resolver(argumentos.texto("inventario"))
    }

    /** Encuentra un inventario por nombre o por numero de posicion, sin caer en el abierto. */
    fun resolver(referencia: String): Inventario {
        // The reference is trimmed once, so both the name match and the number parse ignore
        // surrounding spaces: " 2 " finds position 2.
        val referencia = referencia.trim()
        // Names are tried before positions and ignore case, so an inventory named "2" shadows
        // position 2.
        val porNombre = Inventarios.lista.filter { it.nombre.equals(referencia, ignoreCase = true) }
        if (porNombre.size == 1) return porNombre.first()
        // Duplicate names fail instead of taking the first match; the position is the way to pick
        // one of them.
        if (porNombre.size > 1) {
            throw ErrorDeOrden(
                "Hay ${porNombre.size} inventarios llamados \"$referencia\". " +
                    "Usa su numero de posicion en su lugar."
            )
        }
        val posicion = referencia.toIntOrNull()
        if (posicion != null) {
            // Positions are 1-based: "1" is index 0. Zero, negatives and numbers past the size
            // make getOrNull return null and end in the error.
            return Inventarios.lista.getOrNull(posicion - 1)
                ?: throw ErrorDeOrden(
                    "No hay inventario en la posicion $posicion. Hay ${Inventarios.lista.size}."
                )
        }
        // With an empty list this string is empty, which selects the "none yet" wording.
        val nombres = Inventarios.lista.joinToString(", ") { "\"${it.nombre}\"" }
        throw ErrorDeOrden(
            "No encuentro el inventario \"$referencia\". " +
                if (nombres.isBlank()) "Todavia no hay ninguno." else "Los que hay son: $nombres"
        )
    }

    /** La parcela de un inventario por su número, con el mensaje de error si no está. */
    fun parcela(inv: Inventario, numero: Int): ParcelaPre =
        inv.parcelas.firstOrNull { it.numero == numero }
            ?: throw ErrorDeOrden(
                "El inventario \"${inv.nombre}\" no tiene la parcela $numero. " +
                    if (inv.parcelas.isEmpty()) "Todavia no tiene ninguna."
                    else "Tiene la " + inv.parcelas.map { it.numero }.sorted()
                        .joinToString(", ") + "."
            )

    /**
     * The inventory is resolved before the parcela argument is read, so an inventory error is
     * reported first.
     */
    fun parcela(argumentos: Argumentos): ParcelaPre =
        parcela(inventario(argumentos), argumentos.entero("parcela"))

    /** Descripción completa del inventario como registro. */
    fun ficha(inv: Inventario): Valor.Registro = Valor.registro(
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
        // Si es el inventario abierto en el proyecto.
        "abierto" to Valor.de(Inventarios.actual === inv)
    )
}
