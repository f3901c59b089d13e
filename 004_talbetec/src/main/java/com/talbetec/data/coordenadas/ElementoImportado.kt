package com.talbetec.data.coordenadas

import com.talbetec.data.GeoPoint

/**
 * Una geometría lista para entrar al modelo: un punto, una línea o un polígono de la tabla.
 */
data class ElementoImportado(
    val geometria: GeometriaImportada,
    val nombre: String,
    val puntos: List<GeoPoint>,
    val alturas: List<Double?>,
    val atributos: Map<String, String>,
)
