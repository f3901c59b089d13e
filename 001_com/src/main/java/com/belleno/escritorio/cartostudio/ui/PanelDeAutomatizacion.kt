package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.ImportadorDeArchivos
import com.belleno.escritorio.cartostudio.preparacion.Automatizacion
import com.belleno.escritorio.cartostudio.preparacion.AutomatizacionDelProyecto
import com.belleno.escritorio.cartostudio.preparacion.CapasEnMetros
import com.belleno.escritorio.cartostudio.preparacion.Criterio
import com.belleno.escritorio.cartostudio.preparacion.Criterios
import com.belleno.escritorio.cartostudio.preparacion.PapelDeCapa
import com.belleno.escritorio.cartostudio.preparacion.Preparacion
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.alEscribir
import com.belleno.escritorio.ui.panelQueEnvuelve
import com.talbetec.data.registrarError

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.Timer

/**
 * La pestaña «Automatizar»: donde el usuario escribe su **criterio** en frases cortas y CartoStudio:
 *
 * 1. Reconoce en segundo plano qué es cada capa y muestra lo que entendió del criterio.
 * 2. Sobre eso, el usuario **revisa** (lista qué se arreglaría, sin tocar nada) y **aplica**
 *    (produce capas nuevas, nunca toca las originales, y las pone en el mapa si uno está abierto).
 *
 * Se guardan por proyecto el criterio y el interruptor «automático».
 *
 * La interpretación del texto corre sola mientras se escribe, en segundo plano y con demora. La
 * APLICACIÓN se hace solo por botón.
 */
