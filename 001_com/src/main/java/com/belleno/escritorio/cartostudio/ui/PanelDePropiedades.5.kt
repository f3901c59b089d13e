package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.render.Leyendas
import com.belleno.escritorio.ui.Tema
import javax.swing.JPanel

class PanelDePropiedades(private val estudio: Estudio) : JPanel() {

    // Builds the legend section: title, columns, fonts, symbol size, text colour and per-layer visibility.
    private fun leyenda(f: Ficha, e: Elemento.Leyenda) {
        f.titulo("Leyenda")
        // Each callback looks the legend up again by id instead of using the captured e, so it
        // edits the current copy; if the id no longer yields an Elemento.Leyenda, the change is
        // dropped.
        f.texto("Título", e.titulo) { v ->
            (actual(e.id) as? Elemento.Leyenda)?.let { cambiar(it.copy(titulo = v), "tit:${e.id}") }
        }
        f.combo("Columnas", (1..4).toList(), e.columnas, { it.toString() }) { n ->
            (actual(e.id) as? Elemento.Leyenda)?.let { cambiar(it.copy(columnas = n), "col:${e.id}") }
        }
        f.fuente("Letra del título", e.fuenteTitulo) { fu ->
            (actual(e.id) as? Elemento.Leyenda)?.let { cambiar(it.copy(fuenteTitulo = fu), "ft:${e.id}") }
        }
        f.fuente("Letra de las capas", e.fuenteCapa) { fu ->
            (actual(e.id) as? Elemento.Leyenda)?.let { cambiar(it.copy(fuenteCapa = fu), "fc:${e.id}") }
        }
        f.fuente("Letra de las clases", e.fuenteElemento) { fu ->
            (actual(e.id) as? Elemento.Leyenda)?.let { cambiar(it.copy(fuenteElemento = fu), "fe:${e.id}") }
        }
        f.numeros(
            listOf("Ancho del símbolo", "Alto del símbolo"),
            listOf(e.anchoSimboloMm, e.altoSimboloMm),
        ) { i, v ->
            (actual(e.id) as? Elemento.Leyenda)?.let {
                // Index 0 is the width and any other index the height; both are clamped to 1–40
                // mm, so 55 becomes 40 and 0 becomes 1.
                cambiar(
                    if (i == 0) it.copy(anchoSimboloMm = v.coerceIn(1.0, 40.0))
                    else it.copy(altoSimboloMm = v.coerceIn(1.0, 40.0)),
                    "sim:${e.id}",
                )
            }
        }
        f.color("Color del texto", e.color) { c ->
            (actual(e.id) as? Elemento.Leyenda)?.let { cambiar(it.copy(color = c ?: Tema.TINTA), "tin:${e.id}") }
        }
        f.casilla("Nombre de la capa encima de sus clases", e.nombresDeCapa) { v ->
            (actual(e.id) as? Elemento.Leyenda)?.let { cambiar(it.copy(nombresDeCapa = v), "ndc:${e.id}") }
        }
        f.botones(
            "Ajustar al contenido" to {
                (actual(e.id) as? Elemento.Leyenda)?.let { l ->
                    val (w, h) = Leyendas.tamanoNecesario(estudio.composicion, l)
                    // This goes through estudio.cambiarElemento directly rather than cambiar, so
                    // no key is passed.
                    estudio.cambiarElemento(l.copy(anchoMm = w, altoMm = h))
                }
            },
        )

        // Only layers with enLeyenda are listed, and the section is skipped when there are none.
        val capas = estudio.composicion.capas.filter { it.enLeyenda }
        if (capas.isNotEmpty()) {
            f.titulo("Capas en la leyenda")
            capas.forEach { cm ->
                f.casilla(cm.nombre(), cm.capaId !in e.capasOcultas, null, false) { v ->
                    (actual(e.id) as? Elemento.Leyenda)?.let {
                        // A ticked box means visible: unticking adds the layer id to capasOcultas
                        // and ticking removes it.
                        cambiar(
                            it.copy(capasOcultas = if (v) it.capasOcultas - cm.capaId else it.capasOcultas + cm.capaId),
                            "ocu:${e.id}",
                        )
                    }
                }
            }
            f.nota("El orden de la leyenda sigue al de la lista de capas; cámbialo ahí.")
        }
    }

}
