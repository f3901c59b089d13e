/*
 * Returns the inventory's mean annual increment table, computed from its result and filled by
 * FilasIncremento.
 */
package com.belleno.escritorio.automatizacion

/** El incremento medio anual (IMA) por estrato. */
object TablaIncremento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = Contexto.inventario(a); val r = calcular(inv)
        return tabla("estrato", "volumen_ha_m3", "edad_promedio_anos", "arboles_tipo",
            "ima_m3_ha_ano", filas = FilasIncremento(r))
    }
}
