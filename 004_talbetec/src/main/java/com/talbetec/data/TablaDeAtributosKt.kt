@file:JvmName("TablaDeAtributosKt")

package com.talbetec.data

import java.util.Locale

/**
 * Formatea un valor de atributo para MOSTRAR en la tabla. No toca el valor
 * guardado: es solo presentación.
 *
 * Solo transforma cuando el valor es numérico finito y trae exponente o más de
 * 4 dígitos tras el punto:
 *  - En magnitud normal **recorta a 4 decimales** (`HALF_UP`) y quita los CEROS a
 *    la derecha, y si se agotan quita el punto → `10.0000000`→`10`,
 *    `227.143000`→`227.143`.
 *  - En magnitud muy grande o muy pequeña usa 4 cifras significativas (`%.4g`).
 *
 * **Preserva entero puro** (`"10"` queda `"10"`), **no trunca enteros largos**
 * (`"12345678901234"` queda íntegro) y **deja intacto todo lo no numérico**
 * (texto libre, `null`, blancos).
 */
fun formatearValorDeTabla(valor: String): String {
    val n = valor.toDoubleOrNull() ?: return valor             // no numérico (texto, null, blanco)
    if (n.isInfinite() || n.isNaN()) return valor  // dejar como está
    // ¿Trae exponente o más de 4 decimales? Si no, ya entra en 4 decimales →
    // no hay nada que recortar.
    val necesitaFormato = valor.contains('e', ignoreCase = true) || valor.substringAfter('.', "").length > 4
    if (!necesitaFormato) return valor
    return when {
        // This also matches -0.0, so "-0.00000" shows "0".
        n == 0.0 -> "0"                                       // neutraliza el signo de "-0.0000"
        // En magnitud alta el decimal tras el punto es ruido de precisión de Double:
        // `%.4f` de 1e15 daría "1000000000000000.0000" — engañoso y largo.
        // Ahí (y en valores muy pequeños) 4 CIFRAS SIGNIFICATIVAS son lo legible.
        kotlin.math.abs(n) >= 1e6 || kotlin.math.abs(n) < 1e-4 -> String.format(Locale.ROOT, "%.4g", n)
        else -> "%.4f".format(Locale.ROOT, n).trimEnd('0').trimEnd('.', ',')   // %.4f recorta HALF_UP
    }
}
