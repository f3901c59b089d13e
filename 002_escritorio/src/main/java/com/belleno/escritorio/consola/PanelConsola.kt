/*
 * Runs code typed by the user in an external interpreter process and shows its output in a Swing
 * console. Text from the input area is echoed into a styled output pane, saved to a history list
 * and sent to a Sesion. Output lines come back through SalidaAgrupada, which writes them to a log
 * file and hands batches to the event thread. A generation counter is captured by each session's
 * callbacks, so output and status from a stopped or replaced session are dropped. The panel counts
 * as busy from sending code until terminado, murio, reiniciar, detener or cerrar clears the flag.
 */
package com.belleno.escritorio.consola

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Semaforo
import com.belleno.escritorio.ui.Tarjeta
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.separadorVertical

import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.io.File
import java.util.UUID

import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.JTextPane
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

/**
 * Console for one interpreter. The session starts lazily on the first despertar. The flags
 * ocupada, sesion and lineasEnEco are read and written from button handlers, key actions and
 * invokeLater callbacks, so all of them run on the Swing event thread.
 */
class PanelConsola(private val interprete: Interprete) : JPanel(java.awt.BorderLayout()) {
    /**
     * Read-only output pane. Text reaches it only through escribir, which appends at the end and
     * trims the oldest text.
     */
    private val salida = JTextPane().apply {
        isEditable = false
        background = Color(36, 29, 24)
        border = BorderFactory.createEmptyBorder(12, 14, 12, 14)
    }

    /**
     * Two-row input box. atajos rebinds Enter, Shift+Enter and the Up and Down arrows here, so
     * plain Enter runs the code instead of inserting a line break.
     */
    private val entrada = JTextArea(2, 40).apply {
        font = monoespaciada(13f)
        lineWrap = false
        tabSize = 4
        background = Tema.PANEL
        foreground = Tema.TINTA
        caretColor = Tema.CORTEZA
        border = BorderFactory.createEmptyBorder(10, 6, 10, 10)
    }

    private val semaforo = Semaforo(interprete.titulo)
    private val botonEjecutar = Boton("Ejecutar")
    private val botonDetener = Boton("Detener")
    private val botonReiniciar = Boton("Reiniciar")
    /**
     * The prompt is ">>>" only when the interpreter id is exactly "python". ejecutar also puts
     * this text in front of the first echoed line.
     */
    private val simbolo = JLabel(if (interprete.id == "python") ">>>" else ">")

    /**
     * Null before the first start, after a failed start, and after detener, cerrar or murio.
     * ejecutar refuses to send code while it is null or not alive.
     */
    private var sesion: Sesion? = null
    /**
     * Blocks a second ejecutar while the previous code is still running.
     */
    private var ocupada = false
    private val historial = mutableListOf<String>()
    /**
     * -1 means the user is not browsing history. Values from 0 to historial.size - 1 point at an
     * entry, and historial.size stands for the empty line after the newest entry.
     */
    private var posicionHistorial = -1

        // Cu\u00e1ntas l\u00edneas del texto de la zona de escritura ya se pintaron como "eco", para que al
        // apretar Enter con varios renglones se vea el guion completo y NO solo el \u00faltimo.
        private var lineasEnEco = 0

    /**
     * Four text styles, used for normal output, echoed input, errors and panel notices.
     */
    private val normal = estilo(Color(230, 226, 220))
    private val eco = estilo(Tema.RESINA)
    private val malo = estilo(Color(232, 123, 110))
    private val aviso = estilo(Color(154, 150, 144))

    /**
     * Incremented by arrancar, detener and cerrar. Callbacks and output lines carry the value
     * current when their session started, and are ignored once this number has moved on.
     */
    private var generacionSesion = 0L

