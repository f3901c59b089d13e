package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.proyecto.DisenoClases
import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.DialogoEspecies
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Opcion
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.VentanaHerramienta
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.ParcelaPre

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.table.DefaultTableModel

/**
 * Conteo por clases diamétricas.
 *
 * Se elige la [especie] y se abre la botonera de clases en su propia ventana:
 * un botón por clase con el ANCHO DE CLASE elegido, generados a partir del
 * rango "de / a". Cada clic en un botón suma un árbol a esa clase; con el
 * botón derecho se quita uno. En el botón se ve el nombre de la clase y el
 * contador.
 *
 * ANCHO DE CLASE: se puede elegir cualquier amplitud. La parcela guarda
 * SIEMPRE clases de 2 cm: al contarlo, cada árbol va a la clase de
 * 2 cm que contiene el CENTRO de su clase de campo. Con el ancho por defecto
 * (2 cm) los botones y las clases guardadas coinciden y la conversión es
 * identidad.
 *
 * También recoge dos datos de regeneración natural: renuevos con altura
 * > 1,3 m y árboles con DAP < 10 cm.
 */
class ConteoPorClases(private val alCambiar: () -> Unit) : JPanel(BorderLayout()) {

    private val especie = JTextField()
    private val botonEspecie = Boton("Catalogo de especies")
    private val ancho = JTextField("2", 3)
    private val desde = JTextField("10", 3)
    private val hasta = JTextField("60", 3)
    private val botonera = JPanel()
    private val modeloResumen = object : DefaultTableModel(
        arrayOf("Especie", "Clase (cm)", "Arboles"), 0
    ) { override fun isCellEditable(row: Int, column: Int) = false }
    private val tablaResumen = JTable(modeloResumen)
    private val totalEtiqueta = Etiqueta(" ")
    private val avisoAncho = Etiqueta(" ")
    private val regenAltura = JTextField("0", 4)
    private val regenDiametro = JTextField("0", 4)

    /**
     * Key: species code and the plot's 2 cm class that holds the centre of the counted field class
     * ([claseDeDosCm]), so a later change of width or a loaded plot never converts a count twice.
     * Counts for classes without a button are still shown in the table and saved.
     */
    private val conteo = LinkedHashMap<Pair<String, Double>, Int>()
    /**
     * One entry per tree added in this session, oldest first. It is cleared on load, so loaded
     * trees are not in it.
     */
    private val historial = ArrayList<Pair<String, Double>>()
    private val botonesPorClase = LinkedHashMap<Double, JButton>()
    /**
     * True while cargar() fills the fields, so those edits do not trigger alCambiar.
     */
    private var cargando = false

    /** Diseño con que se nombran las clases. */
    private var diseno = DisenoClases.PREDETERMINADO

    /** Clase marcada como activa (la última tocada); los botones -/deshacer actúan sobre ella. */
    private var claseActiva: Double? = null
    /** Botones que se rearman a los 350 ms del último cambio del rango. */
    private val retardoBotonera: Timer = Timer(350) { generarBotonera() }.apply { isRepeats = false }

    private val resumenClases = Etiqueta(" ")
    private val etiquetaActiva = Etiqueta(" ")
    private val botonRestar = Boton("- Quitar un árbol")
    private val botonDeshacer = Boton("Deshacer el ultimo")

    init {
        background = Tema.PANEL
        val alEscribir = object : DocumentListener {
            // Each keystroke in width or range restarts the timer. The buttons are rebuilt once,
            // 350 ms after typing stops.
            override fun insertUpdate(e: DocumentEvent) = retardoBotonera.restart()
            override fun removeUpdate(e: DocumentEvent) = retardoBotonera.restart()
            override fun changedUpdate(e: DocumentEvent) = retardoBotonera.restart()
        }
        listOf(ancho, desde, hasta).forEach { it.document.addDocumentListener(alEscribir) }
        // Registered once here: the bar that shows these buttons is rebuilt each time the class
        // window opens.
        botonRestar.addActionListener { claseActiva?.let { restar(it) } }
        botonDeshacer.addActionListener { deshacer() }

        add(cabecera(), BorderLayout.NORTH)
        add(centro(), BorderLayout.CENTER)
        add(regeneracion(), BorderLayout.SOUTH)

        // First build with the default width and range, before any window is opened.
        generarBotonera()
    }

