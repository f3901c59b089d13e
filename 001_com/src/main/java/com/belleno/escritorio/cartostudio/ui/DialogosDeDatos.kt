package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.ImportadorDeArchivos
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.proyecto.LimpiezaDeDatos
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Parrafo

import java.awt.Component
import java.awt.Dimension
import java.io.File

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.DefaultListCellRenderer
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Los diálogos del ciclo de vida de los datos: limpiar, importar y respaldos.
 *
 * Es un `object` sin estado propio: recibe el componente padre y las funciones
 * con que avisar al terminar.
 */
object DialogosDeDatos {

    // ── Limpiar datos de CartoStudio ─────────────────────────────────────────
    //
    // No es "borrar todo": el usuario elige QUÉ y entre TODO lo de la casa o
    // SOLO lo de un proyecto. Y antes de borrar se guarda un respaldo, siempre.

    fun limpiarDatos(padre: Component, informar: (String) -> Unit) {
        val proyecto = Proyectos.activo()

        val panel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

        // ¿Todo o un proyecto?
        val soloProyecto = JRadioButton(
            if (proyecto != null) Idiomas.conValores("Solo lo del proyecto «%s»", proyecto.nombre) ?: "" else "",
            /* selected = */ proyecto != null
        )
        val todo = JRadioButton(Idiomas.t("Todo lo que hay en CartoStudio"), proyecto == null)
        ButtonGroup().apply { add(soloProyecto); add(todo) }
        if (proyecto != null) panel.add(soloProyecto)
        panel.add(todo)
        panel.add(Box.createVerticalStrut(8))

        // Qué borrar.
        val casillas = LimpiezaDeDatos.Que.entries.filter { it in LimpiezaDeDatos.DE_CARTOSTUDIO }
            .map { q -> q to JCheckBox(Idiomas.t(q.nombre)) }
        casillas.forEach { (_, c) -> panel.add(c) }

        // Los contadores se actualizan al cambiar el ámbito.
        fun contar() {
            // The project scope can only be selected when a project is active. A null scope means
            // everything in CartoStudio, for both the counts and limpiar.
            val ambito = if (soloProyecto.isSelected) proyecto else null
            casillas.forEach { (q, c) ->
                c.text = Idiomas.t(q.nombre) + "  (" + LimpiezaDeDatos.cuantos(q, ambito) + ")"
            }
        }
        soloProyecto.addActionListener { contar() }
        todo.addActionListener { contar() }
        // This first call fills in the counts before the dialog opens. After that they change only
        // when the scope changes.
        contar()

        panel.add(Box.createVerticalStrut(8))
        panel.add(Parrafo(Idiomas.t(
            "Solo borra lo de CartoStudio. Los inventarios de los demás módulos no se tocan. " +
            "Antes de borrar se guarda un respaldo con fecha en la carpeta de respaldos."
        )).apply { preferredSize = Dimension(420, 60) })
        panel.border = BorderFactory.createEmptyBorder(4, 4, 4, 4)

        val okEleccion = JOptionPane.showConfirmDialog(
            padre, panel, Idiomas.t("Limpiar datos de CartoStudio"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE
        )
        if (okEleccion != JOptionPane.OK_OPTION) return

        val elegidos = casillas.filter { it.second.isSelected }.map { it.first }.toSet()
        // If no box is ticked, this returns without cleaning, backing up or showing any message.
        if (elegidos.isEmpty()) return

        // Any exception from limpiar is reported with the text that nothing was deleted. Only a
        // result reaches informar.
        runCatching {
            LimpiezaDeDatos.limpiar(elegidos, if (soloProyecto.isSelected) proyecto else null)
        }.onSuccess { r ->
            informar(Idiomas.conValores("Se borraron %s elemento(s) de CartoStudio.", r.total))
            // The result's backup list is shown one entry per line under the total.
            JOptionPane.showMessageDialog(
                padre,
                Idiomas.conValores("Se borraron %s elemento(s). El respaldo quedó en:", r.total) +
                    "\n" + r.respaldo.joinToString("\n"),
                Idiomas.t("Limpiar datos de CartoStudio"),
                JOptionPane.INFORMATION_MESSAGE
            )
        }.onFailure { e ->
            JOptionPane.showMessageDialog(
                padre,
                Idiomas.t("No se pudo hacer el respaldo, así que no se borró nada.") +
                    "\n" + (e.message ?: ""),
                Idiomas.t("Limpiar datos de CartoStudio"),
                JOptionPane.ERROR_MESSAGE
            )
        }
    }

    // ── Importar capas ───────────────────────────────────────────────────────

    fun importar(
        padre: Component,
        informar: (String) -> Unit,
        alTerminar: (List<CapaCarto>) -> Unit
    ) {
        val fc = JFileChooser().apply {
            dialogTitle = Idiomas.t("Importar capas")
            isMultiSelectionEnabled = true
            fileFilter = FileNameExtensionFilter(
                Idiomas.t("Capas (SHP, KML, KMZ, GPX, GeoJSON, GeoPackage, CSV, Excel, GeoTIFF)"),
                *ImportadorDeArchivos.EXTENSIONES.toTypedArray()
            )
            // Carpetas y archivos sueltos a la vez.
            fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES
        }
        if (fc.showOpenDialog(padre) != JFileChooser.APPROVE_OPTION) return
        // If selectedFiles comes back empty, this falls back to selectedFile. If that is null too,
        // listOfNotNull gives an empty list, which importarArchivos reports as nothing to open.
        val elegidos = fc.selectedFiles.toList().ifEmpty { listOfNotNull(fc.selectedFile) }
        importarArchivos(padre, elegidos, informar, alTerminar)
    }

    /** Importa lo ya elegido. Una carpeta entra con TODO lo que traiga. */
    fun importarArchivos(
        padre: Component,
        elegidos: List<File>,
        informar: (String) -> Unit,
        alTerminar: (List<CapaCarto>) -> Unit
    ) {
        // Una carpeta aporta sus archivos con extensión conocida, ordenados por nombre.
        val archivos = elegidos.flatMap { f ->
            if (f.isDirectory) {
                (f.listFiles { x -> x.isFile && x.extension.lowercase() in ImportadorDeArchivos.EXTENSIONES }
                    ?: emptyArray()).sortedBy { it.name }
            } else {
                // A file picked directly still has to pass the extension filter below. A folder is
                // read only one level deep, because subfolders fail isFile.
                listOf(f)
            }
        }
            .filter { it.extension.lowercase() in ImportadorDeArchivos.EXTENSIONES }
            .filterNot { f ->
                // Un shapefile arrastrado completo trae su .dbf al lado. La geometría y
                // los atributos son el mismo registro: sin esto salía la misma capa dos
                // veces, y con un sistema sin conversión la misma pregunta dos veces.
                val ext = f.extension.lowercase()
                // A .dbf is dropped only when a .shp with the same base name and a lowercase
                // extension sits in the same folder. A lone .dbf stays in the list and is imported
                // on its own.
                ext == "dbf" && java.io.File(f.parentFile, f.nameWithoutExtension + ".shp").exists()
            }
        if (archivos.isEmpty()) {
            JOptionPane.showMessageDialog(
                padre, Idiomas.t("Ninguno de esos archivos es una capa que se pueda abrir."),
                Idiomas.t("Importar capas"), JOptionPane.INFORMATION_MESSAGE
            )
            // This return leaves without calling alTerminar, and so does a cancelled file chooser.
            return
        }

        // Leer los archivos puede llevar un rato (un CSV de 10 000 filas, un GeoTIFF
        // grande). Va en segundo plano con su avance; al terminar vuelve a la
        // interfaz para preguntar, porque un cuadro de diálogo solo se muestra
        // desde ahí.
        DialogosDeMapa.enSegundoPlano(
            padre = padre,
            titulo = Idiomas.t("Importando los archivos"),
            trabajo = { progreso ->
                val capas = mutableListOf<CapaCarto>()
                // Los archivos cuyas coordenadas no dicen su sistema se apartan para
                // preguntarlo al terminar.
                val sinSistema = mutableListOf<Pair<File, String>>()
                val errores = mutableListOf<String>()
                archivos.forEach { f ->
                    progreso(f.name)
                    // A file that fails does not stop the others. NecesitaSistema is set aside to
                    // be asked about later, and any other error keeps the file name plus the
                    // message, or the exception's class name when there is none.
                    runCatching {
                        capas += ImportadorDeArchivos.importar(f)
                    }.onFailure { e ->
                        if (e is ImportadorDeArchivos.NecesitaSistema) sinSistema += f to (e.message ?: "")
                        else errores += "${f.name}: ${e.message ?: e.javaClass.simpleName}"
                    }
                }
                Triple(capas, sinSistema, errores)
            },
            alTerminar = { (capas, sinSistema, errores) ->
                val hechas = capas.toMutableList()
                val noSeAbrieron = errores.toMutableList()
                // Una por una: cada quien sabe cuál está preguntando.
                sinSistema.forEach { (f, motivo) ->
                    val sistema = elegirSistema(padre, f.name, motivo) ?: return@forEach
                    // This retries with the code the user chose. Cancelling the question skips the
                    // file without adding it to the error list.
                    runCatching { ImportadorDeArchivos.importar(f, sistema) }
                        .onSuccess { hechas += it }
                        .onFailure { e -> noSeAbrieron += "${f.name}: ${e.message ?: ""}" }
                }
                if (noSeAbrieron.isNotEmpty()) {
                    JOptionPane.showMessageDialog(
                        padre,
                        Idiomas.t("No se pudo importar:") + "\n" +
                            noSeAbrieron.joinToString("\n") { "  •  " + it },
                        Idiomas.t("Importar capas"), JOptionPane.WARNING_MESSAGE
                    )
                }
                if (hechas.isNotEmpty()) {
                    informar(Idiomas.conValores(
                        "Importadas: %s", hechas.joinToString(", ") { it.nombre }))
                }
                alTerminar(hechas)
            }
        )
    }

    /**
     * Pregunta en qué sistema de coordenadas está un archivo que no lo trae escrito.
     * Devuelve el código del sistema elegido, o null si se cancela.
     */
    fun elegirSistema(padre: Component, archivo: String, motivo: String): String? {
        val combo = JComboBox(SistemaDeMapa.todas().toTypedArray()).apply {
            // The list shows each system's descripcion instead of toString. Anything that is not a
            // SistemaDeMapa is drawn as empty text.
            renderer = object : DefaultListCellRenderer() {
                override fun getListCellRendererComponent(
                    list: JList<*>?, value: Any?, index: Int,
                    isSelected: Boolean, cellHasFocus: Boolean
                ) = super.getListCellRendererComponent(
                    list, (value as? SistemaDeMapa)?.descripcion ?: "", index, isSelected, cellHasFocus)
            }
            // The combo starts on this system, so accepting without touching it returns its code.
            selectedItem = SistemaDeMapa.de("EPSG:32616") // UTM 16N
        }
        val r = JOptionPane.showConfirmDialog(
            padre,
            arrayOf<Any>(
                Idiomas.conValores(
                    "«%s» no dice en qué sistema están sus coordenadas.", archivo),
                Idiomas.t(motivo), " ",
                Idiomas.t("¿En cuál están?"),
                combo
            ),
            Idiomas.t("Sistema de coordenadas"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE
        )
        // OK returns the code of whichever system is selected. Cancel or closing the dialog
        // returns null.
        return if (r == JOptionPane.OK_OPTION) (combo.selectedItem as SistemaDeMapa).codigo else null
    }

    // ── Respaldos ────────────────────────────────────────────────────────────

    /** Trae los respaldos desde la nube; sin `abrir`, no se abre ninguno. */
    fun respaldos(padre: Component, informar: (String) -> Unit) = respaldos(padre, informar) {}

    /**
     * The two-argument overload passes a no-op abrir, so backups are fetched but none is opened.
     */
    fun respaldos(padre: Component, informar: (String) -> Unit, abrir: (Composicion) -> Unit) =
        DialogosDeLaNube.traer(padre, informar, abrir)
}
