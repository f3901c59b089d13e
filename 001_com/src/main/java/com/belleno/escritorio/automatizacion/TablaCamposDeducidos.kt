/*
 * Builds a three-column table (dato, valor, de_donde) for the project's current layers. It lists
 * first what DatosDeducidos derives from the layers, then each variable derived from the layers'
 * fields.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.DatosDeducidos
import com.belleno.escritorio.cartostudio.composicion.Variables
import com.belleno.escritorio.cartostudio.preparacion.Automatizacion

internal class TablaCamposDeducidos : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val capas = Automatizacion.vigentes(delProyecto())
        // Each key and value pair becomes a Dato with a fixed source text. FilasCamposDeducidos
        // writes these after the data derived from the layers.
        val deducidos = Variables.deducidas(capas)
            .map { (clave, valor) -> DatosDeducidos.Dato(clave, valor, "de los campos de las capas") }
        return tabla(
            arrayOf("dato", "valor", "de_donde"),
            FilasCamposDeducidos(capas, deducidos),
        )
    }
}
