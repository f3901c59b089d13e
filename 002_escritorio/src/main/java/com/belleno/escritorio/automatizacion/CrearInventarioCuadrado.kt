/*
 * Creates an inventory in three steps: first with the side and objective, then the class width and
 * origin through an update, and last the confidence. Each step works on the result of the one
 * before it.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCuadrados

/** Crea un inventario con la geometría, las clases diamétricas y la confianza indicadas. */
internal object CrearInventarioCuadrado : (Argumentos) -> Valor {
    override fun invoke(args: Argumentos): Valor {
        // Defaults: a 20 m side, 10 cm classes, origin 0 and confidence 0.95.
        val lado = args.numeroOpcional("lado_m", 20.0)!!
        if (lado <= 0.0) throw ErrorDeOrden("lado_m: el lado de la parcela tiene que ser mayor que cero.")

        val amplitud = args.numeroOpcional("amplitud_clase_cm", 10.0)!!
        if (amplitud <= 0.0) throw ErrorDeOrden("amplitud_clase_cm: tiene que ser mayor que cero.")
        val origen = args.numeroOpcional("origen_clase_cm", 0.0)!!
        if (origen < 0.0) throw ErrorDeOrden("origen_clase_cm: no puede ser negativo.")

        // Every check runs before anything is created: side, classes, objective and confidence.
        val confianza = confianzaValida(args.numeroOpcional("confianza", 0.95)!!)
        val creado = InventariosCuadrados.nuevo(
            args.texto("nombre"), lado, objetivoDe(args.textoOpcional("objetivo", "existencias")!!))
        // AjustarClasesDiametricas sets the objective again from the same argument, so it matches
        // the value given to nuevo.
        val afinado = InventariosCuadrados.actualizar(
            creado,
            AjustarClasesDiametricas(args, amplitud, origen),
        )
        // Confidence is set on the updated inventory, not on the one first created.
        InventariosCuadrados.fijarConfianza(afinado, confianza)
        return fichaCuadrada(afinado)
    }
}
