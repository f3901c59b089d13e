package com.talbetec.data.coordenadas

/** Ordena las filas omitidas por su número de fila. */
private class OrdenPorFila : Comparator<FilaOmitida> {
    /**
     * Lower row numbers first; equal rows return 0 and keep their order in a stable sort.
     */
    override fun compare(a: FilaOmitida, b: FilaOmitida): Int = compareValues(a.fila, b.fila)
}
