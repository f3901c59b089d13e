/*
 * Builds the account screen: a sign-in form when there is no session, or the account details plus
 * check and sign-out buttons when there is one, and in both cases a status text and, without
 * Premium, a note about the paid-only program. montar rebuilds the body from Cuenta.estado each
 * time it runs. The buttons and the password field's Enter key run their Cuenta call through
 * enSegundoPlano. It disables the buttons, calls the server on a background thread, then on the
 * event thread re-enables them, calls montar and shows any failure message.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.cuenta.Acceso
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextField
import javax.swing.SwingUtilities

/**
 * Entrar en la cuenta. Una casilla de correo y una de contrasena, como en
 * la aplicacion de campo -- la misma cuenta.
 *
 * Lo que NO se hace aqui: registrar cuentas ni cambiar la contrasena.
 *
 * Si la cuenta esta o no esta Premium lo decide [Cuenta], no esta pantalla.
 */
class PanelCuenta : JPanel(BorderLayout()) {

    /**
     * The fields and buttons are created once and re-added by every montar call, so typed text and
     * the listeners from init survive each rebuild.
     */
    private val correo = JTextField(26)
    private val contrasena = JPasswordField(26)
    private val entrar = Boton("Entrar")
    private val comprobar = Boton("Comprobar")
    private val salir = Boton("Cerrar sesion")
    /**
     * Status paragraph: montar fills it from explicacion, enSegundoPlano shows a waiting text
     * during a call and the failure message after one.
     */
    private val estado = Parrafo("")

    /**
     * Vertical box that montar empties and refills; the panel itself only holds this in its
     * centre.
     */
    private val cuerpo = JPanel()

    init {
        isOpaque = false
        cuerpo.layout = BoxLayout(cuerpo, BoxLayout.Y_AXIS)
        cuerpo.isOpaque = false
        add(cuerpo, BorderLayout.CENTER)

        entrar.addActionListener { intentarEntrar() }
        comprobar.addActionListener { enSegundoPlano { Cuenta.comprobar() } }
        salir.addActionListener { enSegundoPlano { Cuenta.salir() } }
        // Pressing Enter in the password field runs the same sign-in as the Entrar button.
        contrasena.addActionListener { intentarEntrar() }

        montar()
    }

    /** Vuelve a pintar segun haya sesion o no. */
    fun montar() {
        // Emptying first keeps repeated calls from stacking duplicate rows.
        cuerpo.removeAll()
        if (!Cuenta.estado.haySesion) {
            cuerpo.add(izquierda(Parrafo(
                "Inicia sesion con tu cuenta de BelleNo, la misma de la aplicacion de campo. " +
                "Sin sesion iniciada las funciones Premium no se activan, aunque la suscripcion " +
                "este pagada: el derecho va con la cuenta."
            )))
            cuerpo.add(Box.createVerticalStrut(12))
            cuerpo.add(campo("Correo", correo))
            cuerpo.add(Box.createVerticalStrut(8))
            cuerpo.add(campo("Contrasena", contrasena))
            cuerpo.add(Box.createVerticalStrut(12))
            cuerpo.add(fila(entrar))
        } else {
            cuerpo.add(dato("Cuenta", Cuenta.estado.correo.orEmpty()))
            // The organization row appears only when the value is non-null and not blank.
            Cuenta.estado.organizacion?.takeIf { it.isNotBlank() }?.let {
                cuerpo.add(Box.createVerticalStrut(6))
                cuerpo.add(dato("Organizacion", it))
            }
            cuerpo.add(Box.createVerticalStrut(6))
            cuerpo.add(dato("Plan", plan()))
            cuerpo.add(Box.createVerticalStrut(6))
            cuerpo.add(dato("Acceso", Acceso.resumen()))
            cuerpo.add(Box.createVerticalStrut(12))
            cuerpo.add(fila(comprobar, salir))
        }
        cuerpo.add(Box.createVerticalStrut(12))
        // After a failed background call this text is replaced, since enSegundoPlano sets the
        // message after montar returns.
        estado.text = explicacion()
        cuerpo.add(izquierda(estado))

        // Sin Premium se explica que no hay parte gratuita.
        if (!Cuenta.estado.premium) {
            cuerpo.add(Box.createVerticalStrut(12))
            cuerpo.add(izquierda(Parrafo(
                "BelleNo Desktop es un programa de pago entero: no hay una parte gratuita. " +
                "La prueba es de siete dias y va POR EQUIPO, no por cuenta, asi que crear una " +
                "cuenta nueva no la estrena otra vez."
            )))
        }
        // The component tree changed after the last layout, so it must be laid out and painted
        // again.
        revalidate(); repaint()
    }

    // ---- acciones ---------------------------------------------------------

