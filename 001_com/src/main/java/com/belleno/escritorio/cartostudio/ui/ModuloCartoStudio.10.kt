package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.exportacion.Exportador
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import java.awt.Component
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPopupMenu
import javax.swing.filechooser.FileNameExtensionFilter

class ModuloCartoStudio(val estudio: Estudio) : Modulo {

    private var raiz: JComponent? = null

    /**
     * Menú de mapas: mapa rápido, mapas guardados y nuevo.
     */
    private fun menuDeMapas(origen: Component) {
        val menu = JPopupMenu()
        // Entrada de texto traducido que ejecuta la acción al pulsarla.
        fun agregarItem(t: String, accion: () -> Unit): JMenuItem {
            val item = JMenuItem(Idiomas.t(t))
            item.addActionListener { accion() }
            return menu.add(item)
        }

        menu.add(JMenuItem(Idiomas.t("Mapa rápido"), Iconos.herramienta("mapa", 20)).apply {
            addActionListener { mapaRapido() }
        })
        menu.add(JMenuItem(
            Idiomas.t("Diseño inteligente"),
            Iconos.herramienta("magia", 20),
        ).apply {
            // raiz must already be set when the menu is used, or this throws.
            addActionListener { DialogosDeMapa.disenoInteligente(raiz!!, estudio) { informar(it) } }
        })
        menu.add(JMenuItem(
            Idiomas.t("Atlas: un mapa por cada rodal, parcela o predio"),
            Iconos.herramienta("atlas", 20),
        ).apply {
            addActionListener { DialogosDeMapa.atlas(raiz!!, estudio) { informar(it) } }
        })
        // Tema visual del mapa: toda la hoja junta (letra, colores y estilo del cuadro).
        menu.add(JMenuItem(Idiomas.t("Tema del mapa"), Iconos.herramienta("tema", 20)).apply {
            toolTipText = Idiomas.t("Toda la hoja con la misma letra, los mismos colores y el mismo estilo de cuadro")
            addActionListener {
                // The origin must be a JComponent or this cast throws; the theme menu opens under
                // it, like this menu.
                DialogosDeDiseno.menuDeTemas(origen as JComponent, 0, origen.height, estudio) { informar(it) }
            }
        })
        menu.add(JMenuItem(Idiomas.t("Revisar y mejorar"), Iconos.herramienta("bombilla", 20)).apply {
            addActionListener { revisarElMapa() }
        })
        menu.addSeparator()
        agregarItem("Nuevo mapa") {
            val m = Composicion(nombre = Idiomas.t("Mapa sin título"))
            // The new map is linked to the active project before it opens.
            Proyectos.alActivo(Proyectos.ref("mapa", m.id))
            estudio.abrir(m)
            informar(Idiomas.t("Mapa nuevo. Añade capas o usa Mapa rápido."))
        }
        val enProyecto = mapasDelProyecto()
        if (enProyecto.isNotEmpty()) {
            menu.addSeparator()
            // At most 15 saved maps are listed, in the order mapasDelProyecto returns them.
            enProyecto.take(15).forEach { c ->
                agregarItem(c.nombre + "  ·  " + SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date(c.modificadaMs))) {
                    estudio.abrir(c)
                }
            }
        }
        // Gestión del mapa abierto: renombrar, duplicar, respaldar, importar y borrar.
        menu.addSeparator()
        agregarItem("Renombrar este mapa") {
            // Cancelling yields null and closes the dialog; blank names are ignored and the rest
            // are trimmed.
            val n = JOptionPane.showInputDialog(
                raiz, Idiomas.t("Nombre del mapa:"), estudio.composicion.nombre,
            ) ?: return@agregarItem
            if (n.isBlank()) return@agregarItem
            estudio.cambiar(estudio.composicion.copy(nombre = n.trim()))
        }
        agregarItem("Duplicar este mapa") {
            // The new UUID keeps the copy from overwriting the original. It is saved and
            // registered in the active project before it opens.
            val copia = estudio.composicion.copy(
                id = UUID.randomUUID().toString(),
                nombre = estudio.composicion.nombre + " " + Idiomas.t("(copia)"),
            )
            Mapas.guardar(copia)
            Proyectos.alActivo(Proyectos.ref("mapa", copia.id))
            estudio.abrir(copia)
        }
        agregarItem("Guardar como archivo") {
            val fc = JFileChooser().apply {
                // The suggested file name is the map name passed through Exportador.limpio.
                selectedFile = File(Exportador.limpio(estudio.composicion.nombre) + ".dfmapa")
            }
            if (fc.showSaveDialog(raiz) == JFileChooser.APPROVE_OPTION) {
                Mapas.exportar(estudio.composicion, fc.selectedFile)
                informar(Idiomas.conValores("Mapa guardado en %s", fc.selectedFile.name))
            }
        }
        agregarItem("Abrir archivo de mapa") {
            val fc = JFileChooser().apply {
                fileFilter = FileNameExtensionFilter(Idiomas.t("Mapas de CartoStudio"), "dfmapa")
            }
            if (fc.showOpenDialog(raiz) == JFileChooser.APPROVE_OPTION) {
                // A failed import shows its exception message as a warning. A good one is saved
                // before it opens.
                runCatching { Mapas.importar(fc.selectedFile) }
                    .onSuccess { m -> Mapas.guardar(m); estudio.abrir(m) }
                    .onFailure { JOptionPane.showMessageDialog(raiz, it.message, Idiomas.t("Abrir mapa"), JOptionPane.WARNING_MESSAGE) }
            }
        }
        agregarItem("Borrar este mapa") {
            val actual = estudio.composicion
            val ok = JOptionPane.showConfirmDialog(
                raiz, Idiomas.conValores("¿Borrar el mapa «%s»? Las capas no se borran.", actual.nombre),
                Idiomas.t("Borrar mapa"), JOptionPane.OK_CANCEL_OPTION,
            )
            // OK_CANCEL_OPTION returns OK_OPTION, which shares the value 0 with YES_OPTION, so
            // pressing OK passes this check.
            if (ok == JOptionPane.YES_OPTION) {
                Mapas.borrar(actual.id)
                // After deleting, the first remaining map of the project opens, or a new untitled
                // one if none is left, so the studio always has a map open.
                val siguiente = mapasDelProyecto().firstOrNull()
                    ?: Composicion(nombre = Idiomas.t("Mapa sin título"))
                estudio.abrir(siguiente)
            }
        }
        // Mantenimiento.
        menu.addSeparator()
        agregarItem("Limpiar datos de CartoStudio") {
            DialogosDeDatos.limpiarDatos(raiz!!) { informar(it) }
        }
        menu.show(origen, 0, origen.height)
    }

}
