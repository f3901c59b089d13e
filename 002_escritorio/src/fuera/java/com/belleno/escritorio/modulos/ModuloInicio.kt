/*
 * The home screen module: it builds a scrolling page with a title, a row of figures for the open
 * work, and clickable cards that lead to the analysis modules. componente() builds the page on its
 * first call and caches it. alMostrar() rebuilds only the figures row, from InventariosCenso and
 * the species catalog, so the numbers stay current each time the screen is shown. Clicking a card
 * passes that card's Acceso id to the irA callback given to the constructor, which handles the
 * navigation.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Tema
import com.talbetec.data.CommercialSpeciesCatalog

import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.GridLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * Pantalla de entrada de la estación. Muestra el estado del trabajo
 * abierto y los accesos a los módulos de análisis.
 */
class ModuloInicio(private val irA: (id: String) -> Unit) : Modulo {

    override val id = "inicio"
    override val titulo = "Inicio"
    override val descripcion = "Estado del trabajo y accesos a los modulos de analisis."
    override val grupo = Modulo.Grupo.PROYECTO

    /**
     * Zero rows with three columns lets GridLayout add rows as needed, so the six entries in
     * ACCESOS form two rows of three.
     */
    private val tarjetas = JPanel(GridLayout(0, 3, 14, 14))
    /**
     * Cached result of componente(), so the page and its cards are built only once.
     */
    private var componente: JComponent? = null
    /**
     * One row with as many columns as there are figures. The 92-pixel maximum height stops the
     * vertical BoxLayout from stretching this row to fill spare height.
     */
    private val estadoActual = JPanel(GridLayout(1, 0, 14, 0)).apply {
        background = Tema.FONDO
        maximumSize = Dimension(Int.MAX_VALUE, 92)
    }

    override fun componente(): JComponent {
        // Returning the cached pane here keeps rellenarTarjetas from adding a second set of cards
        // on later calls.
        componente?.let { return it }
        val cuerpo = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.FONDO
            border = Tema.margen(20, 24, 24, 24)
        }

        // Every child of the Y_AXIS BoxLayout gets alignmentX 0, because children with mixed
        // alignments would not line up on the left edge.
        Tema.titulo("Estacion de trabajo forestal", 20f).apply { alignmentX = 0f }.also { cuerpo.add(it) }
        cuerpo.add(Box.createVerticalStrut(4))
        Tema.subtitulo("El movil captura en campo. Aqui se analiza: muestreo por parcelas, " +
            "inventario por censo, modelos, ahusamiento y auditoria.").apply { alignmentX = 0f }.also { cuerpo.add(it) }
        cuerpo.add(Box.createVerticalStrut(22))

        // Estado actual — cifras del trabajo abierto.
        Tema.titulo("Estado actual", 13f).apply { alignmentX = 0f }.also { cuerpo.add(it) }
        cuerpo.add(Box.createVerticalStrut(10))
        estadoActual.apply { alignmentX = 0f }.also { cuerpo.add(it) }
        cuerpo.add(Box.createVerticalStrut(24))

        Tema.titulo("Por donde seguir", 13f).apply { alignmentX = 0f }.also { cuerpo.add(it) }
        cuerpo.add(Box.createVerticalStrut(10))
        tarjetas.background = Tema.FONDO
        tarjetas.apply { alignmentX = 0f }.also { cuerpo.add(it) }
        // The glue takes up any leftover height, so the sections stay packed at the top.
        cuerpo.add(Box.createVerticalGlue())

