package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.modulos.carbono.EcuacionesPropias
import com.belleno.escritorio.proyecto.InventariosAhusamiento

/**
 * Ajusta ecuaciones propias con EcuacionesPropias sobre un estudio de
 * ahusamiento (el abierto si no se nombra ninguno) y devuelve una tabla con
 * una fila por forma ajustada.
 */
internal object RegistroDerivacionCarbono : (Argumentos) -> Valor {
    override fun invoke(argumentos: Argumentos): Valor {
        // A missing or whitespace-only name trims to empty and selects the open study instead of a
        // lookup by name.
        val nombre = argumentos.textoOpcional("estudio")?.trim().orEmpty()
        val disponible = if (nombre.isEmpty()) InventariosAhusamiento.actual
        else InventariosAhusamiento.buscar(nombre)
        if (disponible == null) {
            throw ErrorDeOrden(
                if (nombre.isEmpty()) "No hay ningún estudio de ahusamiento abierto."
                else "No hay ningún estudio de ahusamiento llamado \"$nombre\".",
            )
        }

        val resultado = EcuacionesPropias.derivar(disponible, argumentos.valoresDe())
        // The reason is fatal only when no fit was produced; with at least one fit it is dropped
        // and the table is returned.
        resultado.motivo?.let { if (resultado.ajustes.isEmpty()) throw ErrorDeOrden(it) }
        // Todas las filas llevan la misma comparación contra Chave.
        val comparacion = resultado.comparacion
        // Rows follow the order of ajustes, and "elegida" is true only for the fit equal to mejor.
        return tabla(
            "forma", "ecuacion", "elegida", "rmse_t", "sesgo_pct", "r2", "sigma_log",
            "factor_baskerville", "chave_frente_a_lo_medido_pct",
        ) {
            for (ajuste in resultado.ajustes) fila(
                Valor.Texto(ajuste.forma.etiqueta),
                Valor.Texto(ajuste.expresion),
                Valor.de(ajuste == resultado.mejor),
                Valor.redondo(ajuste.rmse, 5),
                Valor.redondo(ajuste.sesgoPct, 2),
                Valor.redondo(ajuste.r2, 4),
                Valor.redondo(ajuste.sigmaLog, 5),
                Valor.redondo(ajuste.factorCorreccion, 5),
                Valor.redondo(comparacion?.desvioChavePct, 2),
            )
        }
    }
}
