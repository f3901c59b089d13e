/*
 * Opens a window with a form to edit one census unit's name, area and notes, and returns an
 * updated copy or null. While the area is typed, a line below the area field is recomputed to say
 * how many trees per hectare each recorded tree represents. On accept, the name, its uniqueness
 * and the sign of the area are checked in that order before the copy is built.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.CensoRodal
import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.alEscribir
import com.belleno.escritorio.ui.decimal
import java.awt.Component
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField

/** Las unidades del censo: en qué se divide y cuánto mide. */
object FichaRodal {

    /**
     * Ficha de una unidad. [nombresOcupados] son los demás nombres del censo:
     * dos unidades con el mismo no se distinguen en el informe.
     *
     * Mientras se escribe la superficie se avisa en vivo de cuántos árboles por
     * hectárea representa cada árbol de la unidad.
     */
    fun abrir(
        padre: Component?,
        base: CensoRodal,
        titulo: String,
        aceptar: String,
        nombresOcupados: List<String> = emptyList()
    ): CensoRodal? {
        val nombre = JTextField(base.nombre)
        // A stored area of zero or less opens as an empty field, which reads back as 0.0 on
        // accept.
        val area = JTextField(if (base.areaHa > 0) "%.2f".format(base.areaHa) else "")
        val notas = JTextField(base.notas)

        val porHectarea = Texto.parrafo(" ", Tema.TINTA_SUAVE, 12f)
        fun refrescar() {
            // Text that does not parse counts as 0, so the line shows the no-area warning; with
            // 2.5 ha each tree counts as 1/2.5 = 0.400 trees per hectare.
            val ha = decimal(area.text) ?: 0.0
            porHectarea.text = if (ha > 0)
                "Con %.2f ha, cada arbol de esta unidad cuenta como %.3f arboles por hectarea."
                    .format(ha, 1.0 / ha)
            else
                "Sin superficie no hay valores por hectarea de esta unidad: el volumen " +
                    "total sale igual, pero la densidad y el area basal por hectarea se " +
                    "quedan sin calcular."
        }
        area.document.addDocumentListener(alEscribir { refrescar() })
        // The listener only fires on edits, so this first call replaces the blank initial text
        // before the form is shown.
        refrescar()

        val f = Formulario()
        f.titulo("La unidad")
        f.campo("Nombre", nombre, "Como se llama la unidad de corta: " +
            "\"Unidad 3\", \"U-12\", lo que diga el plan de manejo.", 2, true)
        f.campo("Superficie (ha)", area, "Hectareas de la unidad. Es lo que convierte " +
            "el recuento en valores por hectarea.", 2, true)
        val stat = JPanel(java.awt.BorderLayout()).apply {
            background = Tema.REALCE
            border = Tema.margen(10, 12, 10, 12)
            add(porHectarea, java.awt.BorderLayout.CENTER)
        }
        f.bloque(stat)
        f.campo("Observaciones", notas,
            "Lo que haya que dejar dicho de esta unidad.", 2)
        f.nota("Un censo no es una lista suelta de arboles: se levanta por unidades, " +
            "y cada una tiene su superficie. Si el trabajo entero es una sola unidad, " +
            "con una basta.")

        // Written only from the valid branch of the accept callback; it stays null on every
        // rejected attempt.
        var salida: CensoRodal? = null
        val aceptado = VentanaHerramienta.abrir(
            padre, titulo,
            "Los datos de la unidad. Sus arboles se anotan despues, con el boton " +
                "Anotar arboles.",
            f.conDesplazamiento(),
            ancho = 680, alto = 480, aceptar = aceptar,
            alAceptar = {
                val n = nombre.text.trim()
                val ha = decimal(area.text) ?: 0.0
                val nt = notas.text.trim()
                when {
                    n.isBlank() -> {
                        JOptionPane.showMessageDialog(padre,
                            Idiomas.t("La unidad necesita un nombre.")); false
                    }
                    // Names are compared ignoring case, so "u-12" clashes with "U-12"; the list
                    // must leave out this unit's own name, or keeping the name unchanged would be
                    // refused.
                    nombresOcupados.any { it.equals(n, ignoreCase = true) } -> {
                        JOptionPane.showMessageDialog(padre, "Ya hay una unidad llamada " +
                            "\"$n\" en este inventario." + System.lineSeparator() +
                            System.lineSeparator() + "Dos unidades con el mismo nombre " +
                            "no se distinguen en el informe.")
                        false
                    }
                    // Only negatives are refused: an empty or unparsable area becomes 0.0 and is
                    // accepted as a unit without area.
                    ha < 0.0 -> {
                        JOptionPane.showMessageDialog(padre,
                            Idiomas.t("La superficie no puede ser negativa.")); false
                    }
                    else -> {
                        // The copy keeps every other field of the base unit unchanged.
                        salida = base.copy(nombre = n, areaHa = ha, notas = nt)
                        true
                    }
                }
            }
        )
        // The copy is returned only when the window reports acceptance; otherwise the result is
        // null.
        return if (aceptado) salida else null
    }
}
