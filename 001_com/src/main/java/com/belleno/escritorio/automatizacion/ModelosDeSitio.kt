/*
 * Lists every fitted site model with its parameters and fit diagnostics, and flags the one chosen
 * as best. Dynamic models come first, then static ones.
 */
package com.belleno.escritorio.automatizacion

/** Catálogo completo de modelos ajustados, con su diagnóstico. */
internal object ModelosDeSitio : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        // Fails when the study has no site-index calculation.
        val s = calculo(a).sitio
            ?: throw ErrorDeOrden("No hay índice de sitio en este estudio.")
        return tabla("modelo", "tipo", "expresion", "parametros", "rmse_m",
            "sesgo_m", "r2", "aic", "elegido") {
            // When mejor is null, the elegido column is false in every row.
            for (m in s.dinamicos + s.estaticos) fila(
                Valor.Texto(m.modelo.etiqueta),
                Valor.Texto(if (m.modelo.dinamico) "en diferencias" else "curva guía"),
                Valor.Texto(m.modelo.expresion),
                Valor.Texto(m.parametros.joinToString("; ") { coeficiente(it) }),
                Valor.redondo(m.rmse, 4), Valor.redondo(m.sesgo, 4), Valor.redondo(m.r2, 5),
                Valor.redondo(m.aic, 2), Valor.de(m == s.mejor)
            )
        }
    }
}
