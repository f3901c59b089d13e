/*
 * Reports what lies under a stored world point, converting it to screen coordinates for the view's
 * hit test.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Idiomas

/** Identifica lo que hay bajo un punto del mapa y lo informa. */
internal class IdentificarEnPunto(
    private val vista: VistaDeMapa,
    private val mundo: DoubleArray,
    private val informar: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val p = vista.aPantalla(mundo[0], mundo[1])
        val hallado = vista.identificar(p.x, p.y)
        // Blank or missing element names fall back to the one-based index: index 2 shows "#3".
        informar(
            if (hallado.isEmpty()) Idiomas.t("No hay nada en ese punto.")
            else hallado.joinToString("  ·  ") { "${it.capa.nombre}: ${it.capa.elementos.getOrNull(it.indice)?.nombre?.ifBlank { null } ?: "#${it.indice + 1}"}" },
        )
    }
}
