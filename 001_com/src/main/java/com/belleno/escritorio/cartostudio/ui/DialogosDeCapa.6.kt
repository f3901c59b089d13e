package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.etiquetas.EstiloDeEtiqueta
import com.belleno.escritorio.cartostudio.etiquetas.FondoDeEtiqueta
import com.belleno.escritorio.cartostudio.etiquetas.GuiaDeEtiqueta
import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.ui.Casilla
import com.belleno.escritorio.ui.Interruptor
import java.awt.GridBagConstraints
import java.awt.Insets
import javax.swing.JComboBox
import javax.swing.JPanel
import kotlin.jvm.internal.Ref

object DialogosDeCapa {

    // Rebuilds the label style editor: font, size, bold, italic, colours, halo, shadow,
    // background, margins and spacing. Each control writes a new copy of the style into estilo.
    private fun etiquetasRehacerEditor(
        editorEstilo: JPanel,
        estilo: Ref.ObjectRef<EstiloDeEtiqueta>
    ) {
        // Clearing the panel first lets the editor be rebuilt for another style without stacking a
        // second set of rows.
        editorEstilo.removeAll()
        val gc = GridBagConstraints().apply {
            insets = Insets(3, 3, 3, 6); anchor = GridBagConstraints.WEST; fill = GridBagConstraints.HORIZONTAL
        }
        // One row counter is shared by every field call, so the rows follow the order of the calls
        // below.
        val fila = Ref.IntRef()
        // — Letra y tamaño —
        val familia = JComboBox(Familia.entries.toTypedArray()).apply {
            // The initial selection is set before the listener is attached, so filling the combo
            // box does not write a copy back into estilo.
            selectedItem = estilo.element.fuente.familia; renderer = nombres(::nombreDeFamilia)
            // Each listener reads estilo.element when it fires rather than a captured copy, so
            // edits to different fields build on each other instead of overwriting.
            addActionListener { estilo.element = estilo.element.copy(fuente = estilo.element.fuente.copy(familia = selectedItem as Familia)) }
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Letra", familia)
        // The size is clamped to 3–72 pt. An entry of 100 is stored as 72.
        val tamano = numero(estilo.element.fuente.tamanoPt) { valor ->
            estilo.element = estilo.element.copy(fuente = estilo.element.fuente.copy(tamanoPt = valor.coerceIn(3.0, 72.0)))
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Tamaño (pt)", tamano)
        val negrita = Interruptor("B", estilo.element.fuente.negrita).apply {
            addActionListener { estilo.element = estilo.element.copy(fuente = estilo.element.fuente.copy(negrita = isSelected)) }
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Negrita", negrita)
        val cursiva = Interruptor("I", estilo.element.fuente.cursiva).apply {
            addActionListener { estilo.element = estilo.element.copy(fuente = estilo.element.fuente.copy(cursiva = isSelected)) }
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Cursiva", cursiva)
        // — Color —
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Color", botonColor("Color", estilo.element.color) { c ->
            estilo.element = estilo.element.copy(color = c)
        })
        // Opacity is stored as a fraction but edited as a percentage. Typing 50 stores 0.5, and
        // typing 0 stores 0.05, so a label never becomes fully transparent.
        val opacidad = numero(estilo.element.opacidad * 100) { valor ->
            estilo.element = estilo.element.copy(opacidad = (valor / 100).coerceIn(0.05, 1.0))
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Opacidad (%)", opacidad)
        // — Halo / contorno —
        val halo = Casilla("", estilo.element.halo).apply {
            isOpaque = false; addActionListener { estilo.element = estilo.element.copy(halo = isSelected) }
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Contorno (halo)", halo)
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Color del contorno",
            botonColor("Color del contorno", estilo.element.colorHalo) { c ->
                estilo.element = estilo.element.copy(colorHalo = c)
            })
        val grosorHalo = numero(estilo.element.grosorHaloMm) { valor ->
            estilo.element = estilo.element.copy(grosorHaloMm = valor.coerceIn(0.0, 3.0))
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Grosor del contorno (mm)", grosorHalo)
        // — Sombra —
        val sombra = Casilla("", estilo.element.sombra).apply {
            isOpaque = false; addActionListener { estilo.element = estilo.element.copy(sombra = isSelected) }
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Sombra", sombra)
        // — Fondo —
        val fondo = JComboBox(FondoDeEtiqueta.entries.toTypedArray()).apply {
            // As with the font, the current value is selected before the listener exists.
            selectedItem = estilo.element.fondo; renderer = nombres(::nombreDeFondo)
            addActionListener { estilo.element = estilo.element.copy(fondo = selectedItem as FondoDeEtiqueta) }
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Fondo", fondo)
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Color del fondo",
            botonColor("Color del fondo", estilo.element.colorFondo) { c ->
                estilo.element = estilo.element.copy(colorFondo = c)
            })
        val margen = numero(estilo.element.margenMm) { valor ->
            estilo.element = estilo.element.copy(margenMm = valor.coerceIn(0.0, 10.0))
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Margen (mm)", margen)
        // — Guía, separación y rotura de línea —
        val guia = JComboBox(GuiaDeEtiqueta.entries.toTypedArray()).apply {
            selectedItem = estilo.element.guia; renderer = nombres(::nombreDeGuia)
            addActionListener { estilo.element = estilo.element.copy(guia = selectedItem as GuiaDeEtiqueta) }
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Guía al elemento", guia)
        val separacion = numero(estilo.element.separacionMm) { valor ->
            estilo.element = estilo.element.copy(separacionMm = valor.coerceIn(0.0, 40.0))
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Separación (mm)", separacion)
        val anchoMaximo = numero(estilo.element.anchoMaximoMm) { valor ->
            estilo.element = estilo.element.copy(anchoMaximoMm = valor.coerceIn(0.0, 200.0))
        }
        // A width of 0 means the label never wraps. Values above 200 mm are stored as 200.
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Pasar de línea a los (mm, 0 = nunca)", anchoMaximo)
        // After removeAll and the new additions, the layout must be recomputed and the panel
        // repainted, or the old controls stay visible.
        editorEstilo.revalidate()
        editorEstilo.repaint()
    }

}
