/*
 * Builds one record that describes the fitted taper curve of a study: its coefficients, join
 * points, sample sizes and fit statistics. It first resolves the study through ContextoAhusamiento
 * and then that study's curve, in that order, and only reads from the curve.
 */
package com.belleno.escritorio.automatizacion

/** Calidad y forma de la curva elegida, sin datos de arboles individuales. */
internal object RegistroCurvaAhusamiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val e = ContextoAhusamiento.estudio(a)
        val c = ContextoAhusamiento.curva(e)
        // The validation error, bias and DAP deviation become null when they are infinite or NaN,
        // so the record holds an empty value instead of a non-finite number; the in-sample error
        // is passed through unchecked.
        val rm = c.rmseValidacionCm
        val se = c.sesgoDiametroCm
        val d2Dap = c.desviacionEnDapCm
        return Valor.registro(
            "modelo" to Valor.Texto("Polinomio segmentado de Max y Burkhart (1976)"),
            "expresion" to Valor.Texto(
                "(d/D)^2 = b1(x-1) + b2(x^2-1) + b3(a1-x)^2 [x<=a1] + b4(a2-x)^2 [x<=a2], con x = h/H"
            ),
            "b1" to Valor.redondo(c.b1, 8),
            "b2" to Valor.redondo(c.b2, 8),
            "b3" to Valor.redondo(c.b3, 8),
            "b4" to Valor.redondo(c.b4, 8),
            "a1" to Valor.redondo(c.a1, 4),
            "a2" to Valor.redondo(c.a2, 4),
            "arboles" to Valor.de(c.nArboles),
            "secciones" to Valor.de(c.nSecciones),
            "error_prediccion_cm" to Valor.redondo(if (rm.isInfinite() || rm.isNaN()) null else rm, 3),
            "error_en_muestra_cm" to Valor.redondo(c.rmseDiametroCm, 3),
            "sesgo_cm" to Valor.redondo(if (se.isInfinite() || se.isNaN()) null else se, 3),
            "desviacion_en_dap_cm" to Valor.redondo(if (d2Dap.isInfinite() || d2Dap.isNaN()) null else d2Dap, 3),
            "perfil_monotono" to Valor.de(c.perfilMonotono),
            "avisos" to Valor.Texto(c.avisos.joinToString(" · "))
        )
    }
}
