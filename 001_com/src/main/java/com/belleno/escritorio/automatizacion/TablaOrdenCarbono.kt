/*
 * Builds a table with the four column names below, whose rows come from FilasAvisos applied to the
 * calculation taken from the arguments.
 */
package com.belleno.escritorio.automatizacion

internal object TablaOrdenCarbono : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val c = a.calculoDe()
        val ss = arrayOf("clave", "gravedad", "aviso", "detalle")

        return tabla(ss, FilasAvisos(c))
    }
}
