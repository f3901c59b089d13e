package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import javax.swing.JComponent

// This file is one excerpt of the module class. It holds the popup menus for
// projects, layers and insertable tools, and the helper that counts a project's layers and maps.
// Members used here and declared in other parts of the class:
//   fun informar(t: String)
//   fun agregarCapas(ids: List<String>)
//   private fun alternarCuadricula()
class ModuloCartoStudio(val estudio: Estudio) : Modulo {

    private var raiz: JComponent? = null
    private lateinit var biblioteca: PanelBiblioteca

    // Espacio de trabajo y sus cajones.
    private lateinit var espacio: EspacioDeTrabajo
    private lateinit var cajonCapas: Cajon
    private lateinit var cajonBiblioteca: Cajon

    /** Capas y mapas de un proyecto de capas, para el menú que los cuenta. */
    private fun capasYMapasDe(p: Proyectos.Proyecto): Pair<Int, Int> {
        // Layers are counted only if the text after the first colon still names a layer in
        // Biblioteca, while maps are counted by prefix alone. Example: ["capa:a", "capa:b",
        // "mapa:x"], with b no longer in the library, gives (1, 1).
        val capas = p.miembros.count { it.startsWith("capa:") &&
            Biblioteca.capa(it.substringAfter(':')) != null }
        val mapas = p.miembros.count { it.startsWith("mapa:") }
        return capas to mapas
    }

    private fun menuDeProyectosDeCapas(ancla: java.awt.Component) {
        val m = javax.swing.JPopupMenu()
        val activo = Proyectos.activo()
        val sel = javax.swing.JMenuItem(Idiomas.t("Proyectos con capas"))
        sel.isEnabled = false
        m.add(sel)
        // This entry is checked only when no project is active, and choosing it activates null.
        val todas = javax.swing.JCheckBoxMenuItem(Idiomas.t("Todas las capas"),
            activo == null)
        todas.addActionListener { Proyectos.activar(null) }
        m.add(todas)
        // Solo proyectos que ya recogen capas o mapas, y el activo: se distinguen por el recuento.
        Proyectos.todos()
            .map { it to capasYMapasDe(it) }
            .filter { (p, n) -> n.first + n.second > 0 || p.id == activo?.id }
            .forEach { (p, n) ->
                val item = javax.swing.JCheckBoxMenuItem(
                    "${p.nombre}  ·  " + Idiomas.conValores("%s capa(s), %s mapa(s)",
                        n.first, n.second),
                    p.id == activo?.id)
                item.addActionListener { Proyectos.activar(p.id) }
                m.add(item)
            }
        m.addSeparator()
        m.add(javax.swing.JMenuItem(Idiomas.t("Nuevo proyecto de capas"),
            Iconos.herramienta("capas", 20)).apply {
            addActionListener {
                val nombre = javax.swing.JOptionPane.showInputDialog(
                    this@ModuloCartoStudio.raiz, Idiomas.t("Nombre del proyecto de capas:"),
                    Idiomas.t("Nuevo proyecto de capas"),
                    javax.swing.JOptionPane.QUESTION_MESSAGE)?.trim().orEmpty()
                // A cancelled dialog returns null, which becomes an empty string, so cancelling or
                // entering only spaces creates nothing.
                if (nombre.isBlank()) return@addActionListener
                // The new project is activated at once, so later imports land in it.
                val p = Proyectos.crear(nombre)
                Proyectos.activar(p.id)
                informar(com.belleno.escritorio.ui.Idiomas.conValores(
                    "Proyecto de capas «%s» abierto: lo que importes entra en él.", p.nombre))
            }
        })
        m.add(javax.swing.JMenuItem(Idiomas.t("Poner capas de la biblioteca en este proyecto"),
            Iconos.herramienta("archivo", 20)).apply {
            addActionListener {
                espacio.abrir(cajonBiblioteca)   // la selección y "Al proyecto" ya están ahí
                informar(Idiomas.t("Elige las capas en la biblioteca y pulsa Al proyecto."))
            }
        })
        // The popup opens just under the anchor, with its top at the anchor's bottom edge.
        m.show(ancla, 0, ancla.height)
    }

