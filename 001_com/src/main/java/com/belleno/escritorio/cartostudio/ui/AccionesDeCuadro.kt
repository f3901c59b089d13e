/*
 * Applies the quick frame styles from CajasRapidas to elements that carry a Recuadro. It builds
 * drawn preview icons, a menu and a popup with one entry per style. Choosing an entry calls
 * aplicar. aplicar re-reads the element by id, restyles its frame, fixes the text colour for
 * contrast, stores the result through Estudio.cambiarElemento, and the caller is then sent a
 * translated confirmation. elegirFondo changes only the background colour, through a colour
 * chooser.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.CajasRapidas
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.Recuadro
import com.belleno.escritorio.cartostudio.composicion.conRecuadro
import com.belleno.escritorio.cartostudio.composicion.recuadro
import com.belleno.escritorio.cartostudio.render.Cajas
import com.belleno.escritorio.cartostudio.render.SuperficieJava2D
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema

import java.awt.Color
import java.awt.Component
import java.awt.geom.Rectangle2D

import javax.swing.Icon
import javax.swing.JColorChooser
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

/**
 * Estilos rápidos de cuadro aplicados sobre cualquier elemento que tenga
 * recuadro (texto, leyenda, cuadro de datos).
 */
object AccionesDeCuadro {

    /** Icono pequeño que muestra la caja de recuadro completa. */
    fun icono(rap: CajasRapidas.Rapida, lado: Int = 30): Icon =
        IconoDibujado(lado, { g, l ->
            g.scale(3.0, 3.0)
            // The style is applied to an empty Recuadro with an empty name, so the icon shows the
            // style itself and not any element's frame.
            val r = rap.aplicar(Recuadro(), "")
            // After the 3x scale, one unit is three pixels. With lado 30 the box is 6.8 by 6.4
            // units, starting at (1.2, 1.8), which leaves a margin on every side.
            val caja = Rectangle2D.Double(1.2, 1.8, l / 3.0 - 3.2, l / 3.0 - 3.6)
            val s = SuperficieJava2D(g, 3.0, true)
            // The order is shadow, fill, border, then header, so each later layer covers the
            // earlier ones.
            if (r.sombra) Cajas.sombra(s, caja, r.radioMm)
            Cajas.fondo(s, caja, r)
            r.borde?.let { Cajas.borde(s, caja, it, r.grosorBordeMm, r.estiloBorde, r.radioMm) }
            if (r.encabezado.isNotBlank()) {
                // The clip is bracketed by guardar and restaurar so it does not leak into later
                // drawing. It makes the header band follow the rounded corners.
                s.guardar()
                s.recortar(Cajas.forma(caja, r.radioMm))
                // The header band is the top 30% of the box. For a height of 6.4 units it is 1.92
                // units tall.
                s.rellenar(Rectangle2D.Double(caja.x, caja.y, caja.width, caja.height * 0.3),
                    r.colorEncabezado)
                s.restaurar()
            }
        })

    fun aplicar(estudio: Estudio, e: Elemento, rap: CajasRapidas.Rapida): Elemento {
        // The current stored version is used, because e may be stale once the menu was built
        // earlier. If the id is not found, e itself is restyled.
        val actual = estudio.composicion.elemento(e.id) ?: e
        var nuevo = actual.conRecuadro(rap.aplicar(actual.recuadro(), actual.nombre))
        // Coherencia de legibilidad: sobre fondo oscuro el texto va claro; sobre
        // fondo claro vuelve a tinta.
        val oscuro = CajasRapidas.esOscuro(nuevo.recuadro().fondo)
        // Only Texto and Leyenda are recoloured. On a dark background the text becomes white. On a
        // light one, white text returns to Tema.TINTA, and any other colour is kept.
        nuevo = when (nuevo) {
            is Elemento.Texto -> when {
                oscuro -> nuevo.copy(color = Color.WHITE)
                nuevo.color == Color.WHITE -> nuevo.copy(color = Tema.TINTA)
                else -> nuevo
            }
            is Elemento.Leyenda -> when {
                oscuro -> nuevo.copy(color = Color.WHITE)
                nuevo.color == Color.WHITE -> nuevo.copy(color = Tema.TINTA)
                else -> nuevo
            }
            else -> nuevo
        }
        estudio.cambiarElemento(nuevo)
        // The returned element is the same instance that was stored.
        return nuevo
    }

    /** Menú con todos los estilos rápidos de cuadro.
     *  `informar` recibe un mensaje breve de confirmación. */
    fun menuDeEstilos(estudio: Estudio, e: Elemento,
                      informar: (String) -> Unit): JMenu {
        val m = JMenu(Idiomas.t("Estilo del cuadro"))
        CajasRapidas.TODAS.forEach { rap ->
            m.add(JMenuItem(Idiomas.t(rap.nombre), icono(rap, 26)).apply {
                addActionListener {
                    // The lambda captures e and rap. aplicar looks up the latest version by id at
                    // click time.
                    aplicar(estudio, e, rap)
                    informar(Idiomas.conValores("Cuadro con el estilo «%s».",
                        Idiomas.t(rap.nombre)))
                }
            })
        }
        return m
    }

    /** Popup con todos los estilos de cuadro. */
    fun mostrarEstilos(estudio: Estudio, e: Elemento, ancla: Component, x: Int, y: Int,
                       informar: (String) -> Unit) {
        val p = JPopupMenu()
        // In Swing, adding a component to the popup removes it from the JMenu, so the menu only
        // serves to build the items.
        menuDeEstilos(estudio, e, informar).menuComponents.forEach { p.add(it) }
        p.show(ancla, x, y)
    }

    /** Cambia solo el color de fondo del recuadro del elemento. */
    fun elegirFondo(estudio: Estudio, e: Elemento, padre: Component) {
        // Unlike aplicar, nothing happens if the element is no longer in the composition.
        val actual = estudio.composicion.elemento(e.id) ?: return
        val r = actual.recuadro()
        // The chooser starts at white when there is no background. Cancelling returns null and
        // leaves everything unchanged.
        val c = JColorChooser.showDialog(padre, Idiomas.t("Color de fondo"), r.fondo ?: Color.WHITE) ?: return
        // The text colour is not adjusted here, unlike in aplicar.
        estudio.cambiarElemento(actual.conRecuadro(r.copy(fondo = c)))
    }
}
