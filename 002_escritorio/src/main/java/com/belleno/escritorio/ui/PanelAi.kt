/*
 * Swing panel that runs a scripted chat over the open forest inventory. The type selector, or the
 * current screen scope, picks which inventory is read. `ejecutar` copies that inventory on the
 * interface thread, builds a job that turns the copy into a `ConversacionAi.Revision`, and runs it
 * in a SwingWorker. When the job ends, the result is loaded into the shared `conversacion` and the
 * history is drawn in `salida`. A hash from `selloRevision` is taken before the analysis and
 * compared again when it ends and before each question, so a conversation built on data that has
 * since changed is thrown away. While a job runs, the controls are disabled and `conversar`
 * ignores input.
 */
package com.belleno.escritorio.ui

import com.belleno.escritorio.analisis.ContextoDeLaPantalla
import com.belleno.escritorio.analisis.ConversacionAi
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.talbetec.data.Aviso
import com.talbetec.data.Gravedad

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Insets

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.JTextPane
import javax.swing.ScrollPaneConstants
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

/**
 * Panel de IA local.
 *
 * El análisis corre una sola vez, por el tipo de inventario elegido, y el diálogo sigue por debajo.
 *
 * La máquina de respuestas vive en `ConversacionAi`. Lo de aquí es solo pantalla y un SwingWorker,
 * para no congelar la ventana mientras se lee el inventario.
 */
class PanelAi : JPanel(BorderLayout(8, 8)) {
    /**
     * Holds the history and the loaded revision. It is cleared on a type change, on a new
     * conversation, when the seal goes stale and at the start of each analysis.
     */
    private val conversacion = ConversacionAi()
    private val pregunta = JTextField().apply {
        toolTipText = Idiomas.t("Pregunta sobre el inventario, el programa o el oficio; Enter para enviar")
    }
    private val enviar = Boton("Enviar")

    // Sello de los datos con que se cargó la revisión. Si los datos cambian, la conversación
    // anterior deja de valer y se descarta antes de la siguiente pregunta.
    private var revisionSello: String? = null
    /**
     * The item order is the index contract used by `ejecutar` and `selloRevision`: 0 is
     * premuestreo, 1 is square plots, 2 is circular plots and any other index is the census.
     */
    private val tipo = JComboBox(arrayOf("Premuestreo", "Parcelas cuadradas", "Parcelas circulares", "Censo"))
    private val analizar = Boton("Analizar inventario abierto")
    /**
     * Its document is always rebuilt whole by `decir` or `mostrarConversacion`, never appended to
     * piecemeal.
     */
    private val salida = JTextPane().apply {
        isEditable = false
        name = "conversacion"
        margin = Insets(12, 14, 12, 14)
        background = Tema.PANEL
    }
    // Cada mensaje se pinta con su estilo. Texto plano, como en las respuestas de la máquina: no se
    // interpreta HTML ni se ejecuta nada.
    private val cuerpo = SimpleAttributeSet().also {
        StyleConstants.setFontFamily(it, Tema.fuente(13f).family)
        StyleConstants.setFontSize(it, 13)
        StyleConstants.setForeground(it, Tema.TINTA)
    }
    /**
     * Bold, smaller style used only for the speaker label line of each message.
     */
    private val quienHabla = SimpleAttributeSet().also {
        StyleConstants.setFontFamily(it, Tema.fuente(12f).family)
        StyleConstants.setFontSize(it, 12)
        StyleConstants.setBold(it, true)
        StyleConstants.setForeground(it, Tema.CORTEZA)
    }
    /**
     * Message bodies get a 14 pt left indent, while labels get `sinSangrar`, which resets the
     * indent and adds 10 pt above so each message starts with a gap.
     */
    private val sangrado = SimpleAttributeSet().also { StyleConstants.setLeftIndent(it, 14f) }
    private val sinSangrar = SimpleAttributeSet().also {
        StyleConstants.setLeftIndent(it, 0f)
        StyleConstants.setSpaceAbove(it, 10f)
    }
    private val nueva = Boton("Nueva conversación", "Olvida lo hablado y vuelve a empezar")

