/*
 * Parses the required "criterio" against the project's original layers. It lists, one row per
 * phrase, what was understood and what stayed doubtful.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.preparacion.Automatizacion

/** Lista cómo se interpretó el criterio, frase por frase. */
class FrasesCriterioTabla : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val orig = Automatizacion.originales(delProyecto())
        val i = Automatizacion.entender(a.texto("criterio"), orig)
        return tabla("frase", "entendido", "dudas") {
            // The several items in each cell are joined by spaces.
            for (f in i.frases) fila(Valor.Texto(f.texto), Valor.Texto(f.entendido.joinToString(" ")), Valor.Texto(f.dudas.joinToString(" ")))
        }
    }
}
