/*
 * Compares the two layers named by the "capa" and "otra" arguments and returns a record of their
 * sizes. Both are measured through one CapasEnMetros built from the pair. The record holds each
 * area, their shared area and what lies outside it, and a similarity score from their unions.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.preparacion.CapasEnMetros
import com.belleno.escritorio.cartostudio.preparacion.Papeles

internal object ComparacionDeCapas : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val c1 = capaDe(a.texto("capa"))
        val c2 = capaDe(a.texto("otra"))
        val m = CapasEnMetros(listOf(c1, c2))
        val comun = m.areaComun(c1.id, c2.id)
        val a1 = m.area(c1.id); val a2 = m.area(c2.id)
        // Square metres become hectares through the division by 10_000, so 25,000 gives 2.5. The
        // differences are clamped, so a shared area larger than a layer's own gives 0 rather than
        // a negative value.
        return Valor.registro(
            "area_ha" to redondo(a1 / 10_000.0),
            "area_otra_ha" to redondo(a2 / 10_000.0),
            "comun_ha" to redondo(comun / 10_000.0),
            "solo_en_la_primera_m2" to redondo((a1 - comun).coerceAtLeast(0.0), 2),
            "solo_en_la_otra_m2" to redondo((a2 - comun).coerceAtLeast(0.0), 2),
            "parecido" to redondo(Papeles.parecido(m.union(c1.id), m.union(c2.id)), 6))
    }
}
