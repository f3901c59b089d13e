package com.belleno.escritorio.modulos

import com.belleno.escritorio.cuenta.Acceso
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.cuenta.PruebaGratuita
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Icono
import com.belleno.escritorio.ui.OjoDeContrasena
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Frame
import java.net.URI

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextField
import javax.swing.SwingUtilities

/**
 * La puerta del escritorio.
 *
 * <p>El escritorio no se usa sin cuenta ni sin prueba vigente. Primero se comprueba en
 * silencio: si ya hay acceso, se entra de largo. Si no, se enseña esta ventana, que pide
 * los datos o estrena la prueba gratuita.
 *
 * <p>Se entra con el MISMO correo y contrasena que en la aplicacion movil: no hay cuenta
 * separada para el escritorio. Quien aun no tiene cuenta puede abrir desde aqui la pagina
 * de registro. Premium desbloquea todo, y sin Premium queda la prueba gratuita de este equipo.
 */
object DialogoDeAcceso {

    /** Comprueba en silencio y, si hace falta, abre la puerta. Devuelve true si se puede entrar. */
    fun pedir(): Boolean {
        // When access is already granted, the dialog is never built or shown.
        if (Acceso.hay()) return true

        val puerta = Puerta()
        puerta.isVisible = true
        // The modal dialog blocks until it is disposed, so access is checked again here. Closing
        // or leaving without signing in returns whatever Acceso reports then.
        return Acceso.hay()
    }

    /**
     * A null owner with modal set to true makes setVisible(true) in pedir wait until the dialog is
     * disposed.
     */
    private class Puerta : JDialog(null as Frame?, "BelleNo", true) {

        private val correo = JTextField(24)
        private val contrasena = JPasswordField(24)
        // Se acopla al campo de contrasena para mostrarla u ocultarla.
        private val ojo = OjoDeContrasena(contrasena)

        private val entrar = Boton("Entrar")
        private val crearCuenta = Boton("Crear cuenta")
        private val reenviar = Boton("Reenviar el correo de verificacion")
        private val estrenar = Boton("Estrenar la prueba")
        private val otraCuenta = Boton("Usar otra cuenta")
        private val salir = Boton("Salir")
        private val aviso = Parrafo("")

        private val cuerpo = JPanel()
        private var faltaVerificar = false
        private var ultimoCorreo: String = ""

        init {
            // Closing the window disposes it, which ends the modal wait just as the exit button
            // does.
            defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
            iconImages = Icono.imagenes()
            contentPane.layout = BorderLayout()
            cuerpo.layout = BoxLayout(cuerpo, BoxLayout.Y_AXIS)
            cuerpo.background = Tema.FONDO
            cuerpo.border = Tema.margen(24, 28, 24, 28)
            contentPane.add(cuerpo, BorderLayout.CENTER)

            entrar.addActionListener { intentarEntrar() }
            contrasena.addActionListener { intentarEntrar() }
            crearCuenta.addActionListener { abrirElRegistro() }
            reenviar.addActionListener {
                // Falls back to the address of the last sign-in attempt when the field is blank.
                val a = correo.text.orEmpty().ifBlank { ultimoCorreo }
                enSegundoPlano { Cuenta.reenviarVerificacion(a) }
            }
            estrenar.addActionListener { estrenarLaPrueba() }
            otraCuenta.addActionListener { enSegundoPlano { Cuenta.salir() } }
            salir.addActionListener { dispose() }

            montar()

            setSize(Dimension(600, 540))
            minimumSize = Dimension(520, 460)
            setLocationRelativeTo(null)
            // Deferred to a later event so that focus is requested once the dialog has been set
            // up.
            SwingUtilities.invokeLater { correo.requestFocusInWindow() }
        }

        /** Abre la pagina de registro para los que aun no tienen cuenta. */
        private fun abrirElRegistro() {
            // browse can throw, for example when the desktop does not support it. Any failure
            // shows the address so it can be entered by hand.
            val bien = runCatching {
                Desktop.getDesktop().browse(URI("https://cuentas.example/registro"))
            }.isSuccess
            if (bien) {
                enGris("Se abrio la pagina para crear la cuenta. Vuelve aqui cuando termines.")
            } else {
                enRojo(Acceso.Aviso("No se pudo abrir el navegador.\nEntra a mano en %s para crear la cuenta.",
                    listOf("https://cuentas.example/registro")))
            }
        }

