package com.talbetec.data.coordenadas

/** En caso de empate, el índice mayor va primero. */
private class OrdenDescendente(private val previo: Comparator<Int>) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val principal = previo.compare(a, b)
        // Ties go by index descending, e.g. 5 before 2, so no two indices compare equal.
        return if (principal != 0) principal else (b compareTo a)
    }
}
