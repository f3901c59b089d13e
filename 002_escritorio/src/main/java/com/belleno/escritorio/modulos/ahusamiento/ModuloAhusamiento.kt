/*
 * Builds and drives the tapering (ahusamiento) screen, where studies hold felled trees measured
 * slice by slice and are turned into a volume equation. The screen is created once, lazily, on the
 * first call to componente(): a split pane with the study and tree navigator on the left and a
 * CardLayout of four views on the right, switched through ir(). The open study lives in
 * InventariosAhusamiento.actual, which every action reads through abierto() instead of keeping its
 * own copy. Each change goes through InventariosAhusamiento, which returns the updated study; the
 * screen then opens that returned study and refreshes the navigator, the status bar and the
 * panels.
 */
package com.belleno.escritorio.modulos.ahusamiento

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.automatizacion.Ejecutor
import com.belleno.escritorio.automatizacion.Resultado
import com.belleno.escritorio.automatizacion.Valor
import com.belleno.escritorio.automatizacion.nombreDeArchivoAhusamiento
import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import com.belleno.escritorio.informes.InformeAhusamientoPdf
import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Resultados
import com.belleno.escritorio.ui.Tema
import com.talbetec.calc.AhusamientoDeEjemplo
import com.talbetec.calc.ArbolSeccionado
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.FlowLayout
import java.awt.datatransfer.StringSelection
import java.awt.Toolkit
import java.io.File
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JSplitPane
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Ahusamiento: arboles apeados medidos rodaja a rodaja. De ahi sale su volumen real,
 * el perfil del fuste, los surtidos y la ecuacion de volumen del rodal.
 *
 * Se organiza por estudios, un [EstudioAhusamiento] por poblacion. A la izquierda,
 * el navegador de estudios y arboles; a la derecha, la tarjeta que toca: la vista
 * vacia, el resumen del estudio, el arbol o los resultados. Las rodajas de un arbol
 * se editan aparte, en [VentanaSecciones].
 */
class ModuloAhusamiento(private val estado: BarraEstado) : Modulo {

    override val id = "ahusamiento"
    override val titulo = "Ahusamiento"
    override val descripcion =
        "Arboles apeados medidos rodaja a rodaja: volumen real, perfil del fuste, surtidos y la ecuacion de volumen del rodal."
    override val grupo = Modulo.Grupo.ANALISIS

    /**
     * Card names for the right-hand CardLayout. The same strings are used when the cards are added
     * in componente() and when ir() shows one, so the two must always match.
     */
    private companion object {
        const val VACIO = "vacio"
        const val ESTUDIO = "estudio"
        const val ARBOL = "arbol"
        const val RESULTADOS = "resultados"
    }

    /**
     * Holds the four right-hand views, one visible at a time. Built with a CardLayout, which is
     * what lets ir() cast its layout without checking.
     */
    private val tarjetas = JPanel(CardLayout())
    private val resultados = Resultados()

    /**
     * Null until the first call to componente() builds the screen, then the cached root panel. It
     * also serves as the parent of every dialog, and alMostrar() checks it before touching the
     * lateinit panels below.
     */
    private var componente: JComponent? = null

    /**
     * These three are only assigned inside componente(), so any method that uses them must run
     * after the screen has been built.
     */
    private lateinit var navegador: ArbolAhusamiento
    private lateinit var panelEstudio: PanelEstudioAhusamiento
    private lateinit var panelArbol: PanelArbolAhusamiento

