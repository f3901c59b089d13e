package com.talbetec.data.exportacion

/**
 * Reserva nombres únicos sin distinguir mayúsculas/minúsculas, de como mucho
 * `largo` caracteres.
 *
 * Ante una colisión se añade un sufijo (`_2`, `_3`...) y la base se recorta lo
 * necesario para que el nombre con sufijo no pase de `largo`.
 */
class NombresUnicos(private val largo: Int, private val limpiar: (String) -> String) {
    private val usados = mutableSetOf<String>()

    fun para(nombre: String): String {
        val base = limpiar(nombre).take(largo).ifBlank { "capa" }
        var candidato = base
        var n = 2
        // Names are compared in lowercase, so "Rio" and "rio" collide. With largo 10, a repeated
        // "parcelas_x" becomes "parcelas_2".
        while (!usados.add(candidato.lowercase())) {
            val sufijo = "_${n++}"
            candidato = base.take(largo - sufijo.length) + sufijo
        }
        return candidato
    }
}
