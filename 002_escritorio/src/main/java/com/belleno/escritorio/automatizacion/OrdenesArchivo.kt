/*
 * Registers three orders in Catalogo and provides the CSV writer that one of them uses.
 * archivo.csv runs another order through Ejecutor, requires its result to be a table, and passes
 * it to escribirCsv. archivo.respaldo delegates the copying to respaldarTodo and reports on the
 * copies it produced. archivo.abrir hands an existing path to the desktop's default program. Each
 * handler reads its arguments from a, reports failures by throwing ErrorDeOrden, and returns a
 * Valor.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.Inventarios
import java.awt.Desktop
import java.io.File

/**
 * Ordenes que escriben el resultado de otra orden en un fichero, copian los
 * inventarios, o abren lo que ya hay.
 */
internal fun registrarOrdenesDeArchivo() {

    // ---- archivo.* ---------------------------------------------------------

    Catalogo.registrar(
        nombre = "archivo.csv",
        descripcion = "Ejecuta una orden que devuelva una tabla y la escribe en un CSV.",
        parametros = listOf(
            Parametro("orden", Parametro.Tipo.TEXTO, "Orden a ejecutar, por ejemplo calculo.parcelas"),
            Parametro("destino", Parametro.Tipo.TEXTO, "Ruta del CSV a escribir"),
            Parametro("argumentos", Parametro.Tipo.REGISTRO, "Argumentos de esa orden",
                obligatorio = false),
            Parametro("separador", Parametro.Tipo.TEXTO, "Separador de columnas",
                obligatorio = false, porDefecto = Valor.Texto(";")),
            Parametro("decimal", Parametro.Tipo.TEXTO, "Separador decimal",
                obligatorio = false, porDefecto = Valor.Texto(","))
        ),
        devuelve = "Registro con la ruta, las filas y las columnas escritas",
        modifica = true,
        ejemplo = """archivo.csv(orden="calculo.parcelas", destino="C:/salida/parcelas.csv")"""
    ) { a ->
        val orden = a.texto("orden")
        // An omitted argumentos runs the inner order with an empty map rather than failing.
        val argumentos = if (a.tiene("argumentos")) a.registro("argumentos") else emptyMap()

        // A failure of the inner order is rethrown with its own message, so nothing is written
        // when it fails.
        val resultado = when (val res = Ejecutor.ejecutar(orden, argumentos)) {
            is Resultado.Bien -> res.valor
            is Resultado.Fallo -> throw ErrorDeOrden(res.mensaje)
        }
        // Only a Valor.Tabla can be written, so any other successful result, such as a single
        // number, stops the order before the destination is touched.
        val tabla = resultado as? Valor.Tabla ?: throw ErrorDeOrden(
            "$orden no devuelve una tabla, asi que no se puede escribir como CSV"
        )

        val destino = File(a.texto("destino"))
        // Using absoluteFile first gives a bare name like parcelas.csv a parent folder, and mkdirs
        // creates any missing folders; a null parent is skipped.
        destino.absoluteFile.parentFile?.mkdirs()
        // These fallbacks match the porDefecto values declared for separador and decimal above.
        val sep = a.textoOpcional("separador", ";")!!
        val decimal = a.textoOpcional("decimal", ",")!!

        escribirCsv(destino, tabla, sep, decimal)

        Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "filas" to Valor.de(tabla.filas.size),
            "columnas" to Valor.de(tabla.columnas.size),
            "bytes" to Valor.de(destino.length())
        )
    }

    // ---- respaldo ----------------------------------------------------------

    Catalogo.registrar(
        nombre = "archivo.respaldo",
        descripcion = "Copia TODOS los almacenes de inventarios a otro sitio, con la fecha en el nombre.",
        parametros = listOf(
            Parametro("carpeta", Parametro.Tipo.TEXTO,
                "Carpeta donde dejar la copia. Si se omite, junto a los datos.",
                obligatorio = false)
        ),
        devuelve = "Registro con la ruta de la copia",
        modifica = true,
        ejemplo = """archivo.respaldo("D:/respaldos")"""
    ) { a ->
        val destino = a.textoOpcional("carpeta")?.takeIf { it.isNotBlank() }?.let { File(it) }
        val copias = respaldarTodo(destino)

        // An empty list of copies is treated as an error instead of returning a record with zero
        // files.
        if (copias.isEmpty()) {
            throw ErrorDeOrden("Todavia no hay ningun archivo de inventarios que copiar")
        }
        // Sizes are read from the copies after respaldarTodo returns, so bytes reflects what was
        // actually written; the archivo field reports the first copy.
        val bytes = copias.sumOf { File(it).length() }

        Valor.registro(
            "archivo" to Valor.Texto(copias.first()),
            "archivos" to Valor.Lista(copias.map { Valor.Texto(it) }),
            "cuantos" to Valor.de(copias.size),
            "bytes" to Valor.de(bytes),
            "inventarios" to Valor.de(Inventarios.lista.size)
        )
    }

    // ---- abrir --------------------------------------------------------------

    Catalogo.registrar(
        nombre = "archivo.abrir",
        descripcion = "Abre un archivo o una carpeta con el programa que le corresponda en Windows.",
        parametros = listOf(Parametro("ruta", Parametro.Tipo.TEXTO, "Archivo o carpeta a abrir")),
        devuelve = "La ruta que se abrio",
        ejemplo = """archivo.abrir("C:/informes/finca.pdf")"""
    ) { a ->
        val destino = File(a.texto("ruta"))
        // Existence is checked before desktop support, so a missing path is reported even on
        // systems without a desktop.
        if (!destino.exists()) throw ErrorDeOrden("No existe ${destino.absolutePath}")

        if (!Desktop.isDesktopSupported()) {
            throw ErrorDeOrden("Este sistema no permite abrir archivos desde el programa")
        }
        Desktop.getDesktop().open(destino)

        Valor.Texto(destino.absolutePath)
    }
}

