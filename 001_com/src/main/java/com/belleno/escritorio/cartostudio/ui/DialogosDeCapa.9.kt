package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento
import com.belleno.escritorio.cartostudio.simbologia.EstilosRapidos
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.GridLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.table.AbstractTableModel

object DialogosDeCapa {

    /**
     * Galería de estilos rápidos para la clase de geometría de la capa: cada celda
     * muestra el estilo y su nombre; al pulsarla se entrega el estilo elegido.
     */
    class GaleriaDeEstilos(
        private val clase: Geometria.Clase,
        private val alElegir: (EstilosRapidos.Rapido) -> Unit,
    ) : JPanel() {
        init {
            isOpaque = false
            // Zero rows lets the grid grow as many rows as needed, four cells per row.
            layout = GridLayout(0, 4, 6, 6)
            EstilosRapidos.para(clase).forEach { r ->
                val celda = JPanel(BorderLayout(0, 2)).apply {
                    background = Color.WHITE
                    border = BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(Tema.LINEA),
                        Tema.margen(4, 4, 4, 4),
                    )
                    add(Muestra(clase, r.estilo, 40), BorderLayout.CENTER)
                    add(JLabel().apply {
                        // The HTML with a fixed width wraps long names inside a 92px cell.
                        text = "<html><div style='text-align:center;width:92px'>${Idiomas.t(r.nombre)}</div></html>"
                        font = Tema.fuente(10.5f)
                        horizontalAlignment = JLabel.CENTER
                    }, BorderLayout.SOUTH)
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    toolTipText = Idiomas.t("Aplicar este estilo; después se puede retocar")
                }
                val clic = object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) = alElegir(r)
                    override fun mouseEntered(e: MouseEvent) { celda.background = Color(232, 243, 234) }
                    override fun mouseExited(e: MouseEvent) { celda.background = Color.WHITE }
                }
                celda.addMouseListener(clic)
                // The same listener also goes on the sample and the label, so a click over them
                // selects the style too, and hovering over them keeps the highlight. This must run
                // after the children are added.
                celda.components.forEach { it.addMouseListener(clic) }
                add(celda)
            }
        }
    }

    /** Renderer de celda: pinta la muestra del elemento (símbolo o color de categoría). */
    private class RenderDeMuestra(
        private val clase: Geometria.Clase,
        private val estilo: (filaModelo: Int) -> EstiloDeElemento,
    ) : javax.swing.table.TableCellRenderer {
        override fun getTableCellRendererComponent(
            t: JTable, v: Any?, sel: Boolean, foco: Boolean, fila: Int, col: Int,
        ): java.awt.Component =
            Muestra(clase, estilo(t.convertRowIndexToModel(fila)), 24)
    }

    /**
     * Tabla de categorías/clases: columna 0 = «Ver» (visibilidad), columna 1 = símbolo
     * (muestra), columna 2 = rótulo editable. En modo graduado la columna «Ver» queda
     * fija y solo se edita el rótulo.
     */
    private class TablaDeClases : AbstractTableModel() {
        var clase: Geometria.Clase = Geometria.Clase.POLIGONO
        var categorias: MutableList<Simbologia.Categorias.Categoria> = mutableListOf()
            set(v) { field = v; graduadas = mutableListOf(); fireTableDataChanged() }
        var graduadas: MutableList<Simbologia.Graduada.Clase> = mutableListOf()
            set(v) { field = v; if (v.isNotEmpty()) categoriasAuxiliares = mutableListOf(); fireTableDataChanged() }
        private var categoriasAuxiliares: MutableList<Simbologia.Categorias.Categoria> = mutableListOf()
        var alCambiar: () -> Unit = {}

        private val esGraduada get() = graduadas.isNotEmpty()
        fun estiloDeFila(i: Int): EstiloDeElemento = if (esGraduada) graduadas[i].estilo else categorias[i].estilo
        override fun getRowCount() = if (esGraduada) graduadas.size else categorias.size
        override fun getColumnCount() = 3
        override fun getColumnName(c: Int) = listOf("Ver", "Símbolo", "Rótulo en la leyenda")[c]
        /**
         * Boolean makes JTable draw column 0 as a check box.
         */
        override fun getColumnClass(c: Int) = if (c == 0) java.lang.Boolean::class.java else String::class.java
        override fun isCellEditable(r: Int, c: Int) = c == 2 || (c == 0 && !esGraduada)
        override fun getValueAt(r: Int, c: Int): Any = if (esGraduada) {
            // Graduated classes always show as visible. The symbol column is drawn by the
            // renderer, not from this value.
            when (c) { 0 -> true; 1 -> ""; else -> graduadas[r].rotulo }
        } else {
            when (c) { 0 -> categorias[r].visible; 1 -> ""; else -> categorias[r].rotulo }
        }
        override fun setValueAt(v: Any?, r: Int, c: Int) {
            if (esGraduada) {
                if (c == 2) graduadas[r] = graduadas[r].copy(rotulo = v.toString())
            } else {
                // Any value other than Boolean true, including null, stores false.
                if (c == 0) categorias[r] = categorias[r].copy(visible = v == true)
                if (c == 2) categorias[r] = categorias[r].copy(rotulo = v.toString())
            }
            // This runs on every edit, even when the value is unchanged.
            alCambiar()
        }
    }

}
