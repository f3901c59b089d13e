package com.belleno.escritorio.modulos

import com.belleno.escritorio.cuenta.Acceso
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.cuenta.PruebaGratuita
import com.belleno.escritorio.cuenta.SugerenciaDeCorreo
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
 * La puerta: la ventana que se abre cuando el equipo todavía no tiene acceso.
 *
 * El programa entero va detrás de la cuenta Premium o de la prueba del equipo.
 * Si ya hay acceso, la ventana ni se muestra.
 */
object DialogoDeAcceso {
    // --- el punto de entrada --------------------------------------------------

    /**
     * Dice si hay acceso. Si no lo hay, abre la puerta y lo vuelve a mirar al
     * cerrarla.
     */
    fun pedir(): Boolean {
        if (Acceso.hay()) return true
        // A modal dialog's setVisible(true) blocks until the window is disposed, so access is
        // checked again only after the user has left it.
        Puerta().isVisible = true // no vuelve hasta cerrar
        // Returns false when the user closes the window or presses Salir without gaining access.
        return Acceso.hay()
    }

    /** Modal: [pedir] espera a que se cierre. */
    private class Puerta : JDialog(null as Frame?, "BelleNo", true) {
        private val correo = JTextField(24)

        // El ojo deja ver la contraseña escrita.
        private val contrasena = JPasswordField(24)
        private val ojo = OjoDeContrasena(contrasena)
        private val entrar = Boton("Entrar")
        private val crearCuenta = Boton("Crear cuenta")
        private val reenviar = Boton("Reenviar el correo de verificación")
        private val estrenar = Boton("Estrenar la prueba")
        private val otraCuenta = Boton("Usar otra cuenta")
        private val salir = Boton("Salir")

        /**
         * The same aviso instance is re-added on every rebuild, so a message set before or after
         * montar() keeps its text.
         */
        private val aviso = Parrafo("")

        // El cuerpo central se reconstruye por completo en vez de mostrarse y
        // ocultarse botón a botón: la ventana tiene estados muy distintos y es más
        // seguro escribirlos enteros.
        private val cuerpo = JPanel()

        /**
         * Si el último intento falló porque falta verificar el correo; con ello se
         * muestra el botón de reenvío.
         */
        private var faltaVerificar = false

        /**
         * El último correo con el que se intentó entrar. Lo usan el reenvío de la
         * verificación y la sugerencia de correo del aviso.
         */
        private var ultimoCorreo = ""

        init {
            // Closing the window disposes it, which ends the modal wait in pedir().
            defaultCloseOperation = DISPOSE_ON_CLOSE
            iconImages = Icono.imagenes()
            contentPane.layout = BorderLayout()
            cuerpo.layout = BoxLayout(cuerpo, BoxLayout.Y_AXIS)
            cuerpo.background = Tema.FONDO
            cuerpo.border = Tema.margen(24, 28, 24, 28)
            contentPane.add(cuerpo, BorderLayout.CENTER)

            entrar.addActionListener { intentarEntrar() }
            // Enter en la contraseña = entrar.
            contrasena.addActionListener { intentarEntrar() }
            crearCuenta.addActionListener { abrirElRegistro() }
            reenviar.addActionListener {
                // Con el campo vacío, se reenvía al último correo con el que se
                // intentó entrar.
                val a = correo.text.orEmpty().ifBlank { ultimoCorreo }
                enSegundoPlano({ Cuenta.reenviarVerificacion(a) })
            }
            estrenar.addActionListener { estrenarLaPrueba() }
            // Switching accounts changes the session state, which the rebuild after the background
            // call uses to choose between the two layouts.
            otraCuenta.addActionListener { enSegundoPlano({ Cuenta.salir() }) }
            salir.addActionListener { dispose() }

            montar()

            size = Dimension(600, 540)
            minimumSize = Dimension(520, 460)
            // Sin ventana padre: se centra en la pantalla.
            setLocationRelativeTo(null)
            // Deferred because focus can only be requested once the dialog is showing.
            SwingUtilities.invokeLater { correo.requestFocusInWindow() }
        }

        // --- la pantalla ------------------------------------------------------

