/*
 * Builds the inventory's pre-sampling table by computing its result and letting
 * OrdenacionPremuestreo combine it with the plots and stands into lines, which FilasOrdenacion
 * turns into rows.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.OrdenacionPremuestreo

/** El cuadro del premuestreo del inventario, con una columna por dato de cada línea. */
object TablaCuadro : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = Contexto.inventario(a); val r = calcular(inv)
        // Only the values of the rodales map are passed, not its keys.
        val cuadro = OrdenacionPremuestreo.cuadro(inv.parcelas, inv.rodales.values, r)

        val cols = listOf("sector", "compartimiento", "rodal", "estrato", "especie", "sup_total_ha",
            "sup_intervenir_ha", "dap_cm", "altura_m", "arboles_ha", "area_basal_ha_m2", "volumen_ha_m3",
            "volumen_rodal_m3", "altura_tipo_m", "edad_anos", "sitio", "ima_ha_m3_ano", "ima_rodal_m3_ano")

        // The column list is spread into the vararg form that tabla takes.
        return tabla(*cols.toTypedArray(), filas = FilasOrdenacion(cuadro))
    }
}
