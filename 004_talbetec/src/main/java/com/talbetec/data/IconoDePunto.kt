package com.talbetec.data

/**
 * Icono para marcar puntos: se identifica por [clave], pertenece a una
 * [categoria] y puede tener un [emoji] y un texto [alternativa].
 * Es ilustrado cuando tiene [emoji].
 */
data class IconoDePunto(
    val clave: String,
    val nombre: String,
    val categoria: CategoriaDeIcono,
    val emoji: String? = null,
    val alternativa: String? = null
) {
    /**
     * This depends only on emoji being non-null, and alternativa plays no part.
     */
    val esIlustrado get() = emoji != null
}
