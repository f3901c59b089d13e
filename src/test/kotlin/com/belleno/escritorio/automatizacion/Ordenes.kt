package com.belleno.escritorio.automatizacion

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.assertIs

/**
 * Lo que comparten las pruebas de las órdenes: una carpeta de datos propia (`BELLENO_DATOS`)
 * y la llamada por [Ejecutor], como la hacen `orden`, la consola y el servidor MCP.
 */
internal object Ordenes {

    /** Corre [bloque] con la carpeta de datos en una carpeta temporal que se borra al final. */
    fun conDatos(bloque: (File) -> Unit) {
        val datos = createTempDirectory("datos").toFile()
        System.setProperty("BELLENO_DATOS", datos.path)
        Ejecutor.usarHiloDeVentana = false
        try {
            bloque(datos)
        } finally {
            System.clearProperty("BELLENO_DATOS")
            datos.deleteRecursively()
        }
    }

    fun valor(v: Any): Valor = when (v) {
        is Valor -> v
        is String -> Valor.Texto(v)
        is Int -> Valor.Entero(v.toLong())
        is Double -> Valor.Numero(v)
        is Boolean -> Valor.Booleano(v)
        is List<*> -> Valor.Lista(v.map { valor(it!!) })
        else -> error("sin valor para $v")
    }

    fun pedir(orden: String, vararg args: Pair<String, Any>): Resultado =
        Ejecutor.ejecutar(orden, args.associate { (k, v) -> k to valor(v) })

    /** La orden tiene que salir bien; devuelve su valor. */
    fun bien(orden: String, vararg args: Pair<String, Any>): Valor {
        val r = pedir(orden, *args)
        assertIs<Resultado.Bien>(r, "$orden: $r")
        return r.valor
    }

    /** La orden tiene que fallar; devuelve el mensaje. */
    fun falla(orden: String, vararg args: Pair<String, Any>): String {
        val r = pedir(orden, *args)
        assertIs<Resultado.Fallo>(r, "$orden tenía que fallar: $r")
        return r.mensaje
    }

    fun campo(v: Valor, nombre: String): Valor = (v as Valor.Registro).v.getValue(nombre)
}
