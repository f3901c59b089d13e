/*
 * Shows the session history as code in a read-only text area, in Python or R, with a footer of
 * actions. The two toggles set lenguaje and call recargar, which rebuilds the text from
 * Historia.comoGuion(lenguaje) or shows a help message when nothing is recorded. A listener
 * registered with Historia calls recargar on the Swing thread after each new entry. The footer can
 * send the calls to the console through alInsertar, copy the visible text, save it as a script
 * file, reload, or clear the history.
 */
package com.belleno.escritorio.consola

import com.belleno.escritorio.automatizacion.Historia
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Interruptor
import com.belleno.escritorio.ui.Tarjeta
import com.belleno.escritorio.ui.separadorVertical
import com.belleno.escritorio.ui.Tema

import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Insets
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File

import javax.swing.Box
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.JFileChooser
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

/**
 * La historia de la sesion vista como codigo.
 *
 * Cada vez que la persona hace algo que cambia datos con el raton, queda
 * anotado aqui como codigo. Se puede copiar, llevar a la consola y
 * guardar como un guion que vuelve a repetirlo todo.
 */
class PanelHistoria(
    /** Recibe el codigo y su lenguaje para llevarlos a la consola. */
    private val alInsertar: (codigo: String, lenguaje: String) -> Unit,
) : JPanel(BorderLayout()) {

    private val texto = JTextArea().apply {
        // No se edita: muestra lo que ha pasado.
        isEditable = false
        // The text shows code, so a monospaced font keeps its columns aligned.
        font = monoespaciada(12.5f)
        background = Tema.PANEL
        border = BorderFactory.createEmptyBorder(14, 16, 14, 16)
    }

    /** "python" o "r". */
    private var lenguaje = "python"

    /**
     * Starts selected so that it matches the initial value "python" of lenguaje.
     */
    private val enPython = Interruptor("Python", true).apply {
        font = Tema.fuente(12.5f)
        isFocusPainted = false
        margin = Insets(5, 14, 5, 14)
    }
    private val enErre = Interruptor("R").apply {
        font = Tema.fuente(12.5f)
        isFocusPainted = false
        margin = Insets(5, 14, 5, 14)
    }

    init {
        background = Tema.FONDO

        // The group makes the two toggles mutually exclusive, so exactly one language is active
        // after a click.
        ButtonGroup().apply {
            add(enPython); add(enErre)
        }
        enPython.addActionListener {
            // lenguaje must be set before recargar, because recargar reads it to choose the script
            // format.
            lenguaje = "python"; recargar()
        }
        enErre.addActionListener {
            lenguaje = "r"; recargar()
        }

        val eleccion = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            background = Tema.PANEL
            add(Etiqueta("Escrito en").apply {
                font = Tema.fuente(12.5f, true); foreground = Tema.TINTA
            })
            add(Box.createHorizontalStrut(2))
            add(enPython); add(enErre)
        }

        val marco = Tarjeta(BorderLayout(), radio = 12, relleno = Tema.PANEL, borde = Tema.LINEA).apply {
            border = Tema.margen(1, 1, 1, 1)
            add(JScrollPane(texto).apply {
                border = null
                viewport.background = Tema.PANEL
            }, BorderLayout.CENTER)
        }

        val centro = JPanel(BorderLayout()).apply {
            background = Tema.FONDO
            border = Tema.margen(12, 14, 12, 14)
            add(marco, BorderLayout.CENTER)
        }

        add(
            cabecera(
                explicacion = "Lo que has hecho con el raton, escrito como codigo. " +
                        "Copia una linea, ponle un bucle alrededor y ya tienes un guion.",
                controles = eleccion,
            ), BorderLayout.NORTH
        )
        add(centro, BorderLayout.CENTER)

        add(
            pie(
                botonPrincipal("Llevar a la consola", "Pone toda la historia en la consola") {
                    // Sends only the bare calls, one per line, rather than the full script that
                    // the text area shows.
                    alInsertar(soloLlamadas(), lenguaje)
                },
                boton("Copiar", "Copia la historia entera al portapapeles") {
                    // Copies exactly what is displayed; with an empty history that is the help
                    // text from vacia.
                    Toolkit.getDefaultToolkit().systemClipboard
                        .setContents(StringSelection(texto.text), null)
                },
                boton("Guardar como guion", "Guarda la historia como archivo ejecutable") { guardar() },
                separadorVertical(),
                boton("Actualizar", "Vuelve a leer lo hecho") { recargar() },
                boton("Vaciar", "Olvida lo anotado. No toca ningun dato.") {
                    // Clearing only forgets the recorded entries, and the reload then shows the
                    // help message.
                    Historia.limpiar(); recargar()
                },
            ), BorderLayout.SOUTH
        )

        // Se pinta lo que ya haya y, despues, cada cosa que se anote.
        Historia.escuchar { SwingUtilities.invokeLater { recargar() } }
        recargar()
    }

    /** Solo las llamadas, una por linea, en el lenguaje elegido. */
    private fun soloLlamadas(): String =
        Historia.todo().joinToString(System.lineSeparator()) { entrada ->
            if (lenguaje == "r") entrada.erre() else entrada.python()
        }

    private fun recargar() {
        val entradas = Historia.todo()
        // With no entries the text is vacia(); otherwise it is the whole script in the chosen
        // language.
        texto.text = if (entradas.isEmpty()) vacia() else Historia.comoGuion(lenguaje)
        // Moves the caret to the start so the view scrolls back to the top after each reload.
        texto.caretPosition = 0
    }

    /** Lo que aparece mientras no se ha anotado nada. */
    private fun vacia(): String = listOf(
        "Todavia no hay nada anotado.",
        "",
        "Aqui van apareciendo, escritas como codigo, las cosas que cambian datos:",
        "crear una parcela, guardar un conteo, asignar una ecuacion, sacar un informe.",
        "",
        "Haz una vez la tarea con el raton y vuelve: la linea que la repite estara aqui.",
        "Copiala, ponle un bucle alrededor, y ya tienes un guion que lo hace en las",
        "veinticinco parcelas sin saltarse ninguna.",
    ).joinToString(System.lineSeparator())

    private fun guardar() {
        // Does nothing with an empty history, so no dialog opens and no empty file is written.
        if (Historia.todo().isEmpty()) return
        // Python uses the extension "py"; R uses an uppercase "R", giving for example
        // "historia.R".
        val extension = if (lenguaje == "r") "R" else "py"
        val selector = JFileChooser(Preferencias.ultimaCarpeta()).apply {
            selectedFile = File("historia.$extension")
        }
        if (selector.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return
        val archivo = selector.selectedFile ?: return
        // The extension is added only when the name has no dot: "datos" becomes "datos.py", while
        // "datos.txt" is kept as typed.
        val destino = if (archivo.name.contains('.')) archivo
        else File("${archivo.absolutePath}.$extension")
        // Writes the same script that the panel shows, encoded as UTF-8.
        destino.writeText(Historia.comoGuion(lenguaje), Charsets.UTF_8)
        // Stores the destination folder so the next save dialog opens there.
        Preferencias.guardarUltimaCarpeta(destino.parentFile)
    }
}
