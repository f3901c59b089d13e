package com.belleno.escritorio.cartostudio.ui

/** Describe un elemento identificado, capa y nombre. */
private val DescripcionDeIdentificado: (VistaDeMapa.Identificado) -> CharSequence = {
    val nombre = it.capa.elementos.getOrNull(it.indice)?.nombre?.ifBlank { null } ?: "#${it.indice + 1}"
    "${it.capa.nombre}: $nombre"
}
