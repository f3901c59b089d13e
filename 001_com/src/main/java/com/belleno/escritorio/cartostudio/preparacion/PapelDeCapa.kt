package com.belleno.escritorio.cartostudio.preparacion

/**
 * El papel que se le atribuye a una capa, con el motivo que lo justifica.
 *
 * @property capaId identificador de la capa considerada.
 * @property papel el papel atribuido.
 * @property motivo por qué se le atribuye, una frase que pueda mostrarse al técnico.
 * @property dentroDe identificador de la capa que contiene a esta, si la hay.
 * @property excepto identificador de la capa que queda excluida de la contención, si la hay.
 * @property cubre tanto por uno que esta capa cubre, o `null` si no se ha medido.
 * @property copiaDe identificador de la capa de la que esta es copia, o `null`.
 * @property porElTecnico `true` si el papel lo ha fijado el técnico.
 */
data class PapelDeCapa(
    val capaId: String,
    val papel: Papel,
    val motivo: String,
    val dentroDe: String? = null,
    val excepto: String? = null,
    val cubre: Double? = null,
    val copiaDe: String? = null,
    val porElTecnico: Boolean = false,
)
