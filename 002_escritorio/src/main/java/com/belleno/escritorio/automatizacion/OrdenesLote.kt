/*
 * Registers a batch command that runs one file-reading import command once per field file and
 * reports what happened to each file. The handler first checks that the target command exists and
 * takes an "archivo" parameter. It then gathers the files through reunirArchivos and rejects
 * invalid options, and only then may back up every store with respaldarTodo. Each file gets a copy
 * of the fixed arguments and goes through Ejecutor, with asegurarUnidad creating a census unit
 * beforehand when one unit per file is requested. Counters and one table row per file make up the
 * returned record.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.proyecto.InventariosCuadrados

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Importar los archivos de campo uno por uno: en vez de apuntar las rutas a mano, se le da la
 * carpeta y la orden se encarga de encontrarlos.
 *
 * Si uno falla, se anota por que y el lote sigue con el resto, salvo que se pida parar al
 * primer fallo.
 *
 * Antes de importar se copian todos los almacenes.
 *
 * Todo lo que escribe pasa por [Ejecutor].
 */

private val EXTENSIONES_DE_CAMPO = listOf("xlsx", "xls", "csv", "txt", "dbf")

internal fun registrarOrdenesDeLote() {
    Catalogo.registrar(
        nombre = "archivo.importar_lote",
        descripcion = "Importa TODOS los archivos de campo de una carpeta, uno por uno, " +
            "y dice que paso con cada uno.",
        parametros = listOf(
            Parametro("carpeta", Parametro.Tipo.TEXTO,
                "Carpeta con los archivos de campo. Se puede usar esto o \"archivos\", no los dos.", false),
            Parametro("archivos", Parametro.Tipo.LISTA,
                "Rutas concretas, cuando no estan todas en la misma carpeta.", false),
            Parametro("orden", Parametro.Tipo.TEXTO,
                "Orden de importacion a usar: censo.importar, ahusamiento.importar...", false,
                Valor.Texto("censo.importar")),
            Parametro("args", Parametro.Tipo.REGISTRO,
                "Argumentos fijos para todas las llamadas: inventario, estudio, unidad...", false),
            Parametro("extensiones", Parametro.Tipo.LISTA,
                "Que archivos entran. Por defecto xlsx, xls, csv, txt y dbf.", false),
            Parametro("una_unidad_por_archivo", Parametro.Tipo.LOGICO,
                "Solo para censo.importar: crea una unidad por archivo, con el nombre del " +
                    "archivo, y mete ahi sus arboles. Es el caso normal de una carpeta con " +
                    "un Excel por unidad.", false,
                Valor.Booleano(false)),
            Parametro("respaldo", Parametro.Tipo.LOGICO,
                "Copia de seguridad de todos los almacenes antes de empezar. Encendido de serie.", false,
                Valor.Booleano(true)),
            Parametro("parar_al_primer_fallo", Parametro.Tipo.LOGICO,
                "Deja el lote a la primera que falle, en vez de anotarla y seguir.", false,
                Valor.Booleano(false)),
            Parametro("probar_sin_escribir", Parametro.Tipo.LOGICO,
                "Solo dice que archivos entrarian y con que argumentos. No toca nada.", false,
                Valor.Booleano(false)),
        ),
        salida = "Tabla con una fila por archivo: si entro, cuantos arboles y que fallo",
        modifica = true,
        ejemplo = """archivo.importar_lote(carpeta="C:/campo/2026", args={"inventario": "El Naranjo"}, una_unidad_por_archivo=True)""",
    ) { a ->
        val nombreOrden = a.textoOpcional("orden", "censo.importar")!!.trim()
        // An unknown command name aborts the whole batch before any file is looked at.
        val orden = Catalogo.buscar(nombreOrden)
            ?: throw ErrorDeOrden("No existe la orden \"$nombreOrden\".")
        // The loop writes each file's path into "archivo", so a command without that parameter
        // cannot be batched; the error message lists the commands that do accept it.
        if (orden.parametros.none { it.nombre == "archivo" }) {
            throw ErrorDeOrden(
                "\"$nombreOrden\" no recibe un archivo, asi que no sirve para un lote. " +
                    "Las que si: ${ordenesQueLeenArchivos().joinToString(", ")}"
            )
        }

        // Extensions are normalised so that " .XLSX" becomes "xlsx". Non-text entries and blanks
        // are dropped, and if nothing is left the default list applies.
        val extensiones = a.listaOpcional("extensiones")
            .mapNotNull { (it as? Valor.Texto)?.v?.trim()?.lowercase()?.removePrefix(".") }
            .filter { it.isNotEmpty() }
            .ifEmpty { EXTENSIONES_DE_CAMPO }

        // reunirArchivos already throws when inputs are missing, mixed or nonexistent; an empty
        // result here means the folder had no file with a matching extension.
        val archivos = reunirArchivos(a, extensiones)
        if (archivos.isEmpty()) {
            throw ErrorDeOrden(
                "No encontre ningun archivo con extension ${extensiones.joinToString(", ")}. " +
                    "Revisa la carpeta, o pasa las rutas en \"archivos\"."
            )
        }

        val fijos = a.registroOpcional("args")
        val porUnidad = a.logico("una_unidad_por_archivo", false)
        // This check runs before the backup, so a rejected call writes nothing to disk.
        if (porUnidad && nombreOrden != "censo.importar") {
            throw ErrorDeOrden(
                "una_unidad_por_archivo solo tiene sentido con censo.importar: es el unico " +
                    "modulo que organiza los arboles por unidad de corta."
            )
        }
        val soloProbar = a.logico("probar_sin_escribir", false)

        // El respaldo va antes de tocar nada; en una prueba no se escribe, asi que no hace falta.
        val respaldos = if (a.logico("respaldo", true) && !soloProbar) respaldarTodo() else emptyList()

        // arboles is a Long because it sums tree counts across every file in the batch.
        val parar = a.logico("parar_al_primer_fallo", false)
        var entraron = 0
        var fallaron = 0
        var arboles = 0L
        var detenido = false
        val filas = ArrayList<List<Valor>>()

        for (f in archivos) {
            // Once the batch has stopped, each remaining file still gets a row, so the table
            // always has one row per file found.
            if (detenido) {
                filas.add(listOf(Valor.Texto(f.name), Valor.Texto(""), Valor.de(false), Valor.Nulo,
                    Valor.Texto("no se intento: el lote se detuvo antes")))
                continue
            }
            // The fixed arguments are copied per file, so one file's "archivo" or "unidad" never
            // carries over to the next. The file path always replaces any "archivo" given in args.
            val args = LinkedHashMap(fijos)
            args["archivo"] = Valor.Texto(f.absolutePath)
            // The unit column shows the fixed "unidad" by default. In one-unit-per-file mode the
            // file name without its extension replaces it, so "Lote 3.xlsx" becomes unit "Lote 3".
            var unidad = (fijos["unidad"] as? Valor.Texto)?.v ?: ""
            if (porUnidad) {
                unidad = f.nameWithoutExtension.trim()
                args["unidad"] = Valor.Texto(unidad)
            }

            // A dry run stops after the arguments are built and before unit creation or execution,
            // so entraron and fallaron stay 0.
            if (soloProbar) {
                filas.add(listOf(Valor.Texto(f.name), Valor.Texto(unidad), Valor.de(true), Valor.Nulo,
                    Valor.Texto("se importaria con $nombreOrden")))
                continue
            }

            // The unit must exist before the import runs. If it cannot be created, the file counts
            // as failed and the import is skipped.
            if (porUnidad) {
                val problema = asegurarUnidad(fijos, unidad)
                if (problema != null) {
                    fallaron++
                    filas.add(listOf(Valor.Texto(f.name), Valor.Texto(unidad), Valor.de(false), Valor.Nulo,
                        Valor.Texto(problema)))
                    if (parar) detenido = true
                    continue
                }
            }

            // The tree count is read from "arboles_leidos" in a Registro result. An Entero is used
            // as is and a Numero is truncated, so 12.7 becomes 12. Any other shape leaves the cell
            // empty and adds nothing to the total.
            when (val r = Ejecutor.ejecutar(nombreOrden, args)) {
                is Resultado.Bien -> {
                    entraron++
                    val arbolesDe = when (val v = (r.valor as? Valor.Registro)?.v?.get("arboles_leidos")) {
                        is Valor.Entero -> v.v
                        is Valor.Numero -> v.v.toLong()
                        else -> null
                    }
                    if (arbolesDe != null) arboles += arbolesDe
                    filas.add(listOf(Valor.Texto(f.name), Valor.Texto(unidad), Valor.de(true),
                        Valor.de(arbolesDe), Valor.Texto("")))
                }
                is Resultado.Fallo -> {
                    fallaron++
                    filas.add(listOf(Valor.Texto(f.name), Valor.Texto(unidad), Valor.de(false), Valor.Nulo,
                        Valor.Texto(r.mensaje)))
                    // The failing file's row is already recorded; only the files after it are
                    // marked as not attempted.
                    if (parar) detenido = true
                }
            }
        }

        // archivos_encontrados counts every file found, so it can exceed entraron plus fallaron
        // after a stop or in a dry run.
        Valor.Registro(linkedMapOf(
            "orden" to Valor.Texto(nombreOrden),
            "archivos_encontrados" to Valor.de(archivos.size),
            "entraron" to Valor.de(entraron),
            "fallaron" to Valor.de(fallaron),
            "arboles_leidos" to Valor.de(arboles),
            "se_detuvo" to Valor.de(detenido),
            "solo_prueba" to Valor.de(soloProbar),
            "respaldos" to Valor.Lista(respaldos.map(Valor::Texto)),
            "detalle" to tabla(
                arrayOf("archivo", "unidad", "entro", "arboles_leidos", "problema"),
            ) { filas.forEach { fila(*it.toTypedArray()) } },
        ))
    }
}

