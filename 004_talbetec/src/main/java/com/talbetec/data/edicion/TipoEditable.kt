package com.talbetec.data.edicion

/** Tipo de geometría editable; [minimo] es el número mínimo de vértices. */
enum class TipoEditable(val minimo: Int) {
    /**
     * Minimum vertices: one for a point, two for a line, three for a polygon.
     */
    PUNTO(1), LINEA(2), POLIGONO(3)
}
