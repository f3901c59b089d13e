package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Parametro.Tipo

/**
 * Resumen del trozado de un árbol: cuántas trozas salen, el valor
 * total y cuánto del fuste se aprovecha.
 */
internal object ResumenDeTrozas : (Argumentos) -> Valor {
    val nombre = "resumen_de_trozas"
    val etiqueta = "Resumen de trozas"
    val descripcion =
        "Trozas aprovechables de un árbol, valor total estimado y " +
        "porcentaje de aprovechamiento del fuste — el pantallazo " +
        "rápido, sin detalle troza a troza."
    val parametros = listOf(
        Parametro("dap_cm", Tipo.NUMERO, "Diámetro a 1,30 m (cm)"),
        Parametro("altura_total_m", Tipo.NUMERO, "Altura total del árbol (m)"),
    )

    override fun invoke(a: Argumentos): Valor {
        // Same inputs and the same trocear call as TablaDeTrozas, so these totals describe the
        // rows of that table.
        val r = trocear(a, a.numero("dap_cm"), a.numero("altura_total_m"))
        // When no troza is usable, trozas is 0. Volumes keep 5 decimals, as in the table, and the
        // percentage keeps 1.
        return Valor.registro(
            "trozas" to Valor.de(r.trozas.size),
            "valor" to Valor.redondo(r.valor, 2),
            "volumen_aprovechado_m3" to Valor.redondo(r.volumenAprovechadoM3, 5),
            "volumen_total_fuste_m3" to Valor.redondo(r.volumenTotalM3, 5),
            "aprovechamiento_pct" to Valor.redondo(r.aprovechamientoPct, 1),
            // Hasta dónde se aprovecha en altura, no cuánto mide el árbol.
            "altura_aprovechada_m" to Valor.redondo(r.alturaAprovechadaM, 2),
        )
    }
}
