package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import javax.swing.JComponent

class ModuloCartoStudio : Modulo {

    val estudio = Estudio()

    private var raiz: JComponent? = null
    private lateinit var lienzo: Lienzo

    /** Un menú con los niveles de zoom habituales (por ciento), abierto encima del ancla. */
    private fun menuZoom(ancla: java.awt.Component) {
        val m = javax.swing.JPopupMenu()
        for (pct in listOf(25, 50, 75, 100, 150, 200, 400, 800, 1600, 2400)) {
            m.add(javax.swing.JMenuItem("$pct %").apply {
                addActionListener { lienzo.ponerPorcentaje(pct) }
            })
        }
        m.addSeparator()
        m.add(javax.swing.JMenuItem(Idiomas.t("Hoja completa")).apply {
            addActionListener { lienzo.paginaCompleta() }
        })
        m.add(javax.swing.JMenuItem(Idiomas.t("Ancho de la hoja")).apply {
            addActionListener { lienzo.anchoDeLaPagina() }
        })
        m.add(javax.swing.JMenuItem(Idiomas.t("Lo elegido")).apply {
            addActionListener { lienzo.verSeleccion() }
        })
        // A y offset of minus the menu's own height puts its bottom edge at the anchor's top.
        m.show(ancla, 0, -m.preferredSize.height)
    }

    /**
     * Encuadra el mapa elegido, o el principal, en la extensión de las capas
     * que se ven en él, y avisa cuando lo ha hecho.
     */
    private fun encuadrarMapa() {
        // A selected map frame takes precedence over the main one; if there is neither, nothing
        // happens.
        val mapa = estudio.elementosSeleccionados.filterIsInstance<Elemento.MarcoDeMapa>().firstOrNull()
            ?: estudio.composicion.marcoPrincipal ?: return
        val sistema = com.belleno.escritorio.cartostudio.geo.SistemaDeMapa.de(mapa.sistema)
        val ext = org.locationtech.jts.geom.Envelope()
        estudio.composicion.capas
            .filter { estudio.composicion.seVe(it) && it.capaId !in mapa.capasOcultas }
            .forEach { cm ->
                com.belleno.escritorio.cartostudio.datos.Biblioteca.capa(cm.capaId)?.let {
                    // Each extent is taken in the frame's own map system, so all of them add up in
                    // one coordinate space.
                    ext.expandToInclude(com.belleno.escritorio.cartostudio.geo.GeometriasEnCache.extensionEn(it, sistema))
                }
            }
        // A null envelope means no visible layer gave an extent; the frame is then left as it was
        // and no notice is shown.
        if (ext.isNull) return
        estudio.cambiarElemento(com.belleno.escritorio.cartostudio.render.VistaDeMarco.encuadrar(mapa, ext))
        informar(Idiomas.t("El mapa quedó encuadrado en sus capas."))
    }

    /**
     * Lanza el diálogo de la serie del plan. Al terminar deja abierta la
     * primera composición hecha.
     */
    private fun serieDelPlan() {
        // raiz must already be set here, or the !! throws. Only the first composition made is
        // opened; an empty result opens none.
        com.belleno.escritorio.cartostudio.ui.DialogosDelPlan.serie(
            raiz!!, estudio,
            { informar(it) },
            { hechas -> hechas.firstOrNull()?.let { estudio.abrir(it) } }
        )
    }

    /** Los mapas que se ven en el proyecto. */
    private fun mapasDelProyecto(): List<Composicion> =
        Mapas.listar().filter { com.belleno.escritorio.proyecto.Proyectos.seVe(
            com.belleno.escritorio.proyecto.Proyectos.ref("mapa", it.id)) }
}