    /**
     * Returns the cached root when there is one, so the navigator and panels are created only once
     * no matter how often the host asks for the component.
     */
    override fun componente(): JComponent {
        componente?.let { return it }
        // Loads the stored studies only when the list is still empty, so reopening the screen does
        // not reload over data already in memory.
        if (InventariosAhusamiento.lista.isEmpty()) InventariosAhusamiento.cargar()

        // The navigator reports clicks and right-click menu requests back through these callbacks.
        // The menu callback gets a null study for an empty area and a null tree for a study row.
        navegador = ArbolAhusamiento(
            alElegirEstudio = { abrirEstudio(it) },
            alElegirArbol = { e, a -> abrirArbol(e, a) },
            alPedirMenu = { m, e, a -> llenarMenu(m, e, a) }
        )
        val nuevo = Boton("Nuevo estudio").apply {
            toolTipText = Idiomas.t("Crea un estudio de ahusamiento")
            addActionListener { nuevoEstudio() }
        }
        navegador.anadirAccion(nuevo)

        panelEstudio = PanelEstudioAhusamiento(
            alEditar = { editarEstudio() },
            alNuevoArbol = { apearArbol() },
            alImportar = { importar() },
            alEjemplo = { meterEjemplo() },
            alQuitarEjemplo = { quitarEjemplo() },
            alCalcular = { calcular() }
        )
        panelArbol = PanelArbolAhusamiento(
            alEditar = { corregirArbol() },
            alBorrar = { borrarArbol() }
        )

        tarjetas.add(vistaVacia(), VACIO)
        tarjetas.add(panelEstudio, ESTUDIO)
        tarjetas.add(panelArbol, ARBOL)
        tarjetas.add(vistaResultados(), RESULTADOS)

        // Divider starts 252 px from the left. A resizeWeight of 0 gives all extra width to the
        // cards when the window grows, so the navigator keeps its width.
        val dentro = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, navegador, tarjetas).apply {
            dividerLocation = 252
            resizeWeight = 0.0
            isContinuousLayout = true
            border = null
            dividerSize = 6
        }
        val raiz = JPanel(BorderLayout()).apply { add(dentro, BorderLayout.CENTER) }
        componente = raiz

