package com.belleno.escritorio.cuenta

import java.util.Locale
import kotlin.math.abs

/**
 * Sugiere al cliente el dominio que quiso escribir cuando el que puso suena a error
 * tecleando: "@gmial.com" → "@gmail.com".
 *
 * Sólo avisa con UNO de los proveedores que la app conoce y a UNA letra de él
 * (cambio, intercambio, sobra o falta): "@midomino.com" se queda quieto, porque ahí no
 * se sabe qué quiso decir y avisar sobre cualquier dominio desconocido sería molestar
 * sin razón.
 *
 * Se apoya en [Locale.ROOT] para no caer en "I"-turca.
 */
object SugerenciaDeCorreo {

    /** Proveedores que la app conoce y por los que sí avisa cuando tecleaste mal. */
    private val CONOCIDOS = listOf(
        "gmail.com", "hotmail.com", "outlook.com", "outlook.es",
        "yahoo.com", "yahoo.es", "icloud.com", "live.com", "protonmail.com",
    )

    /** El correo que se sugiere en su lugar, o null si debe quedarse como lo puso (no
     *  parece un error, no hay arroba, o el dominio no se parece a uno conocido). */
    fun para(correo: String): String? {
        val limpio = correo.trim()
        // The domain is whatever follows the last '@'.
        val arroba = limpio.lastIndexOf('@')
        // Rejects no '@' (-1), nothing before it (0), or nothing after it.
        if (arroba <= 0 || arroba == limpio.length - 1) return null
        val usuario = limpio.substring(0, arroba)
        // Only the domain is lowercased; the user part keeps its case.
        val dominio = limpio.substring(arroba + 1).lowercase(Locale.ROOT)
        if (dominio in CONOCIDOS) return null
        // Uno a una letra es el error al teclear; lejos de cualquiera, no se sabe.
        val diana = CONOCIDOS.firstOrNull { distancia(dominio, it) == 1 } ?: return null
        return "$usuario@$diana"
    }

    /** Cambios para hacer una cadena igual a otra: cambio, sobra, falta o intercambio
     *  de una letra. Cuenta un intercambio como UNO, que es como se teclea "gmial" en
     *  vez de "gmail". Si las longitudes difieren en más de uno, devuelve 2. */
    internal fun distancia(a: String, b: String): Int {
        if (a == b) return 0
        // Two just means "too far"; the caller only accepts exactly 1.
        if (abs(a.length - b.length) > 1) return 2
        var anterior = IntArray(b.length + 1) { it }
        // Row i-2 for the swap check; it holds real values from i = 2 on, after the first
        // rotation.
        var anteriorDelAnterior = IntArray(b.length + 1)
        var actual = IntArray(b.length + 1)
        for (i in 1..a.length) {
            actual[0] = i
            for (j in 1..b.length) {
                val coste = if (a[i - 1] == b[j - 1]) 0 else 1
                var v = minOf(actual[j - 1] + 1, anterior[j] + 1, anterior[j - 1] + coste)
                // Adjacent swap: "gmial" against "gmail" costs 1 here instead of 2.
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1])
                    v = minOf(v, anteriorDelAnterior[j - 2] + 1)
                actual[j] = v
            }
            // Rotates the rows without allocating; the old i-2 array is reused as the next row.
            val tmp = anteriorDelAnterior; anteriorDelAnterior = anterior; anterior = actual; actual = tmp
        }
        // An empty a returns b.length, which is at most 1 after the length check.
        return anterior[b.length]
    }
}