    /**
     * Resolved on first access, which also creates the folder. The name joins the interpreter id,
     * the current milliseconds and a random UUID, so two panels started in the same millisecond
     * still get different files.
     */
    private val archivoRegistro by lazy {
        val carpeta = carpetaDeRegistros().resolve("registros-consola").apply { mkdirs() }
        File(carpeta, "${interprete.id}-${System.currentTimeMillis()}-${UUID.randomUUID()}.log")
    }

    /**
     * The three lambdas are: how to open the log writer, how to move work onto the event thread,
     * and what to do with a delivered batch. The batch comes with the lines, a count of lines left
     * out of the view, and an optional log-write failure message.
     */
    private val salidaAgrupada = SalidaAgrupada(
        { archivoRegistro.bufferedWriter(Charsets.UTF_8) },
        { bloque -> SwingUtilities.invokeLater(bloque) },
        { lineas, omitidas, falloRegistro ->
            if (omitidas > 0) {
                // Tells the user that some output is only in the log file, and gives its path.
                escribir(
                    "Se omitieron $omitidas lineas o fragmentos de la vista. Registro: " +
                        archivoRegistro.absolutePath,
                    aviso,
                )
            }
            if (falloRegistro != null) escribir(falloRegistro, malo)

            // Joins consecutive lines with the same error flag into one insert with one style. For
            // example, out, out, err, out gives three inserts: normal, error, normal.
            var errorActual: Boolean? = null
            val pendiente = StringBuilder()
            // Lines tagged with an older generation, such as output arriving after Detener, are
            // skipped here.
            for (l in lineas.filter { it.generacion == generacionSesion }) {
                if (errorActual != null && errorActual != l.error) {
                    vaciar(pendiente, errorActual)
                }
                errorActual = l.error
                pendiente.append(l.texto).append('\n')
            }
            // Writes the last group. vaciar does nothing if the batch produced no text.
            vaciar(pendiente, errorActual)
        },
    )

    init {
        background = Tema.FONDO
        border = Tema.margen(0, 0, 0, 0)

        add(barra(), java.awt.BorderLayout.NORTH)
        add(cuerpo(), java.awt.BorderLayout.CENTER)
        atajos()

        botonEjecutar.addActionListener { ejecutar() }
        botonReiniciar.addActionListener { reiniciar() }
        botonDetener.addActionListener { detener() }

        marcar(Semaforo.Estado.ESPERANDO, "sin arrancar")

                // Closes the batching writer when the JVM exits, so buffered output reaches the
                // log file.
                Runtime.getRuntime().addShutdownHook(Thread(
                        { salidaAgrupada.close() },
                        "registro-${interprete.id}-cierre",
                ))
        }

    /**
     * Starts the interpreter only if no session exists. Focus is requested later through
     * invokeLater, after the panel has been shown.
     */
    fun despertar() {
        if (sesion == null) arrancar()
        SwingUtilities.invokeLater { entrada.requestFocusInWindow() }
    }

        /**
         * Increments the generation before stopping the session, so late output and end callbacks
         * from that session are dropped. It then writes any pending output to the log file.
         */
        fun cerrar() {
                generacionSesion++
                sesion?.detener()
                sesion = null
                ocupada = false
                salidaAgrupada.volcarRegistro()
        }

    /**
     * Builds the toolbar: the status light on top, then a row with actions on the left and the
     * interpreter picker on the right.
     */
    private fun barra(): JPanel {
        val barra = JPanel(java.awt.BorderLayout()).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(
                Tema.separadorInferior(),
                Tema.margen(10, 14, 10, 14),
            )
        }

        val izquierda = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            background = Tema.PANEL
            botonEjecutar.apply {
                font = Tema.fuente(12.5f, true)
                toolTipText = Idiomas.t("Ejecuta lo que hay escrito abajo   (Ctrl+Enter)")
                background = Tema.CORTEZA
                foreground = Tema.CORTEZA_TEXTO
                isFocusPainted = false
            }

