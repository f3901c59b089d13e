/*
 * Builds the desktop's home screen. It is a scrollable column with a welcome heading, a row of
 * project figures and a grid of clickable cards. Each card passes a module id to the irA callback.
 * componente() builds the view once and caches it. alMostrar() rebuilds only the figures row,
 * using data from InventariosCenso and CommercialSpeciesCatalog, so it can run each time the
 * screen is shown. The cards are filled once from ACCESOS, in list order.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.ui.Bosque
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.IconoDeModulo
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema
import com.talbetec.data.CommercialSpeciesCatalog

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.Rectangle
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.Scrollable
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

/**
 * Primera pantalla del escritorio: presenta la estación de trabajo, resume el
 * estado del proyecto y ofrece accesos a los módulos de análisis.
 */
class ModuloInicio(private val irA: (String) -> Unit) : Modulo {

    override val id = "inicio"
    override val titulo = "Inicio"
    override val descripcion = "Estado del trabajo y accesos a los módulos de análisis."
    override val grupo = Modulo.Grupo.PROYECTO

    /**
     * GridLayout with zero rows and three columns adds rows as needed, so the nine ACCESOS entries
     * fill three rows of three, laid out left to right.
     */
    private val tarjetas = object : JPanel(GridLayout(0, 3, 14, 14)) {
        // No estirarse más que su preferido: así deja sitio al resto del cuerpo.
        override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
    }
    /**
     * Stays null until the first componente() call and then holds the scroll pane returned from
     * every later call.
     */
    private var componente: JComponent? = null
    /**
     * One row with as many columns as panels are added, so the four figures from alMostrar share
     * the width equally. The 92 px maximum keeps the vertical BoxLayout from stretching the row.
     */
    private val estadoActual = JPanel(GridLayout(1, 0, 14, 0)).apply {
        background = Tema.FONDO; isOpaque = false
        maximumSize = Dimension(Int.MAX_VALUE, 92)
    }

    override fun componente(): JComponent {
        // The component tree is built only once, so the cards are never duplicated by repeated
        // calls.
        componente?.let { return it }

        val cuerpo = object : JPanel(), Scrollable {
            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                // The forest band takes half the height, capped at 210 px: a 300 px body gives
                // 150, a 600 px body gives 210. It is painted after the background and before the
                // children, so the content sits on top.
                val alto = minOf(210, height / 2)
                Bosque.pintar(g as Graphics2D, 0, height - alto, width, alto,
                    Tema.CORTEZA, 0.07f, 5L)
            }
            override fun getPreferredScrollableViewportSize() = preferredSize
            override fun getScrollableUnitIncrement(r: Rectangle, o: Int, d: Int) = 16
            // A page scroll moves the visible height minus 32 px, so 32 px of the previous view
            // stays on screen.
            override fun getScrollableBlockIncrement(r: Rectangle, o: Int, d: Int) = r.height - 32
            // Following the viewport width removes horizontal scrolling and lets the card grid
            // narrow with the window.
            override fun getScrollableTracksViewportWidth() = true
            // The body only stretches to the viewport height when the viewport is taller than the
            // content, which lets the bottom glue take the extra space. Otherwise it keeps its
            // preferred height and scrolls. Without a parent the height counts as 0, so it does
            // not stretch.
            override fun getScrollableTracksViewportHeight() = (parent?.height ?: 0) > preferredSize.height
        }
        cuerpo.layout = BoxLayout(cuerpo, BoxLayout.Y_AXIS)
        cuerpo.background = Tema.FONDO
        cuerpo.border = Tema.margen(20, 24, 24, 24)

