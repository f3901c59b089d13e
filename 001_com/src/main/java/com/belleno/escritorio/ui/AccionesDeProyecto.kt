/*
 * Swing popup menus and modal dialogs that let the user act on one project kept by Proyectos:
 * activate it, create it, choose what it contains, edit its map data, rename it or take it off the
 * list. Each action builds its form on the spot, waits for OK in a JOptionPane and only then calls
 * Proyectos, so cancelling never changes anything. Visible texts pass through Idiomas before they
 * are shown. The popup from menuDe is the entry point that sends each row click to the other
 * actions.
 */
package com.belleno.escritorio.ui

import com.belleno.escritorio.proyecto.LimpiezaDeDatos
import com.belleno.escritorio.proyecto.Proyectos
import java.awt.BorderLayout
import java.awt.Component
import java.awt.GridLayout
import javax.swing.JCheckBox
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTextField

/**
 * Acciones sobre un proyecto: menú de una fila, creación, contenido, datos,
 * cambio de nombre y quitarlo de la lista.
 */
object AccionesDeProyecto {
    /**
     * Builds a menu item whose label is translated by Idiomas.t and that runs hacer when chosen.
     */
    private fun item(texto: String, hacer: () -> Unit) =
        Idiomas.t(texto).let { javax.swing.JMenuItem(it).apply { addActionListener { hacer() } } }

    /** Abre la ventana de proyectos junto al componente; x e y no se usan. */
    fun menu(ancla: Component, x: Int = 0, y: Int = ancla.height) {
        // The coordinates are accepted but never used; only the anchor component matters here.
        VentanaDeProyectos.abrir(ancla)
    }

    /** Menú clicado sobre una fila concreta de la lista. */
    fun menuDe(ancla: Component, p: Proyectos.Proyecto?, x: Int, y: Int) {
        // With no project under the click, it falls back to the general projects window instead of
        // the row menu.
        if (p == null) { menu(ancla, x, y); return }
        val m = JPopupMenu()
        // The ids are compared, so this entry also appears when no project is active at all.
        if (Proyectos.activo()?.id != p.id)
            m.add(item("Trabajar con este proyecto") { Proyectos.activar(p.id) })
        m.add(item("Qué contiene el proyecto") { contenido(ancla, p) })
        m.add(item("Datos del proyecto") { datos(ancla, p) })
        m.add(item("Cambiar el nombre") { renombrar(ancla, p) })
        m.addSeparator()
        m.add(item("Nuevo proyecto") { nuevo(ancla) })
        m.add(item("Quitar el proyecto de la lista") { quitar(ancla, p) })
        m.show(ancla, x, y)
    }

