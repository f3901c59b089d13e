package com.belleno.escritorio.cartostudio.analisis

import com.belleno.escritorio.cartostudio.datos.Geometria

/**
 * Perfil de una capa: sus campos, su tema y los campos elegidos para rótulo,
 * categorías y valores numéricos.
 */
data class PerfilDeCapa(
    val capaId: String,
    val nombre: String,
    val clase: Geometria.Clase?,
    val elementos: Int,
    val campos: List<PerfilDeCampo>,
    val tema: TemaDeCapa,
    val campoDeRotulo: String?,
    val campoDeCategorias: String?,
    val campoNumerico: String?,
) {
    /**
     * Returns the first field whose name matches exactly, so a repeated name hides later ones;
     * null when none matches.
     */
    fun campo(nombre: String): PerfilDeCampo? = campos.firstOrNull { it.nombre == nombre }
}
