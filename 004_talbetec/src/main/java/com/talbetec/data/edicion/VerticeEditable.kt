package com.talbetec.data.edicion

import com.talbetec.data.GeoPoint

/**
 * Vértice editable. Conserva X, Y y, cuando el objeto original lo trae, Z.
 */
data class VerticeEditable(
    val punto: GeoPoint,
    val z: Double? = null,
)
