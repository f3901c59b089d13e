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
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.belleno.escritorio.ui.VentanaPrincipal
import com.talbetec.data.CommercialSpeciesCatalog
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import kotlin.system.exitProcess

/**
 * Punto de entrada del programa.
 *
 * Sin argumentos carga los inventarios conocidos y abre la ventana principal.
 *
 * Con argumentos trabaja en línea de órdenes, sin abrir la ventana:
 *     --instalar-actualizacion <carpeta> [pid]  -> instala la actualización encima del programa
 *     ordenes | mcp | guion | orden | orden-json -> automatización
 *     informe <inventario> [destino.pdf]         -> importa el archivo y genera el PDF
 *     especies [texto]                           -> carga el catálogo comercial y busca en él
 *     <carpeta>                                  -> lista las tablas .DBF de la carpeta
 *     <carpeta> auditar                          -> audita el volumen por venta
 *     <carpeta> <tabla>                          -> muestra los campos de una tabla
 */
fun main(argumentos: Array<String>) {
    // Instala una actualización encima de la carpeta del programa y termina.
    if (argumentos.firstOrNull() == "--instalar-actualizacion") {
        val destino = argumentos.getOrNull(1)
        if (destino.isNullOrBlank()) {
            println("Uso: --instalar-actualizacion <carpeta del programa> [pid]")
            // Status 2 marks a usage error. The other usage messages below just return, which ends
            // with status 0.
            exitProcess(2)
        }
        // A missing or non-numeric pid becomes null instead of an error. The process exits with
        // the status that instalarEncima returns.
        exitProcess(Actualizaciones.instalarEncima(File(destino), argumentos.getOrNull(2)?.toLongOrNull()))
    }

    // The update branch above exits before this point, so installing an update never runs this
    // setup.
    Anfitrion.instalar()

    if (argumentos.isEmpty()) {
        // Cargar todos los archivos conocidos antes de abrir la ventana principal.
        Inventarios.cargar()
        InventariosCuadrados.cargar()
        InventariosCirculares.cargar()
        InventariosCenso.cargar()
        VentanaPrincipal.abrir()
        return
    }
    // This is reached only in console mode, because the window path returned above. It must run
    // before any println, including the stdio MCP server's output.
    ajustarSalidaDeConsola()

    // "ordenes" es la línea de órdenes sin GUI.
    when (argumentos.first()) {
        "ordenes" -> exitProcess(LineaDeOrdenes.ordenes(argumentos.getOrNull(1)))
        // MCP por stdio.
        "mcp" -> exitProcess(McpEnStdio.servir())
        "guion" -> exitProcess(LineaDeOrdenes.guion(argumentos.drop(1)))
        "orden" -> exitProcess(LineaDeOrdenes.orden(argumentos.drop(1)))
        "orden-json" -> exitProcess(LineaDeOrdenes.ordenJson(argumentos.drop(1)))
    }

    // The automation words have already exited. "informe" and "especies" are checked before the
    // folder case, so a folder with one of these names cannot be listed.
    if (argumentos.first() == "informe") {
        val fuente = argumentos.getOrNull(1)
        if (fuente == null) {
            println("Uso: informe <inventario.xlsx|csv|dbf> [destino.pdf]")
            return
        }
        generarInforme(File(fuente), argumentos.getOrNull(2))
        return
    }

    if (argumentos.first() == "especies") {
        Anfitrion.cargarCatalogoDeEspecies()
        val catalogo = CommercialSpeciesCatalog
        val busqueda = argumentos.getOrNull(1)
        if (busqueda == null) {
            println("Catalogo cargado: ${catalogo.catalogSize} especies")
            return
        }
        // At most 25 matches are shown.
        val coincidencias = catalogo.buscar(busqueda, 25)
        println("${coincidencias.size} coincidencias para \"$busqueda\" (de ${catalogo.catalogSize})")
        for ((clave, _) in coincidencias) {
            println("   %-14s %s".format(clave, catalogo.etiquetaBusquedaDe(clave)))
        }
        return
    }

    // Any other first argument is taken as a folder.
    val carpeta = File(argumentos.first())
    if (!carpeta.isDirectory) {
        println("No es una carpeta: $carpeta")
        return
    }

    // "auditar" condensa la comprobación de la ecuación por venta en una tabla.
    when (val orden = argumentos.getOrNull(1)) {
        // "auditar" wins over a table that has that name.
        null -> imprimirTablas(carpeta)
        "auditar" -> imprimirAuditoria(carpeta)
        else -> imprimirCampos(carpeta, orden)
    }
}

private fun imprimirTablas(carpeta: File) {
    val tablas = Inventario.tablasDe(carpeta)

    if (tablas.isEmpty()) {
        println("No hay ningun .DBF en $carpeta")
        return
    }

    println("${tablas.size} tablas en $carpeta")
    println()
    println("%-22s %9s %9s %7s  %s".format("TABLA", "FILAS", "BORRADAS", "CAMPOS", "PRIMEROS CAMPOS"))
    println("-".repeat(100))

    tablas.forEach { tabla ->
        if (!tabla.legible) {
            // Una tabla que no se lee no es una tabla vacía: se muestra aparte
            // para no confundirlas.
            println("%-22s %9s".format(tabla.nombre, "ilegible"))
            return@forEach
        }
        println(
            "%-22s %9d %9d %7d  %s".format(
                tabla.nombre, tabla.filas, tabla.borradas, tabla.campos, tabla.primerosCampos,
            ),
        )
    }

    println("-".repeat(100))
    // Solo se suman las que se pudieron leer: una ilegible no tiene filas.
    val total = tablas.filter { it.legible }.sumOf { it.filas }
    println("Total: $total registros")
}