        private fun montar() {
            // Rebuilding re-adds the same field and button instances, so the typed email and the
            // enabled state of each button survive a rebuild.
            cuerpo.removeAll()

            val marca = Etiqueta("BelleNo Desktop Professional").apply {
                font = Tema.fuente(18f, Tema.Peso.FUERTE)
                foreground = Tema.TINTA
                alignmentX = Component.LEFT_ALIGNMENT
            }
            cuerpo.add(marca)
            cuerpo.add(Box.createVerticalStrut(10))

            val que = Parrafo(
                "BelleNo Desktop es un programa de pago entero: se abre con una " +
                        "cuenta Premium de BelleNo, o con la prueba de este equipo. " +
                        "No hay una parte gratuita.",
            )
            que.foreground = Tema.TINTA
            que.alignmentX = Component.LEFT_ALIGNMENT
            cuerpo.add(que)
            cuerpo.add(Box.createVerticalStrut(8))

            val donde = Parrafo(
                "El plan Premium se compra en la aplicación movil de BelleNo, " +
                        "desde la tienda del teléfono. Aquí solo se inicia sesión: se entra " +
                        "con la misma cuenta y el escritorio reconoce el plan solo.",
            )
            donde.foreground = Tema.TINTA_SUAVE
            donde.alignmentX = Component.LEFT_ALIGNMENT
            cuerpo.add(donde)
            cuerpo.add(Box.createVerticalStrut(14))

            // La explicación del estado del acceso, si hay algo que explicar.
            val explicacion = Acceso.explicacion()
            if (!explicacion.vacio) {
                cuerpo.add(Parrafo("").apply {
                    conValores(explicacion.plantilla, *explicacion.valores.toTypedArray())
                    foreground = Tema.TINTA_SUAVE
                    alignmentX = Component.LEFT_ALIGNMENT
                })
                cuerpo.add(Box.createVerticalStrut(14))
            }

            // Con sesión abierta solo queda estrenar la prueba o cambiar de cuenta.
            if (Cuenta.estado.haySesion) {
                val quien = Etiqueta(Cuenta.estado.correo.orEmpty()).apply {
                    font = Tema.fuente(13f, Tema.Peso.MEDIA)
                    alignmentX = Component.LEFT_ALIGNMENT
                }
                cuerpo.add(quien)
                cuerpo.add(Box.createVerticalStrut(14))

                val botones = buildList {
                    // The trial button is offered only while the trial is still unstarted on this
                    // machine.
                    if (PruebaGratuita.estado() == PruebaGratuita.Estado.SIN_ESTRENAR) add(estrenar)
                    add(otraCuenta)
                    add(salir)
                }
                cuerpo.add(fila(*botones.toTypedArray()))
            } else {
                // Se entra con el mismo correo y contraseña de la aplicación móvil.
                val tip = Parrafo(
                    "Es la misma cuenta de la aplicación movil. Si la creaste allí, " +
                            "entra con ese correo; no hace falta crear otra. Y si todavía no " +
                            "tienes cuenta, se puede crear desde aquí.",
                ).apply {
                    foreground = Tema.TINTA_SUAVE
                    alignmentX = Component.LEFT_ALIGNMENT
                }
                cuerpo.add(tip)
                cuerpo.add(Box.createVerticalStrut(14))

                cuerpo.add(campo("Correo", correo))
                cuerpo.add(Box.createVerticalStrut(8))
                cuerpo.add(campo("Contrase\u00F1a", contrasena, ojo))
                cuerpo.add(Box.createVerticalStrut(14))

                val botones = buildList {
                    add(entrar)
                    add(crearCuenta)
                    // Solo si el último intento falló por correo sin verificar.
                    if (faltaVerificar) add(reenviar)
                    add(salir)
                }
                cuerpo.add(fila(*botones.toTypedArray()))
            }

            cuerpo.add(Box.createVerticalStrut(14))
            aviso.alignmentX = Component.LEFT_ALIGNMENT
            cuerpo.add(aviso)

            cuerpo.add(Box.createVerticalGlue())
            cuerpo.revalidate()
            cuerpo.repaint()
        }

        // Abre la página de registro en el navegador por defecto.
        private fun abrirElRegistro() {
            val registro = "https://auth.producto.example/registro"
            // Any failure counts as not opened: a platform without desktop support, a refused
            // browse, or a URI error.
            val bien = runCatching { Desktop.getDesktop().browse(URI(registro)) }.isSuccess
            if (bien) {
                enGris("Se abrió la página para crear la cuenta. Vuelve aquí cuando termines.")
            } else {
                // The address goes in as a value, not into the template, so the user can still
                // reach it by hand.
                enRojo(
                    Acceso.Aviso(
                        "No se pudo abrir el navegador.\nEntra a mano en %s para crear la cuenta.",
                        listOf(registro),
                    ),
                )
            }
        }

