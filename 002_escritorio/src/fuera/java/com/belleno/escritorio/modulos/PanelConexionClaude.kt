/*
 * Shows a Swing panel that turns the local connection for Claude on or off and reports its state.
 * A click on the switch goes to cambiar. When switching on, cambiar first checks that the feature
 * is allowed. It then opens or closes Servidor, saves the choice and records any registration
 * problem. It finishes with refrescar, which redraws the switch, the labels and the copy button
 * from Servidor.abierto rather than from the click. So the screen shows what really happened even
 * when a step fails.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.automatizacion.Catalogo
import com.belleno.escritorio.automatizacion.RegistroEnClaude
import com.belleno.escritorio.automatizacion.Servidor
import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Interruptor
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema
import com.talbetec.data.registrarError

import java.awt.BorderLayout
import java.awt.Font
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel

/** El interruptor de la conexion con Claude. */
class PanelConexionClaude : JPanel(BorderLayout()) {

    private val interruptor = Interruptor("Activar la conexion con Claude")
    private val estado = Etiqueta(" ")
    private val detalle = Parrafo("")
    private val enClaude = Etiqueta(" ")
    private val copiar = Boton("Copiar la ruta del acta")
    /**
     * Message returned by RegistroEnClaude.apuntarse. It is assigned only when switching on, and a
     * null result clears it. While set, it takes priority in the enClaude line and turns it red.
     */
    private var problemaDelRegistro: String? = null

    init {
        background = Tema.FONDO
        border = BorderFactory.createEmptyBorder(20, 20, 20, 20)
        val pila = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.FONDO
        }

        pila.add(Etiqueta("Conexion con Claude").apply {
            font = font.deriveFont(Font.BOLD, 15f)
            alignmentX = 0f
        })
        pila.add(Box.createVerticalStrut(8))
        pila.add(Parrafo(
            "Con esto encendido, Claude puede trabajar dentro del programa: leer tus " +
                "inventarios, calcular, importar archivos de campo y generar informes, " +
                "usando las mismas ordenes que usas tu desde la consola. No hay una puerta " +
                "aparte ni una copia de los datos.\n\nLa conexion solo escucha en esta " +
                "maquina. El puerto y la contrasena cambian cada vez que se enciende, y se " +
                "borran al apagarla o al cerrar el programa.\n\nConviene saber lo que " +
                "permite: Claude podra ejecutar tambien las ordenes que MODIFICAN y las que " +
                "BORRAN. Si vas a dejarle hacer una carga en lote, haz antes una copia con " +
                "archivo.respaldo."
        ).apply { alignmentX = 0f })

        pila.add(Box.createVerticalStrut(14))
        interruptor.alignmentX = 0f
        // isSelected already holds the new state when the listener runs, so this passes what the
        // user asked for, not the old state.
        interruptor.addActionListener { cambiar(interruptor.isSelected) }
        pila.add(interruptor)

        pila.add(Box.createVerticalStrut(10))
        estado.font = estado.font.deriveFont(Font.BOLD, 13f)
        estado.alignmentX = 0f
        pila.add(estado)

        pila.add(Box.createVerticalStrut(6))
        enClaude.alignmentX = 0f
        pila.add(enClaude)

        pila.add(Box.createVerticalStrut(6))
        detalle.alignmentX = 0f
        pila.add(detalle)

        pila.add(Box.createVerticalStrut(10))
        copiar.alignmentX = 0f
        copiar.addActionListener {
            // Puts the absolute path of Servidor.ACTA on the system clipboard as plain text.
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection(Servidor.ACTA.absolutePath), null)
        }
        pila.add(copiar)

        add(pila, BorderLayout.NORTH)
        // Runs once at construction so the first view matches whatever state Servidor is already
        // in.
        refrescar()
    }

    private fun cambiar(encender: Boolean) {
        if (encender) {
            // A non-null result is the reason the feature cannot be used. The switch is reset, the
            // reason is shown in detalle and nothing is opened. Switching off skips this check.
            val falta = Funciones.mensajeSiNoSePuede(Funcion.AUTOMATIZACION)
            if (falta != null) {
                interruptor.isSelected = false
                detalle.text = falta
                return
            }
        }
        // If any step throws, the steps after it are skipped and the error is logged. For example,
        // if abrir fails, the preference is not saved. The panel carries on either way.
        runCatching {
            if (encender) Catalogo.instalar()
            if (encender) Servidor.abrir() else Servidor.cerrar()
            Preferencias.guardarConexionClaude(encender)
        }.onFailure {
            registrarError("No se pudo ${if (encender) "abrir" else "cerrar"} la conexion", it)
        }
        // Sits outside runCatching, so registration is still attempted when opening the server
        // failed.
        if (encender) problemaDelRegistro = RegistroEnClaude.apuntarse()
        // Resyncs the switch with Servidor.abierto, so a failed open puts it back to off.
        refrescar()
    }

    private fun refrescar() {
        val abierto = Servidor.abierto
        interruptor.isSelected = abierto
        interruptor.text = if (abierto) "Apagar la conexion con Claude"
                           else "Activar la conexion con Claude"
        if (abierto) {
            estado.conValores("Encendida  ·  escuchando en 127.0.0.1:%d", Servidor.puerto)
        } else {
            estado.text = "Apagada  ·  ningun puerto abierto"
        }
        estado.foreground = if (abierto) Tema.CORRECTO else Tema.TINTA_SUAVE

        if (abierto) {
            detalle.conValores(
                "El conector de Claude encuentra el puerto y la contrasena en:\n%s\n\n" +
                    "Si Claude dice que no encuentra el programa, comprueba que este archivo existe.",
                Servidor.ACTA.absolutePath
            )
        } else {
            detalle.text =
                "Mientras este apagada, el conector de Claude sigue pudiendo trabajar con el " +
                    "programa CERRADO, a traves de BelleNo-consola.exe. Lo que no puede es " +
                    "ver ni tocar lo que tengas abierto ahora mismo."
        }
        // The path is only offered while the server is open.
        copiar.isEnabled = abierto

        // Esta aqui solo si es la copia instalada, y solo lo digo entonces.
        val consola = RegistroEnClaude.consolaDeEstaInstalacion()
        // Local copy so the null check in the when below can smart-cast it.
        val problema = problemaDelRegistro
        // Checked in order: a registration problem wins over everything, then a copy with no
        // installed console, then whether registration already exists.
        when {
            problema != null ->
                enClaude.conValores("Claude NO quedo configurado: %s", problema)
            consola == null ->
                enClaude.text = "Para que Claude lo encuentre hace falta el programa instalado, no ejecutado " +
                    "desde el codigo."
            RegistroEnClaude.registrado() ->
                enClaude.text = "Claude ya sabe donde encontrarlo. Si acabas de activarlo, cierra Claude y " +
                    "vuelve a abrirlo una vez."
            else ->
                enClaude.text = "Claude todavia no lo tiene apuntado. Se apunta al activar la conexion."
        }
        // Colour rules differ from the text above: with no console, the colour still depends on
        // registrado().
        enClaude.foreground = when {
            problemaDelRegistro != null -> Tema.ERROR
            RegistroEnClaude.registrado() -> Tema.CORRECTO
            else -> Tema.TINTA_SUAVE
        }
    }
}
