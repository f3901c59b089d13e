/*
 * Lets the user switch a local server for Claude on and off and manage BelleNo's entry in Claude's
 * desktop configuration. The switch goes through cambiar, which checks Funciones, installs the
 * catalog, opens or closes Servidor, saves the preference and registers again. Connect and Remove
 * call ConexionConClaude, and Restart calls LanzadorDeClaude on a background thread.
 * problemaDelRegistro keeps the last registration failure between calls. refrescar rebuilds the
 * labels, the switch and the button states from Servidor and RegistroEnClaude, so it has to run
 * after anything changes them.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.automatizacion.Catalogo
import com.belleno.escritorio.automatizacion.ConexionConClaude
import com.belleno.escritorio.automatizacion.LanzadorDeClaude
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
import java.awt.FlowLayout
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Activa y desactiva la conexion con Claude.
 *
 * El interruptor enciende o apaga el servidor de [Servidor]; lo demas es
 * informacion sobre lo que eso permite y un boton para copiar donde queda el
 * acta.
 */
class PanelConexionClaude : JPanel(BorderLayout()) {

    /**
     * refrescar overwrites its checked state from Servidor.abierto, so a failed open makes it
     * spring back to off.
     */
    private val interruptor = Interruptor("Activar la conexión con Claude")
    private val estado = Etiqueta(" ")
    private val detalle = Parrafo("")
    private val enClaude = Etiqueta(" ")
    private val copiar = Boton("Copiar la ruta del acta")
    private val conectar = Boton("Conectar con Claude",
        "Apunta BelleNo en Claude para escritorio y lo abre")
    private val reiniciarClaude = Boton("Reiniciar Claude",
        "Cierra Claude como su botón de cerrar y lo vuelve a abrir")
    private val quitar = Boton("Quitar de Claude",
        "Borra a BelleNo de la configuración de Claude")
    /**
     * This shows the outcome of the last Connect, Restart or Remove action, and each of those also
     * sets its colour.
     */
    private val resultado = Parrafo("")
    private val notaPuente = Parrafo("")
    /**
     * Null means no known registration failure. cambiar sets it when turning on, pulsarConectar
     * sets it, and pulsarQuitar clears it. While it is non-null, refrescar shows it in enClaude in
     * the error colour, ahead of any other state.
     */
    private var problemaDelRegistro: String? = null