internal class PanelDeAutomatizacion(
    /** Puente hacia la ventana: qué proyecto está abierto, qué mapa está a la vista y a dónde llamar
     *  cuando algo termina. */
    private val acciones: Acciones
) : JPanel(BorderLayout()) {

    /**
     * The bridge to the window. proyectoId() can be null, and it is passed as is to
     * AutomatizacionDelProyecto.
     */
    interface Acciones {
        fun proyectoId(): String?
        fun mapaAbierto(): String?
        /** Se llama (en el hilo de la interfaz) cuando la aplicación terminó. */
        fun alAplicar(h: AutomatizacionDelProyecto.Hecho)
        fun informar(texto: String)
    }

    /** Frases que CartoStudio ya entiende: se ofrecen en un menú para que el usuario vea el
     *  repertorio. */
    private val ejemplosDeCriterio = listOf(
        "Prepara todas las capas.",
        "Ajusta el uso del suelo al límite del PMF con 1 m.",
        "Rellena los huecos de menos de 500 m².",
        "En las encimas manda la protección hídrica.",
        "Recorta los suelos al límite.",
        "Quita de los rodales la protección hídrica.",
        "Une las unidades de corta en una sola capa.",
        "Franja de 30 m alrededor de las quebradas.",
        "Recorta la red vial al límite.",
        "Quita los puntos que caen fuera del límite.",
        "No toques la red hídrica.",
        "Propietario: Ana Torres",
        "Elaborado por Ing. Luis Marín",
    )

    private val texto = JTextArea(7, 30)
    private val entendido = JTextArea(6, 30)
    private val informe = JTextArea(10, 30)
    private val automatico = JCheckBox(Idiomas.t("Aplicarlo solo a las capas que lleguen"))
    private val revisar = Boton("Revisar sin cambiar nada",
        "Dice qué es cada capa (límite, cobertura, zona...) y qué tiene mal, sin tocar nada")
    private val aplicar = Boton("Aplicar el criterio",
        "Arregla las capas en capas nuevas y las pone en el mapa. Las originales no se tocan")
    private val ejemplos = Boton("Ejemplos", "Frases que CartoStudio entiende: pulsa una y se añade a tu criterio")
    /** Vuelve a leer las capas que se importaron con el lector anterior, que cosía los huecos y las
     *  partes de los polígonos. Se muestra solo cuando hay alguna. */
    private val releer = Boton("Volver a leer de sus archivos",
        "Algunas capas se importaron con el lector anterior, que cosía los huecos y las partes de los polígonos: se vuelven a leer de sus archivos, en su sitio")

    /** Demora de la interpretación: que no recalcule en cada tecla. */
    private val espera = Timer(450) { interpretar() }.apply { isRepeats = false }

    private val guardarLuego = Timer(800) { guardar() }.apply { isRepeats = false }

    /** El contexto: qué capas hay y qué papel tiene cada una. Se guarda y se recalcula en segundo
     *  plano cuando se anula. Capas y papeles van juntos: los papeles dicen qué es cada capa, que es
     *  lo que el motor de interpretación usa. */
    private var contexto: Pair<List<CapaCarto>, List<PapelDeCapa>>? = null
        set(v) { if (v == null) anulaciones++; field = v }
    private var anulaciones = 0
    private var calculandoContexto = false

    private var proyectoCargado: String? = null
    private var cargando = false

    init {
        background = Tema.PANEL
        border = Tema.margen(8, 10, 8, 10)

        val arriba = JPanel()
        arriba.layout = BoxLayout(arriba, BoxLayout.Y_AXIS)
        arriba.isOpaque = false

        arriba.add(izq(Parrafo(
            "Escribe cómo quieres que se corrijan las capas, en frases cortas. CartoStudio reconoce " +
            "solo qué es cada capa, cuánto hay que mover un vértice y qué hueco es un error; tu criterio " +
            "manda sobre lo que él decide."
        )))
        // Aviso de que, por ahora, el criterio solo se entiende en español.
        arriba.add(izq(Parrafo("Por ahora el criterio se escribe en español.").apply {
            foreground = Tema.TINTA_SUAVE
        }))
        arriba.add(Box.createVerticalStrut(6))

        texto.apply {
            lineWrap = true; wrapStyleWord = true
            font = Tema.fuente(12.5f); border = Tema.margen(6, 6, 6, 6)
        }
        arriba.add(izq(JScrollPane(texto).apply {
            preferredSize = Dimension(380, 130); maximumSize = Dimension(Int.MAX_VALUE, 220)
        }))

        val fila = panelQueEnvuelve(0, 6, 4)
        ejemplos.icon = Iconos.herramienta("bombilla", 16)
        ejemplos.addActionListener { menuDeEjemplos() }
        fila.add(ejemplos)
        automatico.isOpaque = false
        automatico.toolTipText = Idiomas.t("Cuando lleguen capas al proyecto (de un archivo, del teléfono o de la nube), se les aplica este criterio sin pedirlo")
        automatico.addActionListener { guardar() }
        fila.add(automatico)
        arriba.add(izq(fila))

        arriba.add(izq(Etiqueta("Lo que entendí").apply {
            font = Tema.fuente(12f, true); border = Tema.margen(6, 0, 2, 0)
        }))
        entendido.apply {
            isEditable = false; lineWrap = true; wrapStyleWord = true
            font = Tema.fuente(11.5f); background = Tema.FONDO; border = Tema.margen(4, 6, 4, 6)
        }
        arriba.add(izq(JScrollPane(entendido).apply {
            preferredSize = Dimension(380, 110); maximumSize = Dimension(Int.MAX_VALUE, 160)
        }))

        val botones = panelQueEnvuelve(0, 6, 4)
        revisar.icon = Iconos.herramienta("lupa", 16)
        aplicar.icon = Iconos.herramienta("magia", 16)
        aplicar.font = Tema.fuente(12f, true)
        revisar.addActionListener { correrRevision() }
        aplicar.addActionListener { correrAplicacion() }
        botones.add(revisar)
        botones.add(aplicar)
        releer.icon = Iconos.herramienta("archivo", 16)
        releer.isVisible = false
        releer.addActionListener { volverALeer() }
        botones.add(releer)
        arriba.add(izq(botones))

        add(arriba, BorderLayout.NORTH)

        informe.apply {
            isEditable = false; lineWrap = true; wrapStyleWord = true
            font = Tema.fuente(11.5f); border = Tema.margen(6, 6, 6, 6)
        }
        add(JScrollPane(informe).apply {
            border = BorderFactory.createCompoundBorder(Tema.separadorSuperior(), Tema.margen(4, 0, 0, 0))
        }, BorderLayout.CENTER)

        texto.document.addDocumentListener(alEscribir {
            // While cargar() sets the text, this guard stops either timer from starting.
            if (cargando) return@alEscribir
            espera.restart()
            // The two timers do separate jobs. Interpretation waits 450 ms, while saving waits 800
            // ms. Each restart pushes its timer back, so only a pause in typing recalculates and
            // writes.
            guardarLuego.restart()
        })
        // La biblioteca cambió: el contexto guardado ya no sirve.
        Biblioteca.alCambiar { SwingUtilities.invokeLater { contexto = null } }

        cargar()
    }

    /** Recarga el panel si cambió el proyecto; si no, solo anula el contexto. */
    fun alCambiarDeProyecto() {
        // When the project is the same, the context is only discarded. It is recomputed the next
        // time interpretar() runs.
        if (acciones.proyectoId() != proyectoCargado) cargar() else contexto = null
    }

    fun cargar() {
        if (guardarLuego.isRunning) {
            guardarLuego.stop()
            AutomatizacionDelProyecto.guardarCriterio(proyectoCargado, texto.text, automatico.isSelected)
        }
        // cargando has to be true before texto.text and automatico are set. Otherwise the document
        // listener would save the values that are still being loaded back over the project.
        cargando = true
        val id = acciones.proyectoId()
        proyectoCargado = id
        texto.text = AutomatizacionDelProyecto.criterio(id)
        automatico.isSelected = AutomatizacionDelProyecto.automatico(id)
        cargando = false
        // This is cleared after cargando is reset, so the interpretar() below starts recognizing
        // the new project's layers.
        contexto = null
        interpretar()
    }

    private fun guardar() {
        if (cargando) return
        AutomatizacionDelProyecto.guardarCriterio(acciones.proyectoId(), texto.text, automatico.isSelected)
    }

    private fun capas(): List<CapaCarto> =
        Automatizacion
            .originales(AutomatizacionDelProyecto.capasDe(acciones.proyectoId()))

    /** Las frases que CartoStudio ya entiende, para que el usuario las conozca y las use como
     *  plantilla. Al elegir una, se añade al criterio como una línea más. */
    private fun menuDeEjemplos() {
        val m = JPopupMenu()
        ejemplosDeCriterio.forEach { ejemplo ->
            val item = JMenuItem(ejemplo)
            item.addActionListener {
                // Trailing whitespace is trimmed so each example lands on its own line. For
                // example, "Prepara todas las capas.\n\n" plus an example becomes two lines with
                // no blank line between them. Setting the text fires the listener, which
                // reinterprets and saves.
                val actual = texto.text.trimEnd()
                texto.text = if (actual.isEmpty()) ejemplo else "$actual\n$ejemplo"
                texto.requestFocusInWindow()
            }
            m.add(item)
        }
        // y equals the button height, so the menu opens just below the button.
        m.show(ejemplos, 0, ejemplos.height)
    }

    // ======== interpretación en vivo ========

    private fun interpretar() {
        val c = contexto
        if (c == null) {
            // Only one recognition worker runs at a time. Calls that arrive during recognition
            // return here, and done() calls interpretar() again with the fresh context.
            if (calculandoContexto) return
            calculandoContexto = true
            entendido.text = Idiomas.t("Reconociendo las capas")
            // The list is read on the interface thread before the worker starts. The papeles are
            // computed from that same list, so the pair stored in contexto always matches.
            val lista = capas()
            val anulacionesAlEmpezar = anulaciones
            object : SwingWorker<List<PapelDeCapa>, Unit>() {
                override fun doInBackground() = runCatching {
                    Preparacion.papelesCon(
                        CapasEnMetros(lista),
                        Criterios()
                    )
                }.getOrElse { emptyList() }
                override fun done() {
                    calculandoContexto = false
                    // contexto is filled even when recognition fails, with no papeles in that
                    // case. If it stayed null, the interpretar() call below would start another
                    // worker indefinitely.
                    if (anulaciones == anulacionesAlEmpezar)
                        contexto = lista to runCatching { get() }.getOrElse { emptyList() }
                    interpretar()
                }
            }.execute()
            return
        }
        val (lista, papeles) = c
        // The lector-anterior warning is computed on every pass. It then precedes the text of both
        // branches below.
        val viejas = ImportadorDeArchivos.leidasConElLectorViejo(lista)
        releer.isVisible = viejas.isNotEmpty()
        val aviso = if (viejas.isEmpty()) ""
            else "▲ " + Idiomas.conValores("%s capa(s) se leyeron con el lector anterior, que cosía los huecos y las partes de los polígonos: sus áreas pueden estar mal. Pulsa «Volver a leer de sus archivos».", viejas.size) + "\n\n"
        val t = texto.text
        if (t.isBlank()) {
            entendido.text = aviso + if (lista.isEmpty()) Idiomas.t("Todavía no hay capas en este proyecto.") else Idiomas.conValores("Sin criterio, «Aplicar» prepara las %s capas con lo que el programa decide solo.",lista.size)
            return
        }
        val interp = Criterio.entender(t, lista, papeles)
        entendido.text = aviso + interp.frases.joinToString("\n") { f ->
            val bien = f.entendido.joinToString("\n") { "•  $it" }
            val mal = f.dudas.joinToString("\n") { "▲  «${f.texto}»: $it" }
            listOf(bien, mal).filter { it.isNotBlank() }.joinToString("\n")
        }
        // Moving the caret to 0 scrolls the area back to the first line after a long text.
        entendido.caretPosition = 0
    }

    /** Vuelve a leer de su archivo las capas que se importaron con el lector que cosía los huecos.
     *  Corre en segundo plano con los botones bloqueados, como revisar y aplicar; lo que pasó queda
     *  en el informe. */
    private fun volverALeer() {
        val viejas = ImportadorDeArchivos.leidasConElLectorViejo(capas())
        if (viejas.isEmpty()) return
        // ocupado() covers only revisar and aplicar, so releer is disabled separately to prevent a
        // second concurrent reread.
        ocupado(true); releer.isEnabled = false
        object : SwingWorker<Int, Unit>() {
            override fun doInBackground() = ImportadorDeArchivos.releer(viejas)
            override fun done() {
                ocupado(false); releer.isEnabled = true
                // If the reread fails, the error is logged and shown, and 0 is the count of reread layers.
                val r = runCatching { get() }
                r.onFailure { registrarError("CartoStudio: volver a leer las capas", it.cause ?: it) }
                val n = r.getOrDefault(0)
                informe.text = r.exceptionOrNull()?.let { Idiomas.conValores("No se pudo volver a leer: %s", (it.cause ?: it).message ?: "") }
                    ?: Idiomas.conValores("Se volvieron a leer %s capa(s) de sus archivos, con sus huecos y sus partes. Los mapas que las usan ya salen bien.", n)
                // The reread layers changed, so the recognized papeles are discarded and
                // recomputed.
                contexto = null
                interpretar()
                acciones.informar(Idiomas.conValores("%s capa(s) vueltas a leer de sus archivos.", n))
            }
        }.execute()
    }

    // ======== revisar / aplicar ========

    private fun ocupado(si: Boolean) {
        revisar.isEnabled = !si
        aplicar.isEnabled = !si
    }

    private fun correrRevision() {
        ocupado(true)
        informe.text = Idiomas.t("Revisando las capas")
        val lista = capas()
        // The criterion is interpreted on the interface thread using the papeles already known. If
        // recognition has not finished, it is interpreted with an empty list of papeles.
        val crit = Criterio
            .entender(texto.text, lista, contexto?.second ?: emptyList()).criterios()
        object : SwingWorker<Preparacion.Diagnostico,
                             Unit>() {
            override fun doInBackground() =
                Preparacion.diagnosticar(lista, crit)
            override fun done() {
                ocupado(false)
                runCatching { get() }.onSuccess {
                    informe.text = textoDe(it, lista)
                    informe.caretPosition = 0
                }
                    .onFailure { informe.text = Idiomas.conValores("No se pudo revisar: %s", (it.cause ?: it).message ?: "") }
            }
        }.execute()
    }

    private fun correrAplicacion() {
        // Saving here writes the text immediately instead of waiting for guardarLuego.
        guardar()   // lo recién aplicado queda guardado para la próxima vez
        ocupado(true)
        informe.text = Idiomas.t("Aplicando el criterio")
        // Project, map and text are read here because doInBackground runs off the interface
        // thread. The worker never touches Swing components.
        val id = acciones.proyectoId()
        val abierto = acciones.mapaAbierto()
        val criterio = texto.text
        object : SwingWorker<AutomatizacionDelProyecto.Hecho, String>() {
            override fun doInBackground() =
                AutomatizacionDelProyecto.aplicar(id, criterio, abierto) { paso ->
                    publish(paso)
                }
            override fun process(chunks: MutableList<String>) {
                // Swing may batch several published steps into one call. Only the latest step is
                // shown.
                chunks.lastOrNull()?.let { informe.text = it }
            }
            override fun done() {
                ocupado(false)
                // A failure in doInBackground arrives wrapped by get(), which is why the messages
                // and the log use cause when it exists.
                runCatching { get() }
                    .onSuccess { hecho ->
                        acciones.alAplicar(hecho)
                        val g = hecho.guardado
                        informe.text = buildString {
                            appendLine(Idiomas.conValores("Listo: %s capa(s) arregladas. Las originales siguen en la biblioteca.", g.capas.size))
                            if (hecho.mapasActualizados > 0)
                                appendLine(Idiomas.conValores("También se pusieron al día %s mapa(s) guardados del proyecto.", hecho.mapasActualizados))
                            val dudas = hecho.resultado.interpretacion.dudas
                            if (dudas.isNotEmpty()) {
                                appendLine()
                                appendLine(Idiomas.t("No se hizo, porque no lo entendí:"))
                                dudas.forEach { appendLine("   ▲ $it") }
                            }
                            appendLine()
                            hecho.resultado.lineas.forEach { appendLine(it) }
                        }
                        informe.caretPosition = 0
                        // The applied result added layers, so the context is recomputed on the
                        // next interpretation.
                        contexto = null
                        acciones.informar(Idiomas.conValores("Criterio aplicado: %s capa(s) arregladas.", g.capas.size))
                    }
                    .onFailure {
                        registrarError("CartoStudio: aplicar el criterio", it.cause ?: it)
                        informe.text = Idiomas.conValores("No se pudo aplicar: %s", (it.cause ?: it).message ?: "")
                    }
            }
        }.execute()
    }

    /**
     * El informe de la revisión en español llano: por capa, qué papel se le reconoció y qué haría.
     * Si hay algo que arreglar y la capa trae una tolerancia deducida, dice cuánto es y por qué.
     */
    private fun textoDe(
        d: Preparacion.Diagnostico,
        lista: List<CapaCarto>
    ): String = buildString {
        val porId = lista.associateBy { it.id }
        appendLine(if (d.limpio) Idiomas.t("Todas las capas están bien.") else Idiomas.t("Esto es lo que se arreglaría al aplicar:"))
        appendLine()
        for (r in d.revisiones) {
            append("«${r.capa.nombre}» — ${Idiomas.t(r.papel.papel.nombre)}")
            // dentroDe is an id. The containing layer is named only if it is in the list that was
            // reviewed.
            r.papel.dentroDe?.let { porId[it] }?.let { append(" · ${Idiomas.conValores("dentro de «%s»", it.nombre)}") }
            appendLine()
            appendLine("   ${r.papel.motivo}")
            val lineas = r.medidas.lineas(r.papel.papel)
            if (lineas.isEmpty()) appendLine("   • ${Idiomas.t("Bien.")}")
            else lineas.forEach { appendLine("   • $it") }
            // The tolerance is shown only for layers that have something to fix.
            r.tolerancia?.takeIf { lineas.isNotEmpty() }?.let {
                appendLine("   ${Idiomas.conValores("Tolerancia: %s m. %s", it.metros, it.motivo)}")
            }
        }
    }

    /**
     * In a Y_AXIS BoxLayout, children with different alignmentX shift relative to each other, so
     * every row in arriba goes through here.
     */
    private fun izq(c: JComponent) = c.apply { alignmentX = Component.LEFT_ALIGNMENT }
}
