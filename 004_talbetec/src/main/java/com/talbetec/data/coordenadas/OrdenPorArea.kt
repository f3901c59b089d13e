package com.talbetec.data.coordenadas

/** Las columnas cuyo encabezado contiene la palabra «area» van al final. */
private class OrdenPorArea(
    private val encabezados: List<String>,
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = compareValues(valor(a), valor(b))

    /**
     * 1 only when some header word is exactly "area", so those columns sort last.
     */
    private fun valor(indice: Int): Int =
        if ("area" in ColumnasDeCoordenadas.palabras(encabezados[indice])) 1 else 0
}