            add(botonEjecutar)
            add(Box.createHorizontalStrut(4))
            add(separadorVertical())
            add(Box.createHorizontalStrut(4))
            // Clears only the visible text. The interpreter session and its variables are left
            // untouched.
            add(secundario("Limpiar", "Borra lo que se ve, sin tocar las variables del interprete") { salida.text = "" })
            botonDetener.toolTipText = Idiomas.t("Corta un guion que se quedo dando vueltas")
            add(suave(botonDetener))
            botonReiniciar.toolTipText = Idiomas.t("Arranca el interprete de cero: se pierden las variables")
            add(suave(botonReiniciar))
            add(Box.createHorizontalStrut(4))
            add(separadorVertical())
            add(Box.createHorizontalStrut(4))
            add(secundario("Abrir guion", "Trae un archivo .${interprete.extension} a la caja de abajo") { abrirGuion() })
            add(secundario("Guardar guion", "Guarda lo escrito como archivo .${interprete.extension}") { guardarGuion() })
                // Writes pending output to the log first so the file is current, then shows its
                // path only if the file already exists on disk.
                add(secundario("Registro", "Muestra la ruta del registro completo de salida") {
                    salidaAgrupada.volcarRegistro()
                    JOptionPane.showMessageDialog(
                        this@PanelConsola,
                        if (archivoRegistro.isFile) "Registro de salida:\n${archivoRegistro.absolutePath}"
                        else "Todavia no hay salida registrada.",
                        Idiomas.t("Registro de consola"),
                        JOptionPane.INFORMATION_MESSAGE,
                    )
                })
        }

        val derecha = JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
            background = Tema.PANEL
            add(secundario("Buscar el interprete", "Senalar a mano el ejecutable de ${interprete.titulo}") { senalarInterprete() })
        }

        val linea = JPanel(java.awt.BorderLayout()).apply {
            background = Tema.PANEL
            add(izquierda, java.awt.BorderLayout.WEST)
            add(derecha, java.awt.BorderLayout.EAST)
        }

        val semaforoBox = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            background = Tema.PANEL
            border = Tema.margen(0, 2, 8, 0)
            add(semaforo)
        }

        barra.add(semaforoBox, java.awt.BorderLayout.NORTH)
        barra.add(linea, java.awt.BorderLayout.CENTER)
        return barra
    }

    /**
     * Builds a plain button whose click runs the given lambda, styled like the other secondary
     * buttons.
     */
    private fun secundario(texto: String, ayuda: String, accion: () -> Unit): JButton = suave(Boton(texto, ayuda).apply {
        addActionListener { accion() }
    })

    private fun suave(b: JButton): JButton = b.apply {
        font = Tema.fuente(12.5f)
        isFocusPainted = false
        margin = Insets(5, 12, 5, 12)
    }

    private fun cuerpo(): JComponent {
        // A split pane with resizeWeight 1.0 gives all extra height to the output, so the input
        // box keeps its size when the window grows.
        val caja = Tarjeta(java.awt.BorderLayout(), 12, FONDO_CONSOLA, BORDE_CONSOLA).apply {
            border = Tema.margen(4, 4, 4, 4)
            add(sinEnvolver(salida), java.awt.BorderLayout.CENTER)
        }

        val zonaEscribir = JPanel(java.awt.BorderLayout()).apply {
            background = Tema.FONDO
            add(cajaDeEntrada(), java.awt.BorderLayout.CENTER)
            add(pistas(), java.awt.BorderLayout.SOUTH)
        }

        val division = JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT, caja, zonaEscribir).apply {
            resizeWeight = 1.0
            dividerSize = 8
            border = null
            isOpaque = false
        }

        return JPanel(java.awt.BorderLayout()).apply {
            background = Tema.FONDO
            border = Tema.margen(12, 14, 10, 14)
            add(division, java.awt.BorderLayout.CENTER)
        }
    }

    private fun cajaDeEntrada(): JComponent {
        val caja = Tarjeta(java.awt.BorderLayout(), 12, Tema.PANEL, Tema.LINEA).apply {
            border = Tema.margen(2, 2, 2, 2)
        }

        simbolo.apply {
            font = monoespaciada(13f)
            foreground = Tema.RESINA
            verticalAlignment = JLabel.TOP
            border = BorderFactory.createEmptyBorder(11, 14, 0, 0)
            // A fixed 46-pixel column for the prompt, aligned to the top so it sits beside the
            // first line of input.
            preferredSize = Dimension(46, 0)
        }

        val desplazable = JScrollPane(entrada).apply {
            border = null
            isOpaque = false
            viewport.isOpaque = false
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
        }

        caja.add(simbolo, java.awt.BorderLayout.WEST)
        caja.add(desplazable, java.awt.BorderLayout.CENTER)
        // Preferred height 96 and minimum 62 limit how far the split divider can squeeze the input
        // box.
        caja.preferredSize = Dimension(0, 96)
        caja.minimumSize = Dimension(0, 62)
        return caja
    }

    private fun pistas(): JComponent = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        background = Tema.FONDO
        border = Tema.margen(6, 4, 0, 0)
        add(Etiqueta("Enter ejecuta   ·   Mayus+Enter salta de linea   ·   las flechas arriba y abajo recuperan lo escrito antes").apply {
            font = Tema.fuente(11.5f)
            foreground = Tema.TINTA_SUAVE
        })
    }

    /**
     * These bindings apply while the input box has focus and replace the text area's default
     * Enter, Up and Down behaviour. Plain Enter and Ctrl+Enter both map to the same "ejecutar"
     * action.
     */
    private fun atajos() {
        val mapa = entrada.getInputMap(JComponent.WHEN_FOCUSED)
        val acciones = entrada.actionMap

        mapa.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ejecutar")
        acciones.put("ejecutar", accion { ejecutar() })

        mapa.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "ejecutar")

        mapa.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "renglon")
        // Shift+Enter inserts a line break by hand, because plain Enter no longer does.
        acciones.put("renglon", accion { entrada.insert("\n", entrada.caretPosition) })

        mapa.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "atras")
        acciones.put("atras", accion { recordar(-1) })

        mapa.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "adelante")
        acciones.put("adelante", accion { recordar(1) })
    }

    private fun accion(cuerpo: () -> Unit): Action = object : AbstractAction() {
        override fun actionPerformed(evento: ActionEvent) = cuerpo()
    }

    private fun recordar(cuanto: Int) {
        val texto = entrada.text
        val renglones = texto.count { it == '\n' }
        val donde = texto.take(entrada.caretPosition).count { it == '\n' }

        if (cuanto < 0 && donde > 0) {
            entrada.caretPosition = inicioDeRenglon(donde - 1)
            return
        }
        if (cuanto > 0 && donde < renglones) {
            entrada.caretPosition = inicioDeRenglon(donde + 1)
            return
        }
        if (historial.isEmpty()) return

        if (posicionHistorial < 0) posicionHistorial = historial.size
        posicionHistorial = (posicionHistorial + cuanto).coerceIn(0, historial.size)
        entrada.text = if (posicionHistorial >= historial.size) "" else historial[posicionHistorial]
        // Recalled text has not been echoed yet, so the next run echoes it from its first line.
        lineasEnEco = 0
        entrada.caretPosition = entrada.text.length
    }

    private fun inicioDeRenglon(renglon: Int): Int {
        var inicio = 0
        var indice = 0
        for ((pos, c) in entrada.text.withIndex()) {
            if (indice == renglon && inicio == 0 && renglon > 0) {
                inicio = pos
            }
            if (c == '\n') {
                indice++
                if (indice == renglon) inicio = pos + 1
            }
        }
        return inicio.coerceIn(0, entrada.text.length)
    }

    /**
     * Checks in order: whether the feature is allowed, whether the panel is busy, whether the
     * session is alive, and whether the input is blank. Any failed check stops the run before
     * anything is echoed or sent.
     */
    private fun ejecutar() {
        Funciones.mensajeSiNoSePuede(Funcion.AUTOMATIZACION)?.let { escribir(it, aviso); return }
        if (ocupada) {
            escribir("El interprete todavia esta trabajando.", aviso)
            return
        }
        val s = sesion
        if (s == null || !s.viva) {
            escribir("El interprete no esta en marcha. Pulsa Reiniciar.", aviso)
            return
        }

        val codigo = entrada.text
        if (codigo.isBlank()) return

                // Refleja en pantalla solamente las l\u00edneas que todav\u00eda no tuvieron eco.
                val lineas = codigo.lines()
                // Echoes only lines not echoed yet. After "if x:" ran with an incomplete result,
                // lineasEnEco is 1 and the box holds "if x:\n    y". The next run echoes only "...
                // y", because only position 0 gets the prompt.
                val nuevas = lineas.drop(lineasEnEco)
                if (nuevas.isNotEmpty()) {
                    val mostradas = nuevas.mapIndexed { i, l ->
                        val pos = lineasEnEco + i
                        if (pos == 0) "${simbolo.text} $l" else "$PUNTOS $l"
                    }
                    escribir(mostradas.joinToString("\n"), eco)
                }
                // Remembers how many lines are now on screen, for the next continuation run.
                lineasEnEco = lineas.size

        // Removes earlier identical entries before adding, so each text appears once and the
        // newest run is last.
        historial.removeAll { it == codigo }
        historial.add(codigo)
        posicionHistorial = -1

        // The run button stays disabled until terminado, murio or reiniciar runs.
        ocupada = true
        botonEjecutar.isEnabled = false
        marcar(Semaforo.Estado.TRABAJANDO, "trabajando...")

        // The whole input text is sent, including lines already echoed in an earlier run.
        s.enviar(codigo)
    }

    /**
     * Increments the generation and captures it in the three callbacks: output line, run finished
     * and session died. The last two write pending output to the log, then move to the event
     * thread and act only if no newer session has started.
     */
    private fun arrancar() {
        generacionSesion++
        val generacion = generacionSesion
        marcar(Semaforo.Estado.ESPERANDO, "buscando ${interprete.titulo}...")
        val nueva = Sesion(
            interprete,
            { linea, error -> salidaAgrupada.agregar(linea, error, generacion) },
            { estado ->
                salidaAgrupada.volcarRegistro()
                SwingUtilities.invokeLater { if (generacion == generacionSesion) terminado(estado) }
            },
            { motivo ->
                salidaAgrupada.volcarRegistro()
                SwingUtilities.invokeLater { if (generacion == generacionSesion) murio(motivo) }
            },
        )

        // A non-null result is a message explaining why the interpreter could not be started.
        val problema = nueva.arrancar()
        if (problema != null) {
            sesion = null
            marcar(Semaforo.Estado.APAGADO, "${interprete.titulo} no esta instalado")
            escribir(problema, aviso)
            botonEjecutar.isEnabled = false
            return
        }

        sesion = nueva
        botonEjecutar.isEnabled = true
        marcar(Semaforo.Estado.LISTO, "listo", interprete.ejecutable()?.absolutePath)
    }

    /**
     * Has no increment of its own; arrancar increments the generation, which also silences the old
     * session's callbacks. It writes a blank line and a banner before starting again.
     */
    private fun reiniciar() {
        sesion?.detener()
        sesion = null
        ocupada = false
        lineasEnEco = 0
        escribir("", normal)
        escribir("--- reiniciando ${interprete.titulo} ---", aviso)
        arrancar()
    }

    /**
     * Does nothing without a session. The run button stays off and the light shows stopped until
     * Reiniciar.
     */
    private fun detener() {
        val s = sesion ?: return
        generacionSesion++
        s.detener()
        sesion = null
        ocupada = false
        lineasEnEco = 0
        botonEjecutar.isEnabled = false
        escribir("--- interrumpido ---", aviso)
        marcar(Semaforo.Estado.APAGADO, "detenido")
    }

    /**
     * For INCOMPLETO, keeps the text and adds a new line with the same leading whitespace, plus
     * four spaces if the last line ends in ":" or "{". For example "if x:" gets "\n    ".
     * lineasEnEco is kept, so only the added lines are echoed next time. ERROR and every other
     * state clear the box in the same way.
     */
    private fun terminado(estado: Sesion.Estado) {
        ocupada = false
        botonEjecutar.isEnabled = true

        when (estado) {
            Sesion.Estado.INCOMPLETO -> {
                val ultimoRenglon = entrada.text.lines().lastOrNull() ?: ""
                val sangria = ultimoRenglon.takeWhile { it == ' ' || it == '\t' }
                val masSangria = if (ultimoRenglon.trimEnd().let { t -> t.endsWith(":") || t.endsWith("{") }) "    " else ""
                entrada.text += "\n" + sangria + masSangria
                entrada.caretPosition = entrada.text.length
                marcar(Semaforo.Estado.LISTO, "sigue escribiendo: falta cerrar el bloque")
            }
            Sesion.Estado.ERROR -> {
                entrada.text = ""
                lineasEnEco = 0
                marcar(Semaforo.Estado.LISTO, "listo", interprete.ejecutable()?.absolutePath)
            }
            else -> {
                entrada.text = ""
                lineasEnEco = 0
                marcar(Semaforo.Estado.LISTO, "listo", interprete.ejecutable()?.absolutePath)
            }
        }

        entrada.requestFocusInWindow()
    }

    /**
     * Called on the event thread after the session ended on its own. Running stays disabled until
     * Reiniciar.
     */
    private fun murio(motivo: String) {
        ocupada = false
        botonEjecutar.isEnabled = false
        sesion = null
        escribir("$motivo Pulsa Reiniciar para volver a empezar.", aviso)
        marcar(Semaforo.Estado.APAGADO, "detenido")
    }

    /**
     * The tooltip shows the executable path when one is given, otherwise the install hint for this
     * interpreter.
     */
    private fun marcar(estado: Semaforo.Estado, texto: String, ruta: String? = null) {
        semaforo.estado = estado
        semaforo.texto = "${interprete.titulo}  ·  $texto"
        semaforo.toolTipText = ruta ?: Idiomas.t(interprete.comoInstalar())
    }

    /**
     * Trailing line breaks are trimmed because escribir adds one. A null or false flag uses the
     * normal style.
     */
    private fun vaciar(fragmento: StringBuilder, esError: Boolean?) {
        if (fragmento.isEmpty()) return
        escribir(fragmento.toString().trimEnd('\n'), if (esError == true) malo else normal)
        fragmento.clear()
    }

    /**
     * Appends the text plus a line break, drops the oldest characters above 256,000, and moves the
     * caret to the end so the view scrolls down.
     */
    private fun escribir(texto: String, estilo: SimpleAttributeSet) {
        val doc = salida.styledDocument
        doc.insertString(doc.length, texto + "\n", estilo)
        // Recorta lo m\u00e1s viejo para no pasar de 256000 caracteres.
        if (doc.length > 256_000) doc.remove(0, doc.length - 256_000)
        salida.caretPosition = doc.length
    }

    /**
     * Adds code to the end of the input, on a new line when the current text is non-blank and does
     * not already end in a line break.
     */
    fun insertar(codigo: String) {
        if (entrada.text.isNotBlank() && !entrada.text.endsWith("\n")) entrada.append("\n")
        entrada.append(codigo)
        entrada.caretPosition = entrada.text.length
        entrada.requestFocusInWindow()
    }

    /**
     * Replaces the input with the file contents and resets the echo count, so the whole script is
     * echoed on the next run.
     */
    private fun abrirGuion() {
        val elegir = JFileChooser(Preferencias.ultimaCarpeta())
        elegir.fileFilter = FileNameExtensionFilter(
            "Guion de ${interprete.titulo} (*.${interprete.extension})",
            interprete.extension,
        )
        if (elegir.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return
        val archivo = elegir.selectedFile ?: return
        Preferencias.guardarUltimaCarpeta(archivo.parentFile)
        entrada.text = archivo.readText(Charsets.UTF_8)
        lineasEnEco = 0
        entrada.caretPosition = 0
    }

    /**
     * Refuses blank input. Otherwise it suggests "guion" with the interpreter's extension in the
     * last used folder.
     */
    private fun guardarGuion() {
        val codigo = entrada.text
        if (codigo.isBlank()) {
            JOptionPane.showMessageDialog(this, Idiomas.t("No hay nada escrito que guardar."))
            return
        }
        val elegir = JFileChooser(Preferencias.ultimaCarpeta())
        elegir.selectedFile = File("guion.${interprete.extension}")
        if (elegir.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return
        val destino = elegir.selectedFile ?: return
        // The extension is added only when the chosen name has no dot. For example, "prueba" gains
        // it, while "notas.txt" is kept as typed.
        val archivo = if (destino.name.contains('.')) destino else File(destino.absolutePath + ".${interprete.extension}")
        archivo.writeText(entrada.text, Charsets.UTF_8)
        Preferencias.guardarUltimaCarpeta(archivo.parentFile)
        escribir(
            "Guardado en ${archivo.absolutePath}.${System.lineSeparator()}" +
                "Se puede volver a correr con:  BelleNo-consola.exe guion \"${archivo.absolutePath}\"",
            aviso,
        )
    }

    /**
     * Ignores a selection that is not a regular file. Otherwise it stores the path for this
     * interpreter id and restarts, so the new executable is used.
     */
    private fun senalarInterprete() {
        val elegir = JFileChooser().apply { dialogTitle = Idiomas.t("Senala el ejecutable de ${interprete.titulo}") }
        if (elegir.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return
        val archivo = elegir.selectedFile ?: return
        if (!archivo.isFile) return
        Preferencias.guardarInterprete(interprete.id, archivo)
        reiniciar()
    }

    /**
     * Every style shares the same monospaced family at size 13 and differs only in colour.
     */
    private fun estilo(color: Color?): SimpleAttributeSet {
        val a = SimpleAttributeSet()
        StyleConstants.setForeground(a, color)
        StyleConstants.setFontFamily(a, monoespaciada(13f).family)
        StyleConstants.setFontSize(a, 13)
        return a
    }

    /**
     * Placing the pane in a BorderLayout panel inside the scroll pane lets long output lines
     * scroll sideways instead of wrapping.
     */
    private fun sinEnvolver(componente: JComponent): JScrollPane {
        val envoltura = JPanel(java.awt.BorderLayout()).apply {
            background = FONDO_CONSOLA
            add(componente, java.awt.BorderLayout.CENTER)
        }
        return JScrollPane(envoltura).apply {
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
            border = null
            isOpaque = false
            viewport.isOpaque = false
            viewport.background = FONDO_CONSOLA
        }
    }

        /**
         * carpetaDeRegistros uses the folder set through usarCarpeta when there is one, otherwise
         * the host's data folder. archivoRegistro is lazy, so the choice only affects panels that
         * have not yet opened their log.
         */
        companion object {
            private var carpetaAlternativa: File? = null

            /**
             * Prefix for echoed lines after the first line of a run.
             */
            const val PUNTOS = "..."

            // Colores del cuerpo oscuro de la consola.
            val FONDO_CONSOLA = Color(36, 29, 24)
            /**
             * Outline colour of the card that holds the output pane.
             */
            val BORDE_CONSOLA = Color(61, 49, 40)

            fun usarCarpeta(destino: File?) {
                carpetaAlternativa = destino
            }

            internal fun carpetaDeRegistros(): File =
                carpetaAlternativa ?: Anfitrion.carpetaDeDatos
        }
}
