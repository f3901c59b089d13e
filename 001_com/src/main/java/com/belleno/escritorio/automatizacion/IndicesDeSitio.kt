/*
 * Turns the site-index part of a study's calculation into a table with one row per plot. It stops
 * with an order error when no site index was computed.
 */
package com.belleno.escritorio.automatizacion

/** Índice de sitio por parcela. */
internal object IndicesDeSitio : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val c = calculo(a)
        // sitio is null when the study lacks planting years and ages per measurement; this stops
        // the command instead of producing an empty table.
        val s = c.sitio ?: throw ErrorDeOrden(
            "El índice de sitio necesita el año de plantación de las parcelas o la edad en cada medición."
        )
        return tabla("parcela", "mediciones", "edad", "altura_dominante_m",
            "indice_de_sitio_m", "clase", "modelo") {
            // Every row repeats the label of the best model, or an empty string when none was
            // chosen.
            for (i in s.indices) fila(
                Valor.Texto(i.unidad), Valor.de(i.mediciones), Valor.redondo(i.edad, 2),
                Valor.redondo(i.altura, 3), Valor.redondo(i.indice, 3), Valor.Texto(i.clase),
                Valor.Texto(s.mejor?.modelo?.etiqueta ?: "")
            )
        }
    }
}
