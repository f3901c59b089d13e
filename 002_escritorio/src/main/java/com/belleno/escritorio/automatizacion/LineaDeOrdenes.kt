package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.consola.Interprete
import com.belleno.escritorio.consola.Sesion
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.belleno.escritorio.proyecto.ListasDeProductos
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Las ordenes del programa desde la linea de comandos, sin ventana:
 * el resultado sale por la consola y el proceso devuelve un codigo de salida.
 */
object LineaDeOrdenes {

    /** El mensaje que se muestra si la cuenta no permite la automatizacion, o null si la permite. */
    private fun sinPermiso(): String? {
        Cuenta.comprobarUnaVez()
        return Funciones.mensajeSiNoSePuede(Funcion.AUTOMATIZACION)
    }

    /**
     * `BelleNo.exe guion mis-computos.py` -> corre el guion con el mismo interprete que la
     * consola y pasa sus lineas a la salida estandar (las de error, a la de errores).
     *
     * Bloquea hasta que el guion termina. Devuelve 0 si acabo con codigo 0 y 1 si no.
     */
    fun guion(argumentos: List<String>): Int {
        // Exit codes used throughout: 0 success, 1 the run or order failed, 2 bad usage or input,
        // 3 no permission or the environment is not ready.
        sinPermiso()?.let {
            println(it)
            return 3
        }

        val ruta = argumentos.firstOrNull()
        if (ruta == null) {
            println("Uso: guion <archivo.py | archivo.R>")
            return 2
        }
        val archivo = File(ruta)
        if (!archivo.isFile) {
            println("No existe el archivo: ${archivo.absolutePath}")
            return 2
        }

        val interprete = when (archivo.extension.lowercase()) {
            "py", "pyw" -> Interprete.PYTHON
            "r" -> Interprete.R
            else -> {
                println("No se por que interprete pasar \"${archivo.name}\". Usa .py para Python o .R para R.")
                return 2
            }
        }
        if (interprete.ejecutable() == null) {
            println(interprete.comoInstalar())
            return 3
        }

        // Loading waits until the arguments have been checked, so usage errors return 2 without
        // loading the inventories.
        preparar()

        val hecho = CountDownLatch(1)
        var codigoSalida = 0
        val sesion = Sesion(
            interprete = interprete,
            alEscribir = { linea, esError -> if (esError) System.err.println(linea) else println(linea) },
            alTerminarBloque = {},
            alMorir = { motivo ->
                if (motivo.contains("codigo") && !motivo.contains("codigo 0")) codigoSalida = 1
                hecho.countDown()
            },
        )
        // El puente del guion no deja acta: el acta es de la ventana abierta, y el guion recibe el
        // puerto y el testigo por el entorno. Así no la pisa, no la borra y no deja una suya.
        Servidor.abrir(dejarActa = false)
        // A non-null result is a message saying the script did not start; it returns 3 at once
        // instead of waiting on the latch.
        sesion.arrancar(archivo)?.let {
            println(it)
            return 3
        }
        // Blocks until `alTerminar` counts down. The latch also makes the `codigoSalida` written
        // on that callback's thread visible here.
        hecho.await()
        return codigoSalida
    }

    /**
     * `orden --json NOMBRE argumento=valor ...` -> el resultado en una linea de la familia JSON.
     */
    fun ordenJson(argumentos: List<String>): Int {
        sinPermiso()?.let {
            println(DialectoJson.respuesta(Resultado.Fallo(it)))
            return 3
        }
        val nombre = argumentos.firstOrNull()
        if (nombre == null) {
            println(DialectoJson.respuesta(Resultado.Fallo("Falta el nombre de la orden")))
            return 2
        }
        preparar()

        val args = LinkedHashMap<String, Valor>()
        for (par in argumentos.drop(1)) {
            val i = par.indexOf('=')
            // `i <= 0` rejects both a missing '=' (-1) and an empty name ("=3" gives 0). Only the
            // first '=' splits, so "filtro=a=b" gives name "filtro" and value "a=b".
            if (i <= 0) {
                println(DialectoJson.respuesta(Resultado.Fallo("Argumento sin nombre: \"$par\"")))
                return 2
            }
            args[par.take(i).trim()] = interpretar(par.substring(i + 1))
        }

        val r = Ejecutor.ejecutar(nombre, args)
        println(DialectoJson.respuesta(r))
        return if (r is Resultado.Bien) 0 else 1
    }

