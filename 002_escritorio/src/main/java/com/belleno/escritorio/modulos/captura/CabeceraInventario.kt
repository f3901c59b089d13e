package com.belleno.escritorio.modulos.captura

// ===========================================================================
// 1) CABECERA DEL INVENTARIO
// ===========================================================================
// Datos que identifican al inventario: nombre, sitio, municipio, fecha, técnico,
// clases diamétricas y estratos. Salvo el nombre, todos tienen valor por omisión.

data class CabeceraInventario(
    val nombre: String,
    val sitio: String = "",
    val municipio: String = "",
    val fecha: String = "",
    val tecnico: String = "",
    val amplitudClaseCm: Double = 10.0,
    val origenClaseCm: Double = 0.0,
    val estratos: List<String> = emptyList(),
    val descripcionDeLaParcela: String = "",
)