        val bienvenida = Tema.titulo("Estación de trabajo forestal", 20f).apply {
            alignmentX = JComponent.LEFT_ALIGNMENT
        }
        val sub = Tema.subtitulo(
            "La aplicación de campo registra los datos; aquí se procesan el premuestreo, las parcelas de área fija, el censo, el ahusamiento, la cartografía y la auditoría de volumen."
        ).apply { alignmentX = JComponent.LEFT_ALIGNMENT }
        cuerpo.add(bienvenida)
        cuerpo.add(Box.createVerticalStrut(4))
        cuerpo.add(sub)
        cuerpo.add(Box.createVerticalStrut(22))

        cuerpo.add(Tema.titulo("Estado actual", 13f).apply { alignmentX = JComponent.LEFT_ALIGNMENT })
        cuerpo.add(Box.createVerticalStrut(10))
        // The vertical BoxLayout aligns children by alignmentX, so every child uses LEFT_ALIGNMENT
        // to keep headings and panels on the same left edge.
        estadoActual.alignmentX = JComponent.LEFT_ALIGNMENT
        cuerpo.add(estadoActual)
        cuerpo.add(Box.createVerticalStrut(24))

        cuerpo.add(Tema.titulo("Módulos de trabajo", 13f).apply { alignmentX = JComponent.LEFT_ALIGNMENT })
        cuerpo.add(Box.createVerticalStrut(10))
        tarjetas.background = Tema.FONDO
        tarjetas.isOpaque = false
        tarjetas.alignmentX = JComponent.LEFT_ALIGNMENT
        cuerpo.add(tarjetas)

        // Sobras ABAJO, no entre cifras y accesos: así un viewport más alto que el
        // contenido reparte el aire hacia el pie.
        cuerpo.add(Box.createVerticalGlue())
        // Runs only on this first build, after the grid is in the body.
        rellenarTarjetas()

