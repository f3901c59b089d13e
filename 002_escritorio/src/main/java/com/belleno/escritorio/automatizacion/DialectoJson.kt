/*
 * Turns results and values into compact JSON text. respuesta wraps a result in an envelope with
 * "ok" plus either "valor" or "error". escribir walks each value variant recursively, while numero
 * and texto format the numeric and string leaves.
 */
package com.belleno.escritorio.automatizacion

/**
 * Dialecto **JSON**. Salida compacta.
 *
 * Las tablas se emiten como un objeto autodescrito:
 * `"_tipo":"tabla"`, `columnas: [..]` y `filas: [[..],..]`.
 */
object DialectoJson : Dialecto {

    override val nombre = "json"

    override fun respuesta(r: Resultado): String = when (r) {
        is Resultado.Bien -> """{"ok":true,"valor":${escribir(r.valor)}}"""
        is Resultado.Fallo -> """{"ok":false,"error":${texto(r.mensaje)}}"""
    }

    fun escribir(v: Valor): String = when (v) {
        is Valor.Nulo -> "null"
        is Valor.Texto -> texto(v.v)
        is Valor.Numero -> numero(v.v)
        is Valor.Entero -> v.v.toString()
        is Valor.Booleano -> v.v.toString()
        is Valor.Lista -> v.v.joinToString(",", "[", "]") { escribir(it) }
        is Valor.Registro -> v.v.entries.joinToString(",", "{", "}") { (k, x) ->
            "${texto(k)}:${escribir(x)}"
        }
        is Valor.Tabla -> buildString {
            append("""{"_tipo":"tabla","columnas":""")
            append(v.columnas.joinToString(",", "[", "]") { texto(it) })
            append(",\"filas\":")
            // Each row becomes its own array, with every cell written recursively through
            // escribir.
            append(v.filas.joinToString(",", "[", "]") { fila ->
                fila.joinToString(",", "[", "]") { escribir(it) }
            })
            append("}")
        }
    }

    /**
     * JSON has no literal for NaN or infinity, so these become null; integral values below 1e15 in
     * magnitude print without a fraction, e.g. 3.0 gives "3", while 2.5 stays "2.5".
     */
    private fun numero(d: Double): String =
        if (d.isNaN() || d.isInfinite()) "null"
        else if (d == kotlin.math.floor(d) && kotlin.math.abs(d) < 1e15) d.toLong().toString()
        else d.toString()

    /** Escapa una cadena como literal JSON. Lo que no es ASCII imprimible sale como secuencia de escape. */
    fun texto(s: String): String = buildString(s.length + 2) {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c.code in 0x20..0x7e -> append(c)
            else -> append("\\u%04x".format(c.code))
        }
        append('"')
    }
}
