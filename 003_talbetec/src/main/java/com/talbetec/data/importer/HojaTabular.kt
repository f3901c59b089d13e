package com.talbetec.data.importer

/**
 * Una hoja ya analizada por el lector: su nombre, las filas tabuladas y, en los
 * archivos DBF, el número de registro de cada fila en la tabla original.
 */
data class HojaTabular(
    val nombre: String,
    val filas: List<List<String>>,
    val registrosDbf: List<Int>? = null
)