        // --- lo que se pinta ---

        private fun montar() {
            // Rebuilds the whole body, but reuses the same field and button instances, so typed
            // text and the notice survive the rebuild.
            cuerpo.removeAll()

            val marca = Etiqueta("BelleNo Desktop Professional")
            marca.font = Tema.fuente(18f, Tema.Peso.FUERTE)
            marca.foreground = Tema.TINTA
            marca.alignmentX = Component.LEFT_ALIGNMENT
            cuerpo.add(marca)
            cuerpo.add(Box.createVerticalStrut(10))

            cuerpo.add(Parrafo("BelleNo Desktop es un programa de pago entero: se abre con una cuenta " +
                    "Premium de BelleNo, o con la prueba de este equipo. No hay una parte gratuita.").apply {
                foreground = Tema.TINTA
                alignmentX = Component.LEFT_ALIGNMENT
            })
            cuerpo.add(Box.createVerticalStrut(8))
            cuerpo.add(Parrafo("El plan Premium se compra en la aplicacion movil de BelleNo, desde la " +
                    "tienda del telefono. Aqui solo se inicia sesion: se entra con la misma cuenta y el " +
                    "escritorio reconoce el plan solo.").apply {
                foreground = Tema.TINTA_SUAVE
                alignmentX = Component.LEFT_ALIGNMENT
            })
            cuerpo.add(Box.createVerticalStrut(14))

            val explicacion = Acceso.explicacion()
            if (!explicacion.vacio) {
                val p = Parrafo("")
                p.conValores(explicacion.plantilla, *explicacion.valores.toTypedArray())
                p.foreground = Tema.TINTA_SUAVE
                p.alignmentX = Component.LEFT_ALIGNMENT
                cuerpo.add(p)
                cuerpo.add(Box.createVerticalStrut(14))
            }

            if (!Cuenta.estado.haySesion) {
                cuerpo.add(Parrafo("Es la misma cuenta de la aplicacion movil. Si la creaste alli, entra " +
                        "con ese correo; no hace falta crear otra. Y si todavia no tienes cuenta, se puede " +
                        "crear desde aqui.").apply {
                    foreground = Tema.TINTA_SUAVE
                    alignmentX = Component.LEFT_ALIGNMENT
                })
                cuerpo.add(Box.createVerticalStrut(14))

                cuerpo.add(campo("Correo", correo))
                cuerpo.add(Box.createVerticalStrut(8))
                cuerpo.add(campo("Contrasena", contrasena, ojo))
                cuerpo.add(Box.createVerticalStrut(14))

                val botones = mutableListOf(entrar, crearCuenta)
                // The resend button only appears after the last result reported an unverified
                // email.
                if (faltaVerificar) botones.add(reenviar)
                botones.add(salir)
                cuerpo.add(fila(*botones.toTypedArray()))
            } else {
                cuerpo.add(Etiqueta(Cuenta.estado.correo.orEmpty()).apply {
                    font = Tema.fuente(13f, Tema.Peso.MEDIA)
                    alignmentX = Component.LEFT_ALIGNMENT
                })
                cuerpo.add(Box.createVerticalStrut(14))

                val botones = mutableListOf<JButton>()
                // La prueba solo se ofrece si no se ha estrenado ya en este equipo.
                if (PruebaGratuita.estado() == PruebaGratuita.Estado.SIN_ESTRENAR) botones.add(estrenar)
                botones.add(otraCuenta)
                botones.add(salir)
                cuerpo.add(fila(*botones.toTypedArray()))
            }

            cuerpo.add(Box.createVerticalStrut(14))
            aviso.alignmentX = Component.LEFT_ALIGNMENT
            cuerpo.add(aviso)

            cuerpo.add(Box.createVerticalGlue())
            cuerpo.revalidate()
            cuerpo.repaint()
        }

        // --- lo que se hace ---

