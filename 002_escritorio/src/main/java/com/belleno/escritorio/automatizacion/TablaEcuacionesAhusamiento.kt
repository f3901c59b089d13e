/*
 * Lists every equation form fitted for the study, one table row each, in the order that
 * InventariosAhusamiento.calcular returns them. The header names given to tabla fix the column
 * order, and each row below must follow that same order.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosAhusamiento

/**
 * Tabla con todas las formas de ecuación ajustadas para el estudio y sus errores.
 */
internal object TablaEcuacionesAhusamiento : (Argumentos) -> Valor {

    override fun invoke(args: Argumentos): Valor {
        val estudio = ContextoAhusamiento.estudio(args)
        val resultado = InventariosAhusamiento.calcular(estudio)
        // The value returned by mejorEcuacion is discarded here, so it matters only through what
        // the call itself does.
        if (resultado.ecuaciones.isEmpty()) {
            // Sin ecuaciones ajustadas, se deja que mejorEcuacion trate el caso.
            ContextoAhusamiento.mejorEcuacion(estudio)
        }

        return tabla(
            "forma", "expresion_teorica", "expresion",
            "error_prediccion_m3", "error_medio_absoluto_m3", "sesgo_pct",
            "r2", "arboles", "necesita_d6"
        ) {
            // Unlike the summary, each row reports the plain rmse and not the applicable RMSE, and
            // it rounds that value to 5 decimals.
            resultado.ecuaciones.forEach { ecuacion ->
                fila(
                    Valor.Texto(ecuacion.forma.etiqueta),
                    Valor.Texto(ecuacion.forma.expresion),
                    Valor.Texto(ecuacion.expresionFinal),
                    Valor.redondo(ecuacion.rmse, 5),
                    Valor.redondo(ecuacion.mae, 5),
                    Valor.redondo(ecuacion.sesgoPct, 2),
                    Valor.redondo(ecuacion.r2, 4),
                    Valor.de(ecuacion.n),
                    Valor.de(ecuacion.forma.necesitaD6)
                )
            }
        }
    }
}