/** Las ordenes que reciben un archivo, para explicar bien cuando se les da una que no sirve. */
private fun ordenesQueLeenArchivos(): List<String> =
    Catalogo.todas().filter { o -> o.parametros.any { it.nombre == "archivo" } }.map { it.nombre }

/** Carpeta o lista de rutas, sin mezclar las dos cosas. */
private fun reunirArchivos(a: Argumentos, extensiones: List<String>): List<File> {
    // Explicit paths are trimmed, and non-text or blank entries are ignored.
    val sueltos = a.listaOpcional("archivos")
        .mapNotNull { (it as? Valor.Texto)?.v?.trim() }
        .filter { it.isNotEmpty() }
    // A blank folder counts as not given.
    val carpeta = a.textoOpcional("carpeta")?.takeIf { it.isNotBlank() }

    if (sueltos.isEmpty() && carpeta == null) {
        throw ErrorDeOrden("Hace falta \"carpeta\" o \"archivos\".")
    }
    if (sueltos.isNotEmpty() && carpeta != null) {
        throw ErrorDeOrden(
            "Se dieron \"carpeta\" y \"archivos\" a la vez. Elige uno: mezclarlos deja en duda " +
                "que archivos entraron de verdad."
        )
    }

    // With explicit paths, every one must be an existing file or the batch is refused before
    // anything runs. The extension filter is not applied to them, and duplicates are kept.
    return if (sueltos.isNotEmpty()) {
        val fs = sueltos.map(::File)
        val queNoEstan = fs.filterNot(File::isFile)
        if (queNoEstan.isNotEmpty()) {
            throw ErrorDeOrden("No existen estos archivos: ${queNoEstan.joinToString(", ") { it.absolutePath }}")
        }
        fs.sortedBy { it.name.lowercase() }
    } else {
        val c = File(carpeta!!)
        if (!c.isDirectory) throw ErrorDeOrden("No existe la carpeta ${c.absolutePath}")
        // Only the folder's top level is read. A null listing counts as empty, and the extension
        // check is case-insensitive, as is the name sort.
        c.listFiles().orEmpty()
            .filter { it.isFile && it.extension.lowercase() in extensiones }
            .sortedBy { it.name.lowercase() }
    }
}

