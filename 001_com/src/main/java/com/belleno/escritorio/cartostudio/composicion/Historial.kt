package com.belleno.escritorio.cartostudio.composicion

/** Historial de deshacer/rehacer del editor: guarda estados completos de [Composicion],
 *  como máximo [maximo] pasos hacia atrás. */
class Historial(inicial: Composicion, private val maximo: Int = 100) {
    private val atras = ArrayDeque<Composicion>()
    private val adelante = ArrayDeque<Composicion>()
    var actual: Composicion = inicial
        private set

    /** Fija [nueva] como el estado actual con historial (una acción del usuario). */
    fun hacer(nueva: Composicion) {
        // An equal state records nothing and keeps redo available.
        if (nueva == actual) return
        atras.addLast(actual)
        // Keep at most maximo undo steps, dropping the oldest.
        while (atras.size > maximo) atras.removeFirst()
        // A new action discards any undone states.
        adelante.clear()
        actual = nueva
    }

    /** Cambia el estado actual sin añadir entrada al historial. */
    fun reemplazar(nueva: Composicion) { actual = nueva }

    val puedeDeshacer get() = atras.isNotEmpty()
    val puedeRehacer get() = adelante.isNotEmpty()

    fun deshacer(): Boolean {
        // Returns false and changes nothing when there is nothing left to undo.
        val previa = atras.removeLastOrNull() ?: return false
        adelante.addLast(actual); actual = previa; return true
    }

    fun rehacer(): Boolean {
        val siguiente = adelante.removeLastOrNull() ?: return false
        atras.addLast(actual); actual = siguiente; return true
    }

    fun reiniciar(c: Composicion) { atras.clear(); adelante.clear(); actual = c }
}
