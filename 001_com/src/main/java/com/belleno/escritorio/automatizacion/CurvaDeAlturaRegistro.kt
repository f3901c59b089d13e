package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/**
 * La curva de altura del inventario como un registro: cobertura,
 * mejor modelo, errores, validación y ecuación.
 *
 * Cuando el inventario todavía no tiene curva, frena con un mensaje
 * que dice cuántos árboles con altura medida hay.
 */
internal class CurvaDeAlturaRegistro : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCenso.inventario(a)
        // A null curve stops the order. The count in the message comes from conAlturaMedida.
        val curva = InventariosCenso.curvaDe(inv)
            ?: throw ErrorDeOrden(
                "Todavía no hay curva: hacen falta al menos 5 " +
                    "árboles con altura medida y hay ${InventariosCenso.conAlturaMedida(inv)}.")
        // cobertura_pct is the fraction times 100, rounded to 2 decimals, so 0.87345 gives 87.35
        // (HALF_UP assumed). mejor_modelo adds an "M" prefix, so 3 becomes "M3". A null expression
        // becomes empty text.
        return Valor.registro(
            "arboles" to Valor.de(curva.cobertura.nArboles),
            "con_altura_medida" to Valor.de(curva.cobertura.nAlturas),
            "cobertura_pct" to Valor.redondo(curva.cobertura.fraccionCubierta * 100, 2),
            "mejor_modelo" to Valor.Texto("M${curva.mejorIndividual}"),
            "rmse_mejor_m" to Valor.redondo(curva.rmseMejorIndividual, 4),
            "rmse_ensamble_m" to Valor.redondo(curva.rmseEnsamble, 4),
            "metodo_validacion" to Valor.Texto(curva.metodoValidacion),
            "ecuacion" to Valor.Texto(curva.expresionHens.orEmpty()),
            "utilizable" to Valor.de(curva.habilitada))
    }
}