        rellenarTarjetas()
        val raiz = JScrollPane(cuerpo).apply {
            border = null
            // Scrolls 16 pixels per arrow or wheel step instead of the default, which is much
            // slower.
            verticalScrollBar.unitIncrement = 16
        }
        componente = raiz
        return raiz
    }

    override fun alMostrar() {
        // The old figures are cleared first, so each call replaces the four cards instead of
        // adding more.
        estadoActual.removeAll()
        val inv = InventariosCenso.actual
        // With no open inventory, the tree count and the species count both show zero.
        val arboles = inv?.arboles ?: emptyList()
        estadoActual.add(cifra("Inventarios por censo", "%,d".format(InventariosCenso.lista.size)))
        estadoActual.add(cifra("Arboles del abierto", "%,d".format(arboles.size)))
        // Names are trimmed and uppercased and blanks are dropped before counting, so "cedro ",
        // "CEDRO" and "" count as one species.
        estadoActual.add(cifra("Especies del abierto",
            arboles.map { it.especie.trim().uppercase() }.filter { it.isNotBlank() }.distinct().size.toString()))
        // The catalog size is read again on each call. A value of zero or less shows "cargando..."
        // until a later visit finds the catalog filled.
        val catalogo = CommercialSpeciesCatalog.catalogSize
        estadoActual.add(cifra("Catalogo de especies",
            if (catalogo > 0) "%,d".format(catalogo) else "cargando..."))
        // revalidate and repaint are needed after swapping children, or the new figures would not
        // be laid out.
        estadoActual.revalidate()
        estadoActual.repaint()
    }

    private fun cifra(titulo: String, valor: String): JPanel = JPanel(BorderLayout()).apply {
        background = Tema.PANEL
        border = Tema.tarjeta()
        add(Etiqueta(titulo, true).apply { font = Tema.fuente(9.5f, true); foreground = Tema.TINTA_SUAVE }, BorderLayout.NORTH)
        add(JLabel(valor).apply { font = Tema.fuente(21f, true); foreground = Tema.TINTA }, BorderLayout.CENTER)
    }

    private fun rellenarTarjetas() {
        for (acceso in ACCESOS) {
            val tarjeta = JPanel(BorderLayout()).apply {
                background = Tema.PANEL
                border = Tema.tarjeta()
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                preferredSize = Dimension(240, 96)
            }
            tarjeta.add(Etiqueta(acceso.titulo).apply {
                font = Tema.fuente(14f, true); foreground = Tema.TINTA
            }, BorderLayout.NORTH)
            // The fixed HTML body width makes the description wrap inside the 240-pixel card
            // instead of widening it.
            tarjeta.add(Etiqueta("<html><body style='width:190px'>${acceso.texto}</body></html>").apply {
                font = Tema.fuente(11.5f); foreground = Tema.TINTA_SUAVE
            }, BorderLayout.CENTER)
            // Hovering highlights the card with REALCE and restores PANEL on exit. A click passes
            // this entry's id to irA.
            tarjeta.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) = irA(acceso.id)
                override fun mouseEntered(e: MouseEvent) { tarjeta.background = Tema.REALCE }
                override fun mouseExited(e: MouseEvent) { tarjeta.background = Tema.PANEL }
            })
            tarjetas.add(tarjeta)
        }
    }

    data class Acceso(val id: String, val titulo: String, val texto: String)

    companion object {
        /**
         * List order sets the card order: left to right, then top to bottom, three per row.
         */
        val ACCESOS = listOf(
            Acceso("parcelas", "Premuestreo",
                "Conteo por clases diametricas, con su error de muestreo y su tama\u00f1o de muestra."),
            Acceso("censo", "Inventario por censo",
                "Todos los arboles medidos, por unidades: importar, curva de altura y tabla de la unidad."),
            Acceso("cuadradas", "Parcelas cuadradas",
                "Arbol por arbol en parcelas de tama\u00f1o fijo, con diversidad e IVI."),
            Acceso("ahusamiento", "Ahusamiento",
                "Arboles apeados rodaja a rodaja: de ahi sale la ecuacion de volumen del rodal."),
            Acceso("auditoria", "Auditoria",
                "Comprueba si un expediente antiguo sigue siendo reproducible."),
            Acceso("especies", "Catalogo de especies",
                "Busca en el catalogo completo por nombre o codigo."),
        )
    }
}
