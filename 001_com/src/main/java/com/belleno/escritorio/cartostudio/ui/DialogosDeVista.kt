/*
 * Holds the map view's dialogs and menus: choosing features by attribute conditions, a statistics
 * table of the current selection, turning the selection into new layers, jumping to a typed
 * coordinate, and the marker and right-click menus. Each entry point reads the shared Estudio (its
 * selection and composition), and changes it only by passing a new value to elegirElementos or
 * cambiar. Short messages go back through the informar callback. PanelDeConsulta is the form
 * behind the attribute dialog: porAtributos reads its layer, conditions and mode once the window
 * is accepted. The context menu reaches the coordinate dialog and the same marker saving as the
 * marker menu.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.analisis.CapaDeSeleccion
import com.belleno.escritorio.cartostudio.analisis.Consulta
import com.belleno.escritorio.cartostudio.analisis.Estadisticas
import com.belleno.escritorio.cartostudio.analisis.Seleccion
import com.belleno.escritorio.cartostudio.composicion.CapaEnMapa
import com.belleno.escritorio.cartostudio.composicion.ComposicionAutomatica
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.geo.LineasDeCuadricula
import com.belleno.escritorio.cartostudio.geo.LectorDeCoordenadas
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.alEscribir

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.util.Locale

import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField

/**
 * Diálogos y menús que actúan sobre lo que muestra la vista del mapa:
 *
 *  - «Elegir por atributos»: elige los elementos de una capa por los valores de sus campos;
 *  - «Estadísticas de lo elegido»: total / media / mínimo / máximo por campo, más área y
 *    largo medidos sobre el elipsoide; la tabla se copia para pegarla en una hoja;
 *  - «Crear capa con lo elegido»: lo elegido en el mapa se convierte en capa nueva;
 *  - «Ir a una coordenada»: UTM del mapa (con zona opcional), grados decimales y GMS;
 *  - el menú contextual del mapa (clic derecho) y los marcadores del mapa.
 */
object DialogosDeVista {

