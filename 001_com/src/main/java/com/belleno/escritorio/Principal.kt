/*
 * Reads the command-line arguments and runs one mode per call: installing an update into a program
 * folder, opening the desktop window, automation commands, a census PDF report, a species catalog
 * search, or inspecting the DBF tables of a folder. The update install is checked first and skips
 * Anfitrion.instalar; every other mode runs that setup before anything else. Output encoding is
 * changed only for modes that take arguments. Automation modes end the process with the integer
 * their handler returns.
 */
package com.belleno.escritorio

import com.belleno.escritorio.actualizacion.Actualizaciones
import com.belleno.escritorio.analisis.Auditor
import com.belleno.escritorio.automatizacion.LineaDeOrdenes
import com.belleno.escritorio.automatizacion.McpEnStdio
import com.belleno.escritorio.datos.Inventario
import com.belleno.escritorio.informes.InformeCensoPdf
import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.CensoRodal
import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.belleno.escritorio.ui.VentanaPrincipal
import com.talbetec.data.CommercialSpeciesCatalog

import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream

import kotlin.system.exitProcess

/** Arranque del programa. Sin argumentos abre la ventana; con una carpeta lista sus tablas,
 *  y con una carpeta y un nombre de tabla lista los campos de esa tabla. */
fun main(argumentos: Array<String>) {
    // A missing or blank target folder exits with code 2, and the optional third argument becomes
    // a pid only if it parses as a Long; for example "abc" passes null.
    if (argumentos.firstOrNull() == "--instalar-actualizacion") {
        val destino = argumentos.getOrNull(1)
        if (destino.isNullOrBlank()) {
            println("Uso: --instalar-actualizacion <carpeta del programa> [pid]")
            exitProcess(2)
        }
        exitProcess(Actualizaciones.instalarEncima(File(destino), argumentos.getOrNull(2)?.toLongOrNull()))
    }

    Anfitrion.instalar()

    // With no arguments the five inventory stores load before the window opens, and the console
    // streams are left as they were.
    if (argumentos.isEmpty()) {
        Inventarios.cargar()
        InventariosCuadrados.cargar()
        InventariosCirculares.cargar()
        InventariosCenso.cargar()
        InventariosAhusamiento.cargar()
        VentanaPrincipal.abrir()
        return
    }

    ajustarSalidaDeConsola()

    // Keywords are matched before the argument is tried as a folder, so a relative folder
    // literally named "mcp" reaches the MCP server and not the table listing.
    when (argumentos.first()) {
        "ordenes", "órdenes" -> exitProcess(LineaDeOrdenes.ordenes(argumentos.getOrNull(1)))
        "mcp" -> exitProcess(McpEnStdio.servir())
        "guion" -> exitProcess(LineaDeOrdenes.guion(argumentos.drop(1)))
        "orden" -> exitProcess(LineaDeOrdenes.orden(argumentos.drop(1)))
        "orden-json" -> exitProcess(LineaDeOrdenes.ordenJson(argumentos.drop(1)))
        "informe" -> {
            val fuente = argumentos.getOrNull(1)
            if (fuente == null) {
                println("Uso: informe <inventario.xlsx|csv|dbf> [destino.pdf]")
            } else {
                generarInforme(File(fuente), argumentos.getOrNull(2))
            }
            return
        }
        "especies" -> {
            // The catalog is loaded before both printing its size and searching it.
            Anfitrion.cargarCatalogoDeEspecies()
            val texto = argumentos.getOrNull(1)
            if (texto == null) {
                println("Catálogo cargado: ${CommercialSpeciesCatalog.catalogSize} especies")
                return
            }
            // The search returns at most 25 matches; only the code of each pair is used, and its
            // label is looked up again for printing.
            val encontradas = CommercialSpeciesCatalog.buscar(texto, 25)
            println("${encontradas.size} coincidencias para \"$texto\" (de ${CommercialSpeciesCatalog.catalogSize})")
            for ((codigo, _) in encontradas) {
                println("   %-14s %s".format(codigo, CommercialSpeciesCatalog.etiquetaBusquedaDe(codigo)))
            }
            return
        }
    }

    // Any other first argument is treated as a folder; a second argument "auditar" selects the
    // audit and any other second argument is taken as a table name.
    val carpeta = File(argumentos.first())
    if (!carpeta.isDirectory) {
        println("No es una carpeta: $carpeta")
        return
    }
    val orden = argumentos.getOrNull(1)
    when {
        orden == null -> imprimirTablas(carpeta)
        orden == "auditar" -> imprimirAuditoria(carpeta)
        else -> imprimirCampos(carpeta, orden)
    }
}

private fun imprimirTablas(carpeta: File) {
    val filas = Inventario.tablasDe(carpeta)
    if (filas.isEmpty()) {
        println("No hay ningún .DBF en $carpeta")
        return
    }

    println("${filas.size} tablas en $carpeta")
    println()
    println("%-22s %9s %9s %7s  %s".format("TABLA", "FILAS", "BORRADAS", "CAMPOS", "PRIMEROS CAMPOS"))
    println("-".repeat(100))
    for (it in filas) {
        // Unreadable tables print only their name and "ilegible", and are left out of the total
        // below; for example, readable tables with 10 and 5 rows give "Total: 15 registros".
        if (!it.legible) {
            println("%-22s %9s".format(it.nombre, "ilegible"))
            continue
        }
        println("%-22s %9d %9d %7d  %s".format(it.nombre, it.filas, it.borradas, it.campos, it.primerosCampos))
    }
    println("-".repeat(100))
    println("Total: ${filas.filter { it.legible }.sumOf { it.filas }} registros")
}

