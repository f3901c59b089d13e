/*
 * Builds the Swing dialogs for editing a map layer: its symbology, its labels, its attribute
 * table, its library properties and the choice of library layers to add to a map. Each public
 * function looks up the layer in Biblioteca and, where needed, its entry in the study's
 * composition. It then builds controls whose listeners keep the pending choice in local variables
 * or Ref holders, and opens a tool window. The symbology and label dialogs write a copied map
 * entry through estudio.cambiar, and the properties dialog saves a copied layer through
 * Biblioteca.guardar, each only after the window is accepted. The nested editor, gallery, cell
 * renderer and class table serve the symbology dialog. The filter and marking helpers keep the
 * modeless attribute table and the map selection in step.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.analisis.Seleccion
import com.belleno.escritorio.cartostudio.composicion.CapaEnMapa
import com.belleno.escritorio.cartostudio.composicion.MedidasGeodesicas
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.datos.TipoDeCapa
import com.belleno.escritorio.cartostudio.etiquetas.ConfiguracionDeEtiquetas
import com.belleno.escritorio.cartostudio.etiquetas.EstiloDeEtiqueta
import com.belleno.escritorio.cartostudio.etiquetas.Expresion
import com.belleno.escritorio.cartostudio.etiquetas.FondoDeEtiqueta
import com.belleno.escritorio.cartostudio.etiquetas.GuiaDeEtiqueta
import com.belleno.escritorio.cartostudio.etiquetas.PosicionDeEtiqueta
import com.belleno.escritorio.cartostudio.etiquetas.PresetDeEtiqueta
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.render.DibujanteDeMapa
import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import com.belleno.escritorio.cartostudio.render.aHex
import com.belleno.escritorio.cartostudio.simbologia.Clasificacion
import com.belleno.escritorio.cartostudio.simbologia.EfectoDePunto
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeLinea
import com.belleno.escritorio.cartostudio.simbologia.EstiloDePoligono
import com.belleno.escritorio.cartostudio.simbologia.EstiloDePunto
import com.belleno.escritorio.cartostudio.simbologia.EstilosRapidos
import com.belleno.escritorio.cartostudio.simbologia.MarcadorDeLinea
import com.belleno.escritorio.cartostudio.simbologia.MetodoDeClases
import com.belleno.escritorio.cartostudio.simbologia.PlacaDePunto
import com.belleno.escritorio.cartostudio.simbologia.Rampas
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.cartostudio.simbologia.Simbolos
import com.belleno.escritorio.cartostudio.simbologia.TipoDeLineaCarto
import com.belleno.escritorio.cartostudio.simbologia.TipoDeRelleno
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Casilla
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Interruptor
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.alEscribir
import com.belleno.escritorio.ui.decimal
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.text.SimpleDateFormat
import java.util.Date
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.JButton
import javax.swing.JColorChooser
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.RowFilter
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.table.AbstractTableModel
import javax.swing.table.TableRowSorter
import kotlin.jvm.internal.Ref

/** Controles de los diálogos de edición de capas. */
object DialogosDeCapa {

    /** Renderer que muestra cada valor con el texto que le corresponde. */
    private fun nombres(texto: (Any?) -> String) = object : DefaultListCellRenderer() {
        // The renderer hands the default renderer the converted string instead of the raw value,
        // so the list keeps its normal selection and focus colours while showing the chosen text.
        override fun getListCellRendererComponent(
            lista: JList<*>, valor: Any?, indice: Int, seleccionado: Boolean, hasFoco: Boolean,
        ): Component = super.getListCellRendererComponent(lista, texto(valor), indice, seleccionado, hasFoco)
    }

    /** La clase de las geometrías de la capa (o su mayoría). */
    private fun claseDe(capa: CapaCarto): Geometria.Clase = when (capa.tipo.clase) {
        // A layer typed as mixed or empty has no single class of its own, so the class is worked
        // out from its cached WGS84 geometries. For example, a MIXTA layer whose geometries are
        // all points yields PUNTO.
        Geometria.Clase.MIXTA, Geometria.Clase.VACIA -> {
            val clases = GeometriasEnCache.enWgs84(capa).map { Geometria.claseDe(it) }
            // When the geometries still disagree, or there are none, the editor falls back to the
            // polygon form. So a layer with both lines and points gets POLIGONO.
            Geometria.claseComun(clases).let { if (it == Geometria.Clase.MIXTA || it == Geometria.Clase.VACIA) Geometria.Clase.POLIGONO else it }
        }
        else -> capa.tipo.clase
    }

