/*
 * Shows a form for editing one tree record and returns a copy of the starting record with the
 * edited fields, or null if the window is not accepted. The fields are pre-filled from the base
 * record, and a listener on the diameter field keeps a basal-area hint current as the user types.
 * On accept, the callback checks species, diameter, height and age in that order. It reports only
 * the first failure and returns false; only when every check passes does it build the result that
 * abrir hands back.
 */
package com.belleno.escritorio.modulos.cuadradas

import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.SelectorEspecie
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.alEscribir
import com.belleno.escritorio.ui.decimal
import com.talbetec.data.squareplot.SquareTreeRecord
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField

/**
 * Editor de un arbol del inventario de parcelas cuadradas.
 *
 * La especie es obligatoria porque de ella depende que ecuacion usara despues
 * el motor de volumen.
 */
object FichaArbolCuadrado {

    /**
     * Muestra el editor y devuelve el arbol ya corregido, o null si se cancelo.
     *
     * @param base arbol de partida; solo se reemplazan los campos del formulario.
     */
    fun abrir(padre: Component?, base: SquareTreeRecord, titulo: String, aceptar: String): SquareTreeRecord? {
        val especie = SelectorEspecie().apply { codigo = base.speciesCode }
        // A diameter of zero or less starts as an empty field instead of "0.0", which forces a
        // real value to be entered.
        val dap = JTextField(base.dbhCm.takeIf { it > 0 }?.let { "%.1f".format(it) }.orEmpty())
        // A missing height or age shows as an empty field, keeping "not measured" apart from a
        // number.
        val altura = JTextField(base.heightM?.let { "%.1f".format(it) }.orEmpty())
        val edad = JTextField(base.ageYears?.let { "%.0f".format(it) }.orEmpty())
        val estado = JTextField(base.status)
        val notas = JTextField(base.notes)

        val derivados = Texto.parrafo(" ", Tema.TINTA_SUAVE, 12f)
        dap.document.addDocumentListener(alEscribir { refrescarDerivados(dap, derivados) })
        // This first call makes the hint reflect the base diameter before any typing.
        refrescarDerivados(dap, derivados)

        val f = Formulario()
        f.titulo("Arbol")
        f.campo("Especie", especie, "Codigo del catalogo. Pulsa el boton para buscarla por nombre cientifico o comun.", ancho = 2)
        f.campo("Diametro a 1,30 m (cm)", dap, "Diametro normal medido con forcipula o cinta diametrica.")
        f.campo("Altura total (m)", altura, "Dejala vacia si no se midio. No se inventa.")
        f.campo("Edad (años)", edad, "Edad del arbol, si se conoce. Opcional.")
        f.bloque(JPanel(BorderLayout()).apply {
            background = Tema.REALCE
            border = Tema.margen(10, 12, 10, 12)
            add(derivados, BorderLayout.CENTER)
        })

        f.titulo("Anotaciones")
        f.campo("Estado", estado, "Sano, danado, seco, bifurcado... lo que se apunto en la boleta.")
        f.campo("Observaciones", notas, "Cualquier detalle del arbol.", ancho = 2)

        // This is set only inside the accept callback's success branch, so it stays null when
        // validation fails.
        var salida: SquareTreeRecord? = null
        val aceptado = VentanaHerramienta.abrir(
            padre = padre,
            titulo = titulo,
            explicacion = "Un arbol de la parcela. El volumen lo resuelve despues el motor con la ecuacion que corresponda a su especie.",
            contenido = f.conDesplazamiento(),
            ancho = 660,
            alto = 500,
            aceptar = aceptar,
            alAceptar = {
                val codigo = especie.codigo.trim()
                val d = decimal(dap.text)
                val h = altura.text.trim().takeIf { it.isNotBlank() }?.let(::decimal)
                val e = edad.text.trim().takeIf { it.isNotBlank() }?.let(::decimal)
                when {
                    codigo.isBlank() -> {
                        JOptionPane.showMessageDialog(padre, Idiomas.t("El arbol necesita una especie."))
                        false
                    }
                    // The diameter is null when its text cannot be parsed, and it must be strictly
                    // positive.
                    d == null || d <= 0 -> {
                        JOptionPane.showMessageDialog(padre, Idiomas.t("El diametro tiene que ser mayor que cero."))
                        false
                    }
                    // Height is tested against its raw text, so only an entered value is checked;
                    // it must be above zero, while age below may be zero.
                    altura.text.isNotBlank() && (h == null || h <= 0) -> {
                        JOptionPane.showMessageDialog(
                            padre,
                            "La altura tiene que ser mayor que cero." + System.lineSeparator() + System.lineSeparator() +
                                "Si no se midio, dejala vacia: un cero se confundiria con una altura medida.",
                        )
                        false
                    }
                    edad.text.isNotBlank() && (e == null || e < 0) -> {
                        JOptionPane.showMessageDialog(padre, Idiomas.t("La edad no puede ser negativa."))
                        false
                    }
                    else -> {
                        // copy keeps every other field of the base record unchanged; status and
                        // notes are stored trimmed.
                        salida = base.copy(
                            speciesCode = codigo,
                            dbhCm = d,
                            heightM = h,
                            ageYears = e,
                            status = estado.text.trim(),
                            notes = notas.text.trim(),
                        )
                        true
                    }
                }
            },
        )
        return if (aceptado) salida else null
    }

    private fun refrescarDerivados(dap: JTextField, derivados: javax.swing.JTextArea) {
        // Unparseable or empty text counts as zero and falls to the no-diameter message.
        val d = decimal(dap.text) ?: 0.0
        derivados.text = if (d > 0) {
            // The diameter in cm is divided by 200 to get the radius in metres, so g equals pi/4
            // times D squared in metres; for example, d = 30 gives pi x 0.15 x 0.15 ≈ 0.0707 m2,
            // shown with 0.300 m.
            val g = Math.PI * (d / 200.0) * (d / 200.0)
            "Area basal de este arbol: %.4f m2  (pi/4 x %.3f m al cuadrado).".format(g, d / 100.0)
        } else {
            "Sin diametro no hay area basal ni volumen: el arbol no entraria en el calculo."
        }
    }
}