    // Los ítems de estos combos no son texto: lo que se muestra sale de la función dada.
    private fun renderer(texto: (Any?) -> String) = object : DefaultListCellRenderer() {
        // Hands the text from texto to the default renderer in place of the item, so the list
        // keeps its usual look and selection colours while showing layer names or enum labels.
        override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int,
                                                  isSelected: Boolean, cellHasFocus: Boolean): Component =
            super.getListCellRendererComponent(list, texto(value), index, isSelected, cellHasFocus)
    }

    /** «Elegir por atributos»: elige los elementos de una capa por los valores de sus campos. */
    fun porAtributos(padre: Component, estudio: Estudio, capas: List<CapaCarto>,
                     informar: (String) -> Unit) {
        // With no layers there is nothing to query, so an information message is shown and the
        // panel is never built.
        if (capas.isEmpty()) {
            JOptionPane.showMessageDialog(padre,
                Idiomas.t("No hay capas con elementos en el mapa."),
                Idiomas.t("Elegir por atributos"), JOptionPane.INFORMATION_MESSAGE)
            return
        }
        // Preselects the layer chosen in the study; if there is none, the first layer that already
        // has selected features is used; if both are null, the combo keeps its default first item.
        val capaInicial = estudio.capaElegida ?: estudio.elementosElegidos.porCapa.keys.firstOrNull()
        val consulta = PanelDeConsulta(capas, capaInicial)
        val aceptada = VentanaHerramienta.abrir(padre, Idiomas.t("Elegir por atributos"),
            Idiomas.t("Elige los elementos por lo que dicen sus campos: los rodales de un estrato, las parcelas con más de cierto volumen, los caminos de un tipo."),
            consulta, 700, 440, "Elegir")
        // Cancelling, a missing layer or a query whose conditions were all filtered out as
        // incomplete leaves the selection unchanged and sends no message.
        if (!aceptada) return
        val capaCarto = consulta.capaElegida() ?: return
        val consultaHecha = consulta.consulta()
        if (consultaHecha.condiciones.isEmpty()) return
        val indices = consultaHecha.indicesEn(capaCarto)
        // Falls back to a fresh selection if the combo somehow holds something other than a
        // Seleccion.Modo.
        val modo = consulta.modo.selectedItem as? Seleccion.Modo ?: Seleccion.Modo.NUEVA
        // Only this layer's indices go into the proposal; con merges them with the current
        // selection according to the chosen mode, and the result replaces the study's selection.
        val propuesta = estudio.elementosElegidos.con(mapOf(capaCarto.id to indices), modo)
        estudio.elegirElementos(propuesta)
        informar(Idiomas.conValores("%s elemento(s) de «%s» cumplen %s.", indices.size,
            capaCarto.nombre, consultaHecha.comoTexto { it.toString() }))
    }

    /** Filas de la tabla de estadísticas: capa, medida, total, media, mínimo y máximo. */
    fun filasDeEstadisticas(sel: Seleccion): List<Array<String>> {
        // Each layer yields a count row, then an area row and a length row only when those totals
        // are positive, then one row per field; empty strings fill the columns a row does not use.
        val filas = ArrayList<Array<String>>()
        for ((idCapa, indices) in sel.porCapa) {
            // Layers the Biblioteca no longer holds are skipped without a row.
            val capa = Biblioteca.capa(idCapa) ?: continue
            val est = Estadisticas.de(capa, indices)
            filas += arrayOf(capa.nombre, Idiomas.t("Elementos"), est.elementos.toString(), "", "", "")
            // The mean is total divided by count, and the count is forced to at least 1 so that
            // zero never divides: 12.5 ha over 5 features gives "12.5000" and "2.5000".
            if (est.areaHa > 0.0) {
                filas += arrayOf("", Idiomas.t("Área (ha)"),
                    formatearNumero(est.areaHa, 4), formatearNumero(est.areaHa / est.elementos.coerceAtLeast(1), 4), "", "")
            }
            if (est.longitudM > 0.0) {
                filas += arrayOf("", Idiomas.t("Largo (m)"),
                    formatearNumero(est.longitudM, 1), formatearNumero(est.longitudM / est.elementos.coerceAtLeast(1), 1), "", "")
            }
            for (campo in est.campos) {
                filas += arrayOf("", campo.nombre, formatearNumero(campo.suma),
                    formatearNumero(campo.media), formatearNumero(campo.minimo), formatearNumero(campo.maximo))
            }
        }
        return filas
    }

    /** «Estadísticas de lo elegido»: total / media / mínimo / máximo por campo. */
    fun estadisticas(padre: Component, estudio: Estudio) {
        val sel = estudio.elementosElegidos
        if (sel.vacia) {
            JOptionPane.showMessageDialog(padre,
                Idiomas.t("Elige primero algunos elementos en el mapa."),
                Idiomas.t("Estadísticas de lo elegido"), JOptionPane.INFORMATION_MESSAGE)
            return
        }
        val filas = filasDeEstadisticas(sel)
        val columnas = arrayOf(Idiomas.t("Capa"), Idiomas.t("Medida"), Idiomas.t("Total"),
            Idiomas.t("Media"), Idiomas.t("Mínimo"), Idiomas.t("Máximo"))
        val tabla = JTable(filas.toTypedArray(), columnas)
        // A null default editor for Object makes every cell read-only, so the table only displays
        // values.
        tabla.setDefaultEditor(Any::class.java, null)
        Tema.tabla(tabla)
        tabla.autoResizeMode = JTable.AUTO_RESIZE_OFF
        Tema.ajustarColumnas(tabla)
        val botonCopiar = Boton("Copiar la tabla",
            "Copia las estadísticas para pegarlas en una hoja de cálculo")
        botonCopiar.addActionListener {
            // The header row comes first, with cells joined by tabs and rows by newlines, so a
            // spreadsheet paste splits into the same columns; clipboard errors are swallowed.
            val texto = (listOf(columnas) + filas).joinToString("\n") { it.joinToString("\t") }
            runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(texto), null) }
        }
        VentanaHerramienta.abrir(padre, Idiomas.t("Estadísticas de lo elegido"),
            Idiomas.t("Área y largo medidos sobre el elipsoide; total, media, mínimo y máximo de cada campo numérico."),
            JScrollPane(tabla), 760, 420, aceptar = null, acciones = listOf(botonCopiar))
    }

    /**
     * «Crear capa con lo elegido»: crea una capa nueva por cada capa con elementos elegidos,
     * la guarda en la Biblioteca, la asigna al proyecto activo y, si el mapa ya tiene capas,
     * la añade a él. Informa de lo ocurrido y devuelve las capas creadas; una lista vacía
     * cuando no se creó ninguna.
     */
    fun crearCapaConSeleccion(estudio: Estudio, informar: (String) -> Unit): List<CapaCarto> {
        val sel = estudio.elementosElegidos
        // A selected layer that is missing from the Biblioteca, or whose CapaDeSeleccion.crear
        // throws, yields no new layer and produces no message.
        val nuevas = sel.porCapa.mapNotNull { (idCapa, indices) ->
            val capa = Biblioteca.capa(idCapa) ?: return@mapNotNull null
            runCatching { CapaDeSeleccion.crear(capa, indices) }.getOrNull()
        }
        if (nuevas.isEmpty()) return emptyList()
        nuevas.forEach(Biblioteca::guardar)
        // Project assignment runs only when a project is active, and a failure there does not stop
        // the rest.
        Proyectos.activo()?.let { p ->
            runCatching { Proyectos.asignarVarias(nuevas.map { Proyectos.ref("capa", it.id) }, p.id) }
        }
        // …y, si el mapa actual ya tiene capas, también se dibuja ahí.
        val componer = estudio.composicion
        if (componer.capas.isNotEmpty()) {
            // The symbology index continues from the existing layer count, so each new layer gets
            // its own proposal: with 3 layers on the map, two new ones get 3 and 4.
            val propias = nuevas.mapIndexed { i, capa ->
                CapaEnMapa(capa.id, simbologia = Simbologia.propuestaPara(capa, componer.capas.size + i),
                    etiquetas = ComposicionAutomatica.etiquetasPropuestas(capa))
            }
            // New layers are placed before the existing ones in the composition's layer list; an
            // empty map is left as it is.
            estudio.cambiar(componer.copy(capas = propias + componer.capas))
        }
        informar(Idiomas.conValores("Capa(s) nueva(s) con lo elegido: %s",
            nuevas.joinToString(", ") { it.nombre }))
        return nuevas
    }

    /** «Ir a una coordenada»: centra la vista en la coordenada escrita (UTM, grados decimales o GMS). */
    fun irACoordenada(padre: Component, vista: VistaDeMapa, informar: (String) -> Unit) {
        val campo = JTextField(28)
        val estado = Etiqueta()
        val cuerpo = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = Tema.margen(10, 16, 10, 16)
            isOpaque = false
            add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 4)).apply {
                isOpaque = false
                add(Etiqueta("Coordenada"))
                add(campo)
            })
            // Each pair is a translated label plus a sample in that format; they only guide what
            // may be typed and are not parsed.
            for (forma in arrayOf(
                "UTM del mapa:" to "516979  1592907",
                "UTM con su zona:" to "16P 516979 1592907",
                "Grados decimales (latitud, longitud):" to "14.4084, -86.8425",
                "Grados, minutos y segundos:" to "14°24'30\"N 86°50'33\"W")) {
                add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 1)).apply {
                    isOpaque = false
                    add(Etiqueta(Idiomas.t(forma.first) + "  " + forma.second).apply {
                        foreground = Tema.TINTA_SUAVE
                    })
                })
            }
            add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 6)).apply { isOpaque = false; add(estado) })
        }
        // Set inside the accept callback so the parsed coordinate survives the dialog; the
        // callback shows an error in the status label and returns false when the text cannot be
        // read in the view's system.
        var ll: DoubleArray? = null
        val aceptada = VentanaHerramienta.abrir(padre, Idiomas.t("Ir a una coordenada"),
            Idiomas.t("Escribe o pega la coordenada: la vista se centra ahí y deja un alfiler. Esc lo quita."),
            cuerpo, 560, 330, aceptar = "Ir", alAceptar = {
                ll = LectorDeCoordenadas.leer(campo.text, vista.sistema)
                if (ll == null) estado.text = Idiomas.t("No entiendo esa coordenada.")
                ll != null
            })
        // Moving needs both a parsed coordinate and an accepted dialog; either missing leaves the
        // view where it was.
        ll ?: return
        if (!aceptada) return
        // A escala amplia, además de centrar, se acerca a 1:10 000.
        vista.irA(ll!![0], ll!![1], if (vista.escala > 25_000.0) 10_000.0 else null)
        // The message puts ll[1] first and ll[0] second, the same order as the latitude, longitude
        // sample shown in the dialog.
        informar(Idiomas.t("Coordenada:") + " "
            + LineasDeCuadricula.gms(ll!![1], false) + "  " + LineasDeCuadricula.gms(ll!![0], true))
    }

    /**
     * Los marcadores del mapa: se guardan en este mapa, llevan a su vista con un clic
     * y nacen de la vista actual.
     */
    fun marcadores(ancla: JComponent, x: Int, y: Int, estudio: Estudio,
                   vista: VistaDeMapa, informar: (String) -> Unit) {
        val m = JPopupMenu()
        // The list is read once when the menu is built; the save and delete actions read the
        // composition again when clicked.
        val lista = estudio.composicion.marcadores
        // An empty map still gets a disabled item, so the menu never opens with nothing above the
        // separator.
        if (lista.isEmpty()) m.add(JMenuItem(Idiomas.t("Todavía no hay marcadores en este mapa")).apply { isEnabled = false })
        for (marcador in lista) {
            m.add(JMenuItem(marcador.nombre, Iconos.herramienta("marcador", 18)).apply {
                addActionListener { vista.irAMarcador(marcador); informar(marcador.nombre) }
            })
        }
        m.addSeparator()
        m.add(JMenuItem(Idiomas.t("Guardar esta vista como marcador"), Iconos.herramienta("nuevo", 18)).apply {
            addActionListener {
                // The suggestion numbers the next view: with 2 markers it proposes "Vista 3".
                val sugerido = Idiomas.conValores("Vista %s", lista.size + 1)
                val nombre = JOptionPane.showInputDialog(
                    ancla, Idiomas.t("Nombre del marcador:"), sugerido)?.trim()
                if (!nombre.isNullOrBlank()) {
                    // Any marker with the same name is dropped before the current view is
                    // appended, so saving again under an existing name replaces it.
                    estudio.cambiar(estudio.composicion.copy(
                        marcadores = estudio.composicion.marcadores.filter { it.nombre != nombre }
                            + vista.marcadorActual(nombre)))
                    informar(Idiomas.conValores("Marcador «%s» guardado en el mapa.", nombre))
                }
            }
        })
        if (lista.isNotEmpty()) {
            m.add(JMenu(Idiomas.t("Borrar un marcador")).apply {
                // Each delete item removes the first marker equal to the one it was built for from
                // the current composition.
                for (marcador in lista) add(JMenuItem(marcador.nombre).apply {
                    addActionListener {
                        estudio.cambiar(estudio.composicion.copy(
                            marcadores = estudio.composicion.marcadores - marcador))
                    }
                })
            })
        }
        m.show(ancla, x, y)
    }

    /**
     * Menú contextual del mapa (clic derecho): identificar, centrar, elegir, copiar la
     * coordenada, ir a una coordenada, marcadores y vista anterior.
     */
    fun menuContextual(ancla: JComponent, x: Int, y: Int, mundo: DoubleArray, estudio: Estudio,
                       vista: VistaDeMapa, informar: (String) -> Unit) {
        val m = JPopupMenu()
        // The click point is unprojected once, and every action below reuses it: ll[0] is passed
        // first to irA and ll[1] second.
        val ll = vista.sistema.desproyectar(mundo[0], mundo[1])
        menuContextualItem(m, "Qué hay aquí", "identificar") { IdentificarEnPunto(vista, mundo, informar)() }
        menuContextualItem(m, "Centrar aquí", "mover") { vista.irA(ll[0], ll[1], null) }
        menuContextualItem(m, "Elegir lo que hay aquí", "elegir") { ElegirEnPunto(vista, mundo)() }
        if (!estudio.elementosElegidos.vacia) {
            menuContextualItem(m, "Ver lo elegido", "ajustar") { vista.verSeleccion() }
            menuContextualItem(m, "Quitar lo elegido", "limpiar") { vista.limpiarSeleccion() }
        }
        m.addSeparator()
        val copiar = JMenu(Idiomas.t("Copiar la coordenada"))
        // Projected values are offered only when the view's system is not geographic, with one
        // decimal; Locale.US keeps the dot as decimal separator whatever the user's locale.
        if (!vista.sistema.esGeografico) menuContextualCopia(copiar, informar,
            String.format(Locale.US, "%.1f %.1f", mundo[0], mundo[1]))
        menuContextualCopia(copiar, informar, String.format(Locale.US, "%.6f, %.6f", ll[1], ll[0]))
        menuContextualCopia(copiar, informar,
            "${LineasDeCuadricula.gms(ll[1], false)} ${LineasDeCuadricula.gms(ll[0], true)}")
        m.add(copiar)
        menuContextualItem(m, "Ir a una coordenada", "alfiler") { irACoordenada(ancla, vista, informar) }
        // Same replace-by-name saving as in marcadores, but no suggested name is offered here.
        menuContextualItem(m, "Guardar esta vista como marcador", "marcador") {
            val nombre = JOptionPane.showInputDialog(ancla, Idiomas.t("Nombre del marcador:"))?.trim()
            if (!nombre.isNullOrBlank()) {
                val c = estudio.composicion
                estudio.cambiar(c.copy(
                    marcadores = c.marcadores.filter { it.nombre != nombre } + vista.marcadorActual(nombre)))
            }
        }
        m.addSeparator()
        // The returned item is disabled when the view has no earlier position to return to.
        menuContextualItem(m, "Vista anterior", "atras") { vista.volverAtras() }
            .isEnabled = vista.hayAtras
        menuContextualItem(m, "Ver todas las capas", "ajustar") { vista.verTodo() }
        m.show(ancla, x, y)
    }

    /**
     * Formats with grouping and d decimals in Locale.US: 12345.678 gives "12,345.68" by default.
     */
    private fun formatearNumero(v: Double, d: Int = 2) =
        String.format(Locale.US, "%,.${d}f", v)

    /**
     * Returns the item it adds, so a caller can still change it, for example to disable it.
     */
    private fun menuContextualItem(m: JPopupMenu, texto: String, icono: String,
                            accion: () -> Unit): JMenuItem =
        m.add(JMenuItem(Idiomas.t(texto), Iconos.herramienta(icono, 18)).apply {
            addActionListener { accion() }
        })

    /**
     * The message is sent even if writing to the clipboard throws, because runCatching hides the
     * failure.
     */
    private fun menuContextualCopia(copiar: JMenu, informar: (String) -> Unit, texto: String) {
        copiar.add(JMenuItem(texto).apply {
            addActionListener {
                runCatching {
                    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(texto), null)
                }
                informar(Idiomas.t("Copiado:") + " " + texto)
            }
        })
    }

    /**
     * El panel del «Elegir por atributos»: una fila por cada condición (campo, operador,
     * valor), con autocompletar de los valores que la capa ya tiene.
     */
    class PanelDeConsulta(
        private val capas: List<CapaCarto>,
        capaInicial: String?,
    ) : JPanel(BorderLayout()) {

        /**
         * Selects the layer whose id matches capaInicial; if none matches, the combo keeps its
         * default first item.
         */
        val capa = JComboBox(capas.toTypedArray()).apply {
            renderer = DialogosDeVista.renderer { (it as? CapaCarto)?.nombre ?: "" }
            val i = capas.indexOfFirst { it.id == capaInicial }
            if (i >= 0) selectedIndex = i
        }
        val todas = JRadioButton(Idiomas.t("Que cumplan todas"), true)
        val alguna = JRadioButton(Idiomas.t("Que cumplan alguna"))
        val modo = JComboBox(Seleccion.Modo.entries.toTypedArray()).apply {
            renderer = DialogosDeVista.renderer { it?.toString() ?: "" }
        }
        val resultado = Etiqueta()

        /**
         * One Fila per condition row; removal through the row's button always keeps at least one,
         * so the form is never empty.
         */
        private val filas = mutableListOf<Fila>()
        private val cuerpo = JPanel(GridBagLayout()).apply { isOpaque = false }

        init {
            isOpaque = false
            val arriba = JPanel(FlowLayout(FlowLayout.LEFT, 6, 4)).apply {
                isOpaque = false
                add(Etiqueta("Capa")); add(capa)
            }
            add(arriba, BorderLayout.NORTH)

            add(JScrollPane(cuerpo).apply {
                border = Tema.margen(4, 4, 4, 4)
                preferredSize = Dimension(620, 170)
            }, BorderLayout.CENTER)

            val abajo = JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                isOpaque = false
            }
            val anadir = Boton("Añadir otra condición").apply {
                icon = Iconos.herramienta("nuevo", 16)
                addActionListener { agregar(); rehacer() }
            }
            // The group makes the two choices exclusive; "todas" starts selected, and either click
            // recounts.
            val grupo = ButtonGroup().apply { add(todas); add(alguna) }
            for (r in arrayOf(todas, alguna)) {
                r.isOpaque = false
                r.addActionListener { contar() }
            }
            abajo.add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 2)).apply {
                isOpaque = false; add(anadir); add(todas); add(alguna)
            })
            abajo.add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 2)).apply {
                isOpaque = false
                add(Etiqueta("Qué hacer con los que cumplen")); add(modo)
            })
            abajo.add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 2)).apply {
                isOpaque = false; add(resultado)
            })
            add(abajo, BorderLayout.SOUTH)

            // Changing the layer refills every row's fields and values from the new layer, then
            // recounts.
            capa.addActionListener { filas.forEach(::llenarCampos); contar() }
            // agregar only builds and registers a row, so rehacer must follow to place it in the
            // grid.
            agregar()
            rehacer()
        }

        inner class Fila {
            val campo = JComboBox<String>()
            val operador = JComboBox(Consulta.Operador.entries.toTypedArray()).apply {
                renderer = DialogosDeVista.renderer { it?.toString() ?: "" }
            }
            val valor = JComboBox<String>().apply { isEditable = true; preferredSize = Dimension(170, 26) }
            val quitar = Boton("", "Quitar esta condición").apply {
                icon = Iconos.herramienta("limpiar", 16); isFocusable = false
            }
            /**
             * Returns null when no field or no operator is selected; the value prefers the
             * editor's typed text over the selected item and is trimmed, so " 75 " becomes "75".
             */
            fun condicion(): Consulta.Condicion? = (campo.selectedItem as? String)?.let {
                Consulta.Condicion(it, operador.selectedItem as? Consulta.Operador
                    ?: return null, (valor.editor.item?.toString() ?: valor.selectedItem?.toString() ?: "").trim())
            }
        }

        fun capaElegida(): CapaCarto? = capa.selectedItem as? CapaCarto

        /**
         * Rows without a field, or whose operator needs a value that is blank, are left out; the
         * boolean tells Consulta whether all conditions or any one must hold.
         */
        fun consulta() = Consulta(
            filas.mapNotNull { it.condicion() }.filter {
                it.campo.isNotBlank() && (!it.operador.necesitaValor || it.valor.isNotBlank())
            },
            todas.isSelected,
        )

        /**
         * Throws IndexOutOfBoundsException for an index outside the current rows.
         */
        fun fila(i: Int): Fila = filas[i]

        fun agregar() {
            val fila = Fila()
            llenarCampos(fila)
            fila.campo.addActionListener { llenarValores(fila); contar() }
            fila.operador.addActionListener {
                // The value box is disabled for operators that need no value; a null operator
                // gives null, and "!= false" keeps the box enabled in that case.
                fila.valor.isEnabled = (fila.operador.selectedItem as? Consulta.Operador)
                    ?.necesitaValor != false
                contar()
            }
            // Listening to the editor's text document recounts on every keystroke, not only when
            // the value is confirmed.
            fila.valor.editor.editorComponent.let { componente ->
                (componente as? JTextField)?.document?.addDocumentListener(alEscribir { contar() })
            }
            fila.valor.addActionListener { contar() }
            fila.quitar.addActionListener {
                // The last row cannot be removed; otherwise the grid is rebuilt without it.
                if (filas.size > 1) { filas.remove(fila); rehacer() }
            }
            filas += fila
        }

        private fun rehacer() {
            // The grid is rebuilt from scratch in list order, so adding and removing rows only
            // needs to change the list.
            cuerpo.removeAll()
            val gbc = GridBagConstraints().apply {
                insets = Insets(3, 3, 3, 3)
                anchor = GridBagConstraints.WEST
            }
            gbc.gridy = 0
            for (fila in filas) {
                gbc.gridx = 0; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE
                cuerpo.add(fila.campo, gbc)
                gbc.gridx = 1; cuerpo.add(fila.operador, gbc)
                // Only the value column takes extra width; the field, operator and remove button
                // keep their preferred sizes.
                gbc.gridx = 2; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL
                cuerpo.add(fila.valor, gbc)
                gbc.gridx = 3; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE
                cuerpo.add(fila.quitar, gbc)
                gbc.gridy += 1
            }
            // A filler cell with vertical weight takes the leftover height, keeping the rows at
            // the top of the scroll pane.
            gbc.gridx = 0; gbc.weighty = 1.0
            cuerpo.add(JPanel().apply { isOpaque = false }, gbc)
            cuerpo.revalidate()
            cuerpo.repaint()
            contar()
        }

        private fun llenarCampos(fila: Fila) {
            val capaActual = capaElegida() ?: return
            // The previous field is put back after the refill; a field the new layer lacks cannot
            // be selected in this non-editable combo, which keeps the new first item.
            val anterior = fila.campo.selectedItem as? String
            fila.campo.removeAllItems()
            for (campo in CapaCarto.camposDeLaCapa(capaActual.elementos) + "@nombre") {
                fila.campo.addItem(campo)
            }
            fila.campo.renderer = DialogosDeVista.renderer { it?.toString() ?: "" }
            if (anterior != null) fila.campo.selectedItem = anterior
            llenarValores(fila)
        }

        /** Autocompleta con los valores que el campo YA tiene en la capa. */
        private fun llenarValores(fila: Fila) {
            val capaActual = capaElegida() ?: return
            val campo = fila.campo.selectedItem as? String ?: return
            // The typed text is saved first because clearing and refilling the combo would
            // otherwise replace what the user wrote.
            val escrito = fila.valor.editor.item?.toString() ?: ""
            val valores = capaActual.elementos
                .map { Simbologia.valorDe(it, CapaCarto.camposDe(it), campo).trim() }
                .filter { it.isNotEmpty() }.distinct()
                .let { lista ->
                    // Numérico si todos los valores que hay lo son: así «75» queda antes de «100».
                    if (lista.all { Simbologia.numero(it) != null }) lista.sortedBy { Simbologia.numero(it) }
                    else lista.sortedBy { it }
                }
            fila.valor.removeAllItems()
            // At most 80 suggestions are offered; values beyond them can still be typed.
            for (v in valores.take(80)) fila.valor.addItem(v)
            fila.valor.editor.item = escrito
        }

        /**
         * Runs the current query against the whole layer to update the result label and returns
         * the count; it gives 0 with no layer or when no complete condition exists.
         */
        fun contar(): Int {
            val capaActual = capaElegida() ?: return 0
            val consulta = consulta()
            val cuantos = if (consulta.condiciones.isEmpty()) 0
                else consulta.indicesEn(capaActual).size
            if (consulta.condiciones.isEmpty())
                resultado.text = Idiomas.t("Escribe al menos una condición.")
            else resultado.conValores("Cumplen %s de %s elementos: %s",
                cuantos, capaActual.elementos.size, consulta.comoTexto { it.toString() })
            return cuantos
        }
    }

}
