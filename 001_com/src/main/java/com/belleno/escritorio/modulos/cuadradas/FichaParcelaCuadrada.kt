/*
 * Builds a modal form for the header of one square plot and returns an edited copy of the record,
 * or null if the window is not accepted. The text fields are filled from the base record and
 * grouped into Formulario sections. They are read back only inside the accept callback given to
 * VentanaHerramienta. That callback checks the number against the inventory's other plots and, if
 * it passes, leaves the copy in a local variable that is returned once the window reports
 * acceptance.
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

/** El formulario de la parcela cuadrada. */
object FichaParcelaCuadrada {

    /** Nº, estrato, coordenada y observaciones de la parcela, más el tamaño —
     *  heredado de los datos del inventario y no se cambia parcela a parcela—.
     *  Devuelve la parcela editada, o null si se cancela. */
    fun abrir(
        padre: Component?,
        inv: SquarePlotInventory,
        base: SquarePlotRecord,
        titulo: String,
        aceptar: String,
        heredado: Boolean = false,
    ): SquarePlotRecord? {
        // Each field starts from the base record, so accepting without edits gives back the same
        // values. The number is shown as text and parsed again on accept.
        val numero = JTextField(base.number.toString())
        val estrato = JTextField(base.stratum)
        val coordenada = JTextField(base.coordinate)
        val notas = JTextField(base.notes)

        val f = Formulario()
        // The copied-stratum warning is added only when the caller passes heredado = true, and it
        // goes above every section.
        if (heredado) f.nota(
            "El estrato viene copiado de la parcela anterior. Cámbialo solo si es distinto."
        )
        f.titulo("Identificación")
        f.campo(
            "Número", numero,
            "Número de la parcela dentro del inventario. No se puede repetir.",
        )
        f.campo(
            "Estrato", estrato,
            "Nombre del estrato. Si hay dos o más, el cálculo se hace por estrato y después " +
                "se pondera por superficie; déjalo vacío si el rodal es homogéneo.",
        )
        f.titulo("Ubicación")
        f.campo(
            "Coordenada", coordenada, "Coordenada del vértice o del centro de la parcela.",
            ancho = 2,
        )
        f.campo(
            "Observaciones", notas, "Lo que haya que dejar dicho de esta parcela.", ancho = 2,
        )
        f.titulo("Tamaño")
        // Read-only size note built with the default-locale String.format. For example, areaM2
        // 400.0 and sideM 20.0 give "400 m2 (20.00 x 20.00 m)".
        f.nota(
            ("Esta parcela mide %.0f m2 (%.2f x %.2f m), como todas las de \"%s\". El tamaño se " +
                "cambia en los datos del inventario, nunca parcela a parcela.").format(
                    inv.geometry.areaM2, inv.geometry.sideM, inv.geometry.sideM,
                    InventariosCuadrados.nombreDe(inv),
                ),
        )

        // The accept lambda is the only place that writes this, so the result can cross the
        // callback boundary.
        var salida: SquarePlotRecord? = null
        val aceptado = VentanaHerramienta.abrir(
            padre = padre,
            titulo = titulo,
            explicacion = "La cabecera de la boleta. Los árboles se anotan después, en su propia " +
                "ventana.",
            contenido = f.conDesplazamiento(),
            ancho = 660,
            alto = 460,
            aceptar = aceptar,
            alAceptar = {
                val n = numero.text.trim().toIntOrNull()
                val repetido = n != null &&
                    inv.plots.any { it.number == n && it.id != base.id }
                when {
                    // Text that is missing, non-numeric or not positive is rejected, such as "",
                    // "12a", "0" or "-3". The callback returns false and no result is stored.
                    n == null || n <= 0 -> {
                        JOptionPane.showMessageDialog(
                            padre,
                            Idiomas.t("El número de la parcela tiene que ser un entero mayor que cero."),
                        )
                        false
                    }
                    // The duplicate check skips the plot whose id matches base.id. So renumbering
                    // plot 5 to 5 passes, but taking a number held by a plot with another id
                    // fails.
                    repetido -> {
                        JOptionPane.showMessageDialog(
                            padre,
                            "Ya hay otra parcela con el número $n en este inventario." +
                                System.lineSeparator() + System.lineSeparator() +
                                "Dos parcelas con el mismo número hacen imposible saber a cual " +
                                "pertenece cada árbol cuando se revisa el expediente en papel.",
                            Idiomas.t("Número repetido"),
                            JOptionPane.WARNING_MESSAGE,
                        )
                        false
                    }
                    else -> {
                        // copy keeps every other field of base unchanged. The stratum may be left
                        // empty once trimmed.
                        salida = base.copy(
                            number = n,
                            stratum = estrato.text.trim(),
                            coordinate = coordenada.text.trim(),
                            notes = notas.text.trim(),
                        )
                        true
                    }
                }
            },
        )
        // An accepted window returns the copy; otherwise the result is null.
        return if (aceptado) salida else null
    }
}
