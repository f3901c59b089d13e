package com.belleno.escritorio.modulos.ahusamiento

import com.belleno.escritorio.ui.Idiomas
import javax.swing.JOptionPane

/** Avisos del módulo: qué falta, qué hacer y con qué gravedad se dice. */
internal object Marcas {

    /** La gravedad del aviso, con el icono del cuadro que le toca. */
    enum class Severidad(val tipo: Int) {
        ATENCION(JOptionPane.WARNING_MESSAGE),
    }

    /** Muestra [texto] y, debajo, [detalle]. */
    fun avisar(texto: String, detalle: String, severidad: Severidad) {
        val salto = System.lineSeparator()
        JOptionPane.showMessageDialog(
            null, Idiomas.t(texto) + salto + salto + Idiomas.t(detalle), Idiomas.t("Revisa"), severidad.tipo,
        )
    }
}
