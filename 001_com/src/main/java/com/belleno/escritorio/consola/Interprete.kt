package com.belleno.escritorio.consola

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.proyecto.Preferencias
import java.io.File
import java.math.BigInteger

/**
 * Un lenguaje que la consola sabe abrir: dónde vive su intérprete en
 * este equipo, cómo se arranca y qué puente se le pasa. Todos los
 * lenguajes conocidos están en [TODOS].
 */
class Interprete private constructor(
    /** Clave estable; con ella se busca el intérprete elegido en las preferencias. */
    val id: String,
    /** Etiqueta de cara al investigador. */
    val titulo: String,
    /** Dialecto que entiende el editor de código. */
    val dialecto: String,
    /** Extensión natural del script en disco. */
    val extension: String,
    /** Token de comentario del lenguaje. */
    val comentario: String,
    /** Ruta interna del puente, dentro del paquete del programa. */
    val recurso: String,
    private val buscar: () -> File?,
    private val argumentos: (File, File) -> List<String>,
) {
    /** El intérprete a usar: primero el del investigador (si lo eligió a mano). */
    fun ejecutable(): File? {
        // A hand-picked interpreter wins only while it still exists as a file. Otherwise detection
        // runs again.
        val elegido = Preferencias.interprete(id)
        if (elegido != null && elegido.isFile) return elegido
        return buscar()
    }

    /** La línea de comandos que arranca el intérprete con su puente. */
    fun ordenDeArranque(ejecutable: File, puente: File): List<String> =
        listOf(ejecutable.absolutePath) + argumentos(ejecutable, puente)

    /**
     * Copia el puente a [destino] (por omisión, la carpeta "consola" de
     * los datos del programa) y devuelve el archivo copiado.
     */
    fun puente(destino: File? = null): File {
        val carpeta = destino ?: File(Anfitrion.carpetaDeDatos, "consola")
        carpeta.mkdirs()
        // The name is the last segment of the resource path, e.g. "belleno.py". Any earlier
        // copy is overwritten.
        val archivo = File(carpeta, recurso.substringAfterLast('/'))
        val fuente = Interprete::class.java.getResourceAsStream(recurso)
            ?: error("Falta $recurso en el paquete del programa")
        // Read and written as UTF-8.
        fuente.bufferedReader().use { archivo.writeText(it.readText(), Charsets.UTF_8) }
        return archivo
    }

    /** Qué decirle al investigador cuando no encontramos su intérprete. */
    fun comoInstalar(): String = if (id == "python")
        "No encuentro Python en este equipo. Se descarga de python.org; al instalarlo marca \"Add Python to PATH\". Si ya lo tienes en una carpeta propia, señálalo con el botón \"Buscar el intérprete\"."
    else
        "No encuentro R en este equipo. Se descarga de cran.r-project.org. Si ya lo tienes instalado en otra unidad, señala su Rscript.exe con el botón \"Buscar el intérprete\"."

    companion object {
        val PYTHON = Interprete(
            id = "python",
            titulo = "Python",
            dialecto = "json",
            extension = "py",
            comentario = "#",
            recurso = "/consola/belleno.py",
            buscar = { buscarPython() },
            argumentos = { _, puente -> listOf(puente.absolutePath) },
        )

        /**
         * --vanilla makes Rscript skip profile files and saved workspaces. The bridge path goes
         * last.
         */
        val R = Interprete(
            id = "r",
            titulo = "R",
            dialecto = "r",
            extension = "R",
            comentario = "#",
            recurso = "/consola/belleno.R",
            buscar = { buscarR() },
            argumentos = { _, puente -> listOf("--vanilla", puente.absolutePath) },
        )

        val TODOS: List<Interprete> = listOf(PYTHON, R)

        fun por(id: String): Interprete = TODOS.first { it.id == id }

        // --- Detección --------------------------------------------------

        private fun buscarPython(): File? {
            // Search order: the environment variable, then per-user installs, Program Files, the
            // root of C:, the py.exe launcher on PATH, and finally python on PATH.
            System.getenv("BELLENO_PYTHON")?.let(::File)?.takeIf { it.isFile }?.let { return it }
            val local = System.getenv("LOCALAPPDATA")
            val candidatos = buildList {
                if (local != null) addAll(instalacionesPython(File(local, "Programs\\Python")))
                addAll(instalacionesPython(File("C:\\Program Files")))
                addAll(instalacionesPython(File("C:\\")))
            }
            // The first folder that has any install wins, and within it the highest version key.
            candidatos.firstOrNull()?.let { return it }
            enElCamino("py.exe")?.let { return it }
            return enElCaminoPython()
        }

        /**
         * El python.exe de cada instalación nombrada Python3…, de la
         * versión más alta a la más baja.
         */
        private fun instalacionesPython(carpeta: File): List<File> {
            if (!carpeta.isDirectory) return emptyList()
            // listFiles returns null on an I/O error, which yields an empty list.
            return carpeta.listFiles { f -> f.isDirectory && f.name.startsWith("Python3") }
                ?.sortedWith { a, b -> compararVersiones(b, a) }
                ?.mapNotNull { dir -> File(dir, "python.exe").takeIf(File::isFile) }
                ?: emptyList()
        }

        private fun enElCaminoPython(): File? {
            // Se descartan los alias de WindowsApps y los archivos vacíos.
            return listOf("python.exe", "python3.exe").firstNotNullOfOrNull { nombre ->
                enElCamino(nombre) { !it.absolutePath.contains("WindowsApps", ignoreCase = true) && it.length() > 0 }
            }
        }

        private fun buscarR(): File? {
            System.getenv("BELLENO_R")?.let(::File)?.takeIf { it.isFile }?.let { return it }
            // R_HOME is only used if it contains a Rscript.
            System.getenv("R_HOME")?.let { rscriptEn(File(it)) }?.let { return it }
            // Roots are tried in this order. The first Rscript found in the newest version of any
            // root is returned.
            val raices = listOf("C:\\Program Files\\R", "C:\\Program Files (x86)\\R", "C:\\R")
            for (raiz in raices) {
                val carpeta = File(raiz)
                if (!carpeta.isDirectory) continue
                // La más nueva primero.
                carpeta.listFiles { f -> f.isDirectory && f.name.startsWith("R-") }
                    ?.sortedWith { a, b -> compararVersiones(b, a) }
                    ?.forEach { version -> rscriptEn(version)?.let { return it } }
            }
            return enElCamino("Rscript.exe")
        }

        /**
         * The 64-bit Rscript is preferred over the one in plain bin.
         */
        private fun rscriptEn(casa: File): File? = listOf("bin\\x64\\Rscript.exe", "bin\\Rscript.exe")
            .map { File(casa, it) }
            .firstOrNull(File::isFile)

        /**
         * Without PATH this returns null. Blank entries are skipped, and the first directory in
         * PATH order that holds the file wins.
         */
        private fun enElCamino(nombre: String, vale: (File) -> Boolean = { true }): File? = System.getenv("PATH")
            ?.split(File.pathSeparator)
            ?.asSequence()
            ?.filter { it.isNotBlank() }
            ?.map { File(it, nombre) }
            ?.firstOrNull { it.isFile && vale(it) }

        /**
         * Llave de ordenación para versiones: los números del nombre
         * unidos por puntos ("R-4.1.3" → "4.1.3"), o "000000" si no hay
         * ninguno.
         */
        internal fun versionDe(nombre: String): String =
            Regex("\\d+").findAll(nombre).map(MatchResult::value).joinToString(".")
                .ifBlank { "000000" }

        private fun compararVersiones(a: File, b: File): Int {
            val x = versionDe(a.name).split('.').map(::BigInteger)
            val y = versionDe(b.name).split('.').map(::BigInteger)
            for (i in 0 until minOf(x.size, y.size)) {
                val c = x[i].compareTo(y[i])
                if (c != 0) return c
            }
            return x.size.compareTo(y.size)
        }
    }
}
