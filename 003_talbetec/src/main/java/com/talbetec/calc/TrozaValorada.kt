package com.talbetec.calc

/**
 * Una troza valorada: lleva su producto de destino y el valor monetario estimado.
 *
 * @property numero             Número de troza.
 * @property producto           Etiqueta del producto destino.
 * @property desdeM             Altura del extremo inferior.
 * @property hastaM             Altura del extremo superior.
 * @property largoComercialM    Longitud comercial de la troza.
 * @property diametroBaseCm     Diámetro en la base.
 * @property diametroPuntaCm    Diámetro en la punta superior.
 * @property volumenM3          Volumen de la troza.
 * @property valor              Valor monetario estimado.
 */
data class TrozaValorada(
    val numero: Int,
    val producto: String,
    val desdeM: Double,
    val hastaM: Double,
    val largoComercialM: Double,
    val diametroBaseCm: Double,
    val diametroPuntaCm: Double,
    val volumenM3: Double,
    val valor: Double,
)
