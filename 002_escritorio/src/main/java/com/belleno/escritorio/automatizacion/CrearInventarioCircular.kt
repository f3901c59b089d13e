/*
 * Validates the creation arguments, creates the inventory with its radius and objective, applies
 * class width and origin through AplicarClaseCircular, and sets the confidence last. It returns
 * the summary of the updated inventory.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares

/** Crea un inventario circular con su radio, clases de diametro, objetivo y confianza. */
internal object CrearInventarioCircular : (Argumentos) -> Valor {

    override fun invoke(a: Argumentos): Valor {
        // The radius defaults to 11.28 m, and a zero or negative value throws before
        // InventariosCirculares.nuevo is called.
        val radio = a.numeroOpcional("radio_m", 11.28)!!
        if (radio <= 0.0) throw ErrorDeOrden("radio_m: el radio de la parcela tiene que ser mayor que cero.")
        val amplitud = a.numeroOpcional("amplitud_clase_cm", 10.0)!!
        if (amplitud <= 0.0) throw ErrorDeOrden("amplitud_clase_cm: tiene que ser mayor que cero.")
        val origen = a.numeroOpcional("origen_clase_cm", 0.0)!!
        if (origen < 0.0) throw ErrorDeOrden("origen_clase_cm: no puede ser negativo.")

        // Confidence is validated through confianzaValida before the inventory is created, like
        // the other numbers.
        val confianza = confianzaValida(a.numeroOpcional("confianza", 0.95)!!)
        var inv = InventariosCirculares.nuevo(
            a.texto("nombre"), radio, objetivoDe(a.textoOpcional("objetivo", "diversidad")!!))

        // Clases, objetivo y confianza.
        inv = InventariosCirculares.actualizar(inv, AplicarClaseCircular(a, amplitud, origen))
        // fijarConfianza receives the inventory returned by actualizar, not the one from nuevo.
        InventariosCirculares.fijarConfianza(inv, confianza)
        return fichaCircular(inv)
    }
}