        val raiz = JScrollPane(cuerpo).apply {
            border = null
            verticalScrollBar.unitIncrement = 16
        }
        componente = raiz
        return raiz
    }

    /**
     * Clears the row and adds four figures each time. With no open inventory the tree list is
     * empty, so both tree and species counts show 0.
     */
    override fun alMostrar() {
        estadoActual.removeAll()
        val inv = InventariosCenso.actual
        val arboles = inv?.arboles ?: emptyList()
        estadoActual.add(cifra("Inventarios por censo", "%,d".format(InventariosCenso.lista.size)))
        estadoActual.add(cifra("Árboles del inventario abierto", "%,d".format(arboles.size)))
        // Species are compared trimmed and in upper case, with blanks dropped: " cedro" and "Cedro
        // " count as one species, and an empty name counts as none.
        val especies = arboles.map { it.especie.trim().uppercase() }.filter { it.isNotBlank() }.distinct()
        estadoActual.add(cifra("Especies del inventario abierto", especies.size.toString()))
        val n = CommercialSpeciesCatalog.catalogSize
        // A catalog size of zero or less shows the word "cargando" instead of a number.
        estadoActual.add(cifra("Catálogo de especies", if (n > 0) "%,d".format(n) else "cargando"))
        // The children changed after the panel may already be on screen, so layout and painting
        // are requested again.
        estadoActual.revalidate(); estadoActual.repaint()
    }

    /**
     * Builds one figure card: a small muted title at the top and the large value in the centre.
     */
    private fun cifra(titulo: String, valor: String): JPanel {
        val p = JPanel(BorderLayout())
        p.background = Tema.PANEL
        p.border = Tema.tarjeta()
        val t = Etiqueta(titulo, true)
        t.font = Tema.fuente(9.5f, true)
        t.foreground = Tema.TINTA_SUAVE
        val v = JLabel(valor)
        v.font = Tema.fuente(21f, true)
        v.foreground = Tema.TINTA
        p.add(t, BorderLayout.NORTH)
        p.add(v, BorderLayout.CENTER)
        return p
    }

    private fun rellenarTarjetas() {
        for (a in ACCESOS) {
            // The 14 px horizontal gap separates the icon from the texts.
            val p = JPanel(BorderLayout(14, 0))
            p.background = Tema.PANEL
            p.border = Tema.tarjeta()
            p.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

            // Cada tarjeta lleva el pictograma de su módulo.
            val icono = JLabel(IconoDeModulo(a.id, 20, 40)).apply {
                // Keeps the icon level with the title instead of centred on the taller text block.
                verticalAlignment = JLabel.TOP
                border = EmptyBorder(2, 0, 0, 0)
            }
            val t = Etiqueta(a.titulo)
            t.font = Tema.fuente(14f, true)
            t.foreground = Tema.TINTA
            t.alignmentX = JComponent.LEFT_ALIGNMENT
            val d = Parrafo(a.texto)
            d.font = Tema.fuente(11.5f)
            d.foreground = Tema.TINTA_SUAVE
            d.alignmentX = JComponent.LEFT_ALIGNMENT

            val textos = JPanel()
            textos.layout = BoxLayout(textos, BoxLayout.Y_AXIS)
            textos.isOpaque = false
            textos.add(t); textos.add(Box.createVerticalStrut(6)); textos.add(d)

            p.add(icono, BorderLayout.WEST)
            p.add(textos, BorderLayout.CENTER)
            // La tarjeta debe reaccionar estés donde estés: etiquetas y el propio
            // panel reenvían al módulo y muestran el realce al pasar el ratón.
            val raton = object : MouseAdapter() {
                // Passes the card's id to the host, so each id has to match a module's id.
                override fun mouseClicked(e: MouseEvent) = irA(a.id)
                override fun mouseEntered(e: MouseEvent) { p.background = Tema.REALCE }
                // Moving from the panel onto one of its own labels also fires an exit event. The
                // pointer is converted to the panel's coordinates, and the highlight is removed
                // only if the pointer has really left the panel.
                override fun mouseExited(e: MouseEvent) {
                    val punto = e.locationOnScreen
                    SwingUtilities.convertPointFromScreen(punto, p)
                    if (!p.contains(punto)) p.background = Tema.PANEL
                }
            }
            // The same listener goes on the panel and every child, so clicks and hover over any
            // part of the card behave alike.
            listOf(p, icono, t, d, textos).forEach { it.addMouseListener(raton) }
            tarjetas.add(p)
        }
    }

    /**
     * The id both chooses the card's pictogram and is the value passed to irA.
     */
    data class Acceso(val id: String, val titulo: String, val texto: String)

    /**
     * ACCESOS order is the card order, filling the three-column grid row by row.
     */
    companion object {
        /** Accesos a los módulos, en el orden en que se muestran las tarjetas. */
        val ACCESOS = listOf(
            Acceso("parcelas", "Premuestreo",
                "Conteo por clases diamétricas, con su error de muestreo y su tamaño de muestra."),
            Acceso("cuadradas", "Parcelas cuadradas",
                "Parcelas de área fija medidas árbol por árbol: estimación estratificada, diversidad e IVI."),
            Acceso("circulares", "Parcelas circulares",
                "Parcelas de radio fijo con el centro georreferenciado, medidas árbol por árbol."),
            Acceso("censo", "Inventario por censo",
                "Censo árbol por árbol por unidad de corta: importación, curva altura-diámetro y tabla de la unidad."),
            Acceso("ahusamiento", "Ahusamiento",
                "Árboles apeados rodaja a rodaja: de ahí sale la ecuación de volumen del rodal."),
            Acceso("cartostudio", "BelleNo CartoStudio",
                "Mapas del plan de manejo con leyenda, cuadrícula y cajetín, en PDF georreferenciado."),
            Acceso("carbono", "Biomasa y carbono",
                "Biomasa, carbono y CO2 equivalente del inventario abierto, con sus supuestos declarados."),
            Acceso("auditoria", "Auditoría",
                "Recalcula el volumen de un expediente existente y señala lo que ya no se reproduce."),
            Acceso("especies", "Catálogo de especies",
                "Nombre científico, nombre común, código y ecuación de volumen de cada especie."),
        )
    }
}
