package com.belleno.escritorio.ui

import java.awt.BasicStroke
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.KeyStroke
import javax.swing.table.TableModel

/**
 * Tabla con rangos rectangulares: la selección se dibuja con borde y un tirador
 * de relleno en su esquina; arrastrarlo repite el rango en mosaico.
 *
 * El rango marcado como copiado y el destino del arrastre aparecen con borde
 * discontinuo; Esc los cancela junto con la edición. Al rellenar sobre un
 * [ModeloPorBloques], todo el relleno cae bajo un cambio en bloque.
 */
class TablaHoja(modelo: TableModel) : JTable(modelo) {

    /** Último rango copiado (null si se invalidó). */
    private var copiado: Rectangle? = null

    /** Rango de origen y destino mientras se arrastra el tirador de relleno. */
    private var origenArrastre: Rectangle? = null
    /**
     * Stays null until the drag passes over a cell; a release then fills nothing.
     */
    private var destinoArrastre: Rectangle? = null

    init {
        // Esc cancela la edición, la copia visible y el arrastre.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke("ESCAPE"), "cancelarRango")
        actionMap.put("cancelarRango", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                if (isEditing) cellEditor.cancelCellEditing()
                copiado = null
                origenArrastre = null
                destinoArrastre = null
                repaint()
            }
        })
        // Todo cambio del modelo invalida el rango copiado.
        modelo.addTableModelListener {
            // This also fires for the table's own fills, so a fill clears the copy mark.
            copiado = null
            repaint()
        }
    }

    /** Rango de celdas seleccionadas como rectángulo (null si no es rectangular). */
    private fun seleccion(): Rectangle? {
        val f = selectedRows
        val c = selectedColumns
        if (f.isEmpty() || c.isEmpty()) return null
        // Selected indices come sorted, so the run is contiguous when its span equals its count:
        // rows 2, 3, 5 span 4 but count 3, so the result is null.
        val rectangular = f.last() - f.first() + 1 == f.size &&
                c.last() - c.first() + 1 == c.size
        // x and width are columns, y and height rows, all in view indices.
        return if (rectangular) Rectangle(c.first(), f.first(), c.size, f.size) else null
    }

    /** Marca como copiado el rango seleccionado. */
    fun marcarCopia() {
        copiado = seleccion()
        repaint()
    }

    /** Rectángulo en píxeles de un rango de celdas. */
    private fun pixeles(r: Rectangle): Rectangle? {
        // Null when any part lies outside the current rows or columns.
        if (r.x < 0 || r.y < 0 || r.x + r.width > columnCount || r.y + r.height > rowCount) return null
        return getCellRect(r.y, r.x, true)
            .union(getCellRect(r.y + r.height - 1, r.x + r.width - 1, true))
    }

    /** Cuadrado del tirador de relleno, en la esquina inferior derecha de la selección. */
    private fun tirador(): Rectangle? {
        val px = seleccion()?.let { pixeles(it) } ?: return null
        return Rectangle(px.x + px.width - 7, px.y + px.height - 7, 7, 7)
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        val g2 = g.create() as Graphics2D
        try {
            g2.color = selectionBackground.darker()
            // Selección con borde: además del resaltado se lee como un rango.
            seleccion()?.let { pixeles(it) }?.let { px ->
                g2.stroke = BasicStroke(2f)
                // Inset by 1 and shrunk by 3 so the 2-pixel stroke stays inside the cells.
                g2.drawRect(
                    px.x + 1, px.y + 1,
                    (px.width - 3).coerceAtLeast(0), (px.height - 3).coerceAtLeast(0)
                )
            }
            // Tirador de relleno (cuadrado sólido en la esquina de la selección).
            tirador()?.let { t -> g2.fillRect(t.x, t.y, t.width, t.height) }
            // Borde discontinuo sobre el rango copiado y el destino del arrastre.
            val discontinua = floatArrayOf(5f, 4f)
            g2.stroke = BasicStroke(1.5f, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 10f, discontinua, 0f)
            for (rango in listOfNotNull(copiado, destinoArrastre)) {
                val px = pixeles(rango) ?: continue
                g2.drawRect(
                    px.x + 1, px.y + 1,
                    (px.width - 3).coerceAtLeast(0), (px.height - 3).coerceAtLeast(0)
                )
            }
        } finally {
            g2.dispose()
        }
    }

    override fun processMouseEvent(e: MouseEvent) {
        // Pulsar sobre el tirador inicia el arrastre en vez de la selección.
        if (e.id == MouseEvent.MOUSE_PRESSED && e.button == MouseEvent.BUTTON1 &&
            tirador()?.contains(e.point) == true
        ) {
            // If the pending edit is rejected, the press is dropped and editing continues.
            if (isEditing && !cellEditor.stopCellEditing()) return
            origenArrastre = seleccion()
            // Consumed so JTable does not change the selection.
            e.consume()
            return
        }
        if (e.id == MouseEvent.MOUSE_RELEASED && origenArrastre != null) {
            val origen = origenArrastre!!
            val destino = destinoArrastre
            // State is cleared before filling so an exception from rellenarRango cannot leave a
            // drag running.
            origenArrastre = null
            destinoArrastre = null
            if (destino != null) rellenarRango(origen, destino)
            repaint()
            e.consume()
            return
        }
        super.processMouseEvent(e)
    }

    override fun processMouseMotionEvent(e: MouseEvent) {
        val origen = origenArrastre
        if (e.id == MouseEvent.MOUSE_DRAGGED && origen != null) {
            val f = rowAtPoint(e.point)
            val c = columnAtPoint(e.point)
            if (f >= 0 && c >= 0) {
                // The union always contains the origin, as rellenarRango requires; outside any
                // cell the last destination is kept.
                destinoArrastre = origen.union(Rectangle(c, f, 1, 1))
                scrollRectToVisible(getCellRect(f, c, true))
                repaint()
            }
            e.consume()
            return
        }
        super.processMouseMotionEvent(e)
    }

    /**
     * Rellena [destino] (que debe contener a [origen]) repitiendo el patrón del
     * origen en mosaico; con origen de una celda, copia esa celda a todo el destino.
     * Con un [ModeloPorBloques] todo cae bajo un cambio en bloque.
     */
    fun rellenarRango(origen: Rectangle, destino: Rectangle) {
        require(destino.contains(origen)) { "El destino debe contener el rango original" }
        requireNotNull(pixeles(origen)) { "Rango fuera de la tabla" }
        requireNotNull(pixeles(destino)) { "Rango fuera de la tabla" }
        // Valores del origen indexados por posición dentro del mosaico.
        val valores = (0 until origen.height).map { fo ->
            (0 until origen.width).map { co ->
                getValueAt(origen.y + fo, origen.x + co)
            }
        }
        // Precalcular columnas modelo y filas modelo antes de tocar nada.
        val filas = (destino.y until destino.y + destino.height)
            .associateWith { convertRowIndexToModel(it) }
        // Mapping up front matters because each write may re-sort or filter the view and change
        // later conversions.
        val columnas = (destino.x until destino.x + destino.width)
            .associateWith { convertColumnIndexToModel(it) }
        val aplicar = {
            for ((f, mf) in filas) {
                for ((c, mc) in columnas) {
                    if (origen.contains(c, f)) continue  // el origen no se toca
                    // Non-editable cells are skipped without error.
                    if (model.isCellEditable(mf, mc)) {
                        // floorMod keeps the tiling aligned when the destination extends up or
                        // left: with origin rows 5 and 6 (y 5, height 2), row 4 gets the origin's
                        // second row.
                        model.setValueAt(
                            valores[Math.floorMod(f - origen.y, origen.height)]
                                [Math.floorMod(c - origen.x, origen.width)],
                            mf, mc
                        )
                    }
                }
            }
        }
        val porBloques = model as? ModeloPorBloques
        // Without a ModeloPorBloques each write is a separate change.
        if (porBloques != null) porBloques.porBloque(aplicar) else aplicar()
    }
}
