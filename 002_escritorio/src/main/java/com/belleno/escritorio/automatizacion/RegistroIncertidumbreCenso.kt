package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/** Margen del volumen por la incertidumbre de la curva de altura, como registro.
 *  Nulo si el inventario no tiene banda del volumen. */
internal object RegistroIncertidumbreCenso : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCenso.inventario(a)
        // With no band this returns Valor.Nulo rather than failing, unlike the curve record.
        val b = InventariosCenso.bandaDelVolumen(inv) ?: return Valor.Nulo
        // Percentages round to 2 decimals, and cubic metres and curve error to 4. Counts and the
        // model are passed unrounded.
        return Valor.registro(
            "volumen_m3" to Valor.redondo(b.volumenM3, 4),
            "arboles" to Valor.de(b.arboles),
            "con_altura_estimada" to Valor.de(b.conAlturaEstimada),
            "volumen_de_curva_pct" to Valor.redondo(b.volumenConAlturaEstimadaPct, 2),
            "error_de_la_curva_m" to Valor.redondo(b.errorDeLaCurvaM, 4),
            "desviacion_m3" to Valor.redondo(b.desviacionM3, 4),
            "inferior_m3" to Valor.redondo(b.inferiorM3, 4),
            "superior_m3" to Valor.redondo(b.superiorM3, 4),
            "margen_pct" to Valor.redondo(b.errorRelativoPct, 2),
            "modelo_hd" to Valor.de(b.modeloHD),
            "repeticiones" to Valor.de(b.repeticiones),
        )
    }
}
