package com.belleno.escritorio.cartostudio.analisis

/** Perfil de un campo: cuántos valores distintos y vacíos, y sus extremos. */
data class PerfilDeCampo(
    val nombre: String,
    val tipo: TipoDeCampo,
    val distintos: Int,
    val vacios: Int,
    val minimo: Double? = null,
    val maximo: Double? = null,
    val largoMedio: Double = 0.0,
)