    /** Cabecera: especie, resumen de las clases con el botón que abre la
     *  botonera y el aviso del ancho. */
    private fun cabecera(): JPanel {
        val panel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.PANEL
            border = Tema.margen(10, 12, 8, 12)
        }

        // Especie: código escrito o elegido en el catálogo completo.
        val filaEspecie = JPanel(BorderLayout(6, 0)).apply {
            background = Tema.PANEL
            alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, 34)
        }
        val etiquetaEspecie = Etiqueta("ESPECIE QUE SE ESTA CONTANDO").apply {
            font = Tema.fuente(9.5f, negrita = true); foreground = Tema.TINTA_SUAVE
        }
        especie.toolTipText = Idiomas.t("Escribe el código o pulsa Catálogo para buscarla en el catálogo completo")
        botonEspecie.toolTipText = Idiomas.t(
            "Abre el catalogo completo: se busca por nombre cientifico, comun, genero o familia")
        // A null result means nothing was chosen, and the field keeps its text.
        botonEspecie.addActionListener {
            val r = DialogoEspecies.elegir(this, especie.text.trim())
            if (r != null) { especie.text = r.code; actualizarPistaEspecie(); refrescar() }
        }
        especie.addActionListener { actualizarPistaEspecie(); refrescar() }
        filaEspecie.add(especie, BorderLayout.CENTER)
        filaEspecie.add(botonEspecie, BorderLayout.EAST)

        etiquetaEspecie.alignmentX = Component.LEFT_ALIGNMENT
        panel.add(etiquetaEspecie)
        panel.add(Box.createVerticalStrut(3))
        panel.add(filaEspecie)

        // Las clases se cuentan en su propia ventana ("Clases diametricas").
        panel.add(Box.createVerticalStrut(10))
        val filaClases = JPanel(BorderLayout(10, 0)).apply {
            background = Tema.PANEL; alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, 42)
        }
        resumenClases.font = Tema.fuente(12.5f)
        resumenClases.foreground = Tema.TINTA
        val abrir = Boton("Contar por clases")
        abrir.font = Tema.fuente(13f, negrita = true)
        abrir.background = Tema.CORTEZA; abrir.foreground = Tema.CORTEZA_TEXTO
        abrir.toolTipText = Idiomas.t(
            "Abre la botonera de clases en su propia ventana, con todas a la vista")
        abrir.addActionListener { abrirVentanaDeClases() }
        filaClases.add(resumenClases, BorderLayout.CENTER); filaClases.add(abrir, BorderLayout.EAST)
        panel.add(filaClases)

        // Aviso de conversión a las clases de 2 cm que guarda la parcela.
        avisoAncho.font = Tema.fuente(11.5f, negrita = true)
        avisoAncho.foreground = Tema.TINTA_SUAVE
        avisoAncho.alignmentX = Component.LEFT_ALIGNMENT
        avisoAncho.border = Tema.margen(6, 0, 0, 0)
        panel.add(avisoAncho)
        return panel
    }

    /**
     * Abre la botonera de clases en su propia ventana, con scroll. Cada clic
     * cuenta un árbol (y lo guarda en el acto); con el botón derecho sobre
     * una clase se quita uno. Al cerrarse, la botonera se suelta de la
     * ventana.
     */
    private fun abrirVentanaDeClases() {
        // doClick runs the catalogue action straight away. If the field is still blank afterwards,
        // the window is not opened.
        if (especie.text.isBlank()) {
            JOptionPane.showMessageDialog(this,
                Idiomas.t("Elige primero la especie que vas a contar."),
                Idiomas.t("Falta la especie"), JOptionPane.WARNING_MESSAGE)
            botonEspecie.doClick()
            if (especie.text.isBlank()) return
        }

        // La botonera va en un scroll para que ningún ancho/rango deje
        // clases ocultas.
        val cuerpo = JPanel(BorderLayout()).apply { background = Tema.PANEL }
        cuerpo.add(controlesDeClases(), BorderLayout.NORTH)
        val desplaza = JScrollPane(botonera).apply {
            border = null; verticalScrollBar.unitIncrement = 24
        }
        cuerpo.add(desplaza, BorderLayout.CENTER)
        cuerpo.add(barraClaseActiva(), BorderLayout.SOUTH)
        // Rebuilt here so the buttons match the current design, width and range when the window
        // opens.
        generarBotonera()

        val nombre = CommercialSpeciesCatalog.detailOf(especie.text.trim())?.scientificName ?: especie.text.trim()
        VentanaHerramienta.abrir(this, "Clases diametricas  ·  $nombre",
            "Cada golpe suma un arbol a esa clase y se guarda en el acto. " +
            "Con el boton derecho sobre una casilla se quita uno.",
            cuerpo, 1040, 780, null, "Terminar de contar")
        // Tras cerrar la ventana se suelta la botonera y se repinta el resumen.
        cuerpo.remove(desplaza); desplaza.viewport.remove(botonera); refrescar()
    }

    /** El bloque de controles de la ventana: diseño + ancho y rango. */
    private fun controlesDeClases(): JPanel {
        val panel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorInferior(),
                Tema.margen(10, 14, 10, 14))
        }

        // Diseño de las clases: una opción por diseño disponible.
        val filaDiseno = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
            background = Tema.PANEL; alignmentX = Component.LEFT_ALIGNMENT
        }
        filaDiseno.add(Etiqueta("Diseno de las clases").apply {
            font = Tema.fuente(12.5f, negrita = true); foreground = Tema.TINTA
        })
        val grupo = ButtonGroup()
        for (d in DisenoClases.entries) {
            val opcion = Opcion("${d.etiqueta}   ${d.ejemplo()}", d == diseno).apply {
                font = Tema.fuente(12.5f); background = Tema.PANEL
                toolTipText = Idiomas.t(d.explicacion)
                addActionListener {
                    diseno = d
                    // El diseño es del inventario actual: se guarda con él.
                    Inventarios.actual?.let { it.disenoClases = d; Inventarios.guardar() }
                    generarBotonera()
                }
            }
            grupo.add(opcion); filaDiseno.add(opcion)
        }
        panel.add(filaDiseno); panel.add(Box.createVerticalStrut(8))

        // Ancho y rango de las clases.
        val filaRango = JPanel(FlowLayout(FlowLayout.LEFT, 5, 0)).apply {
            background = Tema.PANEL; alignmentX = Component.LEFT_ALIGNMENT
        }
        ancho.toolTipText = Idiomas.t(
            "Amplitud de cada clase en cm. La parcela guarda clases de 2 cm.")
        desde.toolTipText = Idiomas.t("DAP más pequeño que se cuenta.")
        hasta.toolTipText = Idiomas.t("DAP mas grande que se espera encontrar.")
        filaRango.add(Etiqueta("Ancho")); filaRango.add(ancho); filaRango.add(Etiqueta("cm"))
        filaRango.add(Box.createHorizontalStrut(10))
        filaRango.add(Etiqueta("de")); filaRango.add(desde); filaRango.add(Etiqueta("a"))
        filaRango.add(hasta); filaRango.add(Etiqueta("cm"))
        panel.add(filaRango)
        return panel
    }

    /** Fija el diseño desde fuera. */
    fun usarDiseno(d: DisenoClases) { diseno = d; generarBotonera() }

    private fun actualizarPistaEspecie() {
        val d = CommercialSpeciesCatalog.detailOf(especie.text.trim())
        especie.toolTipText = if (d != null) "${d.scientificName} - ${d.family}"
            else "Especie fuera del catalogo. Pulsa Catalogo para buscarla."
        especie.foreground = Tema.TINTA
    }

    /** Prepara la cuadrícula de botones y monta el resumen de la cuenta. */
    private fun centro(): JPanel {
        val panel = JPanel(BorderLayout()).apply { background = Tema.PANEL }
        // Zero rows lets the grid grow downwards with 5 buttons per row.
        botonera.layout = GridLayout(0, 5, 6, 6)
        botonera.background = Tema.PANEL
        botonera.border = Tema.margen(10, 14, 12, 14)
        Tema.tabla(tablaResumen); tablaResumen.autoCreateRowSorter = false
        val desplazaTabla = JScrollPane(tablaResumen).apply { border = Tema.separadorSuperior() }
        totalEtiqueta.font = Tema.fuente(13f, negrita = true); totalEtiqueta.foreground = Tema.TINTA
        totalEtiqueta.border = Tema.margen(6, 12, 6, 12)
        panel.add(desplazaTabla, BorderLayout.CENTER); panel.add(totalEtiqueta, BorderLayout.SOUTH)
        return panel
    }

    /** Barra del pie: clase activa + quitar uno de ella + deshacer el último. */
    private fun barraClaseActiva(): JPanel {
        val barra = JPanel(BorderLayout(10, 0)).apply {
            background = Tema.REALCE
            border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(8, 12, 8, 12))
        }
        etiquetaActiva.font = Tema.fuente(13f, negrita = true); etiquetaActiva.foreground = Tema.TINTA
        botonRestar.toolTipText = Idiomas.t(
            "Quita un árbol de la clase marcada. También con el botón derecho sobre su casilla.")
        botonRestar.font = Tema.fuente(13f, negrita = true)
        botonDeshacer.toolTipText = Idiomas.t("Quita el último árbol contado, sea de la clase que sea")
        val botones = JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
            background = Tema.REALCE; add(botonRestar); add(botonDeshacer)
        }
        barra.add(etiquetaActiva, BorderLayout.CENTER); barra.add(botones, BorderLayout.EAST)
        return barra
    }

    // ── Generación de la botonera según el ancho y el rango ─────────────────

    private fun generarBotonera() {
        // An unreadable, zero or negative width falls back to 2. A width of 0 or less would never
        // end the loop below.
        val a = ancho.text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 } ?: 2.0
        val d = desde.text.trim().replace(',', '.').toDoubleOrNull() ?: 10.0
        val h = hasta.text.trim().replace(',', '.').toDoubleOrNull() ?: 60.0
        // The current buttons stay as they were until the range is valid again.
        if (h <= d) { avisoAncho.text = "El limite superior tiene que ser mayor que el inferior."; return }

        // Con un ancho distinto de 2 cm la conversión a las clases guardadas
        // no es identidad (cada árbol va a la clase de 2 cm que contiene el
        // centro de su clase de campo).
        avisoAncho.text = if (a == 2.0) " " else
            "<html>La parcela guarda clases de 2 cm: cada arbol ira a la que<br>contiene el centro de su intervalo.</html>"

        botonera.removeAll(); botonesPorClase.clear()
        var clase = d
        // Buttons start at "de" and step by the width while the lower limit is below "a". 10 to 60
        // in steps of 5 gives 10 buttons (10…55). With a width of 3 the last one starts at 58 and
        // runs past 60.
        while (clase < h) {
            // Copy of the loop variable. Capturing the var `clase` itself would leave every button
            // seeing the value it has after the loop ends.
            val limite = clase
            val boton = Boton().apply {
                // Clic = sumar / clic derecho = quitar.
                toolTipText = Idiomas.t("Clic para sumar un árbol a la clase ") + diseno.nombre(limite, a) + " cm; clic derecho para quitarlo"
                font = Tema.fuente(13f, negrita = true)
                addMouseListener(object : java.awt.event.MouseAdapter() {
                    override fun mousePressed(e: java.awt.event.MouseEvent) {
                        // A JButton only fires its action on the left button, so a right press
                        // removes a tree without also adding one.
                        if (javax.swing.SwingUtilities.isRightMouseButton(e)) restar(limite)
                    }
                })
                addActionListener { sumar(limite) }
            }
            // The button key is the field limit; its count is read under claseDeDosCm of it, and
            // the active class compares it exactly, so limits must keep identical values.
            botonesPorClase[limite] = boton; botonera.add(boton)
            clase += a
        }
        botonera.revalidate(); botonera.repaint(); refrescar()
    }

    // ── Regeneración natural (dos datos; bloque compacto) ───────────────────

    private fun regeneracion(): JPanel {
        val panel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Tema.REALCE
            border = BorderFactory.createCompoundBorder(Tema.separadorSuperior(), Tema.margen(8, 12, 10, 12))
        }
        val titulo = Etiqueta("REGENERACI\u00d3N NATURAL").apply {
            font = Tema.fuente(9.5f, negrita = true); foreground = Tema.TINTA_SUAVE
            alignmentX = Component.LEFT_ALIGNMENT
        }
        panel.add(titulo)
        val explica = Etiqueta("Se cuenta aparte: todav\u00eda no entra en ninguna clase diam\u00e9trica.").apply {
            font = Tema.fuente(11f); foreground = Tema.TINTA_SUAVE
            alignmentX = Component.LEFT_ALIGNMENT
            border = Tema.margen(2, 0, 6, 0)
        }
        panel.add(explica)
        panel.add(contador("Altura > 1,3 m", regenAltura,
            "Renuevos que ya pasan de 1,3 m de alto."))
        panel.add(Box.createVerticalStrut(4))
        panel.add(contador("Diametro < 10 cm", regenDiametro,
            "Arboles por debajo de la clase diametrica mas baja."))
        return panel
    }

    private fun contador(etiqueta: String, campo: JTextField, ayuda: String): JPanel {
        val fila = JPanel(FlowLayout(FlowLayout.LEFT, 5, 0)).apply {
            background = Tema.REALCE; alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, 34)
        }
        val e = Etiqueta(etiqueta).apply {
            font = Tema.fuente(12f); foreground = Tema.TINTA
            toolTipText = Idiomas.t(ayuda); preferredSize = Dimension(122, 26)
        }
        campo.toolTipText = Idiomas.t(ayuda); campo.horizontalAlignment = JTextField.RIGHT
        campo.preferredSize = Dimension(56, 26)
        campo.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = avisar(); override fun removeUpdate(e: DocumentEvent) = avisar()
            override fun changedUpdate(e: DocumentEvent) = avisar()
            private fun avisar() { if (!cargando) alCambiar() }
        })
        val menos = Boton("-"); val mas = Boton("+")
        listOf(menos, mas).forEach { it.preferredSize = Dimension(34, 26); it.font = Tema.fuente(13f, negrita = true) }
        menos.toolTipText = Idiomas.t("Quita uno"); mas.toolTipText = Idiomas.t("Suma uno")
        // Unreadable text counts as 0 and the value never drops below 0. Setting the text fires
        // the document listener, which saves.
        menos.addActionListener { campo.text = ((campo.text.trim().toIntOrNull() ?: 0) - 1).coerceAtLeast(0).toString() }
        mas.addActionListener { campo.text = ((campo.text.trim().toIntOrNull() ?: 0) + 1).coerceAtLeast(0).toString() }
        fila.add(e); fila.add(menos); fila.add(campo); fila.add(mas)
        return fila
    }

    // ── Cuenta ──────────────────────────────────────────────────────────────

    /** Suma un árbol a la clase: queda como activa y se guarda en el acto. */
    private fun sumar(claseInferior: Double) {
        val esp = especie.text.trim()
        if (esp.isBlank()) {
            JOptionPane.showMessageDialog(this,
                Idiomas.t("Elige primero la especie que estas contando."),
                Idiomas.t("Falta la especie"), JOptionPane.WARNING_MESSAGE)
            botonEspecie.doClick(); return
        }
        val clave = esp to claseDeDosCm(claseInferior, anchoActual())
        conteo[clave] = (conteo[clave] ?: 0) + 1
        historial += clave; claseActiva = claseInferior
        refrescar(); alCambiar()     // cada golpe salva en el acto
    }

    /** Quita un árbol de la clase indicada (la marca como activa). */
    private fun restar(claseInferior: Double) {
        val esp = especie.text.trim()
        if (esp.isBlank()) return
        claseActiva = claseInferior
        val clave = esp to claseDeDosCm(claseInferior, anchoActual())
        val n = conteo[clave] ?: 0
        // Nothing to remove, but the class still becomes active and is repainted.
        if (n <= 0) { refrescar(); return }
        if (n == 1) conteo.remove(clave) else conteo[clave] = n - 1
        // Removes the latest matching entry so historial stays one entry per counted tree. Loaded
        // trees have no entry, hence the check.
        val ultimo = historial.lastIndexOf(clave)
        if (ultimo >= 0) historial.removeAt(ultimo)
        refrescar(); alCambiar()
    }

    fun deshacer() {
        // Works across species, because the key includes the species. Entries are removed even
        // when the count has already gone.
        val ultimo = historial.removeLastOrNull() ?: return
        val n = conteo[ultimo] ?: return
        if (n <= 1) conteo.remove(ultimo) else conteo[ultimo] = n - 1
        claseActiva = botonesPorClase.keys.firstOrNull { claseDeDosCm(it, anchoActual()) == ultimo.second } ?: claseActiva
        refrescar(); alCambiar()
    }

    /** Borra toda la cuenta de esta parcela. */
    fun vaciar() {
        // With no counts there is nothing to confirm.
        if (conteo.isEmpty()) return
        val r = JOptionPane.showConfirmDialog(this,
            Idiomas.t("Borrar todo el conteo de esta parcela?"),
            Idiomas.t("Vaciar conteo"), JOptionPane.YES_NO_OPTION)
        if (r != JOptionPane.YES_OPTION) return
        conteo.clear(); historial.clear(); claseActiva = null; refrescar(); alCambiar()
    }

    private fun refrescar() {
        val esp = especie.text.trim(); val a = anchoActual()

        // Botonera: contador + nombre de clase en cada botón; clase activa resaltada.
        for ((limite, boton) in botonesPorClase) {
            // The buttons show only the species currently in the field.
            val n = conteo[esp to claseDeDosCm(limite, a)] ?: 0
            val cabeza = diseno.nombreEnBoton(limite, a)
            boton.text = if (n > 0) "<html><center>$cabeza<br><b>$n</b></center></html>"
                         else "<html><center>$cabeza<br>&nbsp;</center></html>"
            val activa = limite == claseActiva
            boton.background = if (activa) Tema.REALCE else Color.WHITE
            // Only the active button paints its background; the rest stay transparent.
            boton.isOpaque = activa   // solo la activa pinta su fondo
            boton.border = if (activa)
                BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Tema.CORTEZA_PLACA, 2, true), Tema.margen(4, 6, 4, 6))
            else BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Tema.LINEA, 1, true), Tema.margen(5, 7, 5, 7))
        }

        // Pie: qué clase está activa y cuántos lleva; estado de los dos quitar.
        val activa = claseActiva
        val enActiva = if (activa == null) 0 else (conteo[esp to claseDeDosCm(activa, a)] ?: 0)
        etiquetaActiva.text = if (activa == null) "Pulsa una clase para empezar a contar"
            else "Clase ${diseno.nombre(activa, a)} cm  ·  $enActiva ${if (enActiva == 1) "arbol contado" else "arboles contados"}"
        // Disabled when the active class has no trees for the current species.
        botonRestar.isEnabled = enActiva > 0
        botonRestar.text = if (activa == null) "- Quitar un árbol" else "- Quitar uno de ${diseno.nombre(activa, a)} cm"
        botonDeshacer.isEnabled = historial.isNotEmpty()
        // Se recoloca tras cambiar texto y estado de los botones.
        botonRestar.revalidate(); botonRestar.parent?.revalidate()

        // Resumen por especie y clase
        modeloResumen.rowCount = 0
        // Rows are ordered by species code and then by class, not by counting order; automatic
        // sorting is switched off in centro().
        conteo.entries.sortedWith(compareBy({ it.key.first }, { it.key.second })).forEach { (clave, n) ->
            val nombre = CommercialSpeciesCatalog.detailOf(clave.first)?.scientificName ?: clave.first
            modeloResumen.addRow(arrayOf(nombre, diseno.nombre(clave.second, 2.0), n))
        }
        val total = conteo.values.sum()
        val especies = conteo.keys.map { it.first }.distinct().size
        totalEtiqueta.text = "$total arboles contados  ·  $especies especie(s)"

        // Same fallbacks as generarBotonera, so the summary shows 10 and 60 when a field cannot be
        // read.
        val d = desde.text.trim().replace(',', '.').toDoubleOrNull() ?: 10.0
        val h = hasta.text.trim().replace(',', '.').toDoubleOrNull() ?: 60.0
        resumenClases.text = "<html>${botonesPorClase.size} clases de ${a.toNumero()} cm, de ${d.toNumero()} a ${h.toNumero()} cm" +
            "   ·   diseno <b>${diseno.etiqueta.lowercase()}</b>   (${diseno.ejemplo()})</html>"
    }

    // ── Persistencia ────────────────────────────────────────────────────────

    /** Carga el conteo y la regeneración de la parcela. */
    fun cargar(p: ParcelaPre?) {
        cargando = true
        conteo.clear(); historial.clear()
        if (p != null) {
            // Saved lines are keyed by their 2 cm class.
            for (l in Inventarios.lineasDe(p)) conteo[l.especie to l.claseDap] = l.arboles
            regenAltura.text = p.regeneracionAlturaMayor13m.toString()
            regenDiametro.text = p.regeneracionDiametroMenor10cm.toString()
            val suyas = Inventarios.especiesDe(p)
            // The species is filled in only when the plot has exactly one and the field is empty,
            // so a species already chosen is kept.
            if (suyas.size == 1 && especie.text.isBlank()) { especie.text = suyas.single(); actualizarPistaEspecie() }
        } else {
            regenAltura.text = "0"; regenDiametro.text = "0"
        }
        // Refreshes only after the flag is lowered; the field edits above did not call alCambiar.
        cargando = false; refrescar()
    }

    /** Vuelca el conteo a la parcela en clases de 2 cm, junto con la
     *  regeneración. Devuelve el total de árboles. */
    fun guardarEn(p: ParcelaPre): Int {
        // The keys are already the plot's 2 cm classes, converted when each tree was counted.
        val lineas = conteo.map { (clave, n) -> Inventarios.LineaConteo(clave.first, clave.second, n) }
        Inventarios.aplicarLineas(p, lineas)
        // Regeneración natural: enteros no negativos.
        p.regeneracionAlturaMayor13m = regenAltura.text.trim().toIntOrNull()?.coerceAtLeast(0) ?: 0
        p.regeneracionDiametroMenor10cm = regenDiametro.text.trim().toIntOrNull()?.coerceAtLeast(0) ?: 0
        // This equals totalContado().
        return lineas.sumOf { it.arboles }
    }

    fun totalContado(): Int = conteo.values.sum()

    // ── Auxiliares ──────────────────────────────────────────────────────────

    /**
     * La parcela solo guarda clases de 2 cm: cada árbol va a la clase de 2 cm que contiene el
     * centro de su clase de campo, la que empieza en [limite] con ancho [a].
     */
    private fun claseDeDosCm(limite: Double, a: Double): Double = if (a == 2.0) limite else {
        val centro = limite + a / 2.0
        // Worked example with a width of 5: the class from 15 has its centre at 17.5, so
        // (17.5 - 10) / 2 = 3.75, which floors to 3, giving 10 + 3·2 = 16. The 2 cm grid
        // is always anchored at 10, whatever "de" says.
        10.0 + Math.floor((centro - 10.0) / 2.0) * 2.0
    }

    private fun anchoActual(): Double =
        ancho.text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 } ?: 2.0

    /**
     * 10.0 gives "10". 2.5 gives "2,5" in a locale that formats with a point.
     */
    private fun Double.toNumero(): String =
        if (this == Math.floor(this)) this.toLong().toString() else String.format("%.1f", this).replace('.', ',')
}