/**
 * Deja lista la unidad del archivo. Si ya existe, no hace nada; si no, la crea con la
 * orden `censo.unidad_crear`.
 * Devuelve el problema, o null si todo bien.
 */
private fun asegurarUnidad(fijos: Map<String, Valor>, unidad: String): String? {
    // A blank unit name is reported as a problem instead of being passed to the census code.
    if (unidad.isBlank()) return "el archivo no da un nombre de unidad utilizable"
    // The inventory is resolved from the fixed arguments. Any exception becomes the returned
    // problem text, and the batch is not aborted.
    val inv = runCatching { ContextoCenso.inventario(Argumentos(fijos)) }
        .getOrElse { return it.message ?: "no se encontro el inventario" }
    // An existing unit needs nothing, so the import goes ahead directly.
    if (InventariosCenso.rodal(inv, unidad) != null) return null

    // The unit is created through Ejecutor under the inventory's name as returned by
    // InventariosCenso.nombreDe, not the raw argument.
    val r = Ejecutor.ejecutar(
        "censo.unidad_crear",
        linkedMapOf("inventario" to Valor.Texto(InventariosCenso.nombreDe(inv)), "nombre" to Valor.Texto(unidad))
    )
    return when (r) {
        is Resultado.Bien -> null
        is Resultado.Fallo -> r.mensaje
    }
}

/**
 * Copia de respaldo de todos los almacenes. Devuelve las copias que de verdad se sacaron.
 */
internal fun respaldarTodo(carpeta: File? = null): List<String> {
    // By default, copies go to a "respaldos" folder beside the main store's file. mkdirs is not
    // checked; a missing folder only makes the copies fail.
    val destino = carpeta ?: File(File(Inventarios.rutaDelArchivo()).parentFile, "respaldos")
    destino.mkdirs()
    // The stamp includes milliseconds, because copyTo does not overwrite and two backups in the
    // same second would otherwise clash.
    val sello = LocalDateTime.now()
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS"))

    // Guardar antes de copiar, para que el respaldo tenga lo ultimo que hay en memoria.
    Inventarios.guardar()
    InventariosCuadrados.guardar()
    InventariosCirculares.guardar()
    InventariosCenso.guardar()
    InventariosAhusamiento.guardar()

    // Paths are read after saving, and in the same order the stores were saved.
    val rutas = listOf(
        Inventarios.rutaDelArchivo(),
        InventariosCuadrados.rutaDelArchivo(),
        InventariosCirculares.rutaDelArchivo(),
        InventariosCenso.rutaDelArchivo(),
        InventariosAhusamiento.rutaDelArchivo(),
    )

    // Stores without a file on disk are skipped, and a failed copy is swallowed. The list
    // therefore holds only the paths of copies actually written, each named after its store with
    // the stamp and ".json" appended.
    return rutas.mapNotNull { ruta ->
        val origen = File(ruta)
        if (!origen.isFile) return@mapNotNull null
        val copia = File(destino, origen.nameWithoutExtension + "_$sello.json")
        runCatching { origen.copyTo(copia) }.getOrNull()?.absolutePath
    }
}