        // --- las acciones: todas a segundo plano ------------------------------
        //
        // Las peticiones al servidor pueden tardar: corren fuera del hilo de Swing
        // para no congelar la ventana, y el resultado vuelve a él.

        private fun intentarEntrar() {
            val usuario = correo.text.orEmpty()
            ultimoCorreo = usuario
            // The password is read as a char array before the field is cleared, so the cleared
            // field does not affect the value sent.
            val clave = contrasena.password
            // Clearing the field means every retry needs the password typed again.
            contrasena.text = "" // la clave no se queda en el campo
            ojo.tapar()
            enSegundoPlano { Cuenta.entrar(usuario, clave) }
        }

        private fun estrenarLaPrueba() {
            // When the trial was already started, the rebuild drops the trial button before the
            // error is shown.
            if (!PruebaGratuita.estrenar()) {
                montar()
                enRojo("La prueba de este equipo ya se había estrenado.")
                return
            }
            // Si ya hay acceso se cierra; si no, se redibuja.
            if (Acceso.hay()) dispose() else montar()
        }

        /**
         * Corre [que] fuera del hilo de Swing y, al volver, decide entre cerrar y
         * quedarse con el error visible.
         */
        private fun enSegundoPlano(que: () -> Cuenta.Resultado) {
            // Salir stays enabled so the window can always be closed while a request is in flight.
            val todos = listOf(entrar, crearCuenta, reenviar, estrenar, otraCuenta)
            todos.forEach { it.isEnabled = false }
            enGris("Hablando con el servidor")

            // A daemon thread does not keep the JVM alive if the window closes before the request
            // returns.
            Thread({
                // Any exception is turned into a failed result marked SIN_RED. Its text is the
                // exception message, or the class name when there is no message.
                val r = runCatching { que() }.getOrElse {
                    Cuenta.Resultado(false, it.message ?: it.javaClass.simpleName, Cuenta.Motivo.SIN_RED)
                }
                // Button state and the rebuild touch Swing components, so they run back on the
                // event thread.
                SwingUtilities.invokeLater {
                    todos.forEach { it.isEnabled = true }
                    // Se mira ANTES del montar(), que es el que la usa para dibujar
                    // el botón: leerlo después lo escondería justo cuando toca.
                    faltaVerificar = r.motivo == Cuenta.Motivo.CORREO_SIN_VERIFICAR

                    // Si ya hay acceso se cierra, sin mirar qué botón se tocó.
                    if (Acceso.hay()) dispose() else {
                        montar()
                        // A success that still gives no access shows the result's own message in
                        // grey and does not close the window.
                        if (!r.bien) enRojo(queHacer(r, ultimoCorreo)) else enGris(r.mensaje)
                    }
                }
            }, "puerta").apply { isDaemon = true }.start()
        }

        // --- el aviso ---------------------------------------------------------

        private fun enRojo(texto: String) = enRojo(Acceso.Aviso(texto))

        private fun enRojo(que: Acceso.Aviso) {
            aviso.foreground = Tema.ERROR
            aviso.font = Tema.fuente(12.5f, Tema.Peso.MEDIA)
            // Without values the template is shown as plain text, so a literal percent sign is not
            // read as a placeholder.
            if (que.valores.isEmpty()) aviso.text = que.plantilla
            else aviso.conValores(que.plantilla, *que.valores.toTypedArray())
        }

        // Aviso neutro, en gris.
        private fun enGris(texto: String) {
            aviso.foreground = Tema.TINTA_SUAVE
            // Same size as the red notice but at the default weight.
            aviso.font = Tema.fuente(12.5f)
            aviso.text = texto
        }

        // --- mini helpers -----------------------------------------------------

        private fun campo(
            rotulo: String,
            control: javax.swing.JComponent,
            extra: javax.swing.JComponent? = null,
        ): JPanel = object : JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)) {
            // Que el BoxLayout no estire la fila a lo alto.
            override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
        }.apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            val etiqueta = Etiqueta(rotulo).apply {
                // The fixed 100-pixel label width keeps the email and password fields aligned in
                // one column.
                preferredSize = Dimension(100, preferredSize.height)
            }
            add(etiqueta)
            add(control)
            if (extra != null) add(extra)
        }

        private fun fila(vararg botones: JButton): JPanel = object : JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)) {
            // Que el BoxLayout no estire la fila a lo alto.
            override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
        }.apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            // Buttons appear left to right in the order given.
            for (b in botones) add(b)
        }
    }
}

