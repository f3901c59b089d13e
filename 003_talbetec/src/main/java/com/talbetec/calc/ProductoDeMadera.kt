package com.talbetec.calc

/**
 * Producto en que puede trocearse el fuste, con sus límites de diámetro y
 * largo, su precio y la sobremedida de corte.
 */
data class ProductoDeMadera(
    val nombre: String,
    // Diámetro mínimo en la punta para que el trozo entre en la clase.
    val diametroMinimoPuntaCm: Double,
    val largoMinimoM: Double,
    val largoMaximoM: Double,
    val pasoLargoM: Double,
    // Precio por metro cúbico o por pieza; 0 si no se usa.
    val precioPorM3: Double = 0.0,
    val precioPorPieza: Double = 0.0,
    // Topes opcionales de diámetro en la punta y en la base; null = sin tope.
    val diametroMaximoPuntaCm: Double? = null,
    val diametroMaximoBaseCm: Double? = null,
    // Exceso que se agrega al largo de cada trozo, en metros.
    val sobremedidaM: Double = 0.0,
)
