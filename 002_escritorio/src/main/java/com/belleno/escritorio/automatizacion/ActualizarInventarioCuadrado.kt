package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCuadrados

/** Actualiza las propiedades del inventario: cada campo que no llegue se queda como está. */
internal object ActualizarInventarioCuadrado : (Argumentos) -> Valor {
    override fun invoke(args: Argumentos): Valor {
        val actual = ContextoCuadradas.inventario(args)

        // The side is checked before any change, because the updater only validates width and
        // origin.
        args.numeroOpcional("lado_m")?.let {
            if (it <= 0) throw ErrorDeOrden("lado_m: tiene que ser mayor que cero.")
        }

        val nuevo = InventariosCuadrados.actualizar(actual, ActualizarCamposInventario(args))
        // Confidence changes only when it is given.
        args.numeroOpcional("confianza")?.let { InventariosCuadrados.fijarConfianza(nuevo, confianzaValida(it)) }
        return fichaCuadrada(nuevo)
    }
}
