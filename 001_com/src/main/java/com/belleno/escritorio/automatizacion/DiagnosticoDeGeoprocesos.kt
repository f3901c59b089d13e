/*
 * Runs Geoprocesos.revisar on the `capas` layers and an optional `limite` layer, and returns its
 * four counts and two m² areas, rounded to two decimals, as a record.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.datos.Geoprocesos

internal object DiagnosticoDeGeoprocesos : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val capas = capasDe(a, "capas")
        // An absent `limite` passes null, so the check runs without it.
        val limite = a.textoOpcional("limite")?.let { capaDe(it) }
        val d = Geoprocesos.revisar(capas, limite)
        return Valor.registro(
            "superposiciones" to Valor.Entero(d.superposiciones),
            "area_superpuesta_m2" to Valor.redondo(d.areaSuperpuestaM2, 2),
            "huecos" to Valor.Entero(d.huecos),
            "area_huecos_m2" to Valor.redondo(d.areaDeHuecosM2, 2),
            "invalidas" to Valor.Entero(d.invalidas),
            "astillas" to Valor.Entero(d.astillas),
        )
    }
}
