/*
 * Builds the Swing dialogs of the map composer: quick map, template picking, phrase-driven design,
 * export, atlas generation, and a small runner for background jobs. Each public dialog reads its
 * starting state from Biblioteca or from an Estudio's composicion, wires listeners that rebuild a
 * VistaPrevia as the user edits, and opens the body through VentanaHerramienta.abrir. Only when
 * that call returns true does it write a new Composicion back, through estudio.cambiar or a
 * callback. Export and atlas then pick a destination with elegirDestino, run the work in
 * enSegundoPlano off the event thread, and report the outcome through resultado. The object keeps
 * no state between calls; each dialog's state lives in local variables captured by its closures.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.AjustesDeAtlas
import com.belleno.escritorio.cartostudio.composicion.CategoriaDePlantilla
import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.ComposicionAutomatica
import com.belleno.escritorio.cartostudio.composicion.DisenoInteligente
import com.belleno.escritorio.cartostudio.composicion.FormatoDeExportacion
import com.belleno.escritorio.cartostudio.composicion.Orientacion
import com.belleno.escritorio.cartostudio.composicion.Plantilla
import com.belleno.escritorio.cartostudio.composicion.Plantillas
import com.belleno.escritorio.cartostudio.composicion.SalidaDeAtlas
import com.belleno.escritorio.cartostudio.composicion.TamanoDePapel
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.etiquetas.Expresion
import com.belleno.escritorio.cartostudio.exportacion.Exportador
import com.belleno.escritorio.cartostudio.geo.Escalas
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Casilla
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Opcion
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.alEscribir

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Desktop
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.io.File

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.Timer

/**
 * Los cuadros de diálogo del compositor: mapa rápido, plantillas, diseño
 * inteligente, exportación, generador de mapas por elementos (atlas) y el
 * cuadro de trabajo en segundo plano.
 */
