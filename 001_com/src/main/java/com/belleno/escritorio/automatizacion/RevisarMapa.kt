package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.composicion.RevisionDelMapa

/**
 * RevisarMapa.kt (automatizacion)
 *
 * Ejecuta sobre un mapa ya guardado la revisión de [RevisionDelMapa].
 *
 * Con `arreglar`, los problemas arreglables se corrigen con
 * [RevisionDelMapa.arreglar] y el mapa se vuelve a guardar; la revisión se
 * calcula una sola vez.
 *
 * Salida: una tabla con una fila por problema, con su tipo, su descripción, si es
 * arreglable y si se arregló en esta corrida. Sin problemas, la tabla queda
 * vacía.
 */
internal object RevisarMapa : (Argumentos) -> Valor {

    override fun invoke(a: Argumentos): Valor {
        val composicion = mapaDe(a.textoOpcional("mapa"))
        val encontrados = RevisionDelMapa.revisar(composicion)

        // This defaults to false, so the map is only inspected.
        val arreglar = a.logico("arreglar", false)
        // The map is saved only when fixing was asked for and at least one problem is fixable. The
        // fixed map is not revised again, so the table lists the problems found before fixing.
        if (arreglar && encontrados.any { it.arreglable }) {
            Mapas.guardar(RevisionDelMapa.arreglar(composicion, encontrados))
        }

        return tabla(
            "problema", "detalle", "arreglable", "arreglado"
        ) { FilasDeRevision(encontrados, arreglar).invoke(this) }
    }
}
