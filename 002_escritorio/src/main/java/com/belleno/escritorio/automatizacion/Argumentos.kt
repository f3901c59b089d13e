/*
 * Turns a map of named Valor arguments into typed Kotlin values, converting between compatible
 * variants such as a text to a number or a whole Double to an Int. Required getters go through
 * exigir, which treats an absent key and Valor.Nulo alike and throws ErrorDeOrden. Optional
 * getters check tiene first and fall back to a default or an empty collection. Every type mismatch
 * is reported through fallar and describir, so messages share one wording.
 */
package com.belleno.escritorio.automatizacion

import kotlin.math.floor

/**
 * Acceso tipado a los argumentos de una orden.
 *
 * Los getters obligatorios lanzan [ErrorDeOrden] con mensaje claro para el modelo.
 */
class Argumentos(
    private val valores: Map<String, Valor>,
    /** Orden a la que pertenecen: da contexto a los errores. */
    private val orden: Orden? = null,
) {

    // ——— presencia ———
    fun tiene(nombre: String): Boolean = valores[nombre] != null && valores[nombre] != Valor.Nulo

    // ——— escalares ———

    fun texto(nombre: String): String = when (val v = exigir(nombre)) {
        is Valor.Texto -> v.v
        is Valor.Numero -> v.v.toString()
        is Valor.Entero -> v.v.toString()
        is Valor.Booleano -> v.v.toString()
        else -> fallar(nombre, "texto", v)
    }

    fun textoOpcional(nombre: String, porDefecto: String? = null): String? =
        if (tiene(nombre)) texto(nombre) else porDefecto

    /**
     * Text is trimmed and a comma is read as the decimal point, so " 3,5" gives 3.5; text that
     * still fails to parse is reported as a mismatch.
     */
    fun numero(nombre: String): Double = when (val v = exigir(nombre)) {
        is Valor.Numero -> v.v
        is Valor.Entero -> v.v.toDouble()
        is Valor.Texto -> v.v.trim().replace(',', '.').toDoubleOrNull()
            ?: fallar(nombre, "numero", v)
        else -> fallar(nombre, "numero", v)
    }

    fun numeroOpcional(nombre: String, porDefecto: Double? = null): Double? =
        if (tiene(nombre)) numero(nombre) else porDefecto

    /**
     * A Numero counts only when it is whole, so 4.0 gives 4 and 4.5 throws; text such as "4.0"
     * fails because it is parsed as an Int directly.
     */
    fun entero(nombre: String): Int = when (val v = exigir(nombre)) {
        is Valor.Entero -> v.v.toInt()
        is Valor.Numero -> if (v.v == floor(v.v)) v.v.toInt()
            else throw ErrorDeOrden("$nombre: se esperaba un entero y llego ${v.v}")
        is Valor.Texto -> v.v.trim().toIntOrNull() ?: fallar(nombre, "entero", v)
        else -> fallar(nombre, "entero", v)
    }

    fun enteroOpcional(nombre: String, porDefecto: Int? = null): Int? =
        if (tiene(nombre)) entero(nombre) else porDefecto

    /**
     * Unlike the other scalar getters, a missing or Nulo value returns porDefecto instead of
     * throwing.
     */
    fun logico(nombre: String, porDefecto: Boolean = false): Boolean = when (val v = valores[nombre]) {
        // Any text outside the accepted set gives false rather than an error, so "no" and "quizas"
        // both yield false.
        null, Valor.Nulo -> porDefecto
        is Valor.Booleano -> v.v
        is Valor.Entero -> v.v != 0L
        is Valor.Texto -> v.v.trim().lowercase() in setOf("true", "t", "si", "sí", "1", "verdadero")
        else -> fallar(nombre, "si/no", v)
    }

    /** Si/no solo si vino; si no, null. */
    fun logicoOpcional(nombre: String): Boolean? = if (tiene(nombre)) logico(nombre) else null

    /**
     * The default applies only when the argument is absent; a present value is converted by
     * logico.
     */
    fun logicoOpcional(nombre: String, porDefecto: Boolean): Boolean = logicoOpcional(nombre) ?: porDefecto

    /** El valor tal como vino, o null si falta o es Nulo. */
    fun valorOpcional(nombre: String): Valor? = if (tiene(nombre)) valores[nombre] else null

    /**
     * Un texto que tiene que ser uno de [posibles] (sin mirar mayúsculas ni espacios del borde).
     * Si falta vale [por_defecto]; sin él, falta un argumento obligatorio.
     */
    fun textoDentro(nombre: String, posibles: Collection<String>, por_defecto: String? = null): String {
        // When there is no default, a missing argument falls through to texto, which throws the
        // missing-argument error.
        if (!tiene(nombre) && por_defecto != null) return por_defecto
        val dado = texto(nombre).trim()
        // The spelling from posibles is returned, not the caller's: "ROJO " matches "rojo" and
        // yields "rojo".
        return posibles.firstOrNull { it.equals(dado, ignoreCase = true) }
            ?: throw ErrorDeOrden("$nombre: \"$dado\" no vale. Vale uno de: ${posibles.joinToString(", ")}")
    }

    // ——— listas ———

    /** Lista de valores. Un escalar suelto se envuelve en una lista de uno. */
    fun lista(nombre: String): List<Valor> = when (val v = exigir(nombre)) {
        is Valor.Lista -> v.v
        else -> listOf(v)
    }

    fun listaOpcional(nombre: String): List<Valor> =
        if (tiene(nombre)) lista(nombre) else emptyList()

    /**
     * Elements are converted with the same rules as entero, and a single scalar 3 becomes [3]
     * through lista.
     */
    fun enteros(nombre: String): List<Int> = lista(nombre).map { v ->
        when (v) {
            is Valor.Entero -> v.v.toInt()
            is Valor.Numero -> if (v.v == floor(v.v)) v.v.toInt() else fallar(nombre, "lista de enteros", v)
            is Valor.Texto -> v.v.trim().toIntOrNull() ?: fallar(nombre, "lista de enteros", v)
            else -> fallar(nombre, "lista de enteros", v)
        }
    }

    // ——— objetos ———

    fun registro(nombre: String): Map<String, Valor> = when (val v = exigir(nombre)) {
        is Valor.Registro -> v.v
        else -> fallar(nombre, "registro", v)
    }

    fun registroOpcional(nombre: String): Map<String, Valor> =
        if (tiene(nombre)) registro(nombre) else emptyMap()

    // ——— internos ———

    private fun exigir(nombre: String): Valor {
        val v = valores[nombre]
        // An explicit Nulo is reported exactly like an absent key.
        if (v == null || v == Valor.Nulo) {
            // If there is no orden or it lists no parameters, the message stops after the argument
            // name.
            val esperados = orden?.parametros?.joinToString(", ") { it.nombre }
            throw ErrorDeOrden(
                "Falta el argumento \"$nombre\"" +
                    if (esperados.isNullOrBlank()) "" else ". La orden espera: $esperados",
            )
        }
        return v
    }

    /**
     * Returning Nothing lets this call stand in for a value in when branches of any type.
     */
    private fun fallar(nombre: String, esperado: String, recibido: Valor): Nothing =
        throw ErrorDeOrden("$nombre: se esperaba $esperado y llego ${describir(recibido)}")

    private fun describir(v: Valor): String = when (v) {
        Valor.Nulo -> "nada"
        is Valor.Texto -> "el texto \"${v.v}\""
        is Valor.Numero -> "el numero ${v.v}"
        is Valor.Entero -> "el entero ${v.v}"
        is Valor.Booleano -> "un si/no"
        is Valor.Lista -> "una lista de ${v.v.size}"
        is Valor.Registro -> "un registro"
        is Valor.Tabla -> "una tabla"
    }
}
