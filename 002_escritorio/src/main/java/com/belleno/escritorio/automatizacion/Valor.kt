package com.belleno.escritorio.automatizacion

import kotlin.math.pow

/**
 * El modelo de datos, una estructura cerrada de valores.
 *
 * Un `Registro` es un diccionario; una `Tabla` es las mismas columnas compartidas
 * por todas sus filas.
 */
sealed interface Valor {
    object Nulo : Valor
    data class Texto(val v: String) : Valor
    data class Numero(val v: Double) : Valor
    data class Entero(val v: Long) : Valor {
        constructor(v: Int) : this(v.toLong())
    }
    data class Booleano(val v: Boolean) : Valor
    data class Lista(val v: List<Valor>) : Valor
    data class Registro(val v: Map<String, Valor>) : Valor

    /**
     * Las columnas se comparten entre todas las filas; cada fila es una lista
     * posicional que debe tener tantas celdas como [columnas].
     */
    data class Tabla(
        val columnas: List<String>,
        val filas: List<List<Valor>>,
    ) : Valor {
        init {
            // Every row is checked when the Tabla is built, so a Tabla with mismatched rows never
            // exists. An empty filas list passes.
            filas.forEachIndexed { i, fila ->
                require(fila.size == columnas.size) {
                    "La fila $i tiene ${fila.size} celdas y la tabla tiene ${columnas.size} columnas"
                }
            }
        }
    }

    companion object {
        // Un `null` cae en `Nulo`, de modo que `de(x)` vale para fuentes que
        // pueden faltar sin bifurcar en el sitio de la llamada.
        fun de(v: String?): Valor = v?.let { Texto(it) } ?: Nulo
        fun de(v: Double?): Valor = v?.let { Numero(it) } ?: Nulo
        fun de(v: Int?): Valor = v?.let { Entero(it.toLong()) } ?: Nulo
        fun de(v: Long?): Valor = v?.let { Entero(it) } ?: Nulo
        fun de(v: Boolean?): Valor = v?.let { Booleano(it) } ?: Nulo

        /**
         * Redondea un `Double` a [decimales] decimales y lo envuelve en `Numero`.
         * Un valor nulo o no finito regresa como `Nulo`.
         */
        fun redondo(v: Double?, decimales: Int = 4): Valor {
            // Math.round would turn NaN into 0 and infinity into Long.MAX_VALUE, so non-finite
            // input becomes Nulo instead of a made-up number.
            if (v == null || v.isNaN() || v.isInfinite()) return Nulo
            val escala = 10.0.pow(decimales.toDouble())
            // Example: v = 2.71828, decimales = 2 gives escala 100, Math.round(271.828) = 272, and
            // 272 / 100.0 = 2.72.
            return Numero(Math.round(v * escala) / escala)
        }

        /** El valor vacío, para las celdas que no tienen dato. */
        val nulo: Valor get() = Nulo

        /** Una tabla de registros: las columnas son las claves del primero, en su orden. */
        fun tabla(filas: List<Registro>): Tabla {
            val columnas = filas.firstOrNull()?.v?.keys?.toList().orEmpty()
            return Tabla(columnas, filas.map { fila -> columnas.map { fila.v[it] ?: Nulo } })
        }

        fun textos(v: List<String>): Valor = Lista(v.map { Texto(it) })
        /**
         * linkedMapOf keeps the pairs' order. With a repeated key, the last value wins.
         */
        fun registro(vararg pares: Pair<String, Valor>): Registro =
            Registro(linkedMapOf(*pares))
    }
}

/** Construye una tabla por celdas sin armar las filas posicionales a mano. */
fun tabla(vararg columnas: String, filas: ConstructorDeTabla.() -> Unit): Valor.Tabla {
    val tabla = ConstructorDeTabla(columnas.toList())
    tabla.filas()
    // filas runs on a fresh builder per call. A row with the wrong cell count fails in Tabla's
    // init.
    return tabla.construir()
}

/**
 * Arma una tabla a partir de una lista dinámica de columnas, cuando no están todas
 * en mano al escribir el código.
 */
fun tabla(columnas: List<String>, filas: ConstructorDeTabla.() -> Unit): Valor.Tabla {
    val tabla = ConstructorDeTabla(columnas)
    tabla.filas()
    return tabla.construir()
}

/** La misma tabla, con las columnas en un arreglo. */
@JvmName("tablaDeArreglo")
fun tabla(columnas: Array<String>, filas: ConstructorDeTabla.() -> Unit): Valor.Tabla =
    tabla(columnas.toList(), filas)