    /**
     * Crea un proyecto con su nombre y los datos que se conozcan ya, y lo
     * deja activo. Solo el nombre es obligatorio.
     */
    fun nuevo(padre: Component) {
        val campos = listOf(
            "nombre" to "Nombre del proyecto", "sitio" to "Sitio",
            "propietario" to "Propietario", "municipio" to "Municipio",
            "departamento" to "Departamento", "autor" to "Mapa elaborado por",
            "registro_profesional" to "Registro profesional",
        )
        val panel = JPanel(GridLayout(0, 2, 8, 6))
        // The pairs keep the order of campos, so the first is always the name field, which
        // receives focus below.
        val cajas = campos.map { (clave, rotulo) ->
            panel.add(Etiqueta(rotulo))
            JTextField(26).also { panel.add(it) }.let { clave to it }
        }
        val todo = JPanel(BorderLayout(0, 8)).apply {
            add(Parrafo(Idiomas.t("Solo el nombre es obligatorio. Lo demás sale en los mapas del proyecto y se puede cambiar después en Datos del proyecto.")).apply {
                preferredSize = java.awt.Dimension(460, 44)
            }, BorderLayout.NORTH)
            add(panel, BorderLayout.CENTER)
        }
        // Queued on the event thread so it runs once the modal dialog below is open, not before
        // the field is on screen.
        javax.swing.SwingUtilities.invokeLater { cajas.first().second.requestFocusInWindow() }
        // The same panel is shown again after a missing-name warning, so whatever the user already
        // typed is kept until OK with a name or Cancel.
        while (true) {
            if (JOptionPane.showConfirmDialog(padre, todo, Idiomas.t("Nuevo proyecto"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return
            // Each value is trimmed, so "  Finca  " is stored as "Finca".
            val valores = cajas.associate { (k, t) -> k to t.text.trim() }
            if (valores["nombre"].isNullOrBlank()) {
                JOptionPane.showMessageDialog(padre, Idiomas.t("Escribe el nombre del proyecto."),
                    Idiomas.t("Nuevo proyecto"), JOptionPane.INFORMATION_MESSAGE); continue
            }
            // The order matters: the project must exist to get an id, the remaining fields are
            // written to that id, and only then does it become the active one.
            val p = Proyectos.crear(valores["nombre"].orEmpty())
            Proyectos.cambiarDatos(p.id, valores - "nombre")
            Proyectos.activar(p.id)
            return
        }
    }

    fun renombrar(padre: Component, p: Proyectos.Proyecto) {
        // Cancel gives null and ends here; a blank answer is ignored, but a non-blank one is
        // passed on without trimming.
        val s = JOptionPane.showInputDialog(padre, Idiomas.t("Nombre del proyecto:"), p.nombre) ?: return
        if (s.isNotBlank()) Proyectos.renombrar(p.id, s)
    }

    /**
     * Quitar el proyecto solo lo quita de la LISTA. Sus inventarios, capas y
     * mapas no se borran; solo se quedan sin proyecto.
     */
    fun quitar(padre: Component, p: Proyectos.Proyecto) {
        val r = JOptionPane.showConfirmDialog(padre, Idiomas.conValores(
            "Se quita «%s» de la lista de proyectos. Sus inventarios, capas y mapas NO se borran: quedan sin proyecto.",
            p.nombre
        ), Idiomas.t("Quitar el proyecto de la lista"), JOptionPane.OK_CANCEL_OPTION)
        // Only OK removes the project; closing the dialog or pressing Cancel does nothing.
        if (r == JOptionPane.OK_OPTION) Proyectos.quitar(p.id)
    }

    /** Marcar qué cosas entran en el proyecto (casillas agrupadas por lo que son). */
    fun contenido(padre: Component, p: Proyectos.Proyecto) {
        val cosas = LimpiezaDeDatos.todo()
        val lista = JPanel().apply { layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS) }
        // groupBy keeps the order in which each kind first appears, so every group gets one
        // heading followed by a box per item, ticked when the item is already a member.
        val casillas = cosas.groupBy { it.que }.flatMap { (que, del) ->
            lista.add(Etiqueta(que.nombre).apply {
                font = Tema.fuente(12f, true); border = Tema.margen(8, 0, 2, 0)
            })
            del.map { c ->
                val otro = Proyectos.proyectoDe(c.ref)?.takeIf { it.id != p.id }
                // Las que ya están en otro proyecto lo muestran entre
                // paréntesis; si se marcan, pasan a este.
                val sufijo = if (otro != null) "   (${otro.nombre})" else ""
                JCheckBox(c.nombre + sufijo, c.ref in p.miembros).also { lista.add(it) }.let { c to it }
            }
        }
        val pane = JScrollPane(lista).apply { preferredSize = java.awt.Dimension(480, 420) }
        if (JOptionPane.showConfirmDialog(padre, pane,
            Idiomas.conValores("Qué contiene «%s»", p.nombre),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return
        // Every ticked item is assigned again, including current members and items taken over from
        // another project.
        val entran = casillas.filter { it.second.isSelected }.map { it.first.ref }
        // Only members that were unticked are released; unticked items from other projects are
        // left alone.
        val salen = casillas.filter { !it.second.isSelected && it.first.ref in p.miembros }.map { it.first.ref }
        Proyectos.asignarVarias(entran, p.id)
        Proyectos.asignarVarias(salen, null)
    }

    /** Editar los datos del proyecto que salen en sus mapas. */
    fun datos(padre: Component, p: Proyectos.Proyecto) {
        val campos = listOf(
            "sitio" to "Sitio", "propietario" to "Propietario",
            "municipio" to "Municipio", "departamento" to "Departamento",
            "registro" to "Inscripción en el registro de la propiedad",
            "hoja_cartografica" to "Hoja cartográfica",
            "autor" to "Mapa elaborado por", "registro_profesional" to "Registro profesional",
            "anio" to "Año del plan",
        )
        val panel = JPanel(GridLayout(0, 2, 8, 6))
        val cajas = campos.map { (clave, rotulo) ->
            panel.add(Etiqueta(rotulo))
            // Each field starts with the stored value, or empty when the key is missing.
            JTextField(p.datos[clave].orEmpty(), 26).also { panel.add(it) }.let { clave to it }
        }
        if (JOptionPane.showConfirmDialog(padre, panel,
            Idiomas.conValores("Datos del proyecto «%s»", p.nombre),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
            // All nine keys are written, trimmed, so a field cleared by the user is sent as an
            // empty string.
            Proyectos.cambiarDatos(p.id, cajas.associate { (k, t) -> k to t.text.trim() })
    }
}