    /** Ejecuta una orden con sus argumentos y pinta el resultado en texto plano. */
    fun orden(argumentos: List<String>): Int {
        sinPermiso()?.let {
            println(it)
            return 3
        }
        val nombre = argumentos.firstOrNull()
        if (nombre == null) {
            println("Uso: orden <nombre.de.la.orden> [argumento=valor ...]")
            println("Escribe  ordenes  para ver la lista.")
            return 2
        }
        preparar()

        val args = LinkedHashMap<String, Valor>()
        for (par in argumentos.drop(1)) {
            val i = par.indexOf('=')
            if (i <= 0) {
                println("No entiendo el argumento \"$par\". Se escribe nombre=valor.")
                return 2
            }
            args[par.take(i).trim()] = interpretar(par.substring(i + 1))
        }

        return when (val r = Ejecutor.ejecutar(nombre, args)) {
            is Resultado.Bien -> {
                imprimir(r.valor)
                0
            }
            is Resultado.Fallo -> {
                System.err.println(r.mensaje)
                1
            }
        }
    }

    /** La referencia, agrupada por area. Con un area, solo esa. */
    fun ordenes(area: String?): Int {
        Catalogo.instalar()
        // Area names are matched in lowercase. A blank or null area lists every order.
        val lista = if (area.isNullOrBlank()) Catalogo.todas() else Catalogo.deArea(area.lowercase())
        if (lista.isEmpty()) {
            println("No hay ordenes en el area \"$area\". Las areas son: " + Catalogo.areas().joinToString(", "))
            return 2
        }

        println("${lista.size} ordenes")
        println()
        // A header is printed each time the area changes. Starting from "" makes the first order
        // print one, and areas that are not contiguous in the list would get repeated headers.
        var areaActual = ""
        for (orden in lista) {
            if (orden.area != areaActual) {
                areaActual = orden.area
                println("[$areaActual]")
            }
            println("   %-26s %s".format(orden.nombre, orden.resumen))
        }
        println()
        println("Detalle de una:  BelleNo.exe orden programa.ayuda orden=parcela.crear")
        return 0
    }

    /**
     * Deja todo listo sin levantar ventana:
     * el catalogo, los inventarios y las listas de productos.
     */
    internal fun preparar() {
        // Sin ventana, las ordenes se ejecutan en este hilo.
        Ejecutor.usarHiloDeVentana = false
        Catalogo.instalar()
        Inventarios.cargar()
        InventariosCuadrados.cargar()
        InventariosCirculares.cargar()
        InventariosCenso.cargar()
        InventariosAhusamiento.cargar()
        ListasDeProductos.cargar()
    }

    /** `3` -> Entero, `12.5` -> Numero, `si` -> Booleano, `na` -> Nulo, `"pino"` o lo demas -> Texto. */
    private fun interpretar(texto: String): Valor {
        val limpio = texto.trim()
        // Quotes force text even for digits: "\"3\"" stays Texto "3". A lone `"` is shorter than 2
        // and falls through.
        if (limpio.length >= 2 && limpio.first() == '"' && limpio.last() == '"') {
            return Valor.Texto(limpio.substring(1, limpio.length - 1))
        }
        // Long is tried before Double so "3" is Entero and only "12.5" becomes Numero.
        limpio.toLongOrNull()?.let { return Valor.Entero(it) }
        limpio.toDoubleOrNull()?.let { return Valor.Numero(it) }
        return when (limpio.lowercase()) {
            "si", "sí", "true", "verdadero" -> Valor.Booleano(true)
            "no", "false", "falso" -> Valor.Booleano(false)
            "na", "null", "none" -> Valor.Nulo
            else -> Valor.Texto(limpio)
        }
    }

