package com.belleno.escritorio.ui

import java.awt.FlowLayout
import javax.swing.JPanel

/**
 * "Seleccionar todos" + "Eliminar". Dos botones de texto que dicen lo que hacen.
 *
 * Qué se considera "todos" queda en quien lo usa: cada panel sabe su alcance.
 */
class SeleccionEnLote(
    private val elegidos: () -> Int,
    private val visibles: () -> Int,
    private val elegirTodos: () -> Unit,
    private val eliminar: () -> Unit,
) : JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)) {

    val todos = Boton("Seleccionar todos",
        "Marca todos los de la lista; con un proyecto activo, los de ese proyecto. Control o Mayúsculas marcan de uno en uno.")
    val borrar = Boton("Eliminar",
        "Elimina los marcados. Antes se guarda una copia y se puede deshacer.")

    init {
        isOpaque = false
        todos.addActionListener { elegirTodos(); actualizar() }
        // Delete does not refresh the count; the owner calls actualizar once the list changes.
        borrar.addActionListener { eliminar() }
        add(todos)
        add(borrar)
        // Sets the initial state: Delete stays disabled until something is marked.
        actualizar()
    }

    fun actualizar() {
        val n = elegidos()
        // The label shows the marked count, e.g. "Eliminar (3)".
        borrar.text = if (n > 0) Idiomas.conValores("Eliminar (%d)", n) else "Eliminar"
        borrar.isEnabled = n > 0
        todos.isEnabled = visibles() > 0
    }
}