    init {
        border = Tema.margen(14, 14, 14, 14)

        // The greeting goes through `decir`, so it is not part of the history and disappears the
        // first time the history is drawn.
        decir(
            Idiomas.t(
                "Hola. Puedo consultar las cifras de tu inventario abierto, explicarte cómo se usa cada módulo del programa y resolver dudas del oficio: dasometría, muestreo y estadística, ecuaciones, silvicultura, aprovechamiento, biomasa y carbono, SIG y GNSS.\n\n" +
                    "Escribe ‘temas’ para ver de qué sé. Para revisar tus datos, pulsa Analizar."
            )
        )

        val superior = JPanel(BorderLayout(8, 8))
        val rotulo = Etiqueta("Consultas verificadas sobre el inventario abierto")
        rotulo.foreground = Tema.TINTA_SUAVE
        superior.add(rotulo, BorderLayout.NORTH)
        val fila = panelQueEnvuelve(0, 8, 6)
        tipo.preferredSize = Dimension(200, tipo.preferredSize.height)
        fila.add(tipo)
        fila.add(analizar)
        fila.add(nueva)
        superior.add(fila, BorderLayout.SOUTH)
        add(superior, BorderLayout.NORTH)
        val scroll = JScrollPane(salida).apply {
            border = BorderFactory.createLineBorder(Tema.LINEA)
            verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
            verticalScrollBar.unitIncrement = 16
        }
        add(scroll, BorderLayout.CENTER)
        val inferior = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            border = Tema.margen(10, 0, 0, 0)
        }
        val sugerencias = panelQueEnvuelve(0, 6, 6).apply { alignmentX = Component.LEFT_ALIGNMENT }
        // Each suggestion button sends a fixed query through `conversar`, so it passes the same
        // checks as typed text.
        listOf(
            "Temas" to "temas",
            "Resumen" to "Resume el inventario",
            "Prioridades" to "Que reviso primero",
            "Más simple" to "Explicamelo mas simple",
            "A fondo" to "Explicamelo a fondo",
        ).forEach { (titulo, consulta) ->
            val boton = Boton(titulo)
            boton.addActionListener { conversar(consulta) }
            sugerencias.add(boton)
        }
        inferior.add(sugerencias)
        inferior.add(Box.createVerticalStrut(8))
        // BoxLayout stretches children up to their maximum size, so capping the height at the
        // preferred height lets this row take the full width without growing taller.
        val escribir = object : JPanel(BorderLayout(8, 0)) {
            override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
        }.apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
        }
        // A preferred width of 0 is fine because the CENTER slot of BorderLayout gives the field
        // all the width the button leaves.
        pregunta.preferredSize = Dimension(0, 30)
        escribir.add(pregunta, BorderLayout.CENTER)
        escribir.add(enviar, BorderLayout.EAST)
        inferior.add(escribir)
        inferior.add(Box.createVerticalStrut(8))
        val pie = Texto.parrafo(
            Idiomas.t("Sin modelo de lenguaje: todo lo que digo está escrito en el programa."),
            Tema.TINTA_SUAVE, 11.5f
        )
        pie.alignmentX = Component.LEFT_ALIGNMENT
        inferior.add(pie)
        add(inferior, BorderLayout.SOUTH)

        nueva.addActionListener { empezarDeCero() }
        enviar.addActionListener { conversar(pregunta.text) }
        // Pressing Enter in the field and clicking the button both send the current text.
        pregunta.addActionListener { conversar(pregunta.text) }
        // Cambiar el tipo tira la revisión, porque su contenido ya no corresponde al selector.
        tipo.addActionListener {
            conversacion.limpiar()
            revisionSello = null
            decir(Idiomas.t("Tipo cambiado. Analiza el inventario abierto para cargar una nueva revisión."))
        }
        analizar.addActionListener { ejecutar() }
    }

    /**
     * Resets the same state as a type change, also empties the field, shows the greeting again and
     * puts the cursor back in the field.
     */
    private fun empezarDeCero() {
        conversacion.limpiar()
        revisionSello = null
        pregunta.text = ""
        decir(
            Idiomas.t(
                "Hola. Puedo consultar las cifras de tu inventario abierto, explicarte cómo se usa cada módulo del programa y resolver dudas del oficio: dasometría, muestreo y estadística, ecuaciones, silvicultura, aprovechamiento, biomasa y carbono, SIG y GNSS.\n\n" +
                    "Escribe ‘temas’ para ver de qué sé. Para revisar tus datos, pulsa Analizar."
            )
        )
        pregunta.requestFocusInWindow()
    }

    private fun conversar(texto: String) {
        // `analizar` is disabled only while a worker runs, so its state doubles as the busy flag.
        if (!analizar.isEnabled) return // hay un análisis en curso
        if (texto.isBlank()) return
        // The limit counts the trimmed text: 1,990 letters followed by 20 spaces passes, while
        // 2,001 letters shows the dialog and sends nothing.
        if (texto.trim().length > 2000) {
            JOptionPane.showMessageDialog(this, Idiomas.t("Usa hasta 2.000 caracteres."))
            return
        }
        // Si cambiaron los datos desde el último análisis, la conversación anterior ya no vale.
        if (revisionSello != null && revisionSello != selloRevision()) {
            conversacion.limpiar()
            revisionSello = null
        }
        conversacion.preguntar(texto)
        pregunta.text = ""
        // The whole history is redrawn after each question, not just the new message.
        mostrarConversacion()
    }

    /** Informa algo ajeno a la conversación (análisis en curso, errores). No entra en el historial. */
    private fun decir(texto: String) {
        val doc = salida.styledDocument
        // Everything shown before is replaced, including an earlier conversation view.
        doc.remove(0, doc.length)
        doc.insertString(0, texto, cuerpo)
        // The indent is applied to every paragraph of the notice.
        doc.setParagraphAttributes(0, doc.length, sangrado, false)
        // The caret goes to offset 0 so the notice is scrolled into view from its start.
        salida.caretPosition = 0
    }

    private fun mostrarConversacion() {
        val doc = salida.styledDocument
        doc.remove(0, doc.length)
        conversacion.historial().forEachIndexed { i, m ->
            if (i > 0) doc.insertString(doc.length, "\n", cuerpo)
            val desdeAqui = doc.length
            // `m.persona` picks the user label; every other message gets the assistant label.
            doc.insertString(doc.length, if (m.persona) "Tú:\n" else "BelleNo AI:\n", quienHabla)
            // El rótulo va pegado a su respuesta; el hueco va antes del siguiente mensaje.
            doc.setParagraphAttributes(desdeAqui, 1, sinSangrar, false)
            val cuerpoDesde = doc.length
            doc.insertString(doc.length, m.texto + "\n", cuerpo)
            // The indent covers from the start of the body to the end of the document, which is
            // the body and its trailing newline.
            doc.setParagraphAttributes(cuerpoDesde, doc.length - cuerpoDesde, sangrado, false)
        }
        // Moving the caret to the end scrolls to the newest message.
        salida.caretPosition = doc.length
    }

    private fun ejecutar() {
        // El módulo de donde vienes decide sobre qué inventario preguntas.
        val ambito = ContextoDeLaPantalla.ahora().ambito
        // Scopes not listed leave the user's selection untouched.
        val indice = when (ambito) {
            ContextoDeLaPantalla.Ambito.PREMUESTREO -> 0
            ContextoDeLaPantalla.Ambito.CUADRADAS -> 1
            ContextoDeLaPantalla.Ambito.CIRCULARES -> 2
            ContextoDeLaPantalla.Ambito.CENSO -> 3
            else -> null
        }
        if (indice != null) tipo.selectedIndex = indice

        // Pulsar el botón reemplaza la revisión anterior; no se acumulan varias del mismo inventario.
        conversacion.limpiar()
        // The seal is taken on the interface thread, before the copies are made, so `done` can
        // tell whether the data moved on during the job.
        val selloAlAnalizar = selloRevision()

        // El trabajo fuerte (recorrer el inventario y resumirlo) corre fuera del hilo de la
        // interfaz, sobre una copia de los datos.
        val trabajo: () -> ConversacionAi.Revision
        // Each branch either assigns `trabajo` or returns through `sinInventario` or `sinDatos`,
        // which makes the `val` definitely assigned after the `when`.
        when (tipo.selectedIndex) {
            0 -> {
                val actual = com.belleno.escritorio.proyecto.Inventarios.actual
                    ?: return sinInventario()
                // A JSON round trip gives the worker its own plot objects instead of the live ones
                // that the interface may keep editing.
                val parcelas = actual.parcelas.map { com.talbetec.data.ParcelaPre.fromJson(it.toJson()) }
                val areas = actual.areasEstratoHa.toMap()
                val nombre = actual.nombre
                if (parcelas.isEmpty()) return sinDatos()
                trabajo = {
                    ConversacionAi.Revision(
                        "Premuestreo: $nombre",
                        listOf("Parcelas registradas: ${parcelas.size}"),
                        com.talbetec.data.AvisosDelInventario.dePremuestreo(
                            parcelas, areas.takeIf { it.isNotEmpty() }
                        ),
                    )
                }
            }
            1 -> {
                val actual = InventariosCuadrados.actual ?: return sinInventario()
                val copia = com.talbetec.data.squareplot.SquarePlotInventory.fromJson(actual.toJson())
                if (copia.plots.isEmpty()) return sinDatos()
                trabajo = {
                    ConversacionAi.Revision(
                        "Parcelas cuadradas · ${copia.id}",
                        listOf("Parcelas registradas: ${copia.plots.size}", "Árboles registrados: ${copia.trees.size}"),
                        com.talbetec.data.AvisosDelInventario.de(copia),
                    )
                }
            }
            2 -> {
                val actual = InventariosCirculares.actual ?: return sinInventario()
                val copia = com.talbetec.data.circularmulti.CircularMultiPlotInventory.fromJson(actual.toJson())
                if (copia.plots.isEmpty()) return sinDatos()
                trabajo = {
                    ConversacionAi.Revision(
                        "Parcelas circulares · ${copia.id}",
                        listOf("Parcelas registradas: ${copia.plots.size}", "Árboles registrados: ${copia.trees.size}"),
                        com.talbetec.data.AvisosDelInventario.de(copia),
                    )
                }
            }
            else -> {
                val actual = InventariosCenso.actual ?: return sinInventario()
                val copia = com.belleno.escritorio.proyecto.CensoInventario.fromJson(actual.toJson())
                if (copia.arboles.isEmpty()) return sinDatos()
                trabajo = {
                    ConversacionAi.Revision(
                        "Censo: ${InventariosCenso.nombreDe(copia)}",
                        listOf("Árboles registrados: ${copia.arboles.size}", "Alcance: datos de entrada; no recalcula volúmenes."),
                        InventariosCenso.faltaParaCalcular(copia).mapIndexed { i, f ->
                            Aviso("censo_falta_$i", Gravedad.GRAVE, f, "Validación de datos previa al cálculo.")
                        } + InventariosCenso.avisosDe(copia).mapIndexed { i, a ->
                            Aviso("censo_revision_$i", Gravedad.REVISAR, a, "Aviso del módulo de censo. Revisa los datos de entrada indicados.")
                        },
                    )
                }
            }
        }
        // From here until `done`, no new analysis, type change or question can start.
        analizar.isEnabled = false
        tipo.isEnabled = false
        enviar.isEnabled = false
        pregunta.isEnabled = false
        decir(Idiomas.t("Analizando una copia de los datos…"))
        object : javax.swing.SwingWorker<ConversacionAi.Revision, Unit>() {
            // This runs on a background thread and only touches the copies captured by the lambda.
            override fun doInBackground(): ConversacionAi.Revision = trabajo()
            // `done` runs on the interface thread, so it can update the widgets directly.
            override fun done() {
                runCatching { get() }.onSuccess {
                    // Si los datos cambiaron mientras se analizaba, la revisión ya no corresponde a
                    // lo que hay: se avisa en vez de presentar un análisis desfasado.
                    if (selloAlAnalizar == selloRevision()) {
                        // The seal is stored only when the data did not change, and `conversar`
                        // checks later questions against it.
                        revisionSello = selloAlAnalizar
                        conversacion.cargar(it)
                        mostrarConversacion()
                        // This overrides the caret position set by `mostrarConversacion` and shows
                        // the revision from its top.
                        salida.caretPosition = 0
                    } else {
                        decir(Idiomas.t("Los datos cambiaron durante el análisis. Vuelve a analizar."))
                    }
                }.onFailure {
                    decir(Idiomas.conValores("No se pudo completar la revisión: %s", it.cause?.message ?: it.message ?: it.javaClass.simpleName))
                }
                // Controls come back on every outcome: a loaded revision, stale data or a failure.
                analizar.isEnabled = true
                tipo.isEnabled = true
                enviar.isEnabled = true
                pregunta.isEnabled = true
            }
        }.execute()
    }

    private fun sinInventario() {
        decir(Idiomas.t("No hay un inventario abierto de ese tipo. Ábrelo en su módulo y vuelve a analizar."))
    }

    private fun sinDatos() {
        decir(Idiomas.t("El inventario no tiene datos para revisar todavía."))
    }

    /** Identifica la versión actual de los datos que se podrían revisar. */
    private fun selloRevision(): String {
        // The seal includes the current module, so moving to another module also makes it stale
        // and clears the conversation at the next question.
        val modulo = ContextoDeLaPantalla.ahora().modulo
        val tipoDato = tipo.selectedIndex
        val contenido = when (tipoDato) {
            // Premuestreo has no single serialization here, so the seal joins the name, each
            // plot's JSON and the area map's text.
            0 -> com.belleno.escritorio.proyecto.Inventarios.actual?.let {
                "${it.nombre}${it.parcelas.joinToString { p -> p.toJson().toString() }}${it.areasEstratoHa}"
            }
            1 -> InventariosCuadrados.actual?.toJson()?.toString()
            2 -> InventariosCirculares.actual?.toJson()?.toString()
            else -> InventariosCenso.actual?.toJson()?.toString()
        }
        // The content is hashed to SHA-256 and written as 64 hex characters. A missing inventory
        // becomes the text "null", so it still gives its own distinct seal.
        return java.security.MessageDigest.getInstance("SHA-256")
            .digest("$modulo:$tipoDato:$contenido".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