/** Imprime la auditoría de volumen de cada venta de la carpeta. */
private fun imprimirAuditoria(carpeta: File) {
    val r = Auditor.analizar(carpeta)
    if (r == null) {
        println("Esta carpeta no tiene las tablas necesarias para auditar.")
        return
    }
    println("AUDITORÍA DE VOLUMEN  -  ${r.arboles} árboles en ${r.filas.size} ventas")
    println()
    println("%-8s %-22s %8s %9s %8s %7s %11s".format("VENTA", "NOMBRE", "ARBOLES", "ALTURA_OK", "IGUALES", "%", "DESVIO m3"))
    println("-".repeat(80))
    for (it in r.filas) {
        // The name is cut to 22 characters so the columns stay aligned, and the "sin datos" note
        // is added only when that count is above zero.
        println(
            "%-8s %-22s %8d %9d %8d %6.1f%% %11.3f".format(
                it.venta, it.nombre.take(22), it.arboles, it.alturasIguales, it.iguales, it.porcentaje, it.desvio,
            ) + (if (it.sinDatos > 0) "   (${it.sinDatos} sin datos)" else ""),
        )
    }
    println("-".repeat(80))
    // The width of 31 covers the VENTA and NOMBRE columns plus their separating space (8 + 1 +
    // 22), so the totals line up under ARBOLES.
    println("%-31s %8d %9d %8d %6.1f%%".format("TOTAL", r.arboles, r.alturas, r.iguales, r.porcentaje))
    println()
    println("Una venta por debajo del 100 % se calculó con una versión anterior de")
    println("la ecuación de su especie. No la uses como referencia sin revisarla.")
}

private fun imprimirCampos(carpeta: File, nombreTabla: String) {
    val campos = Inventario.camposDe(carpeta, nombreTabla)
    if (campos.isEmpty()) {
        println("No encuentro la tabla $nombreTabla en $carpeta")
        return
    }
    println("$nombreTabla  -  ${campos.size} campos")
    for (it in campos) {
        // The type, length and decimals are joined into one token; type N, length 10 and 2
        // decimals print as "N10 .2 ", and the sample value is cut to 28 characters.
        println("   %-12s %s%-3d.%-2d  ejemplo: %s".format(it.nombre, it.tipo, it.longitud, it.decimales, it.ejemplo.take(28)))
    }
}

/** Escribe la salida estándar y la de errores con la codificación de la consola, o en UTF-8
 *  si no hay consola. */
private fun ajustarSalidaDeConsola() {
    // System.console() is null when output is redirected, so UTF-8 is used then; the new streams
    // write straight to the process descriptors with autoflush on.
    val codificacion = System.console()?.charset() ?: Charsets.UTF_8
    System.setOut(java.io.PrintStream(FileOutputStream(FileDescriptor.out), true, codificacion))
    System.setErr(java.io.PrintStream(FileOutputStream(FileDescriptor.err), true, codificacion))
}

/** Lee un inventario de censo y escribe su informe en PDF. */
private fun generarInforme(fuente: File, destinoPedido: String?) {
    if (!fuente.isFile) {
        println("No existe el archivo: $fuente")
        return
    }
    // The report works on a census with a single stand named after the file, and the stand's id
    // ties each imported tree to it.
    val rodal = CensoRodal(nombre = fuente.nameWithoutExtension)
    // Any exception while reading is reported, and the function returns before calculating.
    val arboles = runCatching { InventariosCenso.leerArchivo(fuente, rodal.id) }.getOrElse {
        println("No se pudo importar: ${it.message}")
        return
    }
    val inv = CensoInventario(
        nombre = fuente.nameWithoutExtension, rodales = listOf(rodal), arboles = arboles, origen = fuente.absolutePath,
    )
    println("Importados ${arboles.size} árboles de ${fuente.name}")

    val resultado = InventariosCenso.calcular(inv)
    if (resultado == null) {
        println("No se pudo calcular el inventario de ${fuente.name}")
        return
    }
    val t = resultado.totales
    println("  %d especies   ab %.3f m2   volumen %.3f m3".format(t.especies, t.areaBasalM2, t.volumenTotalM3))
    if (!resultado.volumenCompleto) {
        println("  AVISO: ${t.sinAltura} árbol(es) sin altura y sin curva que la estime quedan fuera del volumen.")
    }
    if (!t.hayArea) {
        println("  AVISO: el archivo no trae superficie, así que no hay valores por hectárea.")
    }

    // Without a requested destination the PDF goes next to the source with the same base name, so
    // C:\datos\finca.xlsx gives C:\datos\finca.pdf; a requested path is used as given.
    val destino = File(destinoPedido ?: fuente.absoluteFile.parent + File.separator + fuente.nameWithoutExtension + ".pdf")
    // Write failures are printed and not rethrown, and the file size is read only after a
    // successful write.
    runCatching { InformeCensoPdf.generar(destino, resultado) }
        .onSuccess { println("Informe guardado: ${destino.absolutePath}  (${destino.length()} bytes)") }
        .onFailure { println("No se pudo guardar el PDF: ${it.message}") }
}