// Página donde se crean las cuentas.
private const val REGISTRO = "https://auth.producto.example/registro"

/**
 * Lo que hay que decirle y hacer según por dónde salió mal la cosa.
 *
 * [correo] es el que se intentó. Con él se calcula la sugerencia por dedo gordo: si
 * no vino, no hay sugerencia y el mensaje se queda como estaba.
 */
fun queHacer(r: Cuenta.Resultado, correo: String = ""): Acceso.Aviso =
    when (r.motivo) {
        // The when has no else branch, so a new Motivo value will not compile until it gets a
        // message here.
        Cuenta.Motivo.FALTAN_DATOS ->
            Acceso.Aviso("Escribe el correo y la contraseña.\nSon los mismos de la aplicación movil de BelleNo.")

        // With the default empty email no suggestion is made, and the plain message is shown.
        Cuenta.Motivo.CREDENCIALES -> {
            // Si el correo parece mal tecleado, se sugiere el que se quiso escribir.
            val sugerencia = SugerenciaDeCorreo.para(correo)
            if (sugerencia != null) {
                Acceso.Aviso(
                    "Correo o contraseña incorrectos.\n" +
                            "Revisa el correo: parece que quisiste escribir %s. Si no, vuelve " +
                            "a teclear la contraseña; el ojo del campo la enseña para poder leerla.",
                    listOf(sugerencia),
                )
            } else {
                Acceso.Aviso(
                    "Correo o contraseña incorrectos.\n" +
                            "Comprueba el correo y vuelve a escribir la contraseña; el ojo del " +
                            "campo la enseña para poder leerla. Si no la recuerdas, cambiala " +
                            "desde la aplicación movil de BelleNo.",
                )
            }
        }

        // The Reenviar button this text names is shown because the dialog sets its flag for this
        // same reason.
        Cuenta.Motivo.CORREO_SIN_VERIFICAR -> Acceso.Aviso(
            "La cuenta existe y la contraseña es correcta, pero falta verificar el correo.\n" +
                    "Busca el mensaje de BelleNo en tu bandeja -mira también en correo no " +
                    "deseado- y abre el enlace. Si no llego, pulsa Reenviar el correo de " +
                    "verificacion.",
        )

        Cuenta.Motivo.DEMASIADOS_INTENTOS -> Acceso.Aviso(
            "Demasiados intentos seguidos.\n" +
                    "El servidor está esperando antes de aceptar otro. Espera un minuto y " +
                    "vuelve a intentarlo.",
        )

        // The dialog also reports any exception thrown during a request with this reason, so the
        // text covers local failures as well as network ones.
        Cuenta.Motivo.SIN_RED -> Acceso.Aviso(
            "No se pudo hablar con el servidor de BelleNo.\n" +
                    "Comprueba la conexión a internet. Si estás en una red de oficina, puede " +
                    "que haga falta permitir api.producto.example.",
        )

        // La cuenta existe pero no tiene organización: se arregla desde el móvil.
        Cuenta.Motivo.SIN_ORGANIZACION -> Acceso.Aviso(
            "Esa cuenta no tiene ninguna organización activa.\n" +
                    "Abre la aplicación movil de BelleNo con esta misma cuenta y termina " +
                    "de crear tu organización; después vuelve aquí.",
        )

        // El plan no se vende en el escritorio: el mensaje dice dónde se compra.
        Cuenta.Motivo.SIN_PREMIUM -> Acceso.Aviso(
            "Esta cuenta no tiene Premium.\n" +
                    "El plan se compra en la aplicación movil de BelleNo, con esta misma " +
                    "cuenta. Mientras tanto, este equipo puede estrenar la prueba.",
        )

        // The server's own text fills the placeholder at the end of the message.
        Cuenta.Motivo.SERVIDOR -> Acceso.Aviso(
            "El servidor no pudo atender la petición.\n" +
                    "No es cosa de tu cuenta: vuelve a intentarlo en un momento. El servidor " +
                    "dijo: %s",
            listOf(r.mensaje),
        )

        // El mensaje ya viene hecho: aquí no se le reconstruye.
        Cuenta.Motivo.NINGUNO -> Acceso.Aviso(r.mensaje)
    }
