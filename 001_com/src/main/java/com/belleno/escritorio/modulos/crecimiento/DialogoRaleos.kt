/*
 * Lets the user edit a list of Rendimiento.Raleo values in a tool window through a three-column
 * table of text cells. Existing thinnings are formatted into rows, and the user adds, removes or
 * edits rows. On save each row is parsed back, checked and turned into a Raleo. The type column
 * stores translated labels, so the enum is recovered by comparing labels. The saved list is sorted
 * by age; without a successful save the result is null.
 */
package com.belleno.escritorio.modulos.crecimiento

import com.belleno.escritorio.informes.Redaccion
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.decimal
import com.talbetec.calc.Rendimiento

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout

import javax.swing.DefaultCellEditor
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.table.DefaultTableModel

/** Diálogo de los raleos del rendimiento: tabla editable donde cada fila es
 *  edad · porcentaje de área basal retirado · tipo (por lo bajo / sistemático
 *  / por lo alto). */
internal object DialogoRaleos {

    /** Edita los raleos. Devuelve la lista resultante, o null si se cancela. */
    fun editar(padre: Component?, actuales: List<Rendimiento.Raleo>): List<Rendimiento.Raleo>? {
        // Enum order matters: the first value is the default type for new rows and for labels that
        // match no type.
        val tipos = Rendimiento.TipoRaleo.values()
        val columnas = arrayOf(Idiomas.t("Edad (años)"), Idiomas.t("Área basal que se quita (%)"), Idiomas.t("Tipo"))
        val modelo = object : DefaultTableModel(columnas, 0) {
            override fun isCellEditable(f: Int, c: Int) = true
        }
        // The fraction is shown as a percentage, so 0.3 appears as 30.
        actuales.forEach { r ->
            modelo.addRow(arrayOf(
                Redaccion.coeficiente(r.edad, 1),
                Redaccion.coeficiente(r.fraccionAreaBasal * 100, 1),
                Idiomas.t(r.tipo.etiqueta)))
        }
        val tabla = JTable(modelo).apply {
            rowHeight = 26
            // Commits a half-typed cell when focus leaves the table, for example on clicking the
            // save button.
            putClientProperty("terminateEditOnFocusLost", true)
        }
        // The combo offers the same translated labels that the rows hold, which is what the label
        // lookup on save relies on.
        tabla.columnModel.getColumn(2).cellEditor =
            DefaultCellEditor(JComboBox(tipos.map { Idiomas.t(it.etiqueta) }.toTypedArray()))
        Tema.tabla(tabla)
        val panel = JPanel(BorderLayout(0, 8)).apply {
            background = Tema.PANEL
            border = Tema.margen(12, 16, 8, 16)
            add(Texto.parrafo("Cada raleo quita una fracción del área basal a una edad. Por lo bajo se quitan los árboles más delgados y el diámetro medio sube; sistemático no distingue; por lo alto se quitan los más gruesos.",
                Tema.TINTA_SUAVE, 12f), BorderLayout.NORTH)
            add(JScrollPane(tabla), BorderLayout.CENTER)
        }
        panel.add(JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            isOpaque = false
            add(Boton("Añadir raleo", "Añade una fila").apply {
                // A new row defaults to age 10, 30 % removed and the first type.
                addActionListener { modelo.addRow(arrayOf("10", "30", Idiomas.t(tipos[0].etiqueta))) }
            })
            add(Boton("Quitar el elegido", "Quita la fila seleccionada").apply {
                // selectedRow is -1 when no row is selected, so the button then does nothing.
                addActionListener { val fila = tabla.selectedRow; if (fila >= 0) modelo.removeRow(fila) }
            })
        }, BorderLayout.SOUTH)
        // Set only inside the accept callback after every row passes validation, so this stays
        // null otherwise.
        var resultado: List<Rendimiento.Raleo>? = null
        VentanaHerramienta.abrir(padre, "Raleos",
            "Los raleos que se aplican en la simulación del rendimiento.",
            panel, 640, 480, "Guardar", alAceptar = {
                if (tabla.isEditing) tabla.cellEditor.stopCellEditing()
                val lista = mutableListOf<Rendimiento.Raleo>()
                for (i in 0 until modelo.rowCount) {
                    val edad = decimal(modelo.getValueAt(i, 0)?.toString() ?: "")
                    val pct = decimal(modelo.getValueAt(i, 1)?.toString() ?: "")
                    // Age must be above zero and the percentage strictly between 0 and 90; 90 is
                    // rejected, and 45 is accepted and stored as 0.45.
                    if (edad == null || edad <= 0 || pct == null || pct <= 0 || pct >= 90) {
                        avisar(padre, "Cada raleo necesita una edad mayor que cero y un porcentaje de área basal entre 0 y 90.")
                        // The callback returns false and leaves resultado unset.
                        return@abrir false
                    }
                    // An unrecognised label falls back to the first type instead of failing.
                    val tipo = tipos.firstOrNull { Idiomas.t(it.etiqueta) == modelo.getValueAt(i, 2)?.toString() }
                        ?: tipos[0]
                    lista += Rendimiento.Raleo(edad, pct / 100.0, tipo)
                }
                resultado = lista.sortedBy { it.edad }
                true
            })
        return resultado
    }
}
