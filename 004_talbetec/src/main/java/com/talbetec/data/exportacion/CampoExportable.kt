package com.talbetec.data.exportacion

/** Campo exportado con un tipo compartido por todos los registros de la capa. */
data class CampoExportable(
    val nombre: String,
    val tipo: TipoDeValor,
)
