/*
 * Reports the fitted height curve of an inventory as a record of named fields, or stops with an
 * ordering error when no curve exists yet.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/** Registro de la curva de altura del censo; falla si todavía no hay curva. */
internal object RegistroCurvaCenso : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCenso.inventario(a)
        // A null curve aborts the call, and the message gives how many trees have a measured
        // height right now.
        val analisis = InventariosCenso.curvaDe(inv)
            ?: throw ErrorDeOrden(
                "Todavia no hay curva: hacen falta al menos 5 " +
                    "arboles con altura medida y hay ${InventariosCenso.conAlturaMedida(inv)}.",
            )
        // Coverage becomes a percentage, so a fraction of 0.8 gives 80.0, the best model index
        // gets an M prefix so that 3 becomes M3, and a missing equation is sent as empty text.
        return Valor.registro(
            "arboles" to Valor.de(analisis.cobertura.nArboles),
            "con_altura_medida" to Valor.de(analisis.cobertura.nAlturas),
            "cobertura_pct" to Valor.redondo(analisis.cobertura.fraccionCubierta * 100, 2),
            "mejor_modelo" to Valor.Texto("M${analisis.mejorIndividual}"),
            "rmse_mejor_m" to Valor.redondo(analisis.rmseMejorIndividual, 4),
            "rmse_ensamble_m" to Valor.redondo(analisis.rmseEnsamble, 4),
            "metodo_validacion" to Valor.Texto(analisis.metodoValidacion),
            "ecuacion" to Valor.Texto(analisis.expresionHens ?: ""),
            "utilizable" to Valor.de(analisis.habilitada),
        )
    }
}