    /** Menú de capas: agregar, importar, recibir, traer de la nube, ver las listas
     *  y limpiar los datos. */
    private fun menuDeCapas(ancla: java.awt.Component) {
        // Entrada del menú con texto traducido, icono y acción.
        fun item(m: javax.swing.JPopupMenu, t: String, icono: String, accion: () -> Unit) =
            m.add(javax.swing.JMenuItem(Idiomas.t(t), Iconos.herramienta(icono, 20)).apply {
                addActionListener { accion() }
            })

        val m = javax.swing.JPopupMenu()
        // Lo que añade datos a la mesa, arriba: agregar para mapear, y las tres
        // formas de traer datos (desde el equipo, desde el teléfono, de la nube).
        item(m, "Agregar capas al mapa", "capas") {
            // The ids of layers already in the composition are passed as a set so the dialog knows
            // which ones are there. raiz must be set before these menus are used, since the !!
            // throws otherwise.
            agregarCapas(DialogosDeCapa.elegirCapas(raiz!!, estudio.composicion.capas.map { it.capaId }.toSet()))
        }
        item(m, "Importar archivos o una carpeta", "archivo") {
            DialogosDeDatos.importar(
                raiz!!,
                onArchivos = { rutas ->
                    val ids = Biblioteca.importar(rutas.map { it.toPath() })
                    biblioteca.recargar()
                    informar(Idiomas.conValores(
                        "%s capa(s) importada(s) a la biblioteca.", ids.size))
                },
                onCarpeta = { dir ->
                    val ids = Biblioteca.importarCarpeta(dir.toPath())
                    biblioteca.recargar()
                    informar(Idiomas.conValores(
                        "Importadas %s capas de %s a la biblioteca.", ids.size, dir.absolutePath))
                })
        }
        item(m, "Recibir del teléfono", "telefono") {
            biblioteca.recibirDelTelefono()
        }
        item(m, "De la nube", "nube") {
            DialogosDeDatos.respaldos(raiz!!,
                onImportar = { ids ->
                    val res = Respaldos.importar(ids)
                    biblioteca.recargar()
                    val hay = (res.capas + res.recursos + res.archivos) > 0
                    informar(if (!hay)
                        Idiomas.t("Ese respaldo no trae datos entendibles.")
                    else Idiomas.conValores(
                        "Traídos: %s capa(s), %s recurso(s), %s archivo(s) que ya tenías.",
                        res.capas, res.recursos, res.archivos))
                },
                onMensaje = { texto: String -> informar(texto) })
        }
        m.addSeparator()
        // Ver las listas, abajo.
        item(m, "Ver la lista de capas del mapa", "capas") {
            espacio.abrir(cajonCapas)
        }
        item(m, "Ver la biblioteca", "archivo") {
            espacio.abrir(cajonBiblioteca)
        }
        m.addSeparator()   // limpiar los datos, separado y al fondo
        item(m, "Limpiar datos de CartoStudio", "tijera") {
            DialogosDeDatos.limpiarDatos(
                raiz!!,
                onLimpiado = { biblioteca.recargar(); combinarCapas(); actualizarEstado() })
        }
        m.show(ancla, 0, ancla.height)
    }

    /** Menú de las herramientas de insertar en el mapa. */
    private fun menuInsertar(ancla: java.awt.Component) {
        val m = javax.swing.JPopupMenu()
        // Each pair is a tool and its icon name, and the list order is the menu order.
        listOf(
            Herramienta.TEXTO to "texto", Herramienta.LEYENDA to "leyenda",
            Herramienta.ESCALA to "escala", Herramienta.NORTE to "norte",
            Herramienta.IMAGEN to "imagen", Herramienta.MAPA to "mapa",
            Herramienta.UBICACION to "ubicacion",
            Herramienta.RECTANGULO to "rectangulo", Herramienta.LINEA to "linea",
        ).forEach { (h, icono) ->
            m.add(javax.swing.JMenuItem(Idiomas.t(h.nombre), Iconos.herramienta(icono, 20)).apply {
                toolTipText = Idiomas.t(h.ayuda)
                // Choosing an entry only sets the current tool on estudio.
                addActionListener { estudio.herramienta = h }
            })
        }
        m.addSeparator()
        m.add(javax.swing.JMenuItem(Idiomas.t("Encender o apagar la cuadrícula del mapa principal"),
            Iconos.herramienta("cuadricula", 20)).apply {
            addActionListener { alternarCuadricula() }
        })
        m.show(ancla, 0, ancla.height)
    }

}
