/*
 * Shows a modal form that edits the header of one square plot and returns an edited copy, or null.
 * The text fields start from the base record and are laid out with Formulario.
 * VentanaHerramienta.abrir shows the form, and its validar lambda checks the number before filling
 * salida. The plot size comes from the inventory geometry and is only displayed, never written
 * back.
 */
package com.belleno.escritorio.modulos.cuadradas

import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.VentanaHerramienta
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquarePlotRecord
import java.awt.Component
import javax.swing.JOptionPane
import javax.swing.JTextField

/**
 * Cabecera de la parcela cuadrada: número, estrato, coordenada y notas.
 *
 * El tamaño solo se muestra, como aviso de solo lectura: se cambia en los datos del inventario,
 * nunca parcela a parcela.
 */
object FichaParcelaCuadrada {

    /**
     * base.id lets the duplicate check skip the plot being edited, so a plot that keeps its own
     * number passes. heredado only adds a note about the copied stratum.
     */
    fun abrir(
        padre: Component?,
        inv: SquarePlotInventory,
        base: SquarePlotRecord,
        titulo: String,
        aceptar: String,
        heredado: Boolean = false
    ): SquarePlotRecord? {
        val numero = JTextField(base.number.toString())
        val estrato = JTextField(base.stratum)
        val coordenada = JTextField(base.coordinate)
        val notas = JTextField(base.notes)

        val f = Formulario().apply {
            if (heredado) {
                nota("El estrato viene copiado de la parcela anterior. Cambialo solo si es distinto.")
            }
            titulo("Identificacion")
            campo("Numero", numero, "Numero de la parcela dentro del inventario. No se puede repetir.")
            campo(
                "Estrato", estrato,
                "Nombre del estrato. Si hay dos o mas, el calculo se hace por estrato y despues se " +
                    "pondera por superficie; dejalo vacio si el rodal es homogeneo."
            )
            titulo("Ubicacion")
            campo("Coordenada", coordenada, "Coordenada del vertice o del centro de la parcela.",
                columnas = 2)
            campo("Observaciones", notas, "Lo que haya que dejar dicho de esta parcela.", columnas = 2)
            titulo("Tamano")
            // The text is formatted with the default locale, so decimals may use a comma: a side
            // of 20.0 with areaM2 400.0 reads 400 m2 (20.00 x 20.00 m).
            nota(
                ("Esta parcela mide %.0f m2 (%.2f x %.2f m), como todas las de \"%s\". El tamano " +
                    "se cambia en los datos del inventario, nunca parcela a parcela.")
                        .format(
                            inv.geometry.areaM2, inv.geometry.sideM, inv.geometry.sideM,
                            InventariosCuadrados.nombreDe(inv)
                        )
            )
        }

        // The validar lambda captures and sets this, and only its accepting branch does so.
        var salida: SquarePlotRecord? = null
        val ok = VentanaHerramienta.abrir(
            padre, titulo,
            "La cabecera de la boleta. Los arboles se anotan despues, en su propia ventana.",
            f.conDesplazamiento(), 660, 460, aceptar = aceptar,
            validar = {
                val n = numero.text.trim().toIntOrNull()
                val repetido = n != null && inv.plots.any { it.number == n && it.id != base.id }
                when {
                    // toIntOrNull gives null for "" or "12a", so those fail here, as does "0".
                    n == null || n <= 0 -> {
                        JOptionPane.showMessageDialog(
                            padre, Idiomas.t("El numero de la parcela tiene que ser un entero mayor que cero."))
                        false
                    }
                    // This fires when another plot, with a different id, already uses n. Two plots
                    // both numbered 5 fail, but re-saving plot 5 as 5 passes.
                    repetido -> {
                        JOptionPane.showMessageDialog(
                            padre,
                            "Ya hay otra parcela con el numero $n en este inventario." +
                                System.lineSeparator() + System.lineSeparator() + "Dos parcelas " +
                                "con el mismo numero hacen imposible saber a cual pertenece cada arbol " +
                                "cuando se revisa el expediente en papel.",
                            Idiomas.t("Numero repetido"), JOptionPane.WARNING_MESSAGE
                        )
                        false
                    }
                    else -> {
                        // copy keeps every other field of base unchanged. The stored texts are
                        // trimmed.
                        salida = base.copy(
                            number = n,
                            stratum = estrato.text.trim(),
                            coordinate = coordenada.text.trim(),
                            notes = notas.text.trim()
                        )
                        true
                    }
                }
            }
        )
        // A cancelled window gives null even if salida was set earlier.
        return if (ok) salida else null
    }
}
