/*
 * Turns one tree into a full per-log table: invoke reads dap_cm and altura_total_m, hands them
 * with the arguments to trocear, and writes one row per resulting log under the column names given
 * to tabla.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Parametro.Tipo

/**
 * Tabla completa de trozas para uso en informes. */
internal object TablaDeTrozas : (Argumentos) -> Valor {
    val nombre = "tabla_de_trozas"
    val etiqueta = "Tabla de trozas"
    val descripcion =
        "Cada troza aprovechable con desde/hasta, largo comercial, " +
        "diámetro base/punta, volumen y valor — listo para una " +
        "tabla de un informe o para mostrar el trozado completo."
    /**
     * Neither parameter sets obligatorio, so both keep the default of true.
     */
    val parametros = listOf(
        Parametro("dap_cm", Tipo.NUMERO, "Diámetro a 1,30 m (cm)"),
        Parametro("altura_total_m", Tipo.NUMERO, "Altura total del árbol (m)"),
    )

    override fun invoke(a: Argumentos): Valor {
        val r = trocear(a, a.numero("dap_cm"), a.numero("altura_total_m"))
        return tabla(
            "troza", "producto", "desde_m", "hasta_m",
            "largo_comercial_m", "diametro_base_cm", "diametro_punta_cm",
            "volumen_m3", "valor",
        ) {
            // Values must follow the column order above; lengths, heights and diameters are
            // rounded to 2 decimals, volume to 5 and value to 2.
            for (t in r.trozas) fila(
                Valor.de(t.numero), Valor.Texto(t.producto),
                Valor.redondo(t.desdeM, 2), Valor.redondo(t.hastaM, 2),
                Valor.redondo(t.largoComercialM, 2),
                Valor.redondo(t.diametroBaseCm, 2),
                Valor.redondo(t.diametroPuntaCm, 2),
                Valor.redondo(t.volumenM3, 5), Valor.redondo(t.valor, 2),
            )
        }
    }
}
