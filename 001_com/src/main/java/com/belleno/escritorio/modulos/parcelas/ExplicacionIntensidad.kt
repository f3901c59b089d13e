/*
 * Provides a button that opens a scrollable tool window explaining fixed-intensity sampling, with
 * one titled text block for each section of `MuestreoPorIntensidad.EXPLICACION`. The height of
 * each block is estimated from its text by `altoDe`, because the form needs an explicit height for
 * every block.
 */
package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.belleno.escritorio.ui.VentanaHerramienta
import com.talbetec.data.MuestreoPorIntensidad
import java.awt.Component

/**
 * El botón que abre la explicación del muestreo por intensidad fija.
 */
internal object ExplicacionIntensidad {

    /**
     * `padre` is called on each click, not when the button is built, so the window is parented to
     * whatever component exists at that moment, which may be null.
     */
    fun boton(padre: () -> Component?): Boton {
        val boton = Boton(
            "¿Por qué se calcula así?",
            "La explicación completa del método: de dónde sale el número de parcelas y cuándo conviene"
        )
        boton.font = Tema.fuente(12f)
        boton.addActionListener { abrir(padre()) }
        return boton
    }

    fun abrir(padre: java.awt.Component?) {
        val f = Formulario()
        for (seccion in MuestreoPorIntensidad.EXPLICACION) {
            f.titulo(seccion.titulo)
            val cuerpo = javax.swing.JPanel(java.awt.BorderLayout())
            cuerpo.background = Tema.PANEL
            cuerpo.border = Tema.margen(2, 2, 10, 2)
            cuerpo.add(Texto.parrafo(seccion.cuerpo, Tema.TINTA, 12.5f), java.awt.BorderLayout.CENTER)
            f.bloque(cuerpo, altoDe(seccion.cuerpo))
        }
        VentanaHerramienta.abrir(
            padre,
            "Muestreo por intensidad fija",
            "De dónde sale el número de parcelas, qué promete este diseño y qué no.",
            f.conDesplazamiento(),
            780,
            700,
            null
        )
    }

    /** Un alto aproximado para el bloque según sus renglones, entre 40 y 460. */
    internal fun altoDe(cuerpo: String): Int {
        // Each newline-separated paragraph counts as ceil(length / 95) rows, and a blank paragraph
        // counts as one. For example, 200 characters give (200+94)/95 = 3 rows, so the height is
        // 3*19+14 = 71.
        val lineas = cuerpo.split("\n").sumOf { bloque ->
            if (bloque.isBlank()) 1 else (bloque.length + 94) / 95
        }
        return (lineas * 19 + 14).coerceIn(40, 460)
    }
}
