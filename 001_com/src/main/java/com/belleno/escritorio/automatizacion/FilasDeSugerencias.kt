package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.Sugerencia

/**
 * FilasDeSugerencias.kt (automatizacion)
 *
 * Las filas de la tabla de las recomendaciones del mapa. Se guardan las
 * recomendaciones y las que se aplicaron, para marcar cuáles sí se ejecutaron.
 */
internal class FilasDeSugerencias(
    private val todas: List<Sugerencia>,
    private val aplicadas: List<Sugerencia>
) : (ConstructorDeTabla) -> Unit {

    override fun invoke(tabla: ConstructorDeTabla) {
        // Every suggestion gets one row. The last cell checks membership in the applied list by
        // equality.
        todas.forEach { s ->
            tabla.fila(
                Valor.Texto(s.clave),
                Valor.Texto(s.titulo),
                Valor.Texto(s.porque),
                Valor.Booleano(s.automatica),
                Valor.Booleano(s in aplicadas)
            )
        }
    }
}
