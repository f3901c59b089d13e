package com.talbetec.calc

/**
 * Una troza resultante de seccionar el árbol.
 *
 * @property numero             Número de troza.
 * @property desdeM             Altura del extremo inferior de la troza.
 * @property hastaM             Altura del extremo superior de la troza.
 * @property diametroPuntaCm    Diámetro en la punta superior.
 * @property volumenM3          Volumen de la troza.
 */
data class Troza(
    val numero: Int,
    val desdeM: Double,
    val hastaM: Double,
    val diametroPuntaCm: Double,
    val volumenM3: Double,
)
