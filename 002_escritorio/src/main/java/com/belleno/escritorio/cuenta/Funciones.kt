package com.belleno.escritorio.cuenta

import com.belleno.escritorio.ui.Idiomas
import java.awt.Component
import javax.swing.JOptionPane

/**
 * Consulta de la cuenta de una funcion.
 *
 * Una sola pregunta con muchas caras: ¿se puede usar esto ahora? Mientras la
 * decision viva en un solo sitio la respuesta es una sola.
 */
object Funciones {

    /** ¿Se puede hacer esto? */
    fun permite(funcion: Funcion): Boolean = Acceso.hay()

    /** Que decir cuando no se puede: la funcion, por que es de pago y la
     *  explicacion del acceso. */
    fun explicacion(funcion: Funcion): String =
        "${funcion.etiqueta}. ${funcion.porQue} ${Acceso.explicacion().texto()}"

    /**
     * Devuelve si se puede; si no, lo explica en un cuadro anclado a [donde].
     */
    fun pedir(funcion: Funcion, donde: Component?): Boolean {
        if (permite(funcion)) return true
        JOptionPane.showMessageDialog(
            donde,
            Idiomas.t(explicacion(funcion)),
            Idiomas.t("Funcion Premium"),
            JOptionPane.INFORMATION_MESSAGE
        )
        return false
    }

    /**
     * Cuando no cabe un cuadro: la explicacion en una sola linea, o null si se
     * puede.
     */
    fun mensajeSiNoSePuede(funcion: Funcion): String? =
        if (permite(funcion)) null else explicacion(funcion).replace("\n\n", " ")
}
