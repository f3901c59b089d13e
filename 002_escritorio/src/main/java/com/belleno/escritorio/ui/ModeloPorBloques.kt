package com.belleno.escritorio.ui

import java.util.ArrayDeque
import java.util.Vector
import javax.swing.event.TableModelEvent
import javax.swing.table.DefaultTableModel

/**
 * Modelo de tabla que agrupa sus avisos por bloques y guarda un historial para deshacer y rehacer.
 */
open class ModeloPorBloques(columnas: Array<Any>, filas: Int) :
    DefaultTableModel(columnas, filas) {

    /** doc propósito: nivel de anidación de porBloque; el bloque raíz es un solo paso de historial. */
    private var profundidad = 0
    /**
     * Set when an event arrives inside a block, so that the root block fires one table-wide event
     * on exit instead.
     */
    private var pendiente = false
    /** doc propósito: único aviso recibido dentro del bloque; null si hubo más de uno. */
    private var eventoUnico: TableModelEvent? = null

    /** doc propósito: valor previo y valor nuevo de una celda cambiada. */
    private data class Celda(val fila: Int, val columna: Int, val antes: Any?, var despues: Any?)

    /** doc propósito: un paso de historial: filas antes y después, celdas cambiadas y filas añadidas. */
    private data class Cambio(
        val filasAntes: Int,
        val filasDespues: Int,
        val celdas: List<Celda>,
        val nuevas: List<List<Any?>>,
        /** La tabla entera antes y después, solo si la acción quitó filas o las insertó antes del final. */
        val tablas: Pair<List<List<Any?>>, List<List<Any?>>>? = null,
    )

    /** doc propósito: pasos recuperables sin acumular demasiadas tablas en memoria. */
    private val anteriores = ArrayDeque<Cambio>()
    private val siguientes = ArrayDeque<Cambio>()
    /**
     * Keyed by row and column, so repeated edits of one cell in a block keep the first old value
     * and the last new value. The linked map keeps edit order.
     */
    private var cambios = linkedMapOf<Pair<Int, Int>, Celda>()
    /**
     * True while undo, redo or a rollback writes cells. Those writes are neither recorded nor
     * allowed to clear the history.
     */
    private var restaurando = false
    private var historialActivo = false
    /**
     * The whole table as it was before the recording root block first removed rows or inserted
     * them before the end, which undo can't rebuild from [Cambio.celdas]; null if it did neither.
     */
    private var tablaAntes: List<List<Any?>>? = null

    /** doc propósito: activa el historial y lo empieza vacío. */
    fun activarHistorial() {
        historialActivo = true
        limpiarHistorial()
    }

    /** doc propósito: descarta los pasos para deshacer y rehacer. */
    fun limpiarHistorial() { anteriores.clear(); siguientes.clear() }

    /** doc propósito: indica si hay pasos para deshacer. */
    val puedeDeshacer: Boolean get() = anteriores.isNotEmpty()
    /** doc propósito: indica si hay pasos para rehacer. */
    val puedeRehacer: Boolean get() = siguientes.isNotEmpty()

    override fun setValueAt(valor: Any?, fila: Int, columna: Int) {
        if (!historialActivo || restaurando) {
            super.setValueAt(valor, fila, columna)
            return
        }
        // doc motivo: una edición suelta se registra como su propio bloque.
        if (profundidad == 0) {
            // Re-enters through porBloque, so a lone edit becomes a root block with one history
            // step and one event.
            porBloque { setValueAt(valor, fila, columna) }
            return
        }
        val previo = getValueAt(fila, columna)
        // An unchanged value records nothing and fires no event.
        if (previo == valor) return
        // getOrPut keeps the value from before the block. Only the new value is overwritten.
        val celda = cambios.getOrPut(fila to columna) { Celda(fila, columna, previo, valor) }
        celda.despues = valor
        super.setValueAt(valor, fila, columna)
    }

    /** doc propósito: vuelve al estado anterior toda la acción, no una sola celda. */
    fun deshacer() {
        if (!puedeDeshacer) return
        val cambio = anteriores.removeLast()
        restaurar(cambio, adelante = false)
        // The undone step waits here until a newly recorded block clears this stack.
        siguientes.addLast(cambio)
    }

    /** doc propósito: vuelve a aplicar el cambio que el usuario acaba de deshacer. */
    fun rehacer() {
        if (!puedeRehacer) return
        val cambio = siguientes.removeLast()
        restaurar(cambio, adelante = true)
        anteriores.addLast(cambio)
    }

    private fun restaurar(cambio: Cambio, adelante: Boolean) {
        restaurando = true
        try {
            porBloque {
                // doc motivo: primero llegamos al tamaño correcto antes de poner valores.
                super.setRowCount(if (adelante) cambio.filasDespues else cambio.filasAntes)
                // doc motivo: si la acción añadió filas, hay que dejarlas exactas al rehacer.
                if (adelante) cambio.nuevas.forEachIndexed { i, fila ->
                    fila.forEachIndexed { c, valor -> super.setValueAt(valor, cambio.filasAntes + i, c) }
                }
                // Cells in rows that no longer exist at the target size are skipped.
                cambio.celdas.forEach { cell ->
                    if (cell.fila < rowCount) {
                        super.setValueAt(if (adelante) cell.despues else cell.antes, cell.fila, cell.columna)
                    }
                }
                // Rows removed or shifted by the action come back from the whole table.
                cambio.tablas?.let { (antes, despues) -> ponerFilas(if (adelante) despues else antes) }
            }
        } finally { restaurando = false }
    }

    /** doc propósito: ejecuta la acción avisando a la tabla una sola vez y la registra como un solo paso reversible. */
    fun <T> porBloque(accion: () -> T): T {
        val raiz = profundidad == 0
        // doc motivo: solo el bloque raíz registra, y nunca mientras se restaura.
        val registrar = raiz && historialActivo && !restaurando
        // Taken before the action and reused by the rollback below.
        val filasAntes = rowCount
        if (registrar) cambios = linkedMapOf()
        if (registrar) tablaAntes = null
        profundidad++
        return try {
            val r = accion()
            // A block that changes nothing records no step, so redo stays available.
            val movidas = if (registrar) tablaAntes else null
            if (registrar && (cambios.isNotEmpty() || rowCount != filasAntes || movidas != null)) {
                // doc motivo: copia los valores de las filas añadidas por la acción.
                val nuevas = copiaDeFilas(filasAntes)
                val tablas = movidas?.let { it to copiaDeFilas(0) }
                anteriores.addLast(Cambio(filasAntes, rowCount, cambios.values.toList(), nuevas, tablas))
                siguientes.clear()
                // doc riesgo: limita el historial a 50 pasos y a 500000 valores guardados.
                while (anteriores.size > 50 || (anteriores.size > 1 && anteriores.sumOf { it.celdas.size + it.nuevas.sumOf { fila -> fila.size } + (it.tablas?.let { (a, d) -> (a.size + d.size) * columnCount } ?: 0) } > 500_000)) {
                    anteriores.removeFirst()
                }
            }
            r
        } catch (e: Exception) {
            if (registrar) {
                // doc invariant: si la acción falla, deja las filas y las celdas como estaban.
                restaurando = true
                try {
                    super.setRowCount(filasAntes)
                    // Only cells in rows that survive the truncation get their old value back.
                    cambios.values.forEach { if (it.fila < filasAntes) super.setValueAt(it.antes, it.fila, it.columna) }
                    // Rows it removed or shifted come back from the copy taken before it.
                    tablaAntes?.let { ponerFilas(it) }
                } finally { restaurando = false }
            }
            throw e
        }
        finally {
            profundidad--
            if (profundidad == 0 && pendiente) {
                pendiente = false
                // The lone event of the block, or else a whole-table update event. The latter does
                // not clear the history, since its first row is 0, not the header row.
                val unico = eventoUnico
                eventoUnico = null
                super.fireTableChanged(unico ?: TableModelEvent(this))
            }
        }
    }

    /** Los valores de las filas desde [desde] hasta el final. */
    private fun copiaDeFilas(desde: Int): List<List<Any?>> =
        (desde until rowCount).map { f -> (0 until columnCount).map { c -> getValueAt(f, c) } }

    /** Escribe [filas] desde la primera, sin registrar ni avisar celda a celda. */
    private fun ponerFilas(filas: List<List<Any?>>) =
        filas.forEachIndexed { f, fila -> fila.forEachIndexed { c, v -> super.setValueAt(v, f, c) } }

    /** Copies the table once, before the recording block first moves rows. */
    private fun antesDeMoverFilas() {
        if (profundidad > 0 && historialActivo && !restaurando && tablaAntes == null) tablaAntes = copiaDeFilas(0)
    }

    // Rows appended at the end are rebuilt from [Cambio.nuevas]; any other insert or removal is copied first.
    override fun insertRow(fila: Int, valores: Vector<*>?) {
        if (fila < rowCount) antesDeMoverFilas()
        super.insertRow(fila, valores)
    }

    override fun removeRow(fila: Int) {
        antesDeMoverFilas()
        super.removeRow(fila)
    }

    override fun setRowCount(filas: Int) {
        if (filas < rowCount) antesDeMoverFilas()
        super.setRowCount(filas)
    }

    /** doc propósito: agrupa el aviso por bloques sin perder eventos ajenos. */
    override fun fireTableChanged(evento: TableModelEvent) {
        // doc motivo: un cambio estructural invalida las filas guardadas en el historial.
        if (historialActivo && !restaurando && profundidad == 0 &&
            (evento.type != TableModelEvent.UPDATE || evento.firstRow == TableModelEvent.HEADER_ROW)
        ) limpiarHistorial()
        // Structural events inside a block do not clear the history. Only events outside any block
        // do.
        if (profundidad > 0) {
            eventoUnico = if (pendiente) null else evento
            pendiente = true
        } else super.fireTableChanged(evento)
    }
}
