package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.preparacion.Metrico

/** Para cada polígono de «por», cuántos elementos de «capa» caen dentro, con el
 *  área y el largo que quedan dentro de él. */
internal object TablaDeAreasPorPoligono : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val c = capaDe(a.texto("capa"))
        val por = capaDe(a.texto("por"))
        val campo = a.textoOpcional("campo")?.takeIf { it.isNotBlank() }

        // Both layers share one metric system, so their elements can be intersected and measured
        // in the same metres.
        val s = Metrico.sistemaPara(listOf(c, por))
        // Elementos en metros; los de área se pasan a su forma poligonal.
        val elementos = c.elementos.mapNotNull { Metrico.aMetros(it, s) }
            .map { if (it.dimension == 2) Metrico.poligonal(it) else it }
        // Column order matches the four values each row writes.
        return tabla(
            arrayOf("poligono", "elementos", "area_ha", "largo_m"),
            FilasDeAreas(por, s, elementos, campo))
    }
}