        // Selects the study that was current when the screen was built. With no current study the
        // empty view is shown instead.
        navegador.refrescar()
        InventariosAhusamiento.actual?.let { navegador.elegir(it) } ?: ir(VACIO)
        return raiz
    }

    /**
     * Welcome view shown when there is no study to open. Its button starts the same new-study flow
     * as the navigator's button.
     */
    private fun vistaVacia(): JPanel {
        val p = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.FONDO
            border = Tema.margen(80, 60, 60, 60)
        }
        val titulo = Tema.titulo("Todavia no hay ningun estudio de ahusamiento", 17f).apply {
            alignmentX = JComponent.LEFT_ALIGNMENT
        }
        val texto = Etiqueta(
            "<html>Se apea un arbol y se mide rodaja a rodaja: a que altura y con que diametro.<br>" +
                "De ahi salen tres cosas, en este orden:<br><br>" +
                "1. El volumen REAL de ese arbol, por Smalian, sin ninguna ecuacion de por medio.<br>" +
                "2. La curva que describe como se estrecha el fuste.<br>" +
                "3. La <b>ecuacion de volumen</b> del rodal, que es el entregable: con ella se<br>" +
                "&nbsp;&nbsp;&nbsp;cubica el inventario entero sin volver a apear ningun arbol.<br><br>" +
                "Se organiza por ESTUDIOS, uno por poblacion -una especie, un sitio, un manejo-,<br>" +
                "porque una curva describe la forma del fuste de una sola: mezclar dos especies<br>" +
                "da una curva que no es la de ninguna.<br><br>" +
                "Los arboles se importan de Excel, CSV, TXT o DBF, o se miden a mano.<br><br>" +
                "Crea uno y aparecera aqui a la izquierda.</html>"
        ).apply {
            font = Tema.fuente(13f)
            foreground = Tema.TINTA_SUAVE
            alignmentX = JComponent.LEFT_ALIGNMENT
        }
        val boton = Boton("Nuevo estudio").apply {
            alignmentX = JComponent.LEFT_ALIGNMENT
            addActionListener { nuevoEstudio() }
        }
        p.add(titulo)
        p.add(Box.createVerticalStrut(10))
        p.add(texto)
        p.add(Box.createVerticalStrut(20))
        p.add(boton)
        p.add(Box.createVerticalGlue())
        return p
    }

    /**
     * Results card: a wrapping button bar above the shared Resultados panel, which calcular()
     * fills.
     */
    private fun vistaResultados(): JPanel {
        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8)).apply {
            background = Tema.PANEL
            border = Tema.separadorInferior()
            add(boton("Volver al estudio", "Cierra el informe y vuelve al resumen") {
                // Only acts when a study is open, and goes back to that study's summary card.
                abierto()?.let { abrirEstudio(it) }
            })
            add(boton("Recalcular", "Vuelve a ajustar con los datos de ahora") { calcular() })
            add(boton("Copiar la ecuacion", "La deja en el portapapeles para pegarla en el inventario") {
                copiarEcuacion()
            })
            add(boton("Descargar PDF", "El informe completo, con las mediciones y el procedimiento") {
                descargarPdf()
            })
            add(boton("Descargar Excel", "Todas las tablas del estudio, cada una en su hoja") {
                descargarExcel()
            })
        }
        return JPanel(BorderLayout()).apply {
            add(barra, BorderLayout.NORTH)
            add(resultados, BorderLayout.CENTER)
        }
    }

    private fun boton(texto: String, ayuda: String, accion: () -> Unit) =
        botonAhusamiento(texto, ayuda, accion)

    /**
     * Shows one of the four cards by name; any string other than the companion constants shows
     * nothing new.
     */
    private fun ir(vista: String) {
        (tarjetas.layout as CardLayout).show(tarjetas, vista)
    }

    /**
     * Reads the current study from the store each time, so callers always get the latest saved
     * version and not an older snapshot.
     */
    private fun abierto(): EstudioAhusamiento? = InventariosAhusamiento.actual

    // _______________ navegacion _______________

    private fun abrirEstudio(estudio: EstudioAhusamiento) {
        // Makes this study the current one in the store before the panels show it. The tree panel
        // is cleared here, whereas abrirArbol() loads a tree into it straight away.
        InventariosAhusamiento.abrir(estudio)
        panelArbol.olvidar()
        panelEstudio.mostrar(estudio)
        ir(ESTUDIO)
    }

    private fun abrirArbol(estudio: EstudioAhusamiento, arbol: ArbolSeccionado) {
        InventariosAhusamiento.abrir(estudio)
        panelArbol.mostrar(estudio, arbol)
        ir(ARBOL)
    }

    /** Vuelve a pintar el arbol y TODO lo que cada panel tenga en pantalla. */
    private fun refrescarTodo() {
        // Besides the navigator and the status bar, the study panel is always refreshed, but the
        // tree panel only when it has a tree loaded.
        navegador.refrescar()
        estado.refrescar()
        panelEstudio.refrescar()
        if (panelArbol.arbolAbierto() != null) panelArbol.refrescar()
    }

    // _______________ menu del boton derecho _______________

    private fun llenarMenu(menu: JPopupMenu, estudio: EstudioAhusamiento?, arbol: ArbolSeccionado?) {
        // Three cases: a study with no tree gets the study menu, no study at all gets only "Nuevo
        // estudio", and a study with a tree falls through to the tree menu below. A tree without a
        // study also ends up in the "Nuevo estudio" branch.
        if (estudio == null || arbol == null) {
            if (estudio != null) {
                menu.add(item("Abrir estudio") { abrirEstudio(estudio) })
                // Each study action opens the study first, because editarEstudio(), apearArbol(),
                // importar() and calcular() all work on whatever abierto() returns.
                menu.add(item("Datos del estudio") { abrirEstudio(estudio); editarEstudio() })
                menu.add(item("Apear un arbol") { abrirEstudio(estudio); apearArbol() })
                menu.add(item("Importar seccionamiento") { abrirEstudio(estudio); importar() })
                menu.add(item("Curva y ecuacion") { abrirEstudio(estudio); calcular() })
                menu.addSeparator()
                menu.add(item("Borrar estudio") { borrarEstudio(estudio) })
            } else {
                menu.add(item("Nuevo estudio") { nuevoEstudio() })
            }
            return
        }
        menu.add(item("Abrir arbol") { abrirArbol(estudio, arbol) })
        // The tree is opened before correcting or deleting, because corregirArbol() and
        // borrarArbol() take the tree from panelArbol.arbolAbierto().
        menu.add(item("Corregir mediciones") { abrirArbol(estudio, arbol); corregirArbol() })
        menu.addSeparator()
        menu.add(item("Borrar arbol") { abrirArbol(estudio, arbol); borrarArbol() })
    }

    private fun item(texto: String, accion: () -> Unit) = JMenuItem(texto).apply {
        addActionListener { accion() }
    }

    // _______________ estudio _______________

    private fun nuevoEstudio() {
        // The form starts from a blank study with an empty name. A null result means the user
        // cancelled, and then nothing is created.
        val datos = FichaEstudioAhusamiento.abrir(componente, EstudioAhusamiento(nombre = ""), "Nuevo estudio de ahusamiento", "Crear estudio") ?: return
        // The study is created from the name and note first. The rest of the form data is applied
        // in a second step, keeping the trees of the stored copy instead of any list that came
        // with the form.
        val estudio = InventariosAhusamiento.nuevo(datos.nombre, datos.nota)
        val guardado = InventariosAhusamiento.actualizar(estudio) {
            it.copy(
                nota = datos.nota,
                datos = datos.datos.copy(arboles = it.arboles),
            )
        }
        // Refreshed before opening and selecting, so the new study already appears in the
        // navigator when elegir() looks for it.
        navegador.refrescar()
        abrirEstudio(guardado)
        navegador.elegir(guardado)
    }

    private fun editarEstudio() {
        // avisa() returns Unit, which lets these guards show a message and leave the method in one
        // expression.
        val estudio = abierto() ?: return avisa("Abre antes un estudio.")
        val datos = FichaEstudioAhusamiento.abrir(componente, estudio, "Datos de ${EtiquetasAhusamiento.nombre(estudio)}", "Guardar") ?: return
        // Name, note and study data come from the form, but the tree list is taken from the stored
        // study inside the update, so editing the study data never adds or drops trees.
        val guardado = InventariosAhusamiento.actualizar(estudio) {
            it.copy(
                nombre = datos.nombre,
                nota = datos.nota,
                datos = datos.datos.copy(arboles = it.arboles),
            )
        }
        panelEstudio.mostrar(guardado)
        refrescarTodo()
    }

    private fun borrarEstudio(estudio: EstudioAhusamiento) {
        // The confirmation states the number of trees and slices, read from the study before
        // deletion, for example 12 trees and 340 slices.
        val r = JOptionPane.showConfirmDialog(
            componente,
            "Borrar \"${EtiquetasAhusamiento.nombre(estudio)}\" con sus ${estudio.arboles.size} arbol(es) " +
                "apeado(s) y ${estudio.datos.nSecciones} rodaja(s)?${System.lineSeparator()}" +
                "Las mediciones no se pueden volver a tomar: habria que apear otros arboles.",
            Idiomas.t("Borrar estudio"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE
        )
        if (r != JOptionPane.YES_OPTION) return
        // Both panels are cleared before the study is deleted from the store. Afterwards, whatever
        // the store reports as current is opened, and with no study left the empty view is shown.
        panelArbol.olvidar()
        panelEstudio.olvidar()
        InventariosAhusamiento.borrar(estudio)
        navegador.refrescar()
        InventariosAhusamiento.actual?.let {
            abrirEstudio(it)
            navegador.elegir(it)
        } ?: ir(VACIO)
    }

    // _______________ arboles _______________

    /** Apea un arbol nuevo en el estudio abierto y mete sus rodajas en [VentanaSecciones]. */
    private fun apearArbol() {
        val estudio = abierto() ?: return avisa("Abre antes un estudio.")
        // Returns the saved tree, or null when the slice window was closed without saving, in
        // which case nothing is refreshed.
        val guardado = VentanaSecciones.abrir(componente, estudio) ?: return
        refrescarTodo()
        // Selection is done by ids, because the study object held here was read before the tree
        // was added.
        navegador.elegirArbol(estudio.id, guardado.id)
        // Se vuelve a leer: el abierto es la foto de hace un instante y no sabe nada
        // del arbol que acaba de entrar ni de sus rodajas.
        abierto()?.let { actual ->
            InventariosAhusamiento.arbol(actual, guardado.id)?.let { abrirArbol(actual, it) }
        }
    }

    /**
     * Vuelve a abrir la ventana de las rodajas con las del arbol abierto cargadas,
     * para corregirlas.
     */
    private fun corregirArbol() {
        val estudio = abierto() ?: return avisa("Abre antes un estudio.")
        val arbol = panelArbol.arbolAbierto() ?: return avisa("Abre antes un arbol.")
        // The window starts with this tree's slices loaded. The tree that comes back may have a
        // different id from the one opened, so the reopen and the selection below both use the
        // returned id.
        val guardado = VentanaSecciones.abrir(componente, estudio, arbol) ?: return
        refrescarTodo()
        // Reads the study again, as in apearArbol(), so the tree shown is the stored version with
        // the corrected slices.
        abierto()?.let { actual ->
            InventariosAhusamiento.arbol(actual, guardado.id)?.let { abrirArbol(actual, it) }
        }
        navegador.elegirArbol(estudio.id, guardado.id)
    }

    private fun borrarArbol() {
        // With no open study this returns silently, unlike the other actions, which show a
        // message.
        val estudio = abierto() ?: return
        val arbol = panelArbol.arbolAbierto() ?: return avisa("Abre antes un arbol.")
        val r = JOptionPane.showConfirmDialog(
            componente,
            "Borrar el arbol \"${arbol.id}\" con sus ${arbol.secciones.size} rodajas?${System.lineSeparator()}" +
                "Para volver a tener esas mediciones habria que apear otro arbol.",
            Idiomas.t("Borrar arbol"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE
        )
        if (r != JOptionPane.YES_OPTION) return
        // The store returns the study without the tree. It is opened straight away, so the summary
        // shows the new tree count.
        val actualizado = InventariosAhusamiento.borrarArbol(estudio, arbol.id)
        panelArbol.olvidar()
        abrirEstudio(actualizado)
        navegador.refrescar()
        estado.refrescar()
    }

    // _______________ importar de Excel/CSV/DBF _______________

    private fun importar() {
        val estudio = abierto() ?: return avisa("Abre antes un estudio.")
        val eleccion = JFileChooser().apply {
            dialogTitle = Idiomas.t("Importar seccionamiento")
            // Only these five extensions are offered. Detecting the file type and its columns is
            // left to InventariosAhusamiento.importarEn.
            fileFilter = FileNameExtensionFilter("Archivos de campo (xlsx, xls, csv, txt, dbf)", "xlsx", "xls", "csv", "txt", "dbf")
        }
        if (eleccion.showOpenDialog(componente) != JFileChooser.APPROVE_OPTION) return
        val archivo = eleccion.selectedFile ?: return

        // The import result is a Result. On failure the exception message is shown, or a message
        // naming the file when it has none.
        InventariosAhusamiento.importarEn(estudio, archivo).onFailure {
            JOptionPane.showMessageDialog(componente, it.message ?: "No se pudo leer ${archivo.name}", Idiomas.t("No se pudo importar"), JOptionPane.ERROR_MESSAGE)
        }.onSuccess { leido ->
            refrescarTodo()
            // Reopens the current study so its summary includes the imported trees.
            abierto()?.let { abrirEstudio(it) }
            // Each note is put on its own indented line. For example, notes "a" and "b" become "
            // - a", a line break, then "  - b".
            val notas = leido.notas.joinToString(System.lineSeparator() + "  - ", prefix = "  - ")
            JOptionPane.showMessageDialog(
                componente,
                buildString {
                    append("Se leyeron ${leido.arboles.size} arboles y ${leido.secciones} rodajas de ${archivo.name}.")
                    // Rows that could not be used are only counted here; the rows themselves are
                    // not listed in this message.
                    if (leido.problemas.isNotEmpty()) append("${System.lineSeparator()}${leido.problemas.size} filas no se pudieron usar.")
                    if (leido.notas.isNotEmpty()) append("${System.lineSeparator()}${System.lineSeparator()}Lo que dedujo el importador:${System.lineSeparator()}$notas")
                },
                Idiomas.t("Importado"), JOptionPane.INFORMATION_MESSAGE
            )
        }
    }

    // _______________ arboles de ejemplo _______________

    private fun meterEjemplo() {
        val estudio = abierto() ?: return avisa("Abre antes un estudio.")
        val r = JOptionPane.showConfirmDialog(
            componente,
            "Se van a anadir 30 arboles de DEMOSTRACION a " +
                "\"${EtiquetasAhusamiento.nombre(estudio)}\".${System.lineSeparator()}" +
                "No son arboles medidos en campo. Llevan el prefijo EJ- para poder distinguirlos, y hay que quitarlos antes de entregar nada." +
                "${System.lineSeparator()}${System.lineSeparator()}Continuar?",
            Idiomas.t("Arboles de ejemplo"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE
        )
        if (r != JOptionPane.YES_OPTION) return
        // Cada guardado devuelve el estudio ya con el arbol anadido.
        var nuevo = estudio
        // Thirty trees are announced in the confirmation, but the loop adds whatever
        // AhusamientoDeEjemplo.arboles() returns, one store call per tree.
        for (a in AhusamientoDeEjemplo.arboles()) nuevo = InventariosAhusamiento.guardarArbol(nuevo, a)
        // Opens the study returned by the last save, the only copy that holds all the added trees.
        // If the list was empty, the original study is opened.
        abrirEstudio(nuevo)
        refrescarTodo()
    }

    private fun quitarEjemplo() {
        val estudio = abierto() ?: return avisa("Abre antes un estudio.")
        // Demo trees are counted by the "EJ-" id prefix, only to word the confirmation. Which
        // trees stay is decided by AhusamientoDeEjemplo.sinEjemplo.
        val delEjemplo = estudio.arboles.count { it.id.startsWith("EJ-") }
        if (delEjemplo == 0) return avisa("Este estudio no tiene arboles de demostracion.")
        // For example, 42 trees with 30 demo ones give deCampo = 12, and the message says the 12
        // field trees stay. With 0 it warns that the study ends up empty.
        val deCampo = estudio.arboles.size - delEjemplo
        val r = JOptionPane.showConfirmDialog(
            componente,
            "Se quitan $delEjemplo arboles de demostracion de \"${EtiquetasAhusamiento.nombre(estudio)}\".${System.lineSeparator()}" +
                (if (deCampo > 0) "Los $deCampo medidos en campo se quedan." else "El estudio se queda SIN ningun arbol: no tenia mas que el ejemplo.") +
                "${System.lineSeparator()}${System.lineSeparator()}Continuar?",
            Idiomas.t("Quitar los arboles de ejemplo"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE
        )
        if (r != JOptionPane.YES_OPTION) return
        val quedan = AhusamientoDeEjemplo.sinEjemplo(estudio.arboles)
        // Only the tree list is replaced; the rest of the study data stays as stored.
        val guardado = InventariosAhusamiento.actualizar(estudio) { it.copy(datos = it.datos.copy(arboles = quedan)) }
        panelArbol.olvidar()
        abrirEstudio(guardado)
        refrescarTodo()
    }

    // _______________ calculo, informe y exportar _______________

    private fun calcular() {
        val estudio = abierto() ?: return avisa("Abre antes un estudio.")
        // Computes the fit from the study's current data on every call, so "Recalcular" in the
        // results bar picks up any trees added since the last run.
        val informe = InventariosAhusamiento.calcular(estudio)
        InformeAhusamiento.pintar(resultados, estudio, informe)
        ir(RESULTADOS)
        estado.refrescar()
    }

    private fun copiarEcuacion() {
        val estudio = abierto() ?: return
        // Recomputes the report instead of reading the one shown, so the copied equation matches
        // the study as it is stored now.
        val mejor = InventariosAhusamiento.calcular(estudio).mejorEcuacion
        if (mejor == null) {
            // With no equation yet, the message includes the number of trees with measured volume
            // that are still missing, as the store reports it.
            avisa("Todavia no hay ecuacion: faltan ${InventariosAhusamiento.faltanArbolesParaEcuacion(estudio)} arboles con volumen medido.")
            return
        }
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(mejor.expresionAplicable), null)
        // The DAP range is taken over every tree in the study, with 0 when the list is empty. %.0f
        // rounds, so 12.4 and 47.6 cm are shown as "12 a 48".
        val min = estudio.arboles.minOfOrNull { it.dapCm } ?: 0.0
        val max = estudio.arboles.maxOfOrNull { it.dapCm } ?: 0.0
        JOptionPane.showMessageDialog(
            componente,
            "Copiada:${System.lineSeparator()}${System.lineSeparator()}${mejor.expresionAplicable}" +
                "${System.lineSeparator()}${System.lineSeparator()}Pegala en el inventario, en Ecuacion de volumen. " +
                "Vale para arboles de " + "%.0f a %.0f cm de DAP: fuera de ahi extrapola.".format(min, max),
            Idiomas.t("Ecuacion de volumen"), JOptionPane.INFORMATION_MESSAGE
        )
    }

    private fun descargarPdf() {
        // The permission check comes before anything else. When Funciones.pedir returns false, no
        // file dialog is opened.
        if (!Funciones.pedir(Funcion.INFORME, componente)) return
        val estudio = abierto() ?: return
        if (estudio.arboles.isEmpty()) return avisa("Este estudio no tiene ningun arbol todavia.")
        val eleccion = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar el informe en PDF")
            // Suggests a file in the host's data folder, named from the study plus ".pdf". The
            // user can change it in the dialog.
            selectedFile = File(Anfitrion.carpetaDeDatos, nombreDeArchivoAhusamiento(estudio) + ".pdf")
        }
        if (eleccion.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
        val destino = eleccion.selectedFile ?: return
        // runCatching catches any exception thrown while writing, and its message, or a fixed text
        // when it has none, is shown instead of escaping into the event handler.
        runCatching { InformeAhusamientoPdf.generar(destino, estudio) }.onSuccess {
            JOptionPane.showMessageDialog(
                componente,
                "Guardado en ${destino.absolutePath}${System.lineSeparator()}" +
                    "Lleva el resumen, el metodo, los resultados, TODAS las mediciones y el procedimiento con sus formulas.",
                Idiomas.t("Informe en PDF"), JOptionPane.INFORMATION_MESSAGE
            )
        }.onFailure {
            JOptionPane.showMessageDialog(
                componente, it.message ?: "No se pudo escribir el documento",
                Idiomas.t("No se pudo guardar"), JOptionPane.ERROR_MESSAGE
            )
        }
    }

    private fun descargarExcel() {
        if (!Funciones.pedir(Funcion.HOJA, componente)) return
        val estudio = abierto() ?: return
        if (estudio.arboles.isEmpty()) return avisa("Este estudio no tiene ningun arbol todavia.")
        val eleccion = JFileChooser().apply {
            dialogTitle = Idiomas.t("Guardar el libro de Excel")
            selectedFile = File(Anfitrion.carpetaDeDatos, nombreDeArchivoAhusamiento(estudio) + ".xlsx")
        }
        if (eleccion.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return
        val destino = eleccion.selectedFile ?: return
        // El libro se genera a traves del ejecutor de automatizacion.
        val salida = Ejecutor.ejecutar(
            "ahusamiento.excel",
            linkedMapOf(
                "estudio" to Valor.Texto(InventariosAhusamiento.nombreDe(estudio)),
                "destino" to Valor.Texto(destino.absolutePath),
            )
        )
        // Only Bien and Fallo produce a message; any other result ends silently.
        when (salida) {
            is Resultado.Bien -> JOptionPane.showMessageDialog(
                componente, "Guardado en ${destino.absolutePath}",
                Idiomas.t("Excel"), JOptionPane.INFORMATION_MESSAGE
            )
            is Resultado.Fallo -> JOptionPane.showMessageDialog(
                componente, salida.mensaje,
                Idiomas.t("No se pudo guardar"), JOptionPane.ERROR_MESSAGE
            )
            else -> Unit
        }
    }

    /**
     * Shared notice for missing preconditions. It returns Unit so it can be used in "return
     * avisa(...)" guards.
     */
    private fun avisa(texto: String) {
        JOptionPane.showMessageDialog(componente, texto, Idiomas.t("Ahusamiento"), JOptionPane.INFORMATION_MESSAGE)
    }

    /**
     * Called each time the module is shown. Does nothing until componente() has built the screen,
     * then refreshes the navigator and only the panels that have something loaded.
     */
    override fun alMostrar() {
        if (componente == null) return
        navegador.refrescar()
        if (panelEstudio.estudioAbierto() != null) panelEstudio.refrescar()
        if (panelArbol.arbolAbierto() != null) panelArbol.refrescar()
    }
}
