/*
 * A modal editor for per-species wood density. One row per evaluated species is built from what
 * DensidadesDeMadera already holds, and the user edits only the density and its source. The save
 * callback checks every row before it writes anything. It then stores only the rows that differ
 * from what is already held, and editar reports whether any were stored.
 */
package com.belleno.escritorio.modulos.carbono

import com.belleno.escritorio.informes.Redaccion
import com.belleno.escritorio.proyecto.DensidadesDeMadera
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.decimal
import com.talbetec.data.CarbonoEvaluacion
import com.talbetec.data.ForestSpeciesGroup

import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.table.DefaultTableModel

/**
 * Editor de la densidad básica (t/m³, materia seca entre volumen verde) POR ESPECIE.
 *
 * Una tabla de especies: cada fila trae su grupo y, si el proyecto la tuviera,
 * la densidad actual con su fuente. Se escribe la densidad de las maderas que se
 * tengan medidas, con su fuente; las demás quedan vacías y usan la de su grupo.
 */
object DialogoDensidades {

    /**
     * Abre el editor. Devuelve VERDADERO si alguna densidad cambió.
     */
    fun editar(
        padre: Component?,
        especies: List<CarbonoEvaluacion.PorEspecie>,
        v: AjustesDeCarbono.Valores,
    ): Boolean {
        val columnas = arrayOf(Idiomas.t("Código"), Idiomas.t("Especie"), Idiomas.t("Grupo"),
            Idiomas.t("Densidad (t/m³)"), Idiomas.t("Fuente de la densidad"))
        // Only columns 3 and 4, density and source, can be edited; code, name and group are for
        // display only.
        val modelo = object : DefaultTableModel(columnas, 0) {
            override fun isCellEditable(fila: Int, columna: Int) = columna >= 3
        }
        // Rows are sorted by species code. A species with no stored density gets blank density and
        // source cells, so it falls back to its group value.
        especies.sortedBy { it.especie }.forEach { e ->
            val propia = DensidadesDeMadera.de(e.especie)
            modelo.addRow(arrayOf<Any?>(
                e.especie,
                InformeCarbono.nombreDe(e.especie),
                Idiomas.t(
                    when (e.grupo) {
                        // Any group other than these two is shown as unclassified.
                        ForestSpeciesGroup.CONIFER -> "conífera"
                        ForestSpeciesGroup.BROADLEAF -> "latifoliada"
                        else -> "sin clasificar"
                    }
                ),
                propia?.let { Redaccion.coeficiente(it.tM3, 4) } ?: "",
                propia?.fuente ?: "",
            ))
        }
        val tabla = JTable(modelo).apply {
            rowHeight = 26
            font = Tema.fuente(12.5f)
            Tema.tabla(this)
            // Moving focus out of a cell ends its edit, so a half-typed value is not lost.
            putClientProperty("terminateEditOnFocusLost", true)
            columnModel.getColumn(0).preferredWidth = 90
            columnModel.getColumn(1).preferredWidth = 200
            columnModel.getColumn(4).preferredWidth = 260
        }
        val panel = JPanel(BorderLayout(0, 10)).apply {
            background = Tema.PANEL
            border = Tema.margen(12, 16, 8, 16)
            // The group fallbacks come from the passed settings and are shown to two decimals.
            val nota = "Escribe la densidad básica (materia seca entre volumen verde) de " +
                "las especies que la tengan, con su fuente. Vacía, la especie " +
                "usa la de su grupo: ${Redaccion.coeficiente(v.densidadConifera, 2)} " +
                "t/m\u00b3 en coníferas y " +
                "${Redaccion.coeficiente(v.densidadLatifoliada, 2)} t/m\u00b3 en " +
                "latifoliadas."
            add(Texto.parrafo(nota, Tema.TINTA_SUAVE, 12f), BorderLayout.NORTH)
            add(JScrollPane(tabla), BorderLayout.CENTER)
        }
        // Only the save callback writes this flag, so it stays false when nothing was saved.
        var cambiado = false
        VentanaHerramienta.abrir(
            padre,
            "Densidades de madera",
            "La densidad propia de cada especie sube el cálculo al nivel 2 del IPCC.",
            panel,
            860, 560,
            "Guardar",
            "Cancelar",
            {
                // An edit still open would not yet be in the model, so it is committed first to
                // make the loop read the last typed value.
                if (tabla.isEditing) tabla.cellEditor.stopCellEditing()
                // Primero se valida toda la tabla; con todo válido se guarda.
                val pendientes = mutableListOf<Triple<String, Double?, String>>()
                for (f in 0 until modelo.rowCount) {
                    val codigo = modelo.getValueAt(f, 0).toString()
                    val bruto = modelo.getValueAt(f, 3)?.toString()?.trim().orEmpty()
                    val fuente = modelo.getValueAt(f, 4)?.toString()?.trim().orEmpty()
                    // A blank cell means no density of its own.
                    val valor = if (bruto.isEmpty()) null else decimal(bruto)
                    // A non-blank entry is rejected if it did not parse or is not above 0.05 and
                    // at most 1.5. Returning false stops the save, and nothing has been written
                    // yet.
                    if (bruto.isNotEmpty() && (valor == null || valor <= 0.05 || valor > 1.5)) {
                        JOptionPane.showMessageDialog(padre,
                            Idiomas.t("La densidad básica de una madera está entre 0.1 y 1.4 t/m³. Revisa la de") + " $codigo.",
                            Idiomas.t("Densidades de madera"), JOptionPane.WARNING_MESSAGE)
                        return@abrir false
                    }
                    // A source is required only when there is a density. A source typed next to a
                    // blank density is never saved.
                    if (valor != null && fuente.isEmpty()) {
                        JOptionPane.showMessageDialog(padre,
                            Idiomas.t("Cada densidad necesita su fuente: el informe la cita. Falta la de") + " $codigo.",
                            Idiomas.t("Densidades de madera"), JOptionPane.WARNING_MESSAGE)
                        return@abrir false
                    }
                    val antes = DensidadesDeMadera.de(codigo)
                    // A row is pending if its density differs from the stored one, which includes
                    // clearing a stored value. It is also pending if the density is kept but the
                    // source changed. For example, stored 0.45 with source A, entered 0.45 with
                    // source B, is pending. A blank row with nothing stored is not.
                    if (antes?.tM3 != valor || (valor != null && antes?.fuente != fuente)) {
                        pendientes += Triple(codigo, valor, fuente)
                    }
                }
                // Todo válido: se guardan los cambios.
                pendientes.forEach { (codigo, valor, fuente) ->
                    DensidadesDeMadera.guardar(codigo, valor, fuente)
                }
                // The callback returns true only after every row has passed the checks and the
                // pending writes are done.
                cambiado = pendientes.isNotEmpty()
                true
            },
            emptyList(),
            null,
        )
        return cambiado
    }
}
