/*
 * Takes the best equation from ContextoAhusamiento and flattens its metrics into one record,
 * rounding each number to a fixed count of decimals. The d6 fields are built through
 * mejor.modeloD6?.let, so they hold null when the equation has no d6 model.
 */
package com.belleno.escritorio.automatizacion

/** Resumen de la mejor ecuación (errores, sesgo y r²) junto con el rango de los árboles del estudio. */
internal object ResumenEcuacionAhusamiento : (Argumentos) -> Valor {

    override fun invoke(args: Argumentos): Valor {
        val estudio = ContextoAhusamiento.estudio(args)
        val mejor = ContextoAhusamiento.mejorEcuacion(estudio)

        // For a study without trees, minOfOrNull and maxOfOrNull give null, and that null goes
        // straight into redondo for the four range fields.
        return Valor.registro(
            "forma" to Valor.Texto(mejor.forma.etiqueta),
            "expresion_teorica" to Valor.Texto(mejor.forma.expresion),
            "expresion" to Valor.Texto(mejor.expresionAplicable),
            "expresion_con_d6" to Valor.de(mejor.modeloD6?.let { mejor.expresionFinal }),
            "prediccion_de_d6" to Valor.de(mejor.modeloD6),
            "error_prediccion_m3" to Valor.redondo(
                if (mejor.rmseAplicable.isInfinite() || mejor.rmseAplicable.isNaN()) {
                    // If the applicable RMSE is infinite or NaN, the reported prediction error
                    // falls back to the plain rmse.
                    mejor.rmse
                } else {
                    // Otherwise the applicable RMSE is reported, rounded to 5 decimals.
                    mejor.rmseAplicable
                },
                5
            ),
            "error_con_d6_medido_m3" to Valor.de(
                mejor.modeloD6?.let { mejor.rmse }
            ),
            "error_medio_absoluto_m3" to Valor.redondo(mejor.mae, 5),
            "sesgo_m3" to Valor.redondo(mejor.sesgo, 5),
            "sesgo_pct" to Valor.redondo(mejor.sesgoPct, 2),
            "r2" to Valor.redondo(mejor.r2, 4),
            "arboles" to Valor.de(mejor.n),
            // Rango del diámetro y de la altura de los árboles del estudio.
            "dap_minimo_cm" to Valor.redondo(estudio.arboles.minOfOrNull { it.dapCm }, 2),
            "dap_maximo_cm" to Valor.redondo(estudio.arboles.maxOfOrNull { it.dapCm }, 2),
            "altura_minima_m" to Valor.redondo(estudio.arboles.minOfOrNull { it.alturaTotalM }, 2),
            "altura_maxima_m" to Valor.redondo(estudio.arboles.maxOfOrNull { it.alturaTotalM }, 2),
            "factor_correccion" to Valor.de(mejor.factorLogAplicado),
            "valido" to Valor.de(mejor.valido),
            "nota" to Valor.de(mejor.nota)
        )
    }
}
