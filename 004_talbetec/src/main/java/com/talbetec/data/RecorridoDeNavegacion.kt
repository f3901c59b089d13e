package com.talbetec.data

/**
 * Un recorrido: lista de paradas en orden + índice de la parada actual.
 */
class RecorridoDeNavegacion(paradas: List<DestinationCandidate>) {
    /**
     * The list is copied, so later changes to the caller's list cannot shift stops out from under
     * indice.
     */
    val paradas: List<DestinationCandidate> = paradas.toList()
    var indice: Int = 0
        private set

    val actual: DestinationCandidate? get() = paradas.getOrNull(indice)
    val siguiente: DestinationCandidate? get() = paradas.getOrNull(indice + 1)
    val total get() = paradas.size
    val numero get() = indice + 1

    /** Avanza a la siguiente parada; devuelve la nueva actual o null si no hay más. */
    fun avanzar(): DestinationCandidate? {
        // At the last stop indice stays unchanged, so actual keeps returning that stop.
        if (indice + 1 >= paradas.size) return null
        indice++
        return actual
    }
}
