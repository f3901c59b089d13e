/*
 * Shows the layers of the shared library that the active project lets through, in a sortable table
 * with a detail line and a row of action buttons. The table model and both renderers read from the
 * `capas` snapshot. Because the table sorts, view rows are always mapped back to model rows before
 * indexing. `refrescar` replaces that snapshot on the Swing thread whenever `Biblioteca` reports a
 * change, and keeps the selection by id across the swap. Most buttons hand the selected ids to the
 * host through `Acciones`. The phone inbox check runs on its own thread, writes
 * `proyectosPendientes`, and then refreshes so the state column takes it into account.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.CapasDelTelefono
import com.belleno.escritorio.cartostudio.datos.EstadoDeSincronizacion
import com.belleno.escritorio.cartostudio.datos.ImportadorDeArchivos
import com.belleno.escritorio.cartostudio.datos.OrigenDeCapa
import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.datos.RecepcionDelTelefono
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.LaVentana
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.panelQueEnvuelve

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.table.AbstractTableModel

/**
 * El panel de la biblioteca: las capas que se ven en el proyecto activo, salidas de archivos o
 * venidas del teléfono. Cada capa muestra su estado de sincronización y, en el detalle, qué
 * cambió la última vez que llegó del teléfono.
 */
class PanelBiblioteca(
    private val estudio: Estudio,
    private val acciones: Acciones,
) : JPanel(BorderLayout()) {

    /**
     * Callbacks the host window supplies. The panel passes map placement, file import, cloud
     * backups, properties and user messages through them instead of handling them itself.
     */
    interface Acciones {
        fun agregarAlMapa(ids: List<String>)
        fun importarArchivo()
        fun respaldosDeLaNube()
        fun propiedades(capaId: String)
        fun informar(texto: String)
    }

    /**
     * Snapshot of the visible layers, in model row order. Only `refrescar` replaces it, and every
     * model or renderer lookup indexes into it.
     */
    private var capas: List<CapaCarto> = emptyList()

    /** Proyectos con envíos pendientes en la cuenta, refrescado al consultar la bandeja. */
    @Volatile
    private var proyectosPendientes: Set<String> = emptySet()

    /**
     * Day/month/year with 24-hour time. It is used for the "Recibida" column.
     */
    private val formato = SimpleDateFormat("dd/MM/yyyy HH:mm")

    /**
     * Reads directly from `capas`. After `capas` is reassigned, `fireTableDataChanged` must be
     * called, as `refrescar` does, or the table keeps stale row counts.
     */
    private val modelo = object : AbstractTableModel() {
        // The blank first header belongs to the icon column. The renderers below refer to columns
        // 0 and 5 by index, so reordering this list means updating them too.
        val columnas = listOf("", "Capa", "Tipo", "Origen", "Elementos", "Estado", "Recibida")
        override fun getRowCount() = capas.size
        override fun getColumnCount() = columnas.size
        override fun getColumnName(c: Int) = columnas[c]
        override fun getValueAt(r: Int, c: Int): Any {
            val capa = capas[r]
            return when (c) {
                0 -> ""
                1 -> capa.nombre
                2 -> capa.tipo.nombre
                3 -> capa.origen.nombre
                4 -> capa.numeroDeElementos
                5 -> estadoDe(capa).nombre
                // Shows the phone receipt time when `recibidaMs` is positive, otherwise the
                // creation time. For example, a layer imported from a file has `recibidaMs` 0, so
                // its `creadaMs` is shown.
                6 -> capa.sincronia.recibidaMs.takeIf { it > 0 }?.let { formato.format(Date(it)) }
                    ?: formato.format(Date(capa.creadaMs))
                else -> ""
            }
        }
    }

    val tabla = JTable(modelo)
    private val cabecera = Etiqueta("Capas de BelleNo App y de archivos")

    private val detalle = Parrafo(Idiomas.t("Elige una capa para ver su estado."))

    init {
        background = Tema.PANEL
        Tema.tabla(tabla)
        // Once sorting is on, view row indexes stop matching positions in `capas`. That is why
        // every lookup goes through `convertRowIndexToModel` or `convertRowIndexToView`.
        tabla.autoCreateRowSorter = true
        tabla.rowHeight = 24
        tabla.selectionModel.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION

        // Columna angosta con el ícono del tipo de capa.
        tabla.columnModel.getColumn(0).apply {
            maxWidth = 26
            minWidth = 26
            cellRenderer = object : javax.swing.table.DefaultTableCellRenderer() {
                override fun getTableCellRendererComponent(
                    t: JTable, v: Any?, sel: Boolean, foco: Boolean, fila: Int, col: Int,
                ): Component {
                    // Passing an empty value leaves only the icon in the cell.
                    val c = super.getTableCellRendererComponent(t, "", sel, foco, fila, col)
                    // `getOrNull` covers a paint request for a row index that is no longer in the
                    // current snapshot.
                    val capa = capas.getOrNull(t.convertRowIndexToModel(fila))
                    if (capa != null) icon = Iconos.deTipo(capa.tipo)
                    horizontalAlignment = SwingConstants.CENTER
                    return c
                }
            }
        }
        // El estado con su punto y su texto. El texto se traduce al idioma elegido.
        tabla.columnModel.getColumn(5).cellRenderer = object : javax.swing.table.DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                t: JTable, v: Any?, sel: Boolean, foco: Boolean, fila: Int, col: Int,
            ): Component {
                // The model returns the untranslated state name, so sorting uses that name. The
                // translation happens only here, when the cell is drawn.
                val c = super.getTableCellRendererComponent(t, v?.let { Idiomas.t(it.toString()) }, sel, foco, fila, col)
                val capa = capas.getOrNull(t.convertRowIndexToModel(fila))
                if (capa != null) icon = Iconos.deEstado(estadoDe(capa))
                return c
            }
        }
        tabla.selectionModel.addListSelectionListener {
            // Skips the intermediate events of a drag selection, so the detail is rebuilt once
            // when the selection settles.
            if (!it.valueIsAdjusting) mostrarDetalle()
        }
        // Doble clic = traer la capa al mapa.
        tabla.addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                // A double click with no selection does nothing.
                if (e.clickCount == 2) elegidas().takeIf { it.isNotEmpty() }?.let {
                    acciones.agregarAlMapa(it.map { capa -> capa.id })
                }
            }
        })

        cabecera.font = Tema.fuente(12f, negrita = true)
        cabecera.border = javax.swing.BorderFactory.createCompoundBorder(
            Tema.separadorInferior(), Tema.margen(8, 10, 8, 10),
        )

        val botones = panelQueEnvuelve(FlowLayout.LEFT, 4, 4).apply {
            border = Tema.margen(6, 6, 6, 6)
        }
        // Sends the ids of every selected row, in view selection order.
        crearBoton(botones, "Añadir al mapa", "Pone las capas elegidas en el mapa abierto", "mapa") {
            acciones.agregarAlMapa(elegidas().map { it.id })
        }
        crearBoton(botones, "Recibir del teléfono", "Mira si hay envíos del teléfono esperando en tu cuenta", "telefono") { recibirDelTelefono() }
        crearBoton(botones, "De la nube", "Saca las capas de un respaldo que el teléfono subió a tu cuenta", "nube") { acciones.respaldosDeLaNube() }
        crearBoton(botones, "Importar archivo", "Shapefile, KML, KMZ, GPX, GeoJSON, GeoPackage, tablas de coordenadas o GeoTIFF", "archivo") { acciones.importarArchivo() }
        crearBoton(botones, "Resolver conflicto", "La capa cambió en el teléfono y aquí: elige con cuál quedarte") { resolverConflicto() }
        crearBoton(botones, "Actualizar desde el archivo", "Vuelve a leer el archivo del que salió la capa") { actualizarDesdeArchivo() }
        crearBoton(botones, "Propiedades", "Origen, sistema de coordenadas, campos y metadatos de la capa") {
            elegidas().firstOrNull()?.let { acciones.propiedades(it.id) }
        }
        crearBoton(botones, "Al proyecto", "Pone las capas elegidas en un proyecto (o las saca de todos)", "datos") { alProyecto() }
        // Asks for confirmation first; see `eliminar`.
        crearBoton(botones, "Eliminar", "Quita la capa de la biblioteca. Los mapas que la usan la dejan de ver") { eliminar() }

        // Abajo: el detalle de la capa elegida y los botones.
        val sur = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            detalle.border = Tema.margen(6, 10, 6, 10)
            add(detalle, BorderLayout.NORTH)
            add(botones, BorderLayout.CENTER)
        }

        add(cabecera, BorderLayout.NORTH)
        add(javax.swing.JScrollPane(tabla).apply { border = null }, BorderLayout.CENTER)
        add(sur, BorderLayout.SOUTH)

        // El panel se refresca en el hilo de Swing cada vez que cambia la biblioteca.
        Biblioteca.alCambiar { javax.swing.SwingUtilities.invokeLater { refrescar() } }
        // Fills the table once at construction, before any change arrives.
        refrescar()
    }

    /**
     * El estado de sincronización de la capa, teniendo en cuenta si su proyecto del teléfono
     * tiene envíos esperando en la cuenta.
     */
    fun estadoDe(c: CapaCarto): EstadoDeSincronizacion =
        c.estado(c.sincronia.proyectoDelTelefono in proyectosPendientes)

    /**
     * Maps each selected view row to its model row. The result is empty when nothing is selected,
     * and the order follows the view.
     */
    fun elegidas(): List<CapaCarto> =
        tabla.selectedRows.map { capas[tabla.convertRowIndexToModel(it)] }

    /**
     * El movimiento entre proyectos, masivo: las capas elegidas a un proyecto o al ninguno.
     * La biblioteca es una sola; el proyecto decide qué se ve.
     */
    private fun alProyecto() {
        val sel = elegidas()
        if (sel.isEmpty()) {
            acciones.informar(Idiomas.t("Elige primero una o varias capas."))
            return
        }
        val proyectos = Proyectos.todos()
        // The options are "no project" first, then each project name, then "new project" last.
        // Matching is by displayed string against the first and last entries before the name
        // search. Among projects with equal names, the first one wins.
        val opciones = arrayOf(Idiomas.t("(ningún proyecto)")) + proyectos.map { it.nombre } + Idiomas.t("Proyecto nuevo")
        // Cancelling or closing the dialog gives null, and the cast-or-return ends the action.
        val elegido = JOptionPane.showInputDialog(
            this,
            Idiomas.conValores("¿A qué proyecto van %s capa(s)?", sel.size),
            Idiomas.t("Al proyecto"),
            JOptionPane.QUESTION_MESSAGE,
            null,
            opciones,
            Proyectos.activo()?.nombre ?: opciones[0],
        ) as? String ?: return
        // A null id is passed on to `asignarVarias` when "no project" is picked.
        val id = when (elegido) {
            opciones[0] -> null
            opciones.last() -> {
                val nombre = JOptionPane.showInputDialog(this, Idiomas.t("Nombre del proyecto:")) ?: return
                if (nombre.isBlank()) return
                // Stops if the new project comes back without an id. A blank or cancelled name
                // stops one step earlier.
                Proyectos.crear(nombre).id ?: return
            }
            else -> proyectos.firstOrNull { it.nombre == elegido }?.id
        }
        // Moves every selected layer in a single call, using "capa" references.
        Proyectos.asignarVarias(sel.map { Proyectos.ref("capa", it.id) }, id)
        acciones.informar(Idiomas.conValores("%s capa(s) movidas.", sel.size))
    }

    /** Vuelve a leer — respetando el proyecto activo — y devuelve la selección (por id). */
    fun refrescar() {
        // The ids are taken before the data swap, because `fireTableDataChanged` clears the
        // table's selection.
        val antes = elegidas().map { it.id }.toSet()
        // The library holds every layer. `Proyectos.seVe` decides which ones this view shows.
        capas = Biblioteca.capas().filter { Proyectos.seVe(Proyectos.ref("capa", it.id)) }
        cabecera.text = Proyectos.activo()?.let {
            // Falls back to the generic title when either the active project or the formatted text
            // is null.
            Idiomas.conValores("Capas del proyecto «%s»", it.nombre) ?: Idiomas.t("Capas de BelleNo App y de archivos")
        } ?: Idiomas.t("Capas de BelleNo App y de archivos")
        modelo.fireTableDataChanged()
        // Volver a marcar la selección de antes.
        capas.forEachIndexed { i, carto ->
            if (carto.id in antes) {
                // Returns -1 for a model row the sorter does not show, so such rows are skipped.
                val vista = tabla.convertRowIndexToView(i)
                if (vista >= 0) tabla.addRowSelectionInterval(vista, vista)
            }
        }
        // Rebuilds the detail after reselecting, so it matches the restored selection or the empty
        // summary.
        mostrarDetalle()
    }

    private fun mostrarDetalle() {
        // With no selection, the detail line shows the layer count in place of a single layer.
        val capa = elegidas().firstOrNull() ?: run {
            detalle.conValores("%s capa(s) en la biblioteca. Doble clic para ponerla en el mapa.", capas.size)
            return
        }
        val estado = estadoDe(capa)
        // The last receipt's counts (new, removed, changed) are shown only when the state is
        // `ACTUALIZADO`.
        val cambio = capa.sincronia.ultimoCambio.takeIf { estado == EstadoDeSincronizacion.ACTUALIZADO }
        detalle.text = Idiomas.t(estado.explicacion) +
            (cambio?.let { " " + Idiomas.conValores("Última recepción: %s nuevos, %s quitados, %s cambiados.", it.nuevos, it.quitados, it.cambiados) } ?: "")
    }

    // --- acciones ---

    /** Consulta en segundo plano los envíos del teléfono que esperan en la cuenta y los anuncia. */
    fun recibirDelTelefono() {
        acciones.informar(Idiomas.t("Consultando tu cuenta"))
        // The account query runs off the Swing thread. As a daemon thread, it does not keep the
        // application alive if the window closes first.
        Thread({
            // `runCatching` turns any exception from the query into a failed `Result`, which is
            // handled below on the Swing thread.
            val pendientes = runCatching { RecepcionDelTelefono.pendientes() }
            javax.swing.SwingUtilities.invokeLater {
                pendientes.onFailure { acciones.informar(Idiomas.conValores("No se pudo consultar la cuenta: %s", it.message ?: "")) }
                pendientes.onSuccess { bandeja ->
                    proyectosPendientes = bandeja.esperan
                        .filter { it.resumen.contains("Capas del mapa") }
                        .map { it.proyecto }
                        .toSet()
                    refrescar()   // para que la columna de estado tome los pendientes
                    // This emptiness check looks at every waiting entry, not only the filtered
                    // ones.
                    if (bandeja.esperan.isEmpty()) {
                        acciones.informar(Idiomas.t("No hay envíos del teléfono esperando en tu cuenta."))
                    } else {
                        // When the main window exists, it gets the full list. Otherwise only a
                        // count is reported.
                        val ventana = LaVentana.ventana()
                        if (ventana != null) {
                            ventana.decirQueHayEnviosDelTelefono(bandeja.esperan)
                        } else {
                            acciones.informar(
                                Idiomas.conValores("%s envío(s) del teléfono esperando.", bandeja.esperan.size),
                            )
                        }
                    }
                }
            }
        }, "cartostudio-telefono").apply { isDaemon = true }.start()
    }

    private fun resolverConflicto() {
        // Takes the first selected layer that has a pending phone version; other selected layers
        // are ignored.
        val capa = elegidas().firstOrNull { it.sincronia.pendiente != null } ?: run {
            JOptionPane.showMessageDialog(this, Idiomas.t("Elige una capa en conflicto (punto rojo)."),
                Idiomas.t("Resolver conflicto"), JOptionPane.INFORMATION_MESSAGE); return
        }
        val mia = capa.elementos
        val delTelefono = capa.sincronia.pendiente.orEmpty()
        // Counts the new, removed and changed elements of the phone version relative to the local
        // elements, for the message.
        val cambios = CapaCarto.cambiosEntre(mia, delTelefono)
        val opciones = arrayOf(
            Idiomas.t("Quedarme con la mía"),
            Idiomas.t("Tomar la del teléfono"),
            Idiomas.t("Conservar las dos"),
            Idiomas.t("Cancelar"),
        )
        // "Cancel" is the default. Closing the dialog returns -1, which ends up in the `return`
        // branch along with index 3.
        val eleccion = JOptionPane.showOptionDialog(
            this,
            Idiomas.conValores(
                "«%s» cambió en el teléfono y también aquí.\n\n" +
                    "La versión del teléfono trae: %s nuevos, %s quitados y %s cambiados respecto a la tuya.\n\n" +
                    "Quedarme con la mía: se conserva lo del escritorio.\n" +
                    "Tomar la del teléfono: se reemplaza por la del teléfono.\n" +
                    "Conservar las dos: la del teléfono queda enlazada y la tuya se guarda como copia.",
                capa.nombre, cambios.nuevos, cambios.quitados, cambios.cambiados,
            ),
            Idiomas.t("Resolver conflicto"),
            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, opciones, opciones[3],
        )
        val decision = when (eleccion) {
            0 -> CapasDelTelefono.Resolucion.LA_MIA
            1 -> CapasDelTelefono.Resolucion.LA_DEL_TELEFONO
            2 -> CapasDelTelefono.Resolucion.LAS_DOS
            else -> return
        }
        // A non-null result is reported as the name under which the local version was kept.
        val copia = CapasDelTelefono.resolver(capa.id, decision)
        acciones.informar(
            if (copia != null) Idiomas.conValores("Conflicto resuelto. Tu versión quedó como «%s».", copia)
            else Idiomas.t("Conflicto resuelto."),
        )
    }

    private fun actualizarDesdeArchivo() {
        val capa = elegidas().firstOrNull() ?: return
        // Takes the path between the "archivo|" prefix and the next bar. For example,
        // "archivo|/datos/rios.shp|x" gives "/datos/rios.shp".
        val ruta = capa.claveDeOrigen.removePrefix("archivo|").substringBefore("|")
        val archivo = File(ruta)
        // Requires both a file origin and a path that still points to an existing regular file.
        if (capa.origen != OrigenDeCapa.ARCHIVO || !archivo.isFile) {
            JOptionPane.showMessageDialog(this, Idiomas.t("Esta capa no salió de un archivo que siga en su sitio."),
                Idiomas.t("Actualizar"), JOptionPane.INFORMATION_MESSAGE)
            return
        }
        // The whole file is imported again. Any exception message is shown in a warning dialog
        // rather than propagating.
        runCatching { ImportadorDeArchivos.importar(archivo) }
            .onSuccess { acciones.informar(Idiomas.conValores("«%s» se volvió a leer del archivo.", capa.nombre)) }
            .onFailure { JOptionPane.showMessageDialog(this, it.message, Idiomas.t("Actualizar"), JOptionPane.WARNING_MESSAGE) }
    }

    private fun eliminar() {
        val elegidas = elegidas().takeIf { it.isNotEmpty() } ?: return
        // Collects the names of maps that reference any selected layer id, for the warning text.
        val enMapas = Mapas.listar()
            .filter { mapa -> mapa.capas.any { c -> elegidas.any { it.id == c.capaId } } }
            .map { it.nombre }
        val aviso = if (enMapas.isEmpty()) "" else
            "\n\n" + Idiomas.t("La usan estos mapas:") + " " + enMapas.joinToString()
        val ok = JOptionPane.showConfirmDialog(
            this,
            Idiomas.conValores("¿Eliminar %s capa(s) de la biblioteca?", elegidas.size) + aviso +
                "\n\n" + Idiomas.t("Los archivos originales y los datos del teléfono no se tocan."),
            Idiomas.t("Eliminar de la biblioteca"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
        )
        // Anything other than OK, including closing the dialog, leaves the library untouched.
        if (ok != JOptionPane.OK_OPTION) return
        // Deletes each selected layer from `Biblioteca` one by one, by id.
        elegidas.forEach { Biblioteca.borrar(it.id) }
    }

    /**
     * Builds a button, wires its action, and appends it to the given panel. The tool icon, drawn
     * at size 15, is added only when a name is given.
     */
    private fun crearBoton(
        botones: JPanel, texto: String, ayuda: String, icono: String? = null, accion: () -> Unit,
    ) = Boton(texto, ayuda).apply {
        font = Tema.fuente(11.5f)
        if (icono != null) this.icon = Iconos.herramienta(icono, 15)
        addActionListener { accion() }
        botones.add(this)
    }
}