        private fun intentarEntrar() {
            val usuario = correo.text.orEmpty()
            // Kept for the resend button and for queHacer, which run after this call returns.
            ultimoCorreo = usuario
            val clave = contrasena.password
            // The field is emptied right away. The char array is kept only for the background
            // call.
            contrasena.text = ""
            ojo.tapar() // vuelve a ocultarse tras el intento
            enSegundoPlano {
                try {
                    Cuenta.entrar(usuario, clave)
                } finally {
                    // Zeroes the password characters whether the sign-in succeeds or throws.
                    java.util.Arrays.fill(clave, '\u0000')
                }
            }
        }

        private fun estrenarLaPrueba() {
            if (!PruebaGratuita.estrenar()) {
                // No habia para estrenar: se vuelve a pintar con el estado de verdad.
                montar()
                enRojo("La prueba de este equipo ya se habia estrenado.")
                return
            }
            // Closes the dialog when starting the trial grants access. Otherwise it repaints for
            // the new state.
            if (Acceso.hay()) dispose() else montar()
        }

        /** Entra AQUI en el thread de Swing y pasa lo lento al de fondo: la ventana no se congela. */
        private fun enSegundoPlano(que: () -> Cuenta.Resultado) {
            // The exit button stays enabled so the dialog can always be left while a call is
            // running.
            val botones = listOf(entrar, crearCuenta, reenviar, estrenar, otraCuenta)
            botones.forEach { it.isEnabled = false }
            enGris("Hablando con el servidor...")

            // A daemon thread does not keep the process alive if the app exits mid-call.
            Thread({
                val r = runCatching { que() }
                    .getOrElse { Cuenta.Resultado(false, it.message ?: it.javaClass.simpleName, Cuenta.Motivo.SIN_RED) }
                SwingUtilities.invokeLater {
                    botones.forEach { it.isEnabled = true }
                    // Set before montar so the rebuilt button row shows or hides the resend
                    // button.
                    faltaVerificar = r.motivo == Cuenta.Motivo.CORREO_SIN_VERIFICAR
                    if (Acceso.hay()) {
                        dispose()
                    } else {
                        montar()
                        // The notice is set after montar, because montar re-adds the same notice
                        // component to the rebuilt body.
                        if (!r.bien) enRojo(queHacer(r, ultimoCorreo)) else enGris(r.mensaje)
                    }
                }
            }, "puerta").apply { isDaemon = true }.start()
        }

        // --- mensajes ---

        private fun enRojo(texto: String) = enRojo(Acceso.Aviso(texto))

        private fun enRojo(que: Acceso.Aviso) {
            aviso.foreground = Tema.ERROR
            aviso.font = Tema.fuente(12.5f, Tema.Peso.MEDIA)
            // Templates without values are shown as plain text.
            if (que.valores.isEmpty()) aviso.setText(que.plantilla)
            else aviso.conValores(que.plantilla, *que.valores.toTypedArray())
        }

        private fun enGris(texto: String) {
            aviso.foreground = Tema.TINTA_SUAVE
            aviso.font = Tema.fuente(12.5f)
            aviso.text = texto
        }

        // --- montaje visual ---

        /**
         * Una fila con su etiqueta clavada a la izquierda, todas alineadas. El [extra] va a la
         * derecha del campo (aqui, el ojo de la contrasena).
         */
        private fun campo(rotulo: String, control: JComponent, extra: JComponent? = null) = object : JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)) {
            init {
                isOpaque = false
                alignmentX = Component.LEFT_ALIGNMENT
                val e = Etiqueta(rotulo)
                // A fixed width of 100 lines up every field, whatever the label length.
                e.preferredSize = Dimension(100, e.preferredSize.height)
                add(e)
                add(control)
                if (extra != null) add(extra)
            }
            // The height is capped at the preferred height so the vertical BoxLayout does not
            // stretch rows. The width is left unbounded.
            override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
        }

        private fun fila(vararg botones: JButton) = object : JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)) {
            init {
                isOpaque = false
                alignmentX = Component.LEFT_ALIGNMENT
                botones.forEach { add(it) }
            }
            override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
        }
    }
}
