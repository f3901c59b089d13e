package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.RevisionDelMapa

/**
 * FilasDeRevision.kt (automatizacion)
 *
 * Las filas de la tabla con los problemas de revisión del mapa. Guarda los
 * problemas junto con la decisión tomada, para informar si cada uno se arregló.
 */
internal class FilasDeRevision(
    private val problemas: List<RevisionDelMapa.Problema>,
    private val arreglar: Boolean
) : (ConstructorDeTabla) -> Unit {

    override fun invoke(tabla: ConstructorDeTabla) {
        // The last cell is true only when fixing was requested and the problem is fixable. An
        // empty list writes no rows.
        problemas.forEach { p ->
            tabla.fila(
                Valor.Texto(p.tipo.name.lowercase()),
                Valor.Texto(p.texto),
                Valor.Booleano(p.arreglable),
                Valor.Booleano(arreglar && p.arreglable)
            )
        }
    }
}