    /** Botón con el color actual que, al pulsarlo, abre el selector. */
    private fun botonColor(titulo: String, inicial: Color, alCambiar: (Color) -> Unit): JComponent {
        // This local variable is captured by both paintComponent and the action listener, so the
        // swatch always paints the last colour picked.
        var color = inicial
        val boton = object : JButton() {
            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                g.color = color
                // The swatch is inset 4 pixels on every side, leaving the button's own border
                // visible around it.
                g.fillRect(4, 4, width - 8, height - 8)
            }
        }
        boton.preferredSize = Dimension(56, 26)
        boton.toolTipText = Idiomas.t(titulo)
        boton.addActionListener {
            val elegido = JColorChooser.showDialog(boton, Idiomas.t(titulo), color)
            // A cancelled chooser returns null. The button then keeps its colour and the callback
            // is not called.
            if (elegido != null) {
                color = elegido
                boton.repaint()
                alCambiar(color)
            }
        }
        return boton
    }

    /** Campo numérico que avisa en cada cambio tecleado. */
    private fun numero(valor: Double, alCambiar: (Double) -> Unit): JTextField =
        JTextField(Ficha.formato(valor, 2), 4).also { campo ->
            campo.horizontalAlignment = SwingConstants.RIGHT
            campo.document.addDocumentListener(alEscribir {
                // Commas are accepted as decimal separators, so "2,5" reports 2.5. Text that does
                // not parse, such as an empty field or "2,5x", fires nothing, and the caller keeps
                // the last valid value.
                campo.text.trim().replace(',', '.').toDoubleOrNull()?.let { alCambiar(it) }
            })
        }

    /** Renderer que dibuja cada trazo con el estilo de línea base. */
    private fun rendererDeLineas(base: () -> EstiloDeLinea) = RendererDeLineas(base)

    // region Simbología
    /**
     * Editor de la simbología de una capa: un símbolo para todo, categorías por
     * un campo o clases de un valor y, si la capa viene del teléfono,
     * "**Como en el teléfono**".
     */
    fun simbologia(padre: Component, estudio: Estudio, capaId: String) {
        // The dialog needs both the map entry and the library layer; if either is missing it
        // silently does nothing.
        val cm = estudio.composicion.capaEnMapa(capaId) ?: return
        val capa = Biblioteca.capa(capaId) ?: return
        val clase = claseDe(capa)
        // The same field list feeds the Categories field combo and, after filtering for numbers,
        // the Classes combo.
        val campos = CapaCarto.camposDeLaCapa(capa.elementos)
        // El estilo base: el de la primera entrada de la simbología; si no hay, uno por defecto
        val base = (cm.simbologia.entradas().firstOrNull()?.second
            ?: EstiloDeElemento())
        // La simbología que queda al aplicar; cada pestaña la va actualizando.
        var elegida: Simbologia = cm.simbologia
        val pestanas = JTabbedPane()
        // El estilo del símbolo único, que también sirve de base al clasificar
        var unica = (cm.simbologia as? Simbologia.Unica)?.estilo ?: base
        // La última simbología de la pestaña del teléfono (la guardada o la editada)
        var telefono: Simbologia.ComoEnElTelefono? = cm.simbologia as? Simbologia.ComoEnElTelefono

        // Pestaña Símbolo único
        pestanas.addTab(Idiomas.t("Un solo símbolo"), JPanel(BorderLayout()).apply {
            border = Tema.margen(12, 12, 12, 12)
            add(
                EditorDeEstilo(clase, unica) {
                    // Keeping unica current matters beyond this tab. The Categories and Classes
                    // buttons classify from it, and the phone tab falls back to it.
                    unica = it
                    elegida = Simbologia.Unica(it)
                },
                BorderLayout.CENTER,
            )
        })

        // Pestaña Como en el teléfono — solo si la capa viene del teléfono
        if (capa.origen.vieneDelTelefono) {
            pestanas.addTab(Idiomas.t("Como en el teléfono"), JPanel(BorderLayout()).apply {
                border = Tema.margen(12, 12, 12, 12)
                add(Parrafo(Idiomas.t(
                    "Cada elemento con el color, el tipo de línea, el grosor y el icono que " +
                        "le puso el técnico en el campo. Aquí se eligen solo los tamaños y lo " +
                        "que el teléfono no guarda."
                )), BorderLayout.NORTH)
                // The phone editor starts from the saved phone base style when there is one. Each
                // edit builds a new ComoEnElTelefono and stores it both in telefono, so
                // reselecting the tab restores it, and in elegida.
                add(
                    EditorDeEstilo(
                        clase,
                        (cm.simbologia as? Simbologia.ComoEnElTelefono)?.base ?: base,
                    ) { e -> Simbologia.ComoEnElTelefono(e).also { telefono = it; elegida = it } },
                    BorderLayout.CENTER,
                )
            })
        }

        // Pestaña Categorías
        val modeloCat = TablaDeClases()
        val tablaCat = JTable(modeloCat)
        val campoCat = JComboBox(campos.toTypedArray())
        (cm.simbologia as? Simbologia.Categorias)?.also {
            // A saved category symbology reopens with its field selected and its categories loaded
            // into the table.
            campoCat.selectedItem = it.campo
            modeloCat.categorias = it.clases.toMutableList()
            modeloCat.clase = clase
        }
        // The geometry class is set whether or not a category symbology was restored.
        modeloCat.clase = clase
        pestanas.addTab(Idiomas.t("Categorías"), JPanel(BorderLayout(0, 8)).apply {
            border = Tema.margen(12, 12, 12, 12)
            add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                isOpaque = false
                add(Etiqueta("Campo")); add(campoCat)
                add(Boton("Clasificar").apply {
                    // Clasifica por el campo elegido y rellena el listado
                    addActionListener {
                        // With no fields the combo has no selection and the button does nothing.
                        val campo = campoCat.selectedItem as? String ?: return@addActionListener
                        // The categories are built with the single-symbol style as base. Assigning
                        // them to the model also clears its graduated list and refreshes the
                        // table.
                        elegida = Clasificacion.categorias(capa, campo, unica).also {
                            modeloCat.categorias = it.clases.toMutableList()
                        }
                    }
                })
            }, BorderLayout.NORTH)
            add(JScrollPane(tablaCat).apply { preferredSize = Dimension(460, 260) }, BorderLayout.CENTER)
            add(Parrafo(Idiomas.t(
                "Doble clic en el color de una categoría para cambiarlo. " +
                    "Desmarca las que no quieras dibujar."
            )), BorderLayout.SOUTH)
        })
        tablaCat.rowHeight = 26
        // Column 1 shows no text from the model, which returns an empty string there; this
        // renderer paints each row's style sample instead.
        tablaCat.columnModel.getColumn(1).cellRenderer = RenderDeMuestra(clase) { fila ->
            modeloCat.categorias[fila].estilo
        }
        tablaCat.addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                // Only a double click on the swatch column opens the chooser. Clicks on the other
                // columns are left to the table for checkbox and label editing.
                if (e.clickCount == 2 && tablaCat.columnAtPoint(e.point) == 1) {
                    val fila = tablaCat.rowAtPoint(e.point)
                    // rowAtPoint gives -1 for a click below the last row.
                    if (fila < 0) return
                    // The colour chooser starts from the category colour. Cancelling returns null
                    // and leaves everything as it was.
                    val color = JColorChooser.showDialog(tablaCat, Idiomas.t("Color"), modeloCat.categorias[fila].estilo.punto.color)
                        ?: return
                    // The list is copied and reassigned rather than edited in place. That way the
                    // model's setter runs and fires a data change, so the swatch repaints.
                    modeloCat.categorias = modeloCat.categorias.toMutableList().also {
                        it[fila] = it[fila].copy(estilo = it[fila].estilo.enColor(color))
                    }
                    // The category symbology is rebuilt from the current field and list, so a
                    // recoloured category becomes the pending choice without reclassifying.
                    elegida = Simbologia.Categorias(campoCat.selectedItem as? String ?: "", modeloCat.categorias, null)
                }
            }
        })
        // Al editar el listado (un color, un símbolo) o al **activar** categorías, esta es la simbología
        modeloCat.alCambiar = {
            elegida = Simbologia.Categorias(campoCat.selectedItem as? String ?: "", modeloCat.categorias, null)
        }

        // Pestaña Graduada (clases de un valor)
        val campoGra = JComboBox(campos.filter { campo ->
            capa.elementos.count { Simbologia.numero(CapaCarto.camposDe(it)[campo]) != null } >=
                capa.elementos.size / 2
        }.toTypedArray())
        // Above, the Classes field combo keeps only fields whose value parses as a number in at
        // least half the elements, using integer division. With 10 elements, 5 numeric values are
        // needed; with 7 elements, 3 suffice, because 7 / 2 = 3.
        val metodo = JComboBox(MetodoDeClases.entries.toTypedArray()).apply {
            renderer = nombres { it.toString() }
        }
        // The class count ranges from 2 to 9 and starts at 5; a restored graduated symbology
        // overrides it with its saved class count.
        val clases = JComboBox((2..9).toList().toTypedArray()).apply { selectedItem = 5 }
        val rampa = JComboBox(Rampas.entries.toTypedArray()).apply {
            renderer = nombres { it.toString() }
        }
        // The proportional-size option is read only when Clasificar is pressed.
        val proporcional = Casilla("Tamaño proporcional (puntos)", false).apply { isOpaque = false }
        val modeloGra = TablaDeClases()
        val tablaGra = JTable(modeloGra).apply { rowHeight = 26 }
        (cm.simbologia as? Simbologia.Graduada)?.also {
            // A saved graduated symbology reopens with its field, method, colour ramp and class
            // count. Rampas.deClave turns the stored ramp key back into the ramp entry.
            campoGra.selectedItem = it.campo
            metodo.selectedItem = it.metodo
            rampa.selectedItem = Rampas.deClave(it.rampa)
            clases.selectedItem = it.clases.size
            modeloGra.graduadas = it.clases.toMutableList()
        }
        // Al editar un rótulo de las clases, esta es la simbología (con el tamaño proporcional
        // de la clasificación, si lo tenía)
        modeloGra.alCambiar = {
            elegida = Simbologia.Graduada(
                campoGra.selectedItem as? String ?: "", metodo.selectedItem as MetodoDeClases,
                modeloGra.graduadas, (rampa.selectedItem as Rampas).clave,
                (elegida as? Simbologia.Graduada)?.tamanoProporcional ?: false,
            )
        }
        // As in the Categories table, column 1 is painted with each class's style sample.
        tablaGra.columnModel.getColumn(1).cellRenderer = RenderDeMuestra(clase) { fila ->
            modeloGra.graduadas[fila].estilo
        }
        // Si no hay ningún campo numérico, un aviso.
        pestanas.addTab(Idiomas.t("Clases de un valor"), JPanel(BorderLayout(0, 8)).apply {
            // The header grid holds ten controls: four label and combo pairs, the proportional
            // checkbox, an empty filler panel and the button.
            border = Tema.margen(12, 12, 12, 12)
            add(JPanel(GridLayout(3, 4, 6, 4)).apply {
                isOpaque = false
                add(Etiqueta("Campo")); add(campoGra)
                add(Etiqueta("Método")); add(metodo)
                add(Etiqueta("Clases")); add(clases)
                add(Etiqueta("Colores")); add(rampa)
                add(proporcional); add(javax.swing.JPanel().apply { isOpaque = false })
                add(Boton("Clasificar").apply {
                    addActionListener {
                        val campo = campoGra.selectedItem as? String ?: return@addActionListener
                        // Classification uses the chosen field, class count, method and ramp, with
                        // unica as base style. The resulting classes are loaded into the table,
                        // which switches the model into graduated mode.
                        elegida = Clasificacion.graduada(capa, campo, clases.selectedItem as Int,
                            metodo.selectedItem as MetodoDeClases, rampa.selectedItem as Rampas,
                            unica, proporcional.isSelected)
                            .also { modeloGra.graduadas = it.clases.toMutableList() }
                    }
                })
            }, BorderLayout.NORTH)
            add(JScrollPane(tablaGra).apply { preferredSize = Dimension(460, 230) }, BorderLayout.CENTER)
            // Without numeric fields the combo is empty, so the Clasificar button above returns
            // without doing anything and only this notice explains why.
            if (campoGra.itemCount == 0)
                add(Parrafo(Idiomas.t("Esta capa no tiene campos numéricos.")), BorderLayout.SOUTH)
        })

        // La simbología actual para abrir en su pestaña
        pestanas.selectedIndex = when (cm.simbologia) {
            is Simbologia.Unica -> 0
            is Simbologia.ComoEnElTelefono -> 1
            is Simbologia.Categorias -> if (capa.origen.vieneDelTelefono) 2 else 1
            is Simbologia.Graduada -> if (capa.origen.vieneDelTelefono) 3 else 2
        }.coerceAtMost(pestanas.tabCount - 1)

        // La pestaña activa dice qué simbología queda al aplicar.
        pestanas.addChangeListener {
            // The opening tab is chosen by the saved symbology's kind, where the optional phone
            // tab shifts later indices by one, and clamped to the last tab. This listener is
            // registered only after that, so the initial choice does not run it and elegida stays
            // the saved symbology until the user switches tabs. Tabs are recognised by translated
            // title, so these strings must match those given to addTab.
            elegida = when (pestanas.getTitleAt(pestanas.selectedIndex)) {
                // Coming back to this tab rebuilds the symbology from the last style edited in it.
                Idiomas.t("Un solo símbolo") -> Simbologia.Unica(unica)
                // Reopening this tab gives the last edited or saved phone symbology if there is
                // one; otherwise it builds one on the single-symbol style.
                Idiomas.t("Como en el teléfono") ->
                    telefono
                        ?: Simbologia.ComoEnElTelefono(unica)
                // A category symbology is built even when the list is empty; the field name
                // becomes empty when none is selected.
                Idiomas.t("Categorías") -> Simbologia.Categorias(
                    campoCat.selectedItem as? String ?: "", modeloCat.categorias, null)
                // Solo si ya hay clases; si no, se queda la elegida.
                else -> if (modeloGra.graduadas.isNotEmpty()) Simbologia.Graduada(
                    campoGra.selectedItem as? String ?: "", metodo.selectedItem as MetodoDeClases,
                    modeloGra.graduadas, (rampa.selectedItem as Rampas).clave,
                ) else elegida
            }
        }

        // The symbology is applied only if this window is accepted; otherwise the composition is
        // left as it was.
        val aplicar = VentanaHerramienta.abrir(
            padre,
            Idiomas.t("Simbología") + " · " + cm.nombre(),
            Idiomas.t("Cómo se dibuja la capa en este mapa. Los datos de la capa no cambian."),
            pestanas, 780, 720, "Aplicar",
        )
        if (!aplicar) return
        // Only the map entry is replaced, with a copy that differs in its symbology; the library
        // layer is not touched.
        estudio.cambiar(estudio.composicion.conCapa(cm.copy(simbologia = elegida)))
    }
    // endregion

    // ── Etiquetas ───────────────────────────────────────────────────────────

    /**
     * La ventana de etiquetado de una capa: qué dice cada elemento, con qué estilo
     * y dónde se coloca.
     *
     * Las etiquetas se escriben como **expresiones**. Debajo va la previa, que se
     * rehace mientras escribes y te muestra **el resultado**, no la fórmula.
     * Con **Aplicar** la configuración se guarda en la composición.
     */
    fun etiquetas(
        padre: Component,
        estudio: com.belleno.escritorio.cartostudio.ui.Estudio,
        capaId: String,
    ) {
        val cm = estudio.composicion.capaEnMapa(capaId) ?: return
        val capa = Biblioteca.capa(capaId) ?: return
        // cfg holds the saved configuration and is replaced by a copy only on accept.
        var cfg = cm.etiquetas

        val campos = CapaCarto.camposDeLaCapa(capa.elementos)

        val activa = Casilla("Mostrar etiquetas", cfg.activa).apply { isOpaque = false }
        // A monospaced font keeps the quotes, operators and parentheses of the expression easy to
        // tell apart.
        val expresion = JTextField(cfg.expresion).apply { font = Font(Font.MONOSPACED, Font.PLAIN, 13) }
        // The preview is read-only; it is rewritten by actualizarPrevia after every keystroke.
        val previa = JTextArea(5, 40).apply {
            isEditable = false; font = Tema.fuente(12f); background = Tema.FONDO
        }
        // The list offers four special tokens before the layer's fields, so double-clicking either
        // kind inserts it the same way.
        val lista = JList(
            (listOf("\$nombre", "\$descripcion", "\$id", "\$capa") + campos).toTypedArray()
        ).apply {
            visibleRowCount = 8
            // Doble clic: añade el campo a la expresión.
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    if (e.clickCount != 2) return
                    // A double click with nothing selected does nothing.
                    val campo = this@apply.selectedValue ?: return
                    // replaceSelection inserts at the caret, or overwrites the selected text.
                    // Focus then goes back to the field so the user can keep typing.
                    expresion.replaceSelection(campo)
                    expresion.requestFocusInWindow()
                }
            })
        }
        // The listener covers later edits; the direct call right after fills the preview once for
        // the saved expression.
        expresion.document.addDocumentListener(alEscribir { actualizarPrevia(expresion, previa, capa, campos) })
        actualizarPrevia(expresion, previa, capa, campos)

        // Estilo

        val presetes = JPanel(GridLayout(0, 3, 6, 6)).apply { isOpaque = false }
        // The label style lives in a mutable holder. Preset buttons and every control built by
        // rehacerEditor can then replace it, and the value read at apply time is the latest one.
        val estilo = Ref.ObjectRef<EstiloDeEtiqueta>()
        estilo.element = cfg.estilo
        val editorEstilo = JPanel(GridBagLayout()).apply { isOpaque = false }
        // The preset key is saved with the configuration; it changes only when a preset button is
        // pressed.
        var preset = cfg.preset

        PresetDeEtiqueta.entries.forEach { p ->
            presetes.add(Boton(p.nombre).apply {
                font = Tema.fuente(11.5f)
                addActionListener {
                    preset = p.clave
                    // A preset replaces the whole style but keeps the current font size. For
                    // example, a 10 pt label given an 8 pt preset stays at 10 pt.
                    val actual = estilo.element
                    estilo.element = p.estilo.copy(
                        fuente = p.estilo.fuente.copy(
                            tamanoPt = actual.fuente.tamanoPt
                        )
                    )
                    // The editor is rebuilt so its controls show the values of the new style
                    // rather than the old one.
                    rehacerEditor(editorEstilo, estilo)
                }
            })
        }
        // The first build fills the Style tab from the saved style.
        rehacerEditor(editorEstilo, estilo)

        // Colocación

        val posicion = JComboBox(PosicionDeEtiqueta.entries.toTypedArray()).apply {
            selectedItem = cfg.posicion
            // Non-position values render as an empty name.
            renderer = nombres { (it as? PosicionDeEtiqueta)?.nombre.orEmpty() }
        }
        val evitar = Casilla("No encimar etiquetas", cfg.evitarSuperposicion)
            .apply { isOpaque = false }
        val simbolos = Casilla("No tapar los símbolos", cfg.evitarSimbolos)
            .apply { isOpaque = false }
        val legible = Casilla("Nunca boca abajo", cfg.orientacionLegible)
            .apply { isOpaque = false }
        val cabe = Casilla("Solo si cabe dentro del polígono", cfg.soloSiCabe)
            .apply { isOpaque = false }
        // The callback is empty because the value is read from the field's text only when the
        // dialog is accepted.
        val repetir = numero(cfg.repetirCadaMm) { }
        val prioridad = JComboBox((1..10).toList().toTypedArray()).apply {
            // Priority ranges from 1 to 10.
            selectedItem = cfg.prioridad
        }

        // Armado

        val pestanas = JTabbedPane().apply {
            addTab(Idiomas.t("Texto"), JPanel(BorderLayout(8, 8)).apply {
                border = Tema.margen(12, 12, 12, 12)
                add(JPanel(BorderLayout(0, 4)).apply {
                    isOpaque = false
                    add(activa, BorderLayout.NORTH)
                    add(expresion, BorderLayout.CENTER)
                    add(
                        Parrafo(
                            Idiomas.t(
                                "Ejemplo: ID + \" - \" + Especie. Doble clic en un campo para añadirlo. " +
                                    "Funciones: redondear(x, n), formato(x, n), mayúsculas(x), area_ha(), longitud_m()."
                            )
                        ),
                        BorderLayout.SOUTH
                    )
                }, BorderLayout.NORTH)
                add(JScrollPane(lista).apply { preferredSize = Dimension(180, 160) }, BorderLayout.WEST)
                add(JPanel(BorderLayout()).apply {
                    isOpaque = false
                    add(Etiqueta("Así se leerá:"), BorderLayout.NORTH)
                    add(JScrollPane(previa), BorderLayout.CENTER)
                }, BorderLayout.CENTER)
            })
            addTab(Idiomas.t("Estilo"), JPanel(BorderLayout(0, 10)).apply {
                border = Tema.margen(12, 12, 12, 12)
                add(presetes, BorderLayout.NORTH)
                add(editorEstilo, BorderLayout.CENTER)
            }.let { JScrollPane(it).apply { border = null } })
            addTab(Idiomas.t("Posición"), JPanel(GridLayout(0, 2, 6, 6)).apply {
                border = Tema.margen(12, 12, 12, 12)
                add(Etiqueta("Posición"))
                add(posicion)
                add(Etiqueta("Repetir en líneas cada (mm, 0 = una vez)"))
                add(repetir)
                add(Etiqueta("Prioridad (10 = se coloca primero)"))
                add(prioridad)
                add(evitar)
                add(simbolos)
                add(legible)
                add(cabe)
            })
        }

        val ok = VentanaHerramienta.abrir(
            padre,
            titulo = "${Idiomas.t("Etiquetas")} · ${cm.nombre()}",
            explicacion = Idiomas.t(
                "Qué dice cada elemento, cómo se ve y dónde se coloca. CartoStudio evita que " +
                    "se encimen, que tapen los símbolos y que se salgan del mapa."
            ),
            contenido = pestanas,
            ancho = 820, alto = 600,
            aceptar = "Aplicar",
            alAceptar = {
                // Con las etiquetas activas hace falta una expresión que mostrar.
                if (activa.isSelected && expresion.text.isBlank()) {
                    pestanas.selectedIndex = 0
                    expresion.requestFocusInWindow()
                    false
                } else true
            }
        )
        // A cancelled window leaves the saved label configuration untouched.
        if (!ok) return
        // The repeat distance is parsed only now. A negative number becomes 0, and text that does
        // not parse also gives 0. The expression is saved trimmed.
        cfg = cfg.copy(
            activa = activa.isSelected,
            expresion = expresion.text.trim(),
            preset = preset,
            estilo = estilo.element,
            posicion = posicion.selectedItem as PosicionDeEtiqueta,
            evitarSuperposicion = evitar.isSelected,
            evitarSimbolos = simbolos.isSelected,
            repetirCadaMm = decimal(repetir.text)?.coerceAtLeast(0.0) ?: 0.0,
            orientacionLegible = legible.isSelected,
            prioridad = prioridad.selectedItem as Int,
            soloSiCabe = cabe.isSelected
        )
        // As with the symbology, only the layer's map entry is replaced.
        estudio.cambiar(estudio.composicion.conCapa(cm.copy(etiquetas = cfg)))
    }

    /**
     * Tabla de atributos de una capa.
     * Con el interruptor se puede editar; cada edición marca la capa como modificada.
     */
    fun tabla(padre: Component, estudio: Estudio, capaId: String) {
        val inicial = Biblioteca.capa(capaId) ?: return
        // The layer sits in a holder shared with the model, the filter, the listeners and the
        // marking helper, so they all read the same instance.
        val capa = Ref.ObjectRef<CapaCarto>().apply { element = inicial }
        val campos = CapaCarto.camposDeLaCapa(capa.element.elementos)
        // Rows are the field maps of the elements, in element order, so a model row index is also
        // an element index.
        val filas = capa.element.elementos.map { CapaCarto.camposDe(it) }.toMutableList()
        // La edición arranca APAGADA; el modelo lee su estado en editar.
        val editar = Ref.BooleanRef()
        val modelo = ModeloTablaCapa(capa, campos, filas, editar)
        val tabla = JTable(modelo).apply { Tema.tabla(this) }
        // The table creates its own row sorter, which the filter helper later reuses; every
        // view-to-model conversion below depends on it.
        tabla.autoCreateRowSorter = true
        // Columnas con ancho acorde a su CONTENIDO (no equitativo).
        tabla.autoResizeMode = JTable.AUTO_RESIZE_OFF   // el panel scrolla en horizontal la suma
        Tema.ajustarColumnas(tabla)
        // The cast works because autoCreateRowSorter installs a TableRowSorter.
        val sorter = tabla.rowSorter as TableRowSorter<*>

        // Barra: búsqueda + "solo lo elegido".
        val buscar = javax.swing.JTextField(18)
        val soloElegidos = Casilla("Solo lo elegido").apply {
            isOpaque = false; toolTipText = Idiomas.t("Enseña solo las filas de lo elegido en el mapa")
        }
        // Typing in the search box and toggling the checkbox both rebuild the combined filter from
        // scratch.
        buscar.document.addDocumentListener(alEscribir { tablaFiltrar(buscar, estudio, capa, soloElegidos, sorter) })
        soloElegidos.addActionListener { tablaFiltrar(buscar, estudio, capa, soloElegidos, sorter) }

        // Filas elegidas → selección del mapa. sincronizando evita el eco de ida y vuelta.
        val sincronizando = Ref.BooleanRef()
        tabla.selectionModel.addListSelectionListener {
            // Events still adjusting are skipped, and so are events caused by
            // tablaMarcarLoElegido. Otherwise marking rows from the map would feed straight back
            // into the map selection.
            if (it.valueIsAdjusting || sincronizando.element) return@addListSelectionListener
            // View rows are converted to model rows so that sorting or filtering does not change
            // which elements get selected.
            val idx = tabla.selectedRows.map { r -> tabla.convertRowIndexToModel(r) }.toSet()
            val otras = estudio.elementosElegidos.porCapa - capa.element.id
            // This layer's entry is replaced while other layers' selections are kept. With no rows
            // selected, the layer is dropped from the selection entirely.
            estudio.elegirElementos(Seleccion(if (idx.isEmpty()) otras else otras + (capa.element.id to idx)))
        }

        // Tabla↔mapa en el sentido contrario: al cambiar la selección del estudio se MARCAN las
        // filas (un clic en el mapa lleva al atributo). Los filtros cambian la vista → se vuelve a
        // marcar tras ellos; en modo solo-selección volver a marcar reduce la vista al cambiar elegidos.
        val oyente = OyenteDeTabla(soloElegidos, buscar, estudio, capa, sorter, sincronizando, tabla, modelo).also { estudio.alCambiar(it) }

        val info = Etiqueta().apply { conValores("%s elementos, %s campos", capa.element.elementos.size, campos.size) }
        // Encuadrar al marco las filas elegidas.
        val zoom = Boton("Zoom a la selección").apply {
            addActionListener {
                // Zooming uses model indices too. Nothing happens with no selected rows or with no
                // main map frame.
                val sel = tabla.selectedRows.map { r -> tabla.convertRowIndexToModel(r) }
                if (sel.isEmpty()) return@addActionListener
                val marco = estudio.composicion.marcoPrincipal ?: return@addActionListener
                val s = SistemaDeMapa.de(marco.sistema)
                // Geometries come in the frame's own map system, so the envelope is in the frame's
                // coordinates.
                val geos = GeometriasEnCache.de(capa.element, s).geometrias
                val env = org.locationtech.jts.geom.Envelope()
                // Indices with no matching geometry are skipped. If nothing was added, the
                // envelope stays null and the view does not change.
                sel.forEach { i -> geos.getOrNull(i)?.let { env.expandToInclude(it.envelopeInternal) } }
                if (!env.isNull) estudio.cambiarElemento(VistaDeMarco.encuadrar(marco, env, 0.25))
            }
        }
        val edicion = Interruptor("Editar").apply {
            toolTipText = "Permite cambiar valores. La capa queda marcada como modificada respecto al teléfono."
            // The toggle only flips the shared flag; the model reads it when deciding whether
            // cells can be edited.
            addActionListener { editar.element = isSelected }
        }
        val barra = JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 4)).apply {
            background = Tema.PANEL
            val porAtributos = Boton("Por atributos", "Elegir filas por lo que dicen sus campos").apply {
                icon = Iconos.herramienta("atributos", 16)
                // The attribute search works on this layer only, and its result text is shown in
                // the info label.
                addActionListener { DialogosDeVista.porAtributos(this, estudio, listOf(capa.element)) { texto -> info.text = texto } }
            }
            add(Etiqueta("Buscar")); add(buscar); add(soloElegidos); add(porAtributos)
            add(zoom); add(edicion); add(info)
        }

        val panel = JPanel(java.awt.BorderLayout()).apply {
            add(barra, java.awt.BorderLayout.NORTH)
            add(javax.swing.JScrollPane(tabla), java.awt.BorderLayout.CENTER)
        }
        // The dialog is modeless, so the map can still be used and clicked while the table is
        // open.
        val d = javax.swing.JDialog(SwingUtilities.getWindowAncestor(padre),
            Idiomas.t("Tabla de atributos") + " · " + capa.element.nombre, java.awt.Dialog.ModalityType.MODELESS).apply {
            add(panel); setSize(980, 540); setLocationRelativeTo(padre)
            addWindowListener(CierreDeOyente(estudio, oyente))
            // Closing disposes the dialog.
            defaultCloseOperation = javax.swing.JDialog.DISPOSE_ON_CLOSE
        }
        // Rows already selected on the map are marked before the dialog is shown.
        tablaMarcarLoElegido(sincronizando, tabla, estudio, capa, modelo)
        d.isVisible = true
    }

    // ── Propiedades de una capa de la biblioteca ─────────────────────

    /**
     * Solo lo que uno puede saber de la capa en sí —nombre, descripción,
     * tipo— y de dónde vino.
     */
    fun propiedades(padre: Component, capaId: String, informar: (String) -> Unit) {
        // The properties dialog edits only the library layer itself, never a map entry.
        val capa = Biblioteca.capa(capaId) ?: return

        val f = Formulario()
        val nombre = JTextField(capa.nombre)
        val descripcion = JTextField(capa.descripcion)
        val tipo = JComboBox(TipoDeCapa.entries.toTypedArray()).apply {
            selectedItem = capa.tipo
            renderer = nombres { (it as? TipoDeCapa)?.nombre.orEmpty() }
        }

        f.titulo("Capa")
        f.campo("Nombre", nombre, "El nombre en la biblioteca y, si no se cambia en el mapa, en la leyenda", 2)
        f.campo("Descripción", descripcion, "Una nota sobre la capa", 2)
        f.campo("Tipo", tipo, "Decide el icono de la lista y el estilo que se propone", 2)

        f.titulo("Origen")
        // When there is no CRS description, the CRS of origin is shown instead.
        f.nota("${Idiomas.t(capa.origen.nombre)} · ${capa.crsDescripcion.ifBlank { capa.crsDeOrigen }}")
        f.nota(
            Idiomas.conValores(
                "%s elementos. Se guardan en WGS 84 (longitud y latitud), como en el teléfono; el mapa los dibuja en su sistema sin cambiarlos.",
                capa.numeroDeElementos,
            ),
        )
        // Metadata keys that start with two underscores are not shown; every other key is
        // translated and listed with its value.
        capa.metadatos.filterKeys { !it.startsWith("__") }.forEach { (k, v) ->
            f.nota("${Idiomas.t(k)}: $v")
        }

        val campos = CapaCarto.camposDeLaCapa(capa.elementos)
        if (campos.isNotEmpty()) {
            f.titulo("Campos")
            f.nota(campos.joinToString(", "))
        }

        if (capa.origen.vieneDelTelefono) {
            f.titulo("Sincronización con el teléfono")
            // The sync section exists only for layers from the phone. Its note is coloured
            // according to the layer's state.
            val estado = capa.estado()
            f.nota(Idiomas.t(estado.nombre) + ". " + Idiomas.t(estado.explicacion), Iconos.colorDe(estado))
            // A zero or negative reception time means no reception is recorded, so the date line
            // is left out. The date is formatted in the default time zone.
            if (capa.sincronia.recibidaMs > 0) {
                f.nota(
                    Idiomas.t("Última recepción:") + " " +
                        SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date(capa.sincronia.recibidaMs))
                )
            }
        }

        if (!VentanaHerramienta.abrir(
                padre,
                Idiomas.t("Propiedades de la capa"),
                Idiomas.t("Lo que se sabe de la capa y de dónde vino."),
                f.conDesplazamiento(),
                ancho = 640,
                alto = 520,
            )
        ) return

        // The name falls back to the previous one when left blank, while the description may be
        // cleared. The other fields of the layer are copied unchanged.
        Biblioteca.guardar(
            capa.copy(
                nombre = nombre.text.trim().ifBlank { capa.nombre },
                descripcion = descripcion.text.trim(),
                tipo = tipo.selectedItem as TipoDeCapa,
            )
        )
        // The caller is told only after the layer has been saved.
        informar(Idiomas.t("Capa guardada."))
    }

    /**
     * Se ofrecen las capas de la biblioteca que todavía no están en el mapa:
     * una capa ya añadida no se añade dos veces.
     */
    fun elegirCapas(padre: Component, yaEnElMapa: Set<String>): List<String> {
        // Layers already on the map are excluded, so the same layer cannot be added twice.
        val disponibles = Biblioteca.capas().filter { it.id !in yaEnElMapa }
        if (disponibles.isEmpty()) {
            JOptionPane.showMessageDialog(
                padre,
                Idiomas.t("Todas las capas de la biblioteca ya están en este mapa."),
                Idiomas.t("Añadir capas"),
                JOptionPane.INFORMATION_MESSAGE,
            )
            // With nothing to offer, the user is told so and an empty list is returned without
            // opening the picker.
            return emptyList()
        }
        // No layer starts checked.
        val lista = ListaDeCapas(disponibles, emptySet())
        val ok = VentanaHerramienta.abrir(
            padre,
            Idiomas.t("Añadir capas al mapa"),
            Idiomas.t("Marca las capas de la biblioteca que quieres en este mapa."),
            JScrollPane(lista),
            ancho = 520,
            alto = 440,
            aceptar = "Añadir",
        )
        // A cancelled window returns an empty list even if some layers were checked.
        return if (ok) lista.elegidas() else emptyList()
    }

    // ── Ayudas ────────────────────────────────────────────────────────

    /** El color en hexadecimal. */
    private fun hex(c: Color): String = c.aHex()

    @Suppress("UNUSED_PARAMETER")
    private fun sinUso(
        capaEnMapa: CapaEnMapa,
        configuracion: ConfiguracionDeEtiquetas,
        estiloDeEtiqueta: EstiloDeEtiqueta,
        estiloDePunto: EstiloDePunto,
        estiloDeLinea: EstiloDeLinea,
        estiloDePoligono: EstiloDePoligono,
        dibujante: DibujanteDeMapa,
        selectorDeArchivos: JFileChooser,
        modeloDeSeleccion: ListSelectionModel,
        pistas: RenderingHints,
        bordes: BorderFactory,
    ) = Unit

    // ── Las etiquetas ─────────────────────────────────────────────────

    /**
     * Lee la expresión y muestra cómo queda con los primeros elementos de la capa,
     * avisando de los campos que la capa no tiene.
     */
    internal fun actualizarPrevia(expresion: JTextField, previa: JTextArea, capa: CapaCarto, campos: List<String>) {
        // Parse errors do not propagate: the exception message is shown in the error colour, and
        // the preview keeps that colour until an expression parses.
        runCatching { Expresion.leer(expresion.text) }
            .onFailure {
                previa.text = Idiomas.t("La expresión tiene un error:") + " " + (it.message ?: "")
                previa.foreground = Tema.ERROR
            }
            .onSuccess { ex ->
                previa.foreground = Tema.TINTA
                // Field names are compared in their normalised form, so a field written in the
                // expression with a different form still counts as known when it normalises the
                // same.
                val desconocidos = ex.campos.filter { c ->
                    campos.none { Expresion.normal(it) == Expresion.normal(c) }
                }
                // The preview evaluates only the first six elements, enough to show the result
                // without slowing every keystroke on large layers.
                val muestras = capa.elementos.take(6).map { f ->
                    val norm = CapaCarto.camposDe(f).entries.associate { Expresion.normal(it.key) to it.value }
                    runCatching {
                        ex.evaluar(object : Expresion.Contexto {
                            override fun campo(nombre: String): String? = norm[nombre]

                            // Any special name other than these four returns the element's type.
                            override fun especial(nombre: String): String = when (nombre) {
                                "descripcion" -> f.descripcion
                                "nombre" -> f.nombre
                                "id" -> f.id
                                "capa" -> capa.nombre
                                else -> f.tipo
                            }

                            override fun geometrica(funcion: String): Double? {
                                // An element whose GeoJSON does not parse gives null for every
                                // geometric function.
                                val g = Geometria.deGeoJson(f.geometryJson) ?: return null
                                // Area in square metres is the hectare value times 10,000. Length
                                // and perimeter both use the same perimeter measure. lat and lon
                                // read the centroid's y and x, which follows GeoJSON's
                                // longitude-then-latitude order.
                                return when (funcion) {
                                    "area_ha" -> MedidasGeodesicas.areaHa(g)
                                    "area_m2" -> MedidasGeodesicas.areaHa(g) * 10000
                                    "longitud_m" -> MedidasGeodesicas.perimetroM(g)
                                    "lat" -> g.centroid.y
                                    "lon" -> g.centroid.x
                                    "perimetro_m" -> MedidasGeodesicas.perimetroM(g)
                                    else -> null
                                }
                            }
                        })
                    }.getOrDefault("")
                }
                // A failure while evaluating one element leaves an empty result, shown as a dash,
                // so one bad element does not hide the others. Unknown fields, if any, go on a
                // first line above the samples.
                previa.text = (
                    if (desconocidos.isNotEmpty()) {
                        Idiomas.t("Campos que la capa no tiene:") + " " + desconocidos.joinToString(", ") + "\n"
                    } else {
                        ""
                    }
                    ) + muestras.joinToString("\n") { it.ifBlank { "—" } }
            }
    }

    /** Nombres traducidos de letra, fondo y guía de etiqueta para las listas del editor. */
    private fun nombreDeFamilia(v: Any?): String = Idiomas.t((v as? Familia)?.nombre ?: "")
    /**
     * Like nombreDeFamilia, these turn list values into translated names; values of another type
     * give an empty name.
     */
    private fun nombreDeFondo(v: Any?): String = Idiomas.t((v as? FondoDeEtiqueta)?.nombre ?: "")
    private fun nombreDeGuia(v: Any?): String = Idiomas.t((v as? GuiaDeEtiqueta)?.nombre ?: "")

    /** Añade al editor de estilo un rótulo y su control; caben dos pares por fila. */
    private fun etiquetasRehacerEditorCampo(
        gc: GridBagConstraints,
        fila: Ref.IntRef,
        editorEstilo: JPanel,
        rotulo: String,
        componente: JComponent,
    ) {
        // A running count places two label-and-control pairs per row. For example, count 3 puts
        // the label in column 2 and the control in column 3 of row 1.
        gc.gridx = fila.element % 2 * 2
        gc.gridy = fila.element / 2
        // Labels get no extra width, while controls take weight 1, so the controls absorb any
        // spare width.
        gc.weightx = 0.0
        editorEstilo.add(Etiqueta(rotulo), gc)
        gc.gridx = fila.element % 2 * 2 + 1
        gc.weightx = 1.0
        editorEstilo.add(componente, gc)
        fila.element++
    }

    // Rebuilds the label style editor: font, size, bold, italic, colours, halo, shadow,
    // background, margins and spacing. Each control writes a new copy of the style into estilo.
    private fun rehacerEditor(
        editorEstilo: JPanel,
        estilo: Ref.ObjectRef<EstiloDeEtiqueta>
    ) {
        // The panel is emptied first, since every call adds all the controls again; without this,
        // a preset would leave duplicates.
        editorEstilo.removeAll()
        val gc = GridBagConstraints().apply {
            insets = Insets(3, 3, 3, 6); anchor = GridBagConstraints.WEST; fill = GridBagConstraints.HORIZONTAL
        }
        // The pair counter starts at zero on each rebuild, so the grid always begins at the top
        // left.
        val fila = Ref.IntRef()
        // — Letra y tamaño —
        val familia = JComboBox(Familia.entries.toTypedArray()).apply {
            selectedItem = estilo.element.fuente.familia; renderer = nombres(::nombreDeFamilia)
            // Every listener reads estilo.element when it fires, not when it was built, so edits
            // to different properties build on one another.
            addActionListener { estilo.element = estilo.element.copy(fuente = estilo.element.fuente.copy(familia = selectedItem as Familia)) }
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Letra", familia)
        // The typed size is clamped to 3 to 72 points. The field itself still shows what was
        // typed.
        val tamano = numero(estilo.element.fuente.tamanoPt) { valor ->
            estilo.element = estilo.element.copy(fuente = estilo.element.fuente.copy(tamanoPt = valor.coerceIn(3.0, 72.0)))
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Tamaño (pt)", tamano)
        val negrita = Interruptor("B", estilo.element.fuente.negrita).apply {
            addActionListener { estilo.element = estilo.element.copy(fuente = estilo.element.fuente.copy(negrita = isSelected)) }
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Negrita", negrita)
        val cursiva = Interruptor("I", estilo.element.fuente.cursiva).apply {
            addActionListener { estilo.element = estilo.element.copy(fuente = estilo.element.fuente.copy(cursiva = isSelected)) }
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Cursiva", cursiva)
        // — Color —
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Color", botonColor("Color", estilo.element.color) { c ->
            estilo.element = estilo.element.copy(color = c)
        })
        // Opacity is shown as a percentage and stored as a fraction with a floor of 0.05. Typing
        // 50 stores 0.5, and typing 2 stores 0.05.
        val opacidad = numero(estilo.element.opacidad * 100) { valor ->
            estilo.element = estilo.element.copy(opacidad = (valor / 100).coerceIn(0.05, 1.0))
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Opacidad (%)", opacidad)
        // — Halo / contorno —
        val halo = Casilla("", estilo.element.halo).apply {
            isOpaque = false; addActionListener { estilo.element = estilo.element.copy(halo = isSelected) }
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Contorno (halo)", halo)
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Color del contorno",
            botonColor("Color del contorno", estilo.element.colorHalo) { c ->
                estilo.element = estilo.element.copy(colorHalo = c)
            })
        // Halo thickness is clamped to 0 to 3 mm. The same pattern bounds the margin to 0 to 10,
        // the separation to 0 to 40 and the wrap width to 0 to 200 mm.
        val grosorHalo = numero(estilo.element.grosorHaloMm) { valor ->
            estilo.element = estilo.element.copy(grosorHaloMm = valor.coerceIn(0.0, 3.0))
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Grosor del contorno (mm)", grosorHalo)
        // — Sombra —
        val sombra = Casilla("", estilo.element.sombra).apply {
            isOpaque = false; addActionListener { estilo.element = estilo.element.copy(sombra = isSelected) }
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Sombra", sombra)
        // — Fondo —
        val fondo = JComboBox(FondoDeEtiqueta.entries.toTypedArray()).apply {
            selectedItem = estilo.element.fondo; renderer = nombres(::nombreDeFondo)
            addActionListener { estilo.element = estilo.element.copy(fondo = selectedItem as FondoDeEtiqueta) }
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Fondo", fondo)
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Color del fondo",
            botonColor("Color del fondo", estilo.element.colorFondo) { c ->
                estilo.element = estilo.element.copy(colorFondo = c)
            })
        val margen = numero(estilo.element.margenMm) { valor ->
            estilo.element = estilo.element.copy(margenMm = valor.coerceIn(0.0, 10.0))
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Margen (mm)", margen)
        // — Guía, separación y rotura de línea —
        val guia = JComboBox(GuiaDeEtiqueta.entries.toTypedArray()).apply {
            selectedItem = estilo.element.guia; renderer = nombres(::nombreDeGuia)
            addActionListener { estilo.element = estilo.element.copy(guia = selectedItem as GuiaDeEtiqueta) }
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Guía al elemento", guia)
        val separacion = numero(estilo.element.separacionMm) { valor ->
            estilo.element = estilo.element.copy(separacionMm = valor.coerceIn(0.0, 40.0))
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Separación (mm)", separacion)
        val anchoMaximo = numero(estilo.element.anchoMaximoMm) { valor ->
            estilo.element = estilo.element.copy(anchoMaximoMm = valor.coerceIn(0.0, 200.0))
        }
        etiquetasRehacerEditorCampo(gc, fila, editorEstilo, "Pasar de línea a los (mm, 0 = nunca)", anchoMaximo)
        // After removeAll the layout must be recomputed and repainted, or the rebuilt controls
        // would not appear.
        editorEstilo.revalidate()
        editorEstilo.repaint()
    }

    /** Aplica el filtro de la tabla (texto en vivo + "solo selección"). */
    fun tablaFiltrar(
        buscar: JTextField,
        estudio: Estudio,
        capa: Ref.ObjectRef<CapaCarto>,
        soloElegidos: Casilla,
        sorter: TableRowSorter<*>,
    ) {
        // An empty or blank search removes the text filter.
        val texto = buscar.text.trim()
        // The text is escaped, so it matches literally and not as a pattern. "a.b" matches only a
        // dot, not any character. The (?i) prefix makes the match ignore case, and with no column
        // indices every column is checked.
        val filtroTexto: RowFilter<AbstractTableModel, Int>? = if (texto.isEmpty()) null
        else RowFilter.regexFilter("(?i)" + Regex.escape(texto))

        // The selected elements are read each time the filter is rebuilt, so the helper must be
        // called again when the map selection changes.
        val elegidos = estudio.elementosElegidos.de(capa.element.id)
        val filtroSoloElegidos: RowFilter<AbstractTableModel, Int>? =
            if (!soloElegidos.isSelected) null
            else object : RowFilter<AbstractTableModel, Int>() {
                /**
                 * For a TableRowSorter the entry identifier is the model row index, which here
                 * equals the element index.
                 */
                override fun include(entry: Entry<out AbstractTableModel, out Int>): Boolean =
                    entry.identifier in elegidos
            }

        // With both filters on, a row must pass both. With only one on, that one applies alone,
        // and with neither every row is shown.
        val combinado: RowFilter<AbstractTableModel, Int>? = when {
            filtroTexto != null && filtroSoloElegidos != null ->
                RowFilter.andFilter(listOf(filtroTexto, filtroSoloElegidos))
            filtroTexto != null -> filtroTexto
            filtroSoloElegidos != null -> filtroSoloElegidos
            else -> null
        }
        // The sorter is typed with a star projection, so it has to be cast before a filter over
        // AbstractTableModel can be assigned.
        @Suppress("UNCHECKED_CAST")
        (sorter as TableRowSorter<AbstractTableModel>).rowFilter = combinado
    }

    /** Refleja en la tabla (en VISTA) los elementos elegidos del mapa
     *  (selección desde el lienzo). */
    fun tablaMarcarLoElegido(
        sincronizando: Ref.BooleanRef,
        tabla: JTable,
        estudio: Estudio,
        capa: Ref.ObjectRef<CapaCarto>,
        modelo: AbstractTableModel,
    ) {
        // Raising the flag makes the table's selection listener ignore the changes made here.
        // Resetting it in finally keeps the flag from staying raised if something throws.
        sincronizando.element = true
        try {
            tabla.clearSelection()
            for (f in estudio.elementosElegidos.de(capa.element.id)) {
                // Indices past the model's rows are skipped. A row hidden by the current filter
                // converts to -1 and is skipped as well.
                if (f < modelo.rowCount) {
                    val v = tabla.convertRowIndexToView(f)
                    if (v >= 0) tabla.addRowSelectionInterval(v, v)
                }
            }
        } finally {
            sincronizando.element = false
        }
    }

    /**
     * Editor de símbolo de una capa. Arriba, la **galería de estilos
     * rápidos**; a la izquierda, la muestra viva; en el centro, el
     * formulario con los controles de la clase geométrica. Cada cambio
     * llama al callback una única vez.
     */
    class EditorDeEstilo(
        private val clase: Geometria.Clase,
        inicial: EstiloDeElemento,
        private val alCambiar: (EstiloDeElemento) -> Unit,
    ) : JPanel(BorderLayout(10, 8)) {

        /**
         * Outside code can read the current style, but only cambiar replaces it.
         */
        var estilo: EstiloDeElemento = inicial
            private set

        /**
         * The sample starts from the initial style and is updated by cambiar on every change.
         */
        private val muestra = Muestra(clase, inicial, 60)
        private val formulario = JPanel(GridBagLayout())
        /**
         * The constraints and the row counter are shared by every campo call and reset by
         * rellenar.
         */
        private val gc = GridBagConstraints().apply {
            insets = Insets(3, 3, 3, 6)
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
        }
        private var fila = 0

        init {
            isOpaque = false
            formulario.isOpaque = false
            // The form is filled before the gallery is built, so the form shows the initial style
            // from the start.
            rellenar()

            // Galería de estilos rápidos: cada clic aplica el estilo elegido
            // sobre el actual y rehace el formulario.
            val galeria = GaleriaDeEstilos(clase) { preset ->
                cambiar(EstilosRapidos.aplicar(estilo, preset, clase))
                // EstilosRapidos.aplicar combines the preset with the current style, not the
                // initial one. Refilling the form then makes the controls show the resulting
                // values.
                rellenar()
            }
            val pestana = JPanel(BorderLayout(0, 4)).apply {
                isOpaque = false
                add(Etiqueta("Estilos rápidos").apply { font = Tema.fuente(12f, true) }, BorderLayout.NORTH)
                add(
                    JScrollPane(galeria).apply {
                        border = BorderFactory.createLineBorder(Tema.LINEA)
                        preferredSize = Dimension(560, 176)
                        verticalScrollBar.unitIncrement = 24
                        // Horizontal scrolling is turned off, so the four-column gallery grid
                        // wraps to the viewport width and scrolls only vertically.
                        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                    },
                    BorderLayout.CENTER,
                )
            }
            add(pestana, BorderLayout.NORTH)

            add(muestra, BorderLayout.WEST)
            add(JScrollPane(formulario).apply {
                border = null
                isOpaque = false
                viewport.isOpaque = false
                verticalScrollBar.unitIncrement = 20
            }, BorderLayout.CENTER)
        }

        /**
         * The single place that changes the style: it updates the field, repaints the sample and
         * reports the change to the owner once.
         */
        private fun cambiar(n: EstiloDeElemento) {
            estilo = n
            muestra.estilo = n
            muestra.repaint()
            alCambiar(n)
        }

        private fun campo(rotulo: String, c: JComponent) {
            // Each call adds one row: the label in column 0 with no weight, the control in column
            // 1 taking the spare width.
            gc.gridx = 0; gc.gridy = fila; gc.weightx = 0.0
            formulario.add(Etiqueta(rotulo), gc)
            gc.gridx = 1; gc.weightx = 1.0
            formulario.add(c, gc)
            fila++
        }

        private fun casilla(
            rotulo: String, valor: Boolean, alCambiar: (Boolean) -> Unit,
        ) {
            val c = Casilla("", valor).apply {
                isOpaque = false
                // The checkbox reports its new state on every click.
                addActionListener { alCambiar(isSelected) }
            }
            campo(rotulo, c)
        }

        private fun colorOpcional(
            rotulo: String,
            valor: Color?,
            porDefecto: Color,
            alCambiar: (Color?) -> Unit,
        ) {
            // The holder keeps the last colour even while the checkbox is off, so turning it back
            // on restores that colour rather than the default.
            var actual = Ref.ObjectRef<Color>().apply { element = (valor ?: porDefecto) }
            val usar = Casilla("", valor != null).apply { isOpaque = false }
            // Picking a colour also ticks the checkbox, since choosing a colour means using it.
            val b = DialogosDeCapa.botonColor(rotulo, actual.element) { c ->
                actual.element = c
                usar.isSelected = true
                alCambiar(c)
            }
            // Unticking reports null, which means no colour.
            usar.addActionListener { alCambiar(if (usar.isSelected) actual.element else null) }
            val fila = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
                isOpaque = false
                add(usar)
                add(b)
            }
            campo(rotulo, fila)
        }

        private fun rellenar() {
            // The form is emptied and the row counter reset, so a rebuild lays out from row 0.
            formulario.removeAll()
            fila = 0
            // The snapshot sets the controls' initial values, while each listener reads the
            // current estilo when it fires.
            val e = estilo
            when (clase) {
                Geometria.Clase.PUNTO -> {
                    val simbolos = JComboBox(Simbolos.todos().toTypedArray())
                    simbolos.maximumRowCount = 16
                    // The renderer receives this editor.
                    simbolos.renderer = ListaSimbolosRenderer(this)
                    simbolos.selectedItem = Simbolos.de(e.punto.simbolo)
                    // A selection that is not a symbol is ignored.
                    simbolos.addActionListener {
                        (simbolos.selectedItem as? Simbolos.Simbolo)?.let {
                            cambiar(estilo.copy(punto = estilo.punto.copy(simbolo = it.clave)))
                        }
                    }
                    campo("Símbolo", simbolos)
                    val placas = JComboBox(PlacaDePunto.entries.toTypedArray())
                    // The placa and efecto renderers assume a non-null entry.
                    placas.renderer = nombres { NombrePlaca(it!!) }
                    placas.selectedItem = e.punto.placa
                    placas.addActionListener {
                        val pl = placas.selectedItem as PlacaDePunto
                        var punto = estilo.punto
                        // Adding a plate to a point that had none moves the drawing colour to the
                        // plate and draws the symbol in white, at no less than 3.6 mm. A 2.0 mm
                        // point becomes 3.6 mm, while a 5.0 mm point stays 5.0 mm.
                        if (punto.placa == PlacaDePunto.NINGUNA
                            && pl != PlacaDePunto.NINGUNA) {
                            punto = punto.copy(
                                placa = pl,
                                // EL COLOR DEL DIBUJO PASA A SER EL COLOR DE LA PLACA...
                                colorPlaca = punto.color,
                                // ...Y EL DIBUJO PASA A BLANCO, CON UN TAMAÑO MÍNIMO DE 3,6 MM.
                                color = Color.WHITE,
                                tamanoMm = kotlin.math.max(punto.tamanoMm, 3.6),
                            )
                        } else if (pl == PlacaDePunto.NINGUNA
                            && punto.placa != pl) {
                            // Y al revés: al quitar la placa, el dibujo recupera
                            // el color que tenía la placa.
                            punto = punto.copy(placa = pl, color = punto.colorPlaca)
                        } else {
                            // Switching between two plates, or picking the same value again,
                            // changes only the plate kind; colours and size stay.
                            punto = punto.copy(placa = pl)
                        }
                        cambiar(estilo.copy(punto = punto))
                        // EL COLOR DE LA PLACA PASA A SER EDITABLE O DEJA DE
                        // SERLO, Y ESO SE VE RECONSTRUYENDO EL FORMULARIO.
                        SwingUtilities.invokeLater { rellenar() }
                    }
                    campo("Placa de fondo", placas)
                    // The plate colour row appears only when the style had a plate at the time of
                    // the last rebuild.
                    if (e.punto.placa != PlacaDePunto.NINGUNA) {
                        campo("Color de la placa", botonColor("Color de la placa", e.punto.colorPlaca) {
                            cambiar(estilo.copy(punto = estilo.punto.copy(colorPlaca = it)))
                        })
                    }
                    val efectos = JComboBox(EfectoDePunto.entries.toTypedArray())
                    efectos.renderer = nombres { NombreEfecto(it!!) }
                    efectos.selectedItem = e.punto.efecto
                    efectos.addActionListener {
                        cambiar(estilo.copy(punto = estilo.punto.copy(
                            efecto = efectos.selectedItem as EfectoDePunto)))
                    }
                    campo("Efecto", efectos)
                    // Point size is clamped to 0.3 to 40 mm, and the border thickness below to 0
                    // to 3 mm.
                    campo("Tamaño (mm)",
                        numero(e.punto.tamanoMm) { cambiar(estilo.copy(punto = estilo.punto.copy(
                            tamanoMm = it.coerceIn(0.3, 40.0)))) })
                    // With a plate, the colour row is labelled as the drawing's colour, since the
                    // plate has its own colour.
                    campo(if (e.punto.placa == PlacaDePunto.NINGUNA) "Color" else "Color del dibujo",
                        botonColor("Color", e.punto.color) {
                        cambiar(estilo.copy(punto = estilo.punto.copy(color = it)))
                    })
                    campo("Borde", botonColor("Borde", e.punto.borde) {
                        cambiar(estilo.copy(punto = estilo.punto.copy(borde = it)))
                    })
                    campo("Grosor del borde (mm)",
                        numero(e.punto.grosorBordeMm) { cambiar(estilo.copy(punto = estilo.punto.copy(
                            grosorBordeMm = it.coerceIn(0.0, 3.0)))) })
                    // Rotation is stored as typed, without any clamping.
                    campo("Giro (grados)",
                        numero(e.punto.rotacion) { cambiar(estilo.copy(punto = estilo.punto.copy(
                            rotacion = it))) })
                    // Point opacity is typed as a percentage and may go down to 0.
                    campo("Opacidad (%)",
                        numero(e.punto.opacidad * 100) { cambiar(estilo.copy(punto = estilo.punto.copy(
                            opacidad = (it / 100).coerceIn(0.0, 1.0)))) })
                }
                Geometria.Clase.LINEA -> {
                    val tipos = JComboBox(TipoDeLineaCarto.entries.toTypedArray())
                    tipos.maximumRowCount = 14
                    // The renderer reads the current line style each time it paints, so the
                    // line-type samples follow the colour and width chosen so far.
                    tipos.renderer = rendererDeLineas { estilo.linea }
                    tipos.selectedItem = e.linea.tipo
                    tipos.addActionListener {
                        (tipos.selectedItem as? TipoDeLineaCarto)?.let {
                            cambiar(estilo.copy(linea = estilo.linea.copy(tipo = it)))
                        }
                    }
                    campo("Tipo de línea", tipos)
                    campo("Color", botonColor("Color", e.linea.color) {
                        cambiar(estilo.copy(linea = estilo.linea.copy(color = it)))
                    })
                    // Line width is clamped to 0.05 to 10 mm.
                    campo("Grosor (mm)",
                        numero(e.linea.grosorMm) { cambiar(estilo.copy(linea = estilo.linea.copy(
                            grosorMm = it.coerceIn(0.05, 10.0)))) })
                    campo("Opacidad (%)",
                        numero(e.linea.opacidad * 100) { cambiar(estilo.copy(linea = estilo.linea.copy(
                            opacidad = (it / 100).coerceIn(0.0, 1.0)))) })
                    // HALO: TIRA DE COLOR ALREDEDOR DEL TRAZO.
                    colorOpcional("Halo alrededor", e.linea.halo, Color.WHITE) { c ->
                        cambiar(estilo.copy(linea = estilo.linea.copy(halo = c)))
                    }
                    // The halo width is kept, 0.05 to 5 mm, even while the halo colour is switched
                    // off.
                    campo("Ancho del halo (mm)",
                        numero(e.linea.grosorHaloMm) { cambiar(estilo.copy(linea = estilo.linea.copy(
                            grosorHaloMm = it.coerceIn(0.05, 5.0)))) })
                    casilla("Sombra", e.linea.sombra) { v ->
                        cambiar(estilo.copy(linea = estilo.linea.copy(sombra = v)))
                    }
                    casilla("Suavizar las esquinas", e.linea.suavizar) { v ->
                        cambiar(estilo.copy(linea = estilo.linea.copy(suavizar = v)))
                    }
                    // MARCADORES A LO LARGO DEL TRAZO (NULL = SIN MARCADORES).
                    val ss = arrayOf<String?>(null, "flecha", "triangulo", "circulo", "cruz",
                        "equis", "rombo", "arbol", "conifera", "estrella")
                    // The marker combo starts with null, which stands for no markers.
                    val marcas = JComboBox(ss)
                    // Each key is shown by its symbol's name; null is shown as the translated "no
                    // markers" text.
                    marcas.renderer = nombres { clave -> (clave as? String)?.let { Simbolos.de(it).nombre } ?: Idiomas.t("Sin marcadores") }
                    // An existing marker is matched by its symbol key.
                    marcas.selectedItem = e.linea.marcador?.simbolo
                    marcas.addActionListener {
                        // Picking a key creates a new marker with fixed values for its other two
                        // parameters. Picking null removes the marker.
                        val k = marcas.selectedItem as String?
                        cambiar(estilo.copy(linea = estilo.linea.copy(
                            marcador = k?.let { k ->
                                MarcadorDeLinea(k, 2.0, 12.0)
                            },
                        )))
                    }
                    campo("Marcadores sobre la línea", marcas)
                }
                else -> {
                    // This branch serves every geometry class other than point and line.
                    val rellenos = JComboBox(TipoDeRelleno.entries.toTypedArray())
                    rellenos.renderer = ListaRellenosRenderer(this)
                    rellenos.selectedItem = e.poligono.relleno
                    rellenos.addActionListener {
                        (rellenos.selectedItem as? TipoDeRelleno)?.let {
                            cambiar(estilo.copy(poligono = estilo.poligono.copy(relleno = it)))
                        }
                    }
                    campo("Relleno", rellenos)
                    campo("Color de relleno", botonColor("Color de relleno", e.poligono.color) {
                        cambiar(estilo.copy(poligono = estilo.poligono.copy(color = it)))
                    })
                    // The field shows transparency, the opposite of the stored opacity. Opacity
                    // 0.7 shows as 30, and typing 30 stores 1 - 0.3 = 0.7.
                    campo("Transparencia del relleno (%)",
                        numero((1 - e.poligono.opacidad) * 100) { cambiar(estilo.copy(poligono =
                            estilo.poligono.copy(opacidad = (1 - it / 100).coerceIn(0.0, 1.0)))) })
                    campo("Color de la trama", botonColor("Color de la trama", e.poligono.colorTrama) {
                        cambiar(estilo.copy(poligono = estilo.poligono.copy(colorTrama = it)))
                    })
                    // Hatch spacing is clamped to 0.4 to 30 mm; the hatch angle below is stored as
                    // typed.
                    campo("Separación de la trama (mm)",
                        numero(e.poligono.separacionMm) { cambiar(estilo.copy(poligono =
                            estilo.poligono.copy(separacionMm = it.coerceIn(0.4, 30.0)))) })
                    // ÁNGULO DE LAS LÍNEAS DE LA TRAMA.
                    campo("Ángulo de la trama",
                        numero(e.poligono.anguloTrama) { cambiar(estilo.copy(poligono =
                            estilo.poligono.copy(anguloTrama = it))) })
                    // SÍMBOLO QUE SE REPITE DENTRO DEL POLÍGONO.
                    val patron = JComboBox(Simbolos.todos().toTypedArray())
                    // The pattern renderer assumes a non-null entry.
                    patron.renderer = nombres { NombreSimbolo(it!!) }
                    patron.selectedItem = Simbolos.de(e.poligono.simboloPatron)
                    patron.addActionListener {
                        (patron.selectedItem as? Simbolos.Simbolo)?.let {
                            cambiar(estilo.copy(poligono = estilo.poligono.copy(simboloPatron = it.clave)))
                        }
                    }
                    campo("Símbolo del patrón personalizado", patron)
                    val tipos = JComboBox(TipoDeLineaCarto.entries.toTypedArray())
                    tipos.maximumRowCount = 14
                    // As with lines, the outline-type samples are drawn with the current outline
                    // style.
                    tipos.renderer = rendererDeLineas { estilo.poligono.contorno }
                    tipos.selectedItem = e.poligono.contorno.tipo
                    tipos.addActionListener {
                        (tipos.selectedItem as? TipoDeLineaCarto)?.let {
                            cambiar(estilo.copy(poligono = estilo.poligono.copy(
                                contorno = estilo.poligono.contorno.copy(tipo = it))))
                        }
                    }
                    campo("Contorno", tipos)
                    campo("Color del contorno",
                        botonColor("Color del contorno", e.poligono.contorno.color) {
                            cambiar(estilo.copy(poligono = estilo.poligono.copy(
                                contorno = estilo.poligono.contorno.copy(color = it))))
                        })
                    // Outline width is clamped to 0 to 10 mm; 0 is allowed here, unlike the 0.05
                    // minimum for lines.
                    campo("Grosor del contorno (mm)",
                        numero(e.poligono.contorno.grosorMm) { cambiar(estilo.copy(poligono =
                            estilo.poligono.copy(contorno = estilo.poligono.contorno.copy(
                                grosorMm = it.coerceIn(0.0, 10.0))))) })
                    colorOpcional("Halo del contorno", e.poligono.contorno.halo, Color.WHITE) { c ->
                        cambiar(estilo.copy(poligono = estilo.poligono.copy(
                            contorno = estilo.poligono.contorno.copy(halo = c))))
                    }
                    casilla("Sombra", e.poligono.sombra) { v ->
                        cambiar(estilo.copy(poligono = estilo.poligono.copy(sombra = v)))
                    }
                    casilla("Brillo por dentro del borde", e.poligono.brilloInterior) { v ->
                        cambiar(estilo.copy(poligono = estilo.poligono.copy(brilloInterior = v)))
                    }
                }
            }
            // Without revalidate and repaint the rebuilt form would keep its old layout on screen.
            formulario.revalidate()
            formulario.repaint()
        }
    }

    /**
     * Galería de estilos rápidos para la clase de geometría de la capa: cada celda
     * muestra el estilo y su nombre; al pulsarla se entrega el estilo elegido.
     */
    class GaleriaDeEstilos(
        private val clase: Geometria.Clase,
        private val alElegir: (EstilosRapidos.Rapido) -> Unit,
    ) : JPanel() {
        init {
            isOpaque = false
            // Zero rows with four columns means the grid grows by rows as styles are added.
            layout = GridLayout(0, 4, 6, 6)
            // Only the quick styles for this geometry class are offered, each drawn with its own
            // sample.
            EstilosRapidos.para(clase).forEach { r ->
                val celda = JPanel(BorderLayout(0, 2)).apply {
                    background = Color.WHITE
                    border = BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(Tema.LINEA),
                        Tema.margen(4, 4, 4, 4),
                    )
                    add(Muestra(clase, r.estilo, 40), BorderLayout.CENTER)
                    add(JLabel().apply {
                        // The HTML wrapper with a fixed width lets long names wrap onto several
                        // centred lines.
                        text = "<html><div style='text-align:center;width:92px'>${Idiomas.t(r.nombre)}</div></html>"
                        font = Tema.fuente(10.5f)
                        horizontalAlignment = JLabel.CENTER
                    }, BorderLayout.SOUTH)
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    toolTipText = Idiomas.t("Aplicar este estilo; después se puede retocar")
                }
                val clic = object : MouseAdapter() {
                    // A click hands the chosen quick style to the editor. Entering and leaving a
                    // cell toggle its highlight.
                    override fun mouseClicked(e: MouseEvent) = alElegir(r)
                    override fun mouseEntered(e: MouseEvent) { celda.background = Color(232, 243, 234) }
                    override fun mouseExited(e: MouseEvent) { celda.background = Color.WHITE }
                }
                celda.addMouseListener(clic)
                // The listener is also added to the cell's direct children, the sample and the
                // name label, so clicks and hovers over them count for the cell as well.
                celda.components.forEach { it.addMouseListener(clic) }
                add(celda)
            }
        }
    }

    /** Renderer de celda: pinta la muestra del elemento (símbolo o color de categoría). */
    private class RenderDeMuestra(
        private val clase: Geometria.Clase,
        private val estilo: (filaModelo: Int) -> EstiloDeElemento,
    ) : javax.swing.table.TableCellRenderer {
        /**
         * The cell value is ignored. The view row is converted to a model row, and a new sample is
         * built for every painted cell.
         */
        override fun getTableCellRendererComponent(
            t: JTable, v: Any?, sel: Boolean, foco: Boolean, fila: Int, col: Int,
        ): java.awt.Component =
            Muestra(clase, estilo(t.convertRowIndexToModel(fila)), 24)
    }

    /**
     * Tabla de categorías/clases: columna 0 = «Ver» (visibilidad), columna 1 = símbolo
     * (muestra), columna 2 = rótulo editable. En modo graduado la columna «Ver» queda
     * fija y solo se edita el rótulo.
     */
    internal class TablaDeClases : AbstractTableModel() {
        /**
         * The class is stored here by the symbology dialog; nothing else in this model reads it.
         */
        var clase: Geometria.Clase = Geometria.Clase.POLIGONO
        /**
         * Assigning categories empties the graduated list, which puts the model back in category
         * mode and refreshes the table.
         */
        var categorias: MutableList<Simbologia.Categorias.Categoria> = mutableListOf()
            set(v) { field = v; graduadas = mutableListOf(); fireTableDataChanged() }
        /**
         * Assigning a non-empty graduated list switches the model to graduated mode. An empty list
         * leaves it in category mode.
         */
        var graduadas: MutableList<Simbologia.Graduada.Clase> = mutableListOf()
            set(v) { field = v; if (v.isNotEmpty()) categoriasAuxiliares = mutableListOf(); fireTableDataChanged() }
        private var categoriasAuxiliares: MutableList<Simbologia.Categorias.Categoria> = mutableListOf()
        /**
         * Called after every cell edit; the dialog uses it to rebuild the pending symbology.
         */
        var alCambiar: () -> Unit = {}

        private val esGraduada get() = graduadas.isNotEmpty()
        /**
         * The row's style comes from whichever list the current mode uses.
         */
        fun estiloDeFila(i: Int): EstiloDeElemento = if (esGraduada) graduadas[i].estilo else categorias[i].estilo
        override fun getRowCount() = if (esGraduada) graduadas.size else categorias.size
        override fun getColumnCount() = 3
        override fun getColumnName(c: Int) = listOf("Ver", "Símbolo", "Rótulo en la leyenda")[c]
        /**
         * Column 0 is declared Boolean so the table shows it as a checkbox.
         */
        override fun getColumnClass(c: Int) = if (c == 0) java.lang.Boolean::class.java else String::class.java
        /**
         * Labels can always be edited. Visibility can be edited only in category mode, since
         * graduated classes are always shown.
         */
        override fun isCellEditable(r: Int, c: Int) = c == 2 || (c == 0 && !esGraduada)
        /**
         * In graduated mode, column 0 always reads true, and column 1 is empty because its sample
         * is painted by the renderer.
         */
        override fun getValueAt(r: Int, c: Int): Any = if (esGraduada) {
            when (c) { 0 -> true; 1 -> ""; else -> graduadas[r].rotulo }
        } else {
            when (c) { 0 -> categorias[r].visible; 1 -> ""; else -> categorias[r].rotulo }
        }
        override fun setValueAt(v: Any?, r: Int, c: Int) {
            if (esGraduada) {
                if (c == 2) graduadas[r] = graduadas[r].copy(rotulo = v.toString())
            } else {
                // Only a Boolean true makes a category visible; any other value hides it.
                if (c == 0) categorias[r] = categorias[r].copy(visible = v == true)
                if (c == 2) categorias[r] = categorias[r].copy(rotulo = v.toString())
            }
            // The callback runs after every call, even one that changed nothing.
            alCambiar()
        }
    }
}