object DialogosDeMapa {
    /**
     * Builds a single-selection JList backed by a DefaultListModel, which lets rellenarPlantillas
     * and plantillasRellenar cast the model, clear it and refill it. The renderer shows each
     * Plantilla by its translated name and passes any other value through unchanged.
     */
    private fun lista(plantillas: List<Plantilla>) = JList((DefaultListModel<Plantilla>().apply { plantillas.forEach { addElement(it) } })).apply {
        selectionMode = javax.swing.ListSelectionModel.SINGLE_SELECTION
        cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                val texto = (value as? Plantilla)?.let { Idiomas.t(it.nombre) } ?: value
                return super.getListCellRendererComponent(list, texto, index, isSelected, cellHasFocus)
            }
        }
        // A fixed cell width stops the list from measuring its contents, so its width stays the
        // same as the filters swap the templates shown.
        fixedCellWidth = 260
    }

    /** Mapa rápido: la vía guiada para armar una hoja desde las capas de la biblioteca. */
    fun mapaRapido(padre: Component, actual: Composicion, alGenerar: (Composicion, ComposicionAutomatica.Analisis) -> Unit) {
        // An empty library ends the flow with a notice before any widget is built.
        val capas = Biblioteca.capas()
        if (capas.isEmpty()) {
            JOptionPane.showMessageDialog(padre, Idiomas.t("La biblioteca está vacía. Recibe capas del teléfono o importa un archivo primero."), Idiomas.t("Mapa rápido"), JOptionPane.INFORMATION_MESSAGE)
            return
        }

        // Se marcan las capas del mapa actual o, si no tiene, todas las de la biblioteca
        val marcadas = actual.capas.map { it.capaId }.toSet().ifEmpty { capas.map { it.id }.toSet() }
        val listaCapas = ListaDeCapas(capas, marcadas)

        // PERSONALIZADO is left out, so only fixed sizes can be chosen. A sheet with elements
        // starts on its own size, and a blank sheet starts on CARTA. Because the combo is not
        // editable, selecting a size that is not in its items leaves the first entry selected.
        val tamano = JComboBox(TamanoDePapel.entries.filter { it != TamanoDePapel.PERSONALIZADO }.toTypedArray()).apply {
            selectedItem = if (actual.elementos.isNotEmpty()) actual.pagina.tamano else TamanoDePapel.CARTA
            renderer = nombres { (it as TamanoDePapel).nombre }
        }
        // The null entry means the template's own orientation is used. pedido passes it on
        // unchanged as Orientacion?.
        val orientacion = JComboBox(arrayOf<Orientacion?>(null, Orientacion.HORIZONTAL, Orientacion.VERTICAL)).apply {
            renderer = nombres { o -> (o as Orientacion?)?.nombre?.replaceFirstChar { it.uppercaseChar() } ?: "La de la plantilla" }
        }

        // Only categories that have at least one template at this moment are offered.
        val categoria = JComboBox(CategoriaDePlantilla.entries.filter { c -> Plantillas.todas().any { it.categoria == c } }.toTypedArray()).apply {
            renderer = nombres { (it as CategoriaDePlantilla).nombre }
        }
        val plantillas = lista(emptyList())
        // Refills the template list for the chosen category and selects its first entry. On an
        // empty model, setting index 0 selects nothing, and pedido then falls back to the first
        // built-in template.
        fun rellenarPlantillas() {
            val m = plantillas.model as DefaultListModel<Plantilla>
            m.clear()
            Plantillas.todas().filter { it.categoria == categoria.selectedItem }.forEach { m.addElement(it) }
            plantillas.selectedIndex = 0
        }
        rellenarPlantillas()

        // Each field starts from the variable of the same key in the current composition, or is
        // empty when the key is missing.
        val titulo = JTextField(actual.variables["titulo"].orEmpty())
        val proyecto = JTextField(actual.variables["proyecto"].orEmpty())
        val autor = JTextField(actual.variables["autor"].orEmpty())

        // ultimo holds the last map and analysis built for the preview. The accept path reuses it
        // when it still matches the current choices.
        val previa = VistaPrevia()
        var ultimo: Pair<Composicion, ComposicionAutomatica.Analisis>? = null
        // With nothing selected, the request falls back to the first built-in template. Blank
        // proyecto or autor fields are dropped before the merge, so the value already in
        // actual.variables stays.
        fun pedido() = ComposicionAutomatica.Pedido(
            listaCapas.elegidas(),
            plantilla = plantillas.selectedValue ?: Plantillas.DE_FABRICA.first(),
            tamano = tamano.selectedItem as TamanoDePapel,
            orientacion = orientacion.selectedItem as Orientacion?,
            titulo = titulo.text.trim(),
            variables = actual.variables + mapOf(
                "proyecto" to proyecto.text.trim(),
                "autor" to autor.text.trim()
            ).filterValues { it.isNotBlank() }
        )

        // La vista previa se rehace con un pequeño retardo
        val retardo = Timer(250) {
            // With no layer checked, the preview is cleared and ultimo is reset, so a stale map
            // cannot be handed out later.
            if (listaCapas.elegidas().isEmpty()) { previa.mostrar(null); ultimo = null; return@Timer }
            // A failure inside crear is swallowed. The preview then shows nothing and ultimo
            // becomes null.
            ultimo = runCatching { ComposicionAutomatica.crear(pedido()) }.getOrNull()
            previa.mostrar(ultimo?.first)
        }.apply { isRepeats = false }
        // restart resets the 250 ms countdown. Five keystrokes typed within 250 ms of each other
        // therefore cause one generation, 250 ms after the last one.
        val rehacer = { retardo.restart() }
        listaCapas.alCambiar(rehacer)
        listOf<Any>(tamano, orientacion).forEach { (it as JComboBox<*>).addActionListener { rehacer() } }
        // A category change refills the list first, so the rebuild that follows reads the new
        // selection.
        categoria.addActionListener { rellenarPlantillas(); rehacer() }
        // Events fired while the selection is still adjusting are skipped, so a drag across the
        // list triggers one rebuild.
        plantillas.addListSelectionListener { if (!it.valueIsAdjusting) rehacer() }
        listOf(titulo, proyecto, autor).forEach { it.document.addDocumentListener(alEscribir { rehacer() }) }

        // Wraps a component under a numbered heading. The label's text is replaced with "n.  "
        // plus the translated title, for example "3.  Tipo de mapa".
        fun paso(n: Int, texto: String, c: JComponent) = JPanel(BorderLayout(0, 4)).apply {
            isOpaque = false
            add(Etiqueta(Idiomas.t(texto)).apply { font = Tema.fuente(12.0f, true); this.text = "$n.  ${Idiomas.t(texto)}" }, BorderLayout.NORTH)
            add(c, BorderLayout.CENTER)
            border = Tema.margen(4, 0, 8, 0)
        }
        // Stacks the five numbered steps top to bottom in the left column, which is scrollable.
        val izquierda = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Tema.PANEL }.also { p ->
            p.add(paso(1, "Capas", JScrollPane(listaCapas).apply { preferredSize = Dimension(330, 150) }))
            p.add(paso(2, "Tamaño y orientación", JPanel(GridLayout(1, 2, 6, 0)).apply { isOpaque = false; add(tamano); add(orientacion) }))
            p.add(paso(3, "Tipo de mapa", categoria))
            p.add(paso(4, "Plantilla", JScrollPane(plantillas).apply { preferredSize = Dimension(330, 170) }))
            p.add(paso(5, "Título y datos", JPanel(GridLayout(3, 2, 6, 4)).apply {
                isOpaque = false
                add(Etiqueta("Título")); add(titulo); add(Etiqueta("Proyecto")); add(proyecto); add(Etiqueta("Autor")); add(autor)
            }))
        }
        val cuerpo = JPanel(BorderLayout(12, 0)).apply { background = Tema.PANEL; border = Tema.margen(12, 16, 12, 16) }
        cuerpo.add(JScrollPane(izquierda).apply { border = null; preferredSize = Dimension(360, 560) }, BorderLayout.WEST)
        cuerpo.add(previa, BorderLayout.CENTER)
        // Queues the first preview on the event thread through the same timer, so the initial map
        // is built 250 ms after queuing, like any later edit.
        SwingUtilities.invokeLater { rehacer() }

        // The acceptance check shows a notice and answers false when no layer is checked, and true
        // otherwise.
        val ok = VentanaHerramienta.abrir(
            padre, Idiomas.t("Mapa rápido"),
            Idiomas.t("Elige las capas, el papel, el tipo de mapa y la plantilla. CartoStudio analiza las capas, calcula la extensión, elige la orientación y la escala, y coloca leyenda, norte, escala, cuadrícula, coordenadas y título."),
            cuerpo, 1100, 720, "Generar", alAceptar = {
                if (listaCapas.elegidas().isEmpty()) {
                    JOptionPane.showMessageDialog(cuerpo, Idiomas.t("Marca al menos una capa."), Idiomas.t("Mapa rápido"), JOptionPane.INFORMATION_MESSAGE)
                    false
                } else true
            }
        )
        // isRunning is read before stop. A timer still counting means the last edits have not
        // reached the preview yet. Stopping it keeps it from firing after the dialog closes and
        // replacing ultimo.
        val pendiente = retardo.isRunning
        retardo.stop()
        // On cancel nothing is generated and alGenerar is not called.
        if (!ok) return
        // Si la vista previa está al día, se entrega el mismo mapa
        // que se aprobó; si no, se genera con las elecciones vigentes.
        val r = ultimo?.takeIf { u -> !pendiente && u.first.capas.map { it.capaId } == listaCapas.elegidas() }
            ?: ComposicionAutomatica.crear(pedido())
        // Una hoja vacía conserva su identificador.
        alGenerar(r.first.copy(id = actual.id.takeIf { actual.elementos.isEmpty() && actual.capas.isEmpty() } ?: r.first.id), r.second)
    }

    /**
     * Renderer factory. The lambda receives the raw item, which is null for the optional entries,
     * and its text is passed through Idiomas.t before display.
     */
    private fun nombres(texto: (Any?) -> String) = object : DefaultListCellRenderer() {
        override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component =
            super.getListCellRendererComponent(list, Idiomas.t(texto(value)), index, isSelected, cellHasFocus)
    }

    // ───────────────────────── plantillas y diseño inteligente ─────────────────────────
    /** Llena la lista de plantillas con lo buscado o, sin búsqueda, con la categoría elegida. */
    internal fun plantillasRellenar(lista: JList<Plantilla>, buscador: JTextField, categorias: JList<CategoriaDePlantilla>) {
            // The cast requires a list built by lista, or any other list backed by a
            // DefaultListModel.
            val m = lista.model as DefaultListModel<Plantilla>; m.clear()
            // The query and every searched text both go through Expresion.normal, so matching is a
            // substring test on normalized forms.
            val q = Expresion.normal(buscador.text.trim())
            // A non-empty query searches all templates and ignores the selected category. It
            // matches against the translated and untranslated name and description, the paper size
            // name, mapaBase and cuadros.
            if (q.isNotEmpty()) Plantillas.todas().filter { p ->
                listOf(Idiomas.t(p.nombre), Idiomas.t(p.descripcion), p.nombre, p.descripcion, p.tamano?.nombre.orEmpty(), p.mapaBase, p.cuadros).any { Expresion.normal(it).contains(q) }
            }.forEach(m::addElement)
            else Plantillas.todas().filter { it.categoria == categorias.selectedValue }.forEach(m::addElement)
            // The first result is selected only when there is one, so an empty search leaves
            // nothing selected.
            if (m.size > 0) lista.selectedIndex = 0
    }

    fun plantillas(padre: Component, estudio: Estudio, informar: (String) -> Unit) {
        // Every category is offered, including empty ones, and the first starts selected.
        val categorias = JList(CategoriaDePlantilla.entries.toTypedArray()).apply {
            cellRenderer = nombres { (it as CategoriaDePlantilla).nombre }; selectedIndex = 0
        }
        val lista = lista(emptyList())
        val previa = VistaPrevia()
        val buscador = JTextField().apply {
            putClientProperty("JTextField.placeholderText", Idiomas.t("Buscar una plantilla: satelital, rodales, A3, oscuro"))
        }
        // The leading null means the map keeps its current paper. That null reaches reaplicar as
        // is.
        val tamano = JComboBox(arrayOf<TamanoDePapel?>(null) + TamanoDePapel.entries.filter { it != TamanoDePapel.PERSONALIZADO }).apply {
            renderer = nombres { (it as TamanoDePapel?)?.nombre ?: "Usar el del mapa" }
        }
        fun rellenar() = plantillasRellenar(lista, buscador, categorias)
        // With no template selected, the preview is cleared. A map without layers shows the
        // template's own design. Otherwise the template is reapplied to a copy of the current
        // composition, and any failure leaves the preview blank.
        fun previsualizar() {
            val p = lista.selectedValue ?: run { previa.mostrar(null); return }
            val c = estudio.composicion
            if (c.capas.isEmpty()) { previa.mostrar(p.diseno); return }
            previa.mostrar(runCatching { ComposicionAutomatica.reaplicar(c, p, tamano.selectedItem as TamanoDePapel?) }.getOrNull())
        }
        buscador.document.addDocumentListener(alEscribir { rellenar() })
        categorias.addListSelectionListener { if (!it.valueIsAdjusting) rellenar() }
        lista.addListSelectionListener { if (!it.valueIsAdjusting) previsualizar() }
        tamano.addActionListener { previsualizar() }
        // The listeners are registered above this first fill, so selecting the first template here
        // already triggers the first preview.
        rellenar()

        val izquierda = JPanel(BorderLayout(8, 8)).apply {
            isOpaque = false
            add(buscador, BorderLayout.NORTH)
            add(JScrollPane(categorias).apply { preferredSize = Dimension(170, 200) }, BorderLayout.WEST)
            add(JScrollPane(lista).apply { preferredSize = Dimension(300, 420) }, BorderLayout.CENTER)
            add(JPanel(BorderLayout(4, 0)).apply { isOpaque = false; add(Etiqueta("Papel"), BorderLayout.WEST); add(tamano, BorderLayout.CENTER) }, BorderLayout.SOUTH)
        }
        val cuerpo = JPanel(BorderLayout(12, 0)).apply { background = Tema.PANEL; border = Tema.margen(12, 16, 12, 16) }
        cuerpo.add(izquierda, BorderLayout.WEST); cuerpo.add(previa, BorderLayout.CENTER)

        fun guardarComoPlantilla() {
            // Cancelling the input box returns null, which ends the action. The sheet name is
            // offered as the default.
            val nombre = JOptionPane.showInputDialog(cuerpo, Idiomas.t("Nombre de la plantilla (por ejemplo Rodales_A3_horizontal):"), estudio.composicion.nombre) as String? ?: return
            if (nombre.isBlank()) return
            Plantillas.guardarComo(estudio.composicion, nombre)
            // Selecting PROPIAS fires the category listener, which refills the list, and rellenar
            // runs again explicitly. If the search field has text, the search results are shown
            // rather than the category.
            categorias.setSelectedValue(CategoriaDePlantilla.PROPIAS, true); rellenar()
            informar(Idiomas.conValores("Plantilla «%s» guardada.", nombre))
        }

        fun borrarPropia() {
            // Only templates marked esPropia can be deleted, and only after an OK in the
            // confirmation box.
            val p = lista.selectedValue ?: return; if (!p.esPropia) return
            if (JOptionPane.showConfirmDialog(cuerpo, Idiomas.conValores("¿Borrar la plantilla «%s»?", p.nombre), Idiomas.t("Plantillas"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) { Plantillas.borrarPropia(p.id); rellenar() }
        }
        val guardar = Boton("Guardar el diseño actual como plantilla").apply { addActionListener { guardarComoPlantilla() } }
        val borrar = Boton("Borrar plantilla propia").apply { addActionListener { borrarPropia() } }

        // The two extra buttons are handed over as acciones and act while the dialog is open.
        val ok = VentanaHerramienta.abrir(padre, Idiomas.t("Plantillas"),
            Idiomas.t("Aplicar una plantilla rehace la composición con su distribución y su estilo, y conserva las capas, su simbolología, sus etiquetas y los datos del mapa. Se puede deshacer."),
            cuerpo, 1100, 640, "Aplicar plantilla",
            acciones = listOf(guardar, borrar))
        if (!ok) return

        // An accepted dialog with no template selected changes nothing.
        val p = lista.selectedValue ?: return
        val c = estudio.composicion
        // A map with no layers is not reapplied but built from scratch, using the project's
        // visible library layers.
        if (c.capas.isEmpty()) {
            // Only the first list returned by ComposicionAutomatica.sitios is used.
            val sitio = ComposicionAutomatica.sitios(
                // Sin capas en el mapa, la plantilla toma las capas visibles del proyecto.
                Biblioteca.capas().filter { Proyectos.seVe(Proyectos.ref("capa", it.id)) }
            ).first()
            if (sitio.isEmpty()) {
                informar(Idiomas.t("Todavía no hay capas: impórtalas o recíbelas del teléfono y vuelve a elegir la plantilla."))
                return
            }
            // A template with no requirements gets every layer of that list. Otherwise
            // capasParaLaPlantilla picks the layers, and the whole list is used when it picks
            // none.
            val ids = if (p.requiere.isEmpty()) sitio.map { it.id }
            else ComposicionAutomatica.capasParaLaPlantilla(p, sitio).ifEmpty { sitio.map { it.id } }
            val nueva = ComposicionAutomatica.crear(
                ComposicionAutomatica.Pedido(ids, plantilla = p, variables = c.variables)
            ).first
            // The new map keeps the current sheet's id, so it replaces the sheet rather than
            // adding one.
            estudio.cambiar(nueva.copy(id = c.id))
            informar(Idiomas.conValores("Mapa hecho con la plantilla «%s» y las capas del proyecto.", Idiomas.t(p.nombre)))
            return
        }
        // A map with layers is reapplied with the chosen paper, or with its own paper when the
        // first entry was chosen.
        estudio.cambiar(ComposicionAutomatica.reaplicar(c, p, tamano.selectedItem as TamanoDePapel?))
        informar(Idiomas.conValores("Plantilla «%s» aplicada.", Idiomas.t(p.nombre)))
    }

    /** Lo que se entiende de la frase del diseño inteligente, escrito en [entendido]. */
    internal fun disenoInteligenteInterpretar(area: JTextArea, estudio: Estudio, entendido: JTextArea) {
        // The phrase is read together with the field names of the layers currently on the map, so
        // wording that names a field can be understood.
        val plan = DisenoInteligente.interpretar(area.text, DisenoInteligente.camposDe(estudio.composicion.capas.map { it.capaId }))
        // An empty plan shows a hint. Otherwise each understood item is listed on its own bullet
        // line.
        entendido.text = if (plan.vacio) Idiomas.t("Todavía no entiendo nada de esa frase. Prueba con papel, orientación, tipo de mapa, cuadrícula, escala o título.")
        else plan.entendido.joinToString("\n") { "• $it" }
    }

    /** Diseño inteligente: convierte una frase en ajustes del compositor. */
    fun disenoInteligente(padre: Component, estudio: Estudio, informar: (String) -> Unit) {
        val area = JTextArea(4, 50).apply { lineWrap = true; wrapStyleWord = true; font = Tema.fuente(13.0f) }
        val entendido = JTextArea(8, 50).apply { isEditable = false; lineWrap = true; font = Tema.fuente(12.0f); background = Tema.FONDO }
        fun interpretar() = disenoInteligenteInterpretar(area, estudio, entendido)
        // Every edit to the phrase re-runs the interpretation, so the summary stays live.
        area.document.addDocumentListener(alEscribir { interpretar() })

        val ejemplos = listOf(
            "Crear un mapa forestal profesional para este inventario.",
            "Crear un mapa A3 horizontal con cuadrícula UTM cada 500 metros.",
            "Plan de manejo en oficio vertical con mapa de ubicación y rosa náutica, titulado \"Finca Las Marías\".",
            "Mapa de campo en carta, etiquetas por especie, escala 1:5000.",
            "Colorear por especie y exportar como GeoPDF a 300 dpi."
        )
        val botonesEjemplo = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false
            ejemplos.forEach { ej ->
                add(Boton(ej).apply {
                    font = Tema.fuente(11.5f); horizontalAlignment = javax.swing.SwingConstants.LEFT; alignmentX = Component.LEFT_ALIGNMENT
                    // Clicking an example replaces the phrase with its translation. That change
                    // fires the document listener and refreshes the summary.
                    addActionListener { area.text = Idiomas.t(ej) }
                }); add(Box.createVerticalStrut(3))
            }
        }
        val cuerpo = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Tema.PANEL; border = Tema.margen(12, 16, 12, 16) }
        // BoxLayout on the Y axis lines children up only when they share an alignmentX, so each
        // one is set to the left edge before an 8-pixel gap is added.
        fun agregar(c: JComponent) { c.alignmentX = Component.LEFT_ALIGNMENT; cuerpo.add(c); cuerpo.add(Box.createVerticalStrut(8)) }
        agregar(Etiqueta("Dime qué mapa quieres:").apply { font = Tema.fuente(12.5f, true) })
        agregar(JScrollPane(area))
        agregar(Etiqueta("Ejemplos:"))
        agregar(botonesEjemplo)
        agregar(Etiqueta("Lo que entendí:").apply { font = Tema.fuente(12.5f, true) })
        agregar(JScrollPane(entendido))
        // Fills the summary once for the empty phrase, so the hint is visible when the dialog
        // opens.
        interpretar()

        val ok = VentanaHerramienta.abrir(
            padre,
            Idiomas.t("Diseño inteligente"),
            Idiomas.t("Escribe el mapa que necesitas y CartoStudio lo convierte en ajustes del compositor. Solo cambia cómo se ve el mapa: los datos de las capas no se tocan, y todo se puede deshacer."),
            cuerpo,
            760,
            640,
            "Aplicar"
        )
        if (!ok) return

        // The final text is interpreted again rather than reusing the summary. The call is the
        // same one the preview uses, so it gives the same plan.
        val plan = DisenoInteligente.interpretar(area.text, DisenoInteligente.camposDe(estudio.composicion.capas.map { it.capaId }))
        // A phrase that yields nothing leaves the composition untouched.
        if (plan.vacio) return
        // When the map has no layers, every library layer is passed to aplicar.
        val capas = estudio.composicion.capas.map { it.capaId }.ifEmpty { Biblioteca.capas().map { it.id } }
        if (capas.isEmpty()) { informar(Idiomas.t("No hay capas en la biblioteca todavía.")); return }
        estudio.cambiar(DisenoInteligente.aplicar(plan, estudio.composicion, capas))
        informar(Idiomas.t("Diseño aplicado:") + " " + plan.entendido.joinToString("; "))
    }

    /**
     * In file mode, the chooser suggests the cleaned name plus the format's extension. In folder
     * mode, it accepts only directories.
     */
    private fun elegirDestino(padre: Component, sugerido: String, formato: FormatoDeExportacion, carpeta: Boolean = false): File? {
        val fc = JFileChooser().apply {
            dialogTitle = Idiomas.t(if (carpeta) "Carpeta donde guardar los mapas" else "Guardar mapa como")
            if (carpeta) fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            else selectedFile = File("${Exportador.limpio(sugerido)}.${formato.extension}")
        }
        if (fc.showSaveDialog(padre) != JFileChooser.APPROVE_OPTION) return null
        var f = fc.selectedFile ?: return null
        // A missing extension is appended, and the check ignores case. With extension png, "plano"
        // becomes "plano.png" while "plano.PNG" is left as is.
        if (!carpeta && !f.name.lowercase().endsWith(".${formato.extension}")) {
            f = File(f.parentFile, "${f.name}.${formato.extension}")
        }
        // Only files are checked for overwrite. A folder that already exists is returned without
        // asking.
        if (!carpeta && f.exists()) {
            val responder = JOptionPane.showConfirmDialog(padre, Idiomas.conValores("«%s» ya existe. ¿Reemplazarlo?", f.name), Idiomas.t("Exportar"), JOptionPane.OK_CANCEL_OPTION)
            if (responder != JOptionPane.OK_OPTION) return null
        }
        return f
    }

    fun exportar(padre: Component, estudio: Estudio, informar: (String) -> Unit) {
        val c = estudio.composicion
        // Export needs a main map frame. Without one the user is told how to add it.
        if (c.marcoPrincipal == null) {
            JOptionPane.showMessageDialog(padre, Idiomas.t("La hoja no tiene mapa. Usa Mapa rápido o añade un marco de mapa."), Idiomas.t("Exportar mapa"), JOptionPane.INFORMATION_MESSAGE)
            return
        }
        val grupo = ButtonGroup()
        // Every FormatoDeExportacion entry must have a key here, because the layout reads it with
        // getValue.
        val descripciones = mapOf(
            FormatoDeExportacion.PDF to "Vectorial, para imprimir. Cada capa del mapa es una capa del PDF que se puede apagar.",
            FormatoDeExportacion.PDF_GEORREFERENCIADO to "PDF con coordenadas (ISO 32000): lo leen QGIS, ArcGIS Pro y Avenza Maps para ubicarte en campo.",
            FormatoDeExportacion.GEOPDF to "Georreferenciado con las dos normas, ISO 32000 y OGC: la opción más compatible.",
            FormatoDeExportacion.PNG to "Imagen sin pérdida, con archivo de mundo (.pgw) y .prj para abrirla en un SIG.",
            FormatoDeExportacion.JPG to "Imagen liviana para correo o WhatsApp, con su .jgw y .prj.",
            FormatoDeExportacion.TIFF to "Imagen para imprenta, comprimida sin pérdida, con .tfw y .prj.",
            FormatoDeExportacion.GEOTIFF to "Imagen georreferenciada por dentro: se coloca sola en cualquier SIG.",
            FormatoDeExportacion.SVG to "Vectorial para seguir editando en Inkscape o Illustrator, con una capa por capa del mapa."
        )
        // One radio per format, in the order of entries, so index i maps back to the same format
        // later. The composition's current format starts selected, and the ButtonGroup lets only
        // one be selected.
        val opciones = FormatoDeExportacion.entries.map { f ->
            Opcion(f.nombre, f == c.exportacion.formato).also { grupo.add(it); it.isOpaque = false }
        }
        // The resolution combo is editable, so any text may come back. It is parsed and bounded
        // after acceptance.
        val dpi = JComboBox(arrayOf("96", "150", "300", "600")).apply {
            isEditable = true; selectedItem = c.exportacion.dpi.toString()
        }
        val capasPdf = Casilla("Una capa del PDF por capa del mapa", c.exportacion.capasEnPdf).apply { isOpaque = false }
        val mundo = Casilla("Archivo de mundo y .prj junto a las imágenes", c.exportacion.archivoDeMundo).apply { isOpaque = false }

        val cuerpo = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Tema.PANEL; border = Tema.margen(12, 16, 12, 16) }
        FormatoDeExportacion.entries.forEachIndexed { i, f ->
            cuerpo.add(JPanel(BorderLayout()).apply {
                isOpaque = false
                add(opciones[i], BorderLayout.NORTH)
                add(Parrafo(Idiomas.t(descripciones.getValue(f))).apply { foreground = Tema.TINTA_SUAVE; border = Tema.margen(0, 26, 6, 0) }, BorderLayout.CENTER)
                alignmentX = Component.LEFT_ALIGNMENT
            })
        }
        cuerpo.add(Box.createVerticalStrut(6))
        cuerpo.add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply { isOpaque = false; add(Etiqueta("Resolución de las imágenes (ppp):")); add(dpi); alignmentX = Component.LEFT_ALIGNMENT })
        capasPdf.alignmentX = Component.LEFT_ALIGNMENT
        mundo.alignmentX = Component.LEFT_ALIGNMENT
        cuerpo.add(capasPdf); cuerpo.add(mundo)
        // Warnings from Exportador.avisosDeSistemas about the composition's coordinate systems are
        // shown in the warning colour below the options.
        Exportador.avisosDeSistemas(c).forEach { a ->
            cuerpo.add(Parrafo(a).apply { foreground = Tema.AVISO; alignmentX = Component.LEFT_ALIGNMENT })
        }

        val ok = VentanaHerramienta.abrir(
            padre, Idiomas.t("Exportar mapa"), Idiomas.t("Elige el formato. El mapa sale exactamente como se ve en la hoja."),
            JScrollPane(cuerpo).apply { border = null },
            680, 640, "Exportar"
        )
        if (!ok) return

        // If no radio is selected, indexOfFirst gives -1, which is raised to 0, so the first
        // format is used.
        val formato = FormatoDeExportacion.entries[opciones.indexOfFirst { it.isSelected }.coerceAtLeast(0)]
        // Resolution text is trimmed, parsed and kept between 50 and 1200. " 450 " gives 450,
        // "2000" gives 1200, "20" gives 50 and "abc" gives 300.
        val resolucion = dpi.selectedItem?.toString()?.trim()?.toIntOrNull()?.coerceIn(50, 1200) ?: 300
        val ajustada = c.copy(
            exportacion = c.exportacion.copy(
                formato = formato, dpi = resolucion,
                capasEnPdf = capasPdf.isSelected, archivoDeMundo = mundo.isSelected
            )
        )
        // The chosen settings are stored in the composition before the destination is picked, so
        // they stay even if the file chooser is cancelled.
        estudio.cambiar(ajustada, "exportacion")

        // Sugerencia de nombre: el título del mapa o el nombre de la hoja
        val sugerido = estudio.resolver(ajustada.variables["titulo"]?.takeIf { it.isNotBlank() } ?: ajustada.nombre)
        // Cancelling the chooser or declining to overwrite ends the export. The settings above are
        // kept.
        val destino = elegirDestino(padre, sugerido, formato) ?: return

        // The export runs on a worker thread. Each avance message replaces the label in the
        // progress box, and the result goes to resultado on the event thread.
        enSegundoPlano(
            padre,
            Idiomas.t("Exportando el mapa"),
            trabajo = { avance -> Exportador.exportar(ajustada, destino, formato, resolucion, avance) },
            alTerminar = { resultado(padre, it, informar) }
        )
    }

    internal fun resultado(padre: Component, r: Exportador.Resultado, informar: (String) -> Unit) {
        // The folder offered for opening is the parent of the first file. It is null when nothing
        // was written.
        val carpeta = r.archivos.firstOrNull()?.parentFile
        // At most 12 file names are listed. With 15 files, the first 12 are shown, followed by "y
        // 3 más", and any warnings come after a blank line.
        val texto = Idiomas.t("Listo:") + "\n" +
            r.archivos.take(12).joinToString("\n") { "  ${it.name}" } +
            (if (r.archivos.size > 12) "\n  " + Idiomas.conValores("y %s más", r.archivos.size - 12) else "") +
            (if (r.avisos.isNotEmpty()) "\n\n" + r.avisos.joinToString("\n") else "")
        // The status line names only the first file, or nothing when the list is empty.
        informar(Idiomas.conValores("Exportado: %s", r.archivos.firstOrNull()?.name ?: ""))
        val opciones = arrayOf(Idiomas.t("Abrir la carpeta"), Idiomas.t("Cerrar"))
        val opcion = JOptionPane.showOptionDialog(padre, texto, Idiomas.t("Exportar mapa"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, opciones, opciones[1])
        // Option 0 is "Abrir la carpeta". A failure to open the folder is swallowed by
        // runCatching.
        if (opcion == 0 && carpeta != null) runCatching { Desktop.getDesktop().open(carpeta) }
    }

    /** Ejecuta [trabajo] en una SwingWorker y muestra el avance en un cuadro simple, no modal. */
    fun <T> enSegundoPlano(padre: Component, titulo: String, trabajo: ((String) -> Unit) -> T, alTerminar: (T) -> Unit) {
        // The box is attached to padre's window, or has no owner when padre is not inside a
        // window.
        val ventana = SwingUtilities.getWindowAncestor(padre)
        val dialogo = JDialog(ventana, titulo, Dialog.ModalityType.MODELESS)
        val barra = JProgressBar().apply { isIndeterminate = true }
        val rotulo = Etiqueta(titulo)
        dialogo.contentPane.add(JPanel(BorderLayout(0, 8)).apply { border = Tema.margen(16, 18, 16, 18); background = Tema.PANEL; add(rotulo, BorderLayout.NORTH); add(barra, BorderLayout.CENTER) })
        dialogo.setSize(420, 120); dialogo.setLocationRelativeTo(padre)
        // The box is shown before the worker starts, and no button closes it.
        dialogo.isVisible = true
        object : SwingWorker<T, String>() {
            /**
             * trabajo runs on the worker thread. The callback it receives publishes each message
             * for the event thread.
             */
            override fun doInBackground(): T = trabajo { m -> publish(m) }
            /**
             * process runs on the event thread with the messages collected since the last call.
             * Only the newest one is shown.
             */
            override fun process(chunks: MutableList<String>) {
                chunks.lastOrNull()?.let { rotulo.text = Idiomas.t(it) }
            }
            /**
             * done runs on the event thread. The box is disposed first. get() rethrows a failure
             * of trabajo wrapped in an ExecutionException, so the cause's message is shown. An
             * exception thrown by alTerminar itself is shown the same way.
             */
            override fun done() {
                dialogo.dispose()
                runCatching { alTerminar(get()) }.onFailure {
                    JOptionPane.showMessageDialog(padre, (it.cause ?: it).message ?: it.toString(), titulo, JOptionPane.ERROR_MESSAGE)
                }
            }
        }.execute()
    }

    /** Generador de mapas por elementos (atlas): un mapa por cada rodal, parcela, predio… */
    fun atlas(padre: Component, estudio: Estudio, informar: (String) -> Unit) {
        val c = estudio.composicion
        // Only vector layers that are on the map, found in the library and holding elements can
        // serve as the index layer.
        val candidatas = c.capas.mapNotNull { Biblioteca.capa(it.capaId) }.filter { it.raster == null && it.elementos.isNotEmpty() }
        if (c.marcoPrincipal == null || candidatas.isEmpty()) {
            JOptionPane.showMessageDialog(padre, Idiomas.t("El atlas necesita un mapa con al menos una capa."), Idiomas.t("Generador de atlas"), JOptionPane.INFORMATION_MESSAGE)
            return
        }
        val previo = c.atlas
        // The previous index layer is preselected if it is still a candidate, otherwise the first
        // polygon layer. Without either, the combo's default first entry stays.
        val capa = JComboBox(candidatas.toTypedArray()).apply {
            renderer = object : DefaultListCellRenderer() {
                override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component =
                    super.getListCellRendererComponent(list, (value as? CapaCarto)?.nombre ?: value, index, isSelected, cellHasFocus)
            }
            (candidatas.firstOrNull { it.id == previo?.capaIndice } ?: candidatas.firstOrNull { it.tipo.clase == Geometria.Clase.POLIGONO })
                ?.let { selectedItem = it }
        }
        val campoNombre = JComboBox<String>(); val campoOrden = JComboBox<String>()
        // The leading empty string stands for no field. After refilling, each combo selects its
        // first item. The previous field names are then selected, which has no effect on these
        // non-editable combos when the new layer lacks that field.
        fun rellenarCampos() {
            val ca = capa.selectedItem as? CapaCarto ?: return
            val campos = listOf("") + CapaCarto.camposDeLaCapa(ca.elementos)
            campoNombre.removeAllItems(); campoOrden.removeAllItems(); campos.forEach { campoNombre.addItem(it); campoOrden.addItem(it) }
            previo?.let { campoNombre.selectedItem = it.campoNombre; campoOrden.selectedItem = it.campoOrden }
        }
        rellenarCampos()
        capa.addActionListener { rellenarCampos() }

        // The margin is stored as a fraction and shown as a percentage, so 0.12 appears as 12.
        val margen = JTextField(Ficha.formato((previo?.margen ?: 0.12) * 100, 0))
        // Only a positive saved scale is shown. A blank field means each element is framed on its
        // own.
        val escalaFija = JTextField((previo?.escalaFija?.takeIf { it > 0 }?.let { Escalas.texto(it) }).orEmpty())
        val resaltar = Casilla("Resaltar el elemento de cada página", previo?.resaltar ?: true).apply { isOpaque = false }
        val salida = JComboBox(SalidaDeAtlas.entries.toTypedArray()).apply {
            renderer = nombres { if (it == SalidaDeAtlas.UN_PDF) "Un PDF con todas las páginas" else "Un archivo por elemento" }
            previo?.let { selectedItem = it.salida }
        }
        // The format always starts on GEOPDF. It is not read from the saved atlas settings.
        val formato = JComboBox(FormatoDeExportacion.entries.toTypedArray()).apply {
            renderer = nombres { (it as FormatoDeExportacion).nombre }; selectedItem = FormatoDeExportacion.GEOPDF
        }
        val patron = JTextField(previo?.patron ?: "{{capa}}_{{n}}")
        val dpi = JComboBox(arrayOf("150", "300", "600")).apply { isEditable = true; selectedItem = "300" }

        val cuerpo = JPanel(GridBagLayout()).apply { background = Tema.PANEL; border = Tema.margen(14, 16, 14, 16) }
        val gc = GridBagConstraints().apply { insets = Insets(4, 4, 4, 8); anchor = GridBagConstraints.WEST; fill = GridBagConstraints.HORIZONTAL }
        var fila = 0
        // Puts a label in column 0 and the component in column 1 of the current row, then moves to
        // the next row. weightx lets only the component column stretch. gc is shared, so later
        // changes such as gridwidth carry over to every add after them.
        fun campo(r: String, comp: JComponent) { gc.gridx = 0; gc.gridy = fila; gc.weightx = 0.0; cuerpo.add(Etiqueta(r), gc); gc.gridx = 1; gc.weightx = 1.0; cuerpo.add(comp, gc); fila++ }
        campo("Capa índice", capa); campo("Campo que nombra cada página", campoNombre); campo("Ordenar por", campoOrden)
        campo("Margen alrededor (%)", margen); campo("Escala fija (vacío = encuadrar cada uno)", escalaFija)
        campo("Salida", salida); campo("Formato", formato); campo("Resolución de imágenes (ppp)", dpi); campo("Nombre de los archivos", patron)
        // The checkbox takes column 1 of its own row and has no label.
        gc.gridx = 1; gc.gridy = fila++; cuerpo.add(resaltar, gc)
        // The help paragraph spans both columns on the last row.
        gc.gridx = 0; gc.gridy = fila; gc.gridwidth = 2
        cuerpo.add(Parrafo(Idiomas.t("En el nombre: {{capa}} es el nombre de la capa, {{n}} el número con ceros (001, 002, etc.) y {{nombre}} el del elemento. En los textos del mapa, {{elemento}}, {{página}}, {{total_paginas}} y {{área}} cambian en cada hoja.")).apply { foreground = Tema.TINTA_SUAVE }, gc)

        val ok = VentanaHerramienta.abrir(
            padre, Idiomas.t("Generador de atlas"),
            Idiomas.t("Crea un mapa por cada elemento de una capa -rodal, parcela, predio, unidad de manejo- con la misma composición y zoom a cada uno."),
            cuerpo, 720, 560, "Generar atlas"
        )
        if (!ok) return

        val ca = capa.selectedItem as CapaCarto
        // The margin accepts a comma as decimal sign and is kept between 0 and 200 percent. "15"
        // gives 0.15, "7,5" gives 0.075, "300" gives 2.0 and blank text gives 0.12. Unreadable
        // scale text gives 0.0, and a blank pattern falls back to the default.
        val ajustes = AjustesDeAtlas(
            capaIndice = ca.id,
            campoNombre = campoNombre.selectedItem?.toString().orEmpty(),
            campoOrden = campoOrden.selectedItem?.toString().orEmpty(),
            margen = (margen.text.trim().replace(',', '.').toDoubleOrNull() ?: 12.0).coerceIn(0.0, 200.0) / 100,
            escalaFija = Escalas.leer(escalaFija.text) ?: 0.0,
            resaltar = resaltar.isSelected,
            salida = salida.selectedItem as SalidaDeAtlas,
            patron = patron.text.ifBlank { "{{capa}}_{{n}}" }
        )
        // The atlas settings are saved into the composition before a destination is asked for, so
        // cancelling still keeps them.
        estudio.cambiar(estudio.composicion.copy(atlas = ajustes))

        val formatoSeleccionado = formato.selectedItem as FormatoDeExportacion
        // A single PDF needs a file with a PDF format: the chosen format if it is a PDF, otherwise
        // plain PDF. One file per element needs a folder.
        val destino = if (ajustes.salida == SalidaDeAtlas.UN_PDF) elegirDestino(padre, ca.nombre, if (formatoSeleccionado.esPdf) formatoSeleccionado else FormatoDeExportacion.PDF)
        else elegirDestino(padre, ca.nombre, formatoSeleccionado, carpeta = true)
        destino ?: return
        // Non-numeric resolution text falls back to 300.
        val resolucion = dpi.selectedItem?.toString()?.toIntOrNull() ?: 300
        // The composition is read after the cambiar above and kept in a local, so the worker uses
        // this value and never reads estudio from its own thread.
        val baseComposicion = estudio.composicion
        enSegundoPlano(padre, Idiomas.t("Generando el atlas"),
            trabajo = { avance -> Exportador.exportarAtlas(baseComposicion, ajustes, destino, formatoSeleccionado, resolucion, avance) },
            alTerminar = { r -> resultado(padre, r, informar) }
        )
    }
}