    private fun imprimir(v: Valor, sangria: String = "") {
        when (v) {
            is Valor.Tabla -> imprimirTabla(v)
            is Valor.Registro -> v.v.forEach { (k, x) ->
                if (x is Valor.Tabla || x is Valor.Registro) {
                    println(sangria + k + ":")
                    imprimir(x, "$sangria   ")
                } else {
                    println(sangria + "%-28s %s".format(k, plano(x)))
                }
            }
            is Valor.Lista -> v.v.forEach { println(sangria + plano(it)) }
            else -> println(sangria + plano(v))
        }
    }

    private const val ANCHO_COLUMNA = 38

    private fun partir(texto: String, ancho: Int): List<String> {
        if (texto.length <= ancho) return listOf(texto)
        val salida = ArrayList<String>()
        var resto = texto
        while (resto.length > ancho) {
            // Searching back from `ancho` cuts at the last space that fits; with no space, or only
            // one at index 0, it cuts hard at `ancho`. The `> 0` guard matters: a cut at 0 would
            // leave `resto` unchanged and loop forever. Example, width 10: "pino rojo del norte"
            // -> "pino rojo", "del norte".
            val corte = resto.lastIndexOf(' ', ancho).let { if (it > 0) it else ancho }
            salida += resto.substring(0, corte).trimEnd()
            resto = resto.substring(corte).trimStart()
        }
        if (resto.isNotEmpty()) salida += resto
        return salida
    }

    private fun imprimirTabla(t: Valor.Tabla) {
        // `maxOf` below throws on an empty list, so a table with no rows stops here. Each row is
        // read by column index, so it needs at least as many cells as there are columns.
        if (t.filas.isEmpty()) {
            println("(sin filas: ${t.columnas.joinToString(", ")})")
            return
        }
        val celdas = t.filas.map { f -> f.map { plano(it) } }
        // Widths are capped at ANCHO_COLUMNA (38). Longer cells wrap through `partir`.
        val anchos = t.columnas.indices.map { i ->
            maxOf(t.columnas[i].length, celdas.maxOf { it[i].length }).coerceAtMost(ANCHO_COLUMNA)
        }
        // Las celdas mas anchas que su columna se parten en varias lineas.
        println(t.columnas.indices.joinToString("  ") { t.columnas[it].padEnd(anchos[it]) })
        println(anchos.joinToString("  ") { "-".repeat(it) })
        for (fila in celdas) {
            val trozos = fila.indices.map { i -> partir(fila[i], anchos[i]) }
            val alto = trozos.maxOf { it.size }
            for (r in 0 until alto) {
                println(
                    fila.indices.joinToString("  ") { i -> (trozos[i].getOrNull(r) ?: "").padEnd(anchos[i]) }
                        .trimEnd()
                )
            }
        }
        println()
        println("${t.filas.size} filas")
    }

    /** Como se escribe un valor "llano" (sin las comillas de la familia JSON). */
    internal fun plano(v: Valor): String = when (v) {
        is Valor.Nulo -> ""
        is Valor.Texto -> v.v
        is Valor.Numero -> if (v.v == Math.floor(v.v) && kotlin.math.abs(v.v) < 1e15)
            v.v.toLong().toString() else v.v.toString()
        is Valor.Entero -> v.v.toString()
        is Valor.Booleano -> if (v.v) "si" else "no"
        is Valor.Lista -> v.v.joinToString(", ") { plano(it) }
        is Valor.Registro -> v.v.entries.joinToString("; ") { (k, x) -> "$k=${plano(x)}" }
        is Valor.Tabla -> "(${v.filas.size} filas)"
    }
}