private fun imprimirAuditoria(carpeta: File) {
    val r = Auditor.analizar(carpeta)
    if (r == null) {
        println("Esta carpeta no tiene las tablas necesarias para auditar.")
        return
    }

    println("AUDITORIA DE VOLUMEN  -  ${r.arboles} arboles en ${r.filas.size} ventas")
    println()
    println(
        "%-8s %-22s %8s %9s %8s %7s %11s".format(
            "VENTA", "NOMBRE", "ARBOLES", "ALTURA_OK", "IGUALES", "%", "DESVIO m3",
        ),
    )
    println("-".repeat(80))

    r.filas.forEach { f ->
        val aviso = if (f.sinDatos > 0) "   (${f.sinDatos} sin datos)" else ""
        // "%6.1f" plus the literal % sign takes 7 characters, matching the "%7s" header.
        println(
            "%-8s %-22s %8d %9d %8d %6.1f%% %11.3f%s".format(
                f.venta, f.nombre.take(22), f.arboles, f.alturasIguales,
                f.iguales, f.porcentaje, f.desvio, aviso,
            ),
        )
    }

    println("-".repeat(80))
    println(
        "%-31s %8d %9d %8d %6.1f%%".format(
            "TOTAL", r.arboles, r.alturas, r.iguales, r.porcentaje,
        ),
    )
    println()
    println("Una venta por debajo del 100 % se calculo con una version anterior de")
    println("la ecuacion de su especie. No la uses como referencia sin revisarla.")
}

private fun imprimirCampos(carpeta: File, nombreTabla: String) {
    val campos = Inventario.camposDe(carpeta, nombreTabla)
    if (campos.isEmpty()) {
        println("No encuentro la tabla $nombreTabla en $carpeta")
        return
    }

    println("$nombreTabla  -  ${campos.size} campos")
    campos.forEach { c ->
        println("   %-12s %s%-3d.%-2d  ejemplo: %s".format(c.nombre, c.tipo, c.longitud, c.decimales, c.ejemplo.take(28)))
    }
}

/**
 * Sustituye `System.out` y `System.err` por flujos con la codificación de la consola.
 *
 * Si no hay consola (redirección, IDE) se usa UTF-8.
 */
private fun ajustarSalidaDeConsola() {
    val consola = System.console()?.charset()
    val charset = consola ?: Charsets.UTF_8
    // The second argument turns on autoflush, so each println reaches a pipe at once.
    System.setOut(PrintStream(FileOutputStream(FileDescriptor.out), true, charset))
    System.setErr(PrintStream(FileOutputStream(FileDescriptor.err), true, charset))
}

/**
 * Importa el archivo, lo calcula y escribe el PDF, todo sin GUI.
 *
 * Usa [InventariosCenso.leerArchivo] para leer y [InventariosCenso.calcular] para
 * el resumen.
 */
private fun generarInforme(fuente: File, destinoPedido: String?) {
    if (!fuente.isFile) {
        println("No existe el archivo: $fuente")
        return
    }

    // Un único rodal con el nombre del archivo.
    val rodal = CensoRodal(nombre = fuente.nameWithoutExtension)

    // Un error de lectura se informa en vez de terminar el programa.
    val arboles = runCatching {
        // Every tree is tied to the id of the single stand created above.
        InventariosCenso.leerArchivo(fuente, rodal.id)
    }.getOrElse {
        println("No se pudo importar: ${it.message}")
        // This returns from generarInforme, not only from the lambda, so nothing is calculated or
        // written after a failed import.
        return
    }

    val inventario = CensoInventario(
        nombre = fuente.nameWithoutExtension,
        rodales = listOf(rodal),
        arboles = arboles,
        archivoOrigen = fuente.absolutePath,
    )
    println("Importados ${arboles.size} arboles de ${fuente.name}")
    val resultado = InventariosCenso.calcular(inventario)

    if (resultado == null) {
        println("No se pudo calcular el inventario de ${fuente.name}")
        return
    }

    val t = resultado.totales
    println("  %d especies   ab %.3f m2   volumen %.3f m3".format(t.especies, t.areaBasalM2, t.volumenTotalM3))
    if (!resultado.volumenCompleto) {
        println("  AVISO: ${t.sinAltura} arbol(es) sin altura y sin curva que la estime quedan fuera del volumen.")
    }
    if (!t.hayArea) println("  AVISO: el archivo no trae superficie, asi que no hay valores por hectarea.")

    // The default goes next to the source. For example, /datos/censo.xlsx gives /datos/censo.pdf.
    // absoluteFile is needed because a bare relative name has no parent, and parent would be null.
    val destino = File(destinoPedido ?: "${fuente.absoluteFile.parent}${File.separator}${fuente.nameWithoutExtension}.pdf")
    // Un error al escribir el PDF se informa en vez de terminar el programa.
    runCatching { InformeCensoPdf.generar(destino, resultado) }
        .onSuccess { println("Informe guardado: ${destino.absolutePath}  (${destino.length()} bytes)") }
        .onFailure { println("No se pudo guardar el PDF: ${it.message}") }
}
