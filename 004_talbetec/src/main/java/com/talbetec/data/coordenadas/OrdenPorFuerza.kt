package com.talbetec.data.coordenadas

/** Ordena índices de columna por la fuerza del nombre de su encabezado. */
private class OrdenPorFuerza(
    private val encabezados: List<String>,
) : Comparator<Int> {
    /**
     * Ascending by fuerzaDeNombre; equal strengths return 0, leaving ties to another comparator.
     */
    override fun compare(a: Int, b: Int): Int =
        compareValues(
            ColumnasDeCoordenadas.fuerzaDeNombre(encabezados[a]),
            ColumnasDeCoordenadas.fuerzaDeNombre(encabezados[b]),
        )
}