// ============================================================================
// CSV
// ============================================================================

/**
 * Escritura de CSV:
 *
 *  - Arranca con BOM y se escribe en UTF-8.
 *  - Los numeros con decimales usan el separador decimal indicado.
 *  - Solo se entrecomilla el campo cuando lleva el separador, comillas o un
 *    salto de linea, no siempre.
 */
internal fun escribirCsv(destino: File, t: Valor.Tabla, separador: String, decimal: String) {

    // Converts one value to cell text, recursing into lists and records; nested values get no
    // decimal-aware quoting of their own, and the whole result is quoted once by celda.
    fun texto(v: Valor): String = when (v) {
        is Valor.Nulo -> ""
        is Valor.Texto -> v.v
        is Valor.Numero -> {
            // Every dot in the number text is replaced, so with decimal "," the value 3.5 is
            // written as 3,5.
            val n = v.v.toString()
            if (decimal == ".") n else n.replace(".", decimal)
        }
        is Valor.Entero -> v.v.toString()
        is Valor.Booleano -> if (v.v) "si" else "no"
        is Valor.Lista -> v.v.joinToString(", ") { texto(it) }
        is Valor.Registro -> v.v.entries.joinToString("; ") { "${it.key}=${texto(it.value)}" }
        is Valor.Tabla -> "(tabla)"
    }

    // A field is quoted only when it contains the separator, a double quote or a newline; inner
    // quotes are doubled, so a"b becomes "a""b".
    fun celda(s: String): String =
        if (s.contains(separador) || s.contains('"') || s.contains('\n')) {
            "\"" + s.replace("\"", "\"\"") + "\""
        } else s

    val fin = System.lineSeparator()
    val sb = StringBuilder()
    // The byte order mark lets spreadsheet programs recognise the file as UTF-8.
    sb.append('\uFEFF')  // BOM

    // Header names pass through celda but not texto, since they are already strings.
    sb.append(t.columnas.joinToString(separador) { celda(it) }).append(fin)

    for (fila in t.filas) {
        sb.append(fila.joinToString(separador) { celda(texto(it)) }).append(fin)
    }

    // The whole file is built in memory and written at once, replacing any existing file at
    // destino.
    destino.writeText(sb.toString(), Charsets.UTF_8)
}