    init {
        background = Tema.FONDO
        border = BorderFactory.createEmptyBorder(20, 20, 20, 20)

        val pila = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Tema.FONDO
        }
        pila.add(Etiqueta("Conexión con Claude").apply {
            font = font.deriveFont(Font.BOLD, 15f); alignmentX = 0f
        })
        pila.add(Box.createVerticalStrut(8))
        pila.add(Parrafo("Pulsa Conectar con Claude y BelleNo queda apuntado en Claude para escritorio, que se abre solo. Al instalar el programa en otra computadora se apunta por su cuenta la primera vez que se abre.").apply {
            alignmentX = 0f
        })
        pila.add(Box.createVerticalStrut(10))
        pila.add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false; alignmentX = 0f
            conectar.font = conectar.font.deriveFont(Font.BOLD)
            conectar.addActionListener { pulsarConectar() }
            // Oculto: solo se muestra cuando conectar dice que Claude ya estaba
            // abierto y que hay que reiniciarlo.
            reiniciarClaude.addActionListener { pulsarReiniciar() }
            reiniciarClaude.isVisible = false
            quitar.addActionListener { pulsarQuitar() }
            add(conectar); add(Box.createHorizontalStrut(8))
            add(reiniciarClaude); add(Box.createHorizontalStrut(8))
            add(quitar)
        })
        pila.add(Box.createVerticalStrut(8))
        resultado.alignmentX = 0f; pila.add(resultado)
        notaPuente.apply { alignmentX = 0f; foreground = Tema.TINTA_SUAVE }
        pila.add(notaPuente)
        pila.add(Box.createVerticalStrut(18))
        pila.add(Parrafo("Con esto encendido, Claude puede trabajar dentro del programa: leer tus inventarios, calcular, importar archivos de campo y generar informes, usando las mismas órdenes que usas tu desde la consola. No hay una puerta aparte ni una copia de los datos." + "\n\n" +
            "La conexión solo escucha en esta maquina. El puerto y la contraseña cambian cada vez que se enciende, y se borran al apagarla o al cerrar el programa." + "\n\n" +
            "Conviene saber lo que permite: Claude podrá ejecutar también las órdenes que MODIFICAN y las que BORRAN. Si vas a dejarle hacer una carga en lote, haz antes una copia con archivo.respaldo.").apply {
            alignmentX = 0f
        })
        pila.add(Box.createVerticalStrut(14))

        interruptor.alignmentX = 0f
        // The listener runs after the click has toggled the switch, so isSelected already holds
        // the requested state.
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
        // This copies the absolute path of Servidor.ACTA, and refrescar enables the button only
        // while the server is open.
        copiar.addActionListener {
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection(Servidor.ACTA.absolutePath), null)
        }
        pila.add(copiar)

        add(pila, BorderLayout.NORTH)
        // It runs once at construction, so the labels match whatever state Servidor and the
        // registration already have.
        refrescar()
    }

    private fun cambiar(encender: Boolean) {
        if (encender) {
            // Only turning on is gated here. A non-null message means the feature is not allowed,
            // and the return also skips refrescar, so only detalle changes.
            Funciones.mensajeSiNoSePuede(Funcion.AUTOMATIZACION)?.let {
                // Se deja apagado y se explica.
                interruptor.isSelected = false
                detalle.text = it
                return
            }
        }
        // Any exception from installing, opening, closing or saving is logged and swallowed.
        // Because the preference is saved last, it is written only when the earlier steps
        // succeeded.
        runCatching {
            // El catálogo de órdenes se instala al activar.
            if (encender) Catalogo.instalar()
            if (encender) Servidor.abrir() else Servidor.cerrar()
            Preferencias.guardarConexionClaude(encender)
        }.onFailure { registrarError("No se pudo ${if (encender) "abrir" else "cerrar"} la conexion", it) }
        // Al activar se vuelve a apuntar en Claude cada vez.
        if (encender) problemaDelRegistro = RegistroEnClaude.apuntarse()
        refrescar()
    }

    private fun pulsarConectar() {
        val r = ConexionConClaude.conectar()
        problemaDelRegistro = r.problema
        // Visibility follows hayQueReiniciar on its own, even when a problem is also reported.
        reiniciarClaude.isVisible = r.hayQueReiniciar
        // The branch order sets priority: a problem beats the restart hint, which beats the
        // already-open message.
        resultado.text = when {
            r.problema != null -> r.problema
            r.hayQueReiniciar ->
                "BelleNo quedó apuntado. Claude ya estaba abierto y solo lee su configuración al arrancar: pulsa Reiniciar Claude o ciérralo y vuelve a abrirlo."
            r.claudeAbierto -> "Claude ya tiene a BelleNo. Pregúntale por tus inventarios."
            else -> "Claude se está abriendo con BelleNo conectado."
        }
        // Si el programa no está abierto, se avisa de que se conecta a la
        // consola, no al programa.
        notaPuente.text = when {
            // Only whether avisoPuente is present matters here; its own text is never shown.
            r.problema != null || r.avisoPuente == null -> ""
            else -> "Claude trabajará con el programa cerrado. Para que vea lo que tienes abierto hace falta Premium."
        }
        resultado.foreground = if (r.problema != null) Tema.ERROR else Tema.CORRECTO
        refrescar()
    }

    /**
     * Reinicia Claude por la misma ruta que su boton de cerrar, para que
     * recoja la configuracion.
     *
     * Corre en segundo plano.
     */
    private fun pulsarReiniciar() {
        // The button stays disabled while the thread runs, so a second click cannot start another
        // restart.
        reiniciarClaude.isEnabled = false
        resultado.text = "Cerrando Claude para volver a abrirlo…"
        resultado.foreground = Tema.TINTA_SUAVE
        // This work runs off the event thread. isDaemon means the thread will not keep the JVM
        // alive if the program exits during a restart.
        Thread({
            // A thrown exception becomes its message, or a fallback that names the exception
            // class. So problema is null only when reiniciar itself returned null.
            val problema = runCatching { LanzadorDeClaude.reiniciar() }
                .getOrElse {
                    it.message ?: "el sistema no indicó el motivo (${it.javaClass.simpleName})"
                }
            // Swing components are touched only on the event thread, hence invokeLater.
            SwingUtilities.invokeLater {
                reiniciarClaude.isEnabled = true
                // The button stays visible only after a failure, so the user can try again.
                reiniciarClaude.isVisible = problema != null
                resultado.text = problema
                    ?: "Claude se está abriendo con BelleNo conectado."
                resultado.foreground = if (problema != null) Tema.ERROR else Tema.CORRECTO
            }
        }, "reiniciar-claude").apply { isDaemon = true }.start()
    }

    private fun pulsarQuitar() {
        // desconectar returns null on success and a reason on failure.
        val r = ConexionConClaude.desconectar()
        reiniciarClaude.isVisible = false
        if (r != null) resultado.conValores("No se pudo quitar: %s", r)
        else resultado.text = "BelleNo ya no aparece en Claude y no volverá a apuntarse solo. Pulsa Conectar con Claude cuando quieras."
        resultado.foreground = if (r != null) Tema.ERROR else Tema.TINTA_SUAVE
        // It is cleared so refrescar does not keep showing a registration error for an entry that
        // was just removed.
        problemaDelRegistro = null
        refrescar()
    }

    private fun refrescar() {
        // The state is read once, so the switch text, status, detail and copy button all agree.
        val abierto = Servidor.abierto
        interruptor.isSelected = abierto
        interruptor.text = if (abierto) "Apagar la conexión con Claude" else "Activar la conexión con Claude"

        if (abierto) {
            estado.conValores("Encendida  ·  escuchando en 127.0.0.1:%d", Servidor.puerto)
        } else {
            estado.text = "Apagada  ·  ningún puerto abierto"
        }
        estado.foreground = if (abierto) Tema.CORRECTO else Tema.TINTA_SUAVE

        if (abierto) detalle.conValores("El conector de Claude encuentra el puerto y la contraseña en:\n%s\n\nSi Claude dice que no encuentra el programa, comprueba que este archivo existe.", Servidor.ACTA.absolutePath)
        else detalle.text = "Mientras este apagada, el conector de Claude sigue pudiendo trabajar con el programa CERRADO, a través de BelleNo-consola.exe. Lo que no puede es ver ni tocar lo que tengas abierto ahora mismo."
        copiar.isEnabled = abierto

        val consola = RegistroEnClaude.consolaDeEstaInstalacion()
        // Si se apuntó y salió mal, se dice el motivo.
        val apunte = problemaDelRegistro
        // The order sets priority: a stored registration problem first, then a missing installed
        // console, then whether the registration exists.
        when {
            apunte != null -> enClaude.conValores("Claude NO quedo configurado: %s", apunte)
            consola == null -> enClaude.text = "Para que Claude lo encuentre hace falta el programa instalado, no ejecutado desde el código."
            RegistroEnClaude.registrado() -> enClaude.text = "Claude ya sabe dónde encontrarlo. Si acabas de activarlo, cierra Claude y vuelve a abrirlo una vez."
            else -> enClaude.text = "Claude todavía no lo tiene apuntado. Pulsa Conectar con Claude."
        }
        // Remove is offered only while RegistroEnClaude reports an existing registration.
        quitar.isEnabled = RegistroEnClaude.registrado()
        // The colour checks only the stored problem and registrado(), not the console.
        enClaude.foreground = when {
            apunte != null -> Tema.ERROR
            RegistroEnClaude.registrado() -> Tema.CORRECTO
            else -> Tema.TINTA_SUAVE
        }
    }
}