    private fun intentarEntrar() {
        // Both values are read before the field is cleared; the password comes as a char array, so
        // it can be zeroed afterwards.
        val usuario = correo.text.orEmpty()
        val clave = contrasena.password
        contrasena.text = ""   // que no se quede la clave en pantalla
        enSegundoPlano {
            try {
                Cuenta.entrar(usuario, clave)
            } finally {
                // In finally, so the array is wiped on the background thread even when entrar
                // throws.
                java.util.Arrays.fill(clave, '\u0000')
            }
        }
    }

    /** Cada llamada al servidor fuera del hilo de la pantalla: no se congela. */
    private fun enSegundoPlano(que: () -> Cuenta.Resultado) {
        // All three buttons stay disabled until the result arrives, so two server calls cannot
        // overlap from this panel.
        listOf(entrar, comprobar, salir).forEach { it.isEnabled = false }
        estado.text = "Hablando con el servidor..."
        // A daemon thread does not keep the program alive if the window closes mid-call.
        Thread(
            {
                // Any exception becomes a failed Resultado; with no message the class name is
                // used, e.g. "No se pudo: IOException".
                val r = runCatching { que() }.getOrElse {
                    Cuenta.Resultado(false, "No se pudo: ${it.message ?: it.javaClass.simpleName}")
                }
                // Swing components are touched only on the event thread, so the rebuild is posted
                // there.
                SwingUtilities.invokeLater {
                    listOf(entrar, comprobar, salir).forEach { b -> b.isEnabled = true }
                    montar()
                    // El aviso del intento manda sobre el resumen.
                    if (!r.bien && r.mensaje.isNotBlank()) estado.text = r.mensaje
                }
            },
            "cuenta"
        ).apply { isDaemon = true; start() }
    }

    /** Lo que se pinta es el PLAN: Premium o Gratuito. */
    private fun plan(): String = if (Cuenta.estado.premium) "Premium" else "Gratuito"

    /** Que poder tiene esta cuenta y por que. */
    private fun explicacion(): String {
        val e = Cuenta.estado
        // No session is checked before no Premium; in both cases Cuenta's aviso wins when it is
        // not blank.
        if (!e.haySesion) return e.aviso.ifBlank { "Sin sesion iniciada." }
        if (!e.premium) return e.aviso.ifBlank { "Esta cuenta no tiene Premium." }
        return when (e.origen) {
            Cuenta.Origen.FIRMADO -> {
                // venceEl is taken as epoch milliseconds and formatted in Spanish, like "3 feb
                // 2025"; when it is null the sentence is left out.
                val hasta = e.venceEl?.let {
                    " Vale sin conexion hasta el " +
                        SimpleDateFormat("d MMM yyyy", Locale("es")).format(Date(it)) + "."
                }.orEmpty()
                "Premium activo, con autorizacion firmada por el servidor.$hasta"
            }
            Cuenta.Origen.DE_ESTA_SESION ->
                "Premium activo. El servidor todavia no firma la autorizacion, " +
                    "asi que este acceso dura lo que dure el programa abierto."
            else -> "Premium activo."
        }
    }

    // ---- montaje ----------------------------------------------------------

    private fun campo(rotulo: String, control: JComponent): JPanel {
        // Capping the height at the preferred size keeps BoxLayout from stretching the row
        // vertically while still letting it widen.
        val f = object : JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)) {
            override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
        }
        f.isOpaque = false; f.alignmentX = Component.LEFT_ALIGNMENT
        val etiqueta = Etiqueta(rotulo)
        // A fixed 110-pixel label width lines up the controls of consecutive rows.
        etiqueta.preferredSize = Dimension(110, etiqueta.preferredSize.height)
        f.add(etiqueta)
        f.add(control)
        return f
    }

    /**
     * Same row as campo, but the label comes from Tema.rotulo and the value is a read-only label
     * in the theme's 12.5 medium font.
     */
    private fun dato(rotulo: String, valor: String): JPanel {
        val f = object : JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)) {
            override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
        }
        f.isOpaque = false; f.alignmentX = Component.LEFT_ALIGNMENT
        val etiqueta = Tema.rotulo(rotulo)
        etiqueta.preferredSize = Dimension(110, etiqueta.preferredSize.height)
        f.add(etiqueta)
        f.add(JLabel(valor).apply { font = Tema.fuente(12.5f, Tema.Peso.MEDIA) })
        return f
    }

    /**
     * Puts the given buttons in one left-aligned row, in the order passed.
     */
    private fun fila(vararg botones: JButton): JPanel {
        val f = object : JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)) {
            override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
        }
        f.isOpaque = false; f.alignmentX = Component.LEFT_ALIGNMENT
        botones.forEach { f.add(it) }
        return f
    }

    /**
     * A Y_AXIS BoxLayout aligns children by alignmentX, so every child is set to LEFT to keep the
     * column flush.
     */
    private fun izquierda(c: JComponent): JComponent {
        c.alignmentX = Component.LEFT_ALIGNMENT
        return c
    }
}
