/*
 * Lists the role that preparation assigns to each original project layer under default criteria,
 * one row per role. Layer ids from the roles are resolved to names through a lookup built from the
 * same layers.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.preparacion.Automatizacion
import com.belleno.escritorio.cartostudio.preparacion.CapasEnMetros
import com.belleno.escritorio.cartostudio.preparacion.Criterios
import com.belleno.escritorio.cartostudio.preparacion.Preparacion

internal object TablaDePapeles : (Argumentos) -> Valor {

    override fun invoke(argumentos: Argumentos): Valor {
        val capas = Automatizacion.originales(delProyecto())
        val porId = capas.associateBy { it.id }
        // Roles are computed on the layers in metres.
        val papeles = Preparacion.papelesCon(CapasEnMetros(capas), Criterios())
        return tabla(
            "capa", "papel", "dentro_de", "excepto", "copia_de", "motivo",
        ) {
            papeles.forEach { p ->
                fila(
                    Valor.Texto(porId.getValue(p.capaId).nombre),
                    Valor.Texto(p.papel.clave),
                    Valor.de(p.dentroDe?.let(porId::get)?.nombre),
                    Valor.de(p.excepto?.let(porId::get)?.nombre),
                    Valor.de(p.copiaDe?.let(porId::get)?.nombre),
                    Valor.Texto(p.motivo),
                )
            }
        }
    }
}
