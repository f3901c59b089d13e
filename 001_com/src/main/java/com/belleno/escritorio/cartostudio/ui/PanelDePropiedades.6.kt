package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.EstiloDeBarra
import com.belleno.escritorio.cartostudio.composicion.UnidadDeBarra
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.ui.Tema
import java.awt.Color
import javax.swing.JPanel

class PanelDePropiedades(
    private val estudio: Estudio,
) : JPanel() {
    // Solo se ofrece la elección cuando la composición tiene más de un marco de mapa.
    private fun marcoAsociado(f: Ficha, actualId: String, alCambiar: (String) -> Unit) {
        val marcos = estudio.composicion.elementos.filterIsInstance<Elemento.MarcoDeMapa>()
        if (marcos.size > 1) {
            // An id that matches no frame shows the first frame as selected.
            val mapa = marcos.firstOrNull { it.id == actualId } ?: marcos.first()
            f.combo("Mapa al que se refiere", marcos, mapa, { it.id }, false, alCambiar = { m: Elemento.MarcoDeMapa -> alCambiar(m.id) })
        }
    }

    /**
     * Every callback re-reads the element by id instead of using the captured e, so each edit
     * builds on the latest state; if the element is gone or no longer a scale bar, the change is
     * dropped.
     */
    private fun barra(f: Ficha, e: Elemento.BarraDeEscala) {
        f.titulo("Barra de escala")
        f.combo(
            "Estilo",
            EstiloDeBarra.entries,
            e.estilo,
            { it.toString() },
            alCambiar = { s: EstiloDeBarra -> (actual(e.id) as? Elemento.BarraDeEscala)?.let { cambiar(it.copy(estilo = s), "est:${e.id}") } },
        )
        f.combo(
            "Unidades",
            UnidadDeBarra.entries,
            e.unidad,
            { it.toString() },
            alCambiar = { u: UnidadDeBarra -> (actual(e.id) as? Elemento.BarraDeEscala)?.let { cambiar(it.copy(unidad = u), "uni:${e.id}") } },
        )
        f.combo(
            "Segmentos",
            (1..8).toList(),
            e.segmentos,
            { it.toString() },
            alCambiar = { n: Int -> (actual(e.id) as? Elemento.BarraDeEscala)?.let { cambiar(it.copy(segmentos = n), "seg:${e.id}") } },
        )
        // Negative input is clamped to 0, which means automatic.
        f.numero("Largo de cada segmento (0 = automático)", e.tramo, 3) {
            (actual(e.id) as? Elemento.BarraDeEscala)?.let { b -> cambiar(b.copy(tramo = it.coerceAtLeast(0.0)), "tra:${e.id}") }
        }
        f.fuente("Letra", e.fuente, alCambiar = { fu: FuenteMapa -> (actual(e.id) as? Elemento.BarraDeEscala)?.let { cambiar(it.copy(fuente = fu), "fu:${e.id}") } })
        // Height is clamped to 0.3–20 mm, so 25 becomes 20.
        f.numero("Alto de la barra (mm)", e.altoBarraMm, 1) {
            (actual(e.id) as? Elemento.BarraDeEscala)?.let { b -> cambiar(b.copy(altoBarraMm = it.coerceIn(0.3, 20.0)), "alt:${e.id}") }
        }
        // Clearing the color falls back to Tema.TINTA instead of storing null.
        f.color("Color", e.color, alCambiar = { c: Color? -> (actual(e.id) as? Elemento.BarraDeEscala)?.let { cambiar(it.copy(color = c ?: Tema.TINTA), "col:${e.id}") } })
        marcoAsociado(f, e.marcoId) { id -> (actual(e.id) as? Elemento.BarraDeEscala)?.let { cambiar(it.copy(marcoId = id), "mar:${e.id}") } }
        f.nota("La barra se recalcula sola al cambiar la escala del mapa.")
    }

}
