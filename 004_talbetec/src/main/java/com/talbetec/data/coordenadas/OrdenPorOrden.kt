package com.talbetec.data.coordenadas

/** Ordena los puntos por su valor de orden con el comparador dado. */
private class OrdenPorOrden(
    private val comparador: Comparator<Double?>,
) : Comparator<PuntoImportado> {
    /**
     * orden may be null; comparador decides where such points go.
     */
    override fun compare(a: PuntoImportado, b: PuntoImportado): Int =
        comparador.compare(a.orden, b.orden)
}
