package com.belleno.escritorio.consola

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.proyecto.Preferencias
import java.io.File

/**
 * Un interprete que el escritorio sabe encender: Python y R.
 *
 * Cada uno lo describe un DATO, no un trozo de codigo: como se lo busca,
 * el recurso que se le entrega como puente y los argumentos que necesita
 * para leerlo.
 */
class Interprete private constructor(
    val id: String,
    val titulo: String,
    val dialecto: String,
    /** Extension del archivo que se le manda a abrir. */
    val extension: String,
    /** Con que marca un comentario, para escribir el encabezado. */
    val comentario: String,
    /** El puente, como recurso dentro del paquete. */
    val recurso: String,
    private val buscar: () -> File?,
    private val argumentos: (ejecutable: File, puente: File) -> List<String>,
) {

    /**
     * Donde esta el ejecutable: lo que el usuario eligio, si todavia existe;
     * si no, lo que se encuentra. Se vuelve a mirar en cada llamada.
     */
    fun ejecutable(): File? = Preferencias.interprete(id)?.takeIf { it.isFile } ?: buscar()

    /**
     * The executable always comes first. For py.exe the list is [exe, "-3", "-u", bridge]; for R
     * it is [exe, "--vanilla", bridge].
     */
    fun ordenDeArranque(ejecutable: File, puente: File): List<String> =
        listOf(ejecutable.absolutePath) + argumentos(ejecutable, puente)

    /**
     * Copia el puente al disco donde el interprete puede leerlo.
     */
    fun puente(destino: File? = null): File {
        val carpeta = destino ?: File(Anfitrion.carpetaDeDatos, "consola")
        carpeta.mkdirs()
        // Only the last path segment is kept, so "/consola/belleno.py" becomes "belleno.py"
        // in the folder.
        val archivo = File(carpeta, recurso.substringAfterLast('/'))

        // The leading slash makes the resource path absolute within the package. A missing
        // resource throws IllegalStateException instead of returning null.
        val adentro = Interprete::class.java.getResourceAsStream(recurso)
            ?: error("Falta $recurso en el paquete del programa")
        // Every call rewrites the file in UTF-8, so the copy on disk always matches the packaged
        // script.
        archivo.writeText(adentro.bufferedReader().use { it.readText() }, Charsets.UTF_8)
        return archivo
    }

    /** Para el cartel cuando no se lo encuentra. */
    fun comoInstalar(): String = when (id) {
        "python" ->
            "No encuentro Python en este equipo. Se descarga de python.org; " +
                "al instalarlo marca \"Add Python to PATH\". Si ya lo tienes en " +
                "una carpeta propia, senalalo con el boton \"Buscar el interprete\"."
        else ->
            "No encuentro R en este equipo. Se descarga de cran.r-project.org. " +
                "Si ya lo tienes instalado en otra unidad, senala su Rscript.exe " +
                "con el boton \"Buscar el interprete\"."
    }

    companion object {

        val PYTHON = Interprete(
            id = "python",
            titulo = "Python",
            dialecto = "json",
            extension = "py",
            comentario = "#",
            recurso = "/consola/belleno.py",
            buscar = ::buscarPython,
            argumentos = { ejecutable, puente ->
                // -u: salida sin amortiguar.
                val version = if (ejecutable.name.equals("py.exe", true)) listOf("-3") else emptyList()
                version + listOf("-u", puente.absolutePath)
            },
        )

        val R = Interprete(
            id = "r",
            titulo = "R",
            dialecto = "r",
            extension = "R",
            comentario = "#",
            recurso = "/consola/belleno.R",
            buscar = ::buscarR,
            // --vanilla: sin leer .Rprofile ni .Renviron.
            argumentos = { _, puente -> listOf("--vanilla", puente.absolutePath) },
        )

        val TODOS = listOf(PYTHON, R)

        /**
         * An unknown id throws NoSuchElementException.
         */
        fun por(id: String): Interprete = TODOS.first { it.id == id }

        // ───────────────────────────────────────── busqueda de Python ──

        private fun buscarPython(): File? {
            // Primero, la ruta que indique la variable de entorno.
            System.getenv("BELLENO_PYTHON")
                ?.let(::File)
                ?.takeIf { it.isFile }
                ?.let { return it }

            val local = System.getenv("LOCALAPPDATA")
            val donde = buildList {
                // The search order is per-user installs, then Program Files, then the drive root.
                // Each folder lists its newest version first, and the first hit wins.
                if (local != null) addAll(instalacionesPython(File(local, "Programs\\Python")))
                addAll(instalacionesPython(File("C:\\Program Files")))
                addAll(instalacionesPython(File("C:\\")))
            }
            donde.firstOrNull()?.let { return it }

            // El lanzador py.exe; si no, python.exe del PATH.
            enElCamino("py.exe")?.let { return it }
            return enElCaminoPython()
        }

        /** Las carpetas Python3xx, la mas nueva primero. */
        private fun instalacionesPython(carpeta: File): List<File> =
            carpeta.takeIf { it.isDirectory }
                ?.listFiles { f -> f.isDirectory && f.name.startsWith("Python3") }
                ?.sortedByDescending { versionDe(it.name) }
                ?.mapNotNull { File(it, "python.exe").takeIf(File::isFile) }
                ?: emptyList()

        /** Descarta el alias de la Microsoft Store (bajo WindowsApps) y los archivos vacios. */
        private fun enElCaminoPython(): File? =
            listOf("python.exe", "python3.exe").firstNotNullOfOrNull { enElCamino(it) }
                ?.takeIf { !it.absolutePath.contains("WindowsApps", ignoreCase = true) && it.length() > 0 }

        // ───────────────────────────────────────────── busqueda de R ──

        private fun buscarR(): File? {
            System.getenv("BELLENO_R")?.let(::File)?.takeIf { it.isFile }?.let { return it }

            // R_HOME is checked in bin\x64 before bin, the same as each versioned folder.
            System.getenv("R_HOME")?.let { rscriptEn(File(it)) }?.let { return it }

            val raiz = listOf(
                File("C:\\Program Files\\R"),
                File("C:\\Program Files (x86)\\R"),
                File("C:\\R"),
            )
            // Versions are compared only inside one root. An older R in an earlier root beats a
            // newer one in a later root.
            for (instalaciones in raiz) {
                if (!instalaciones.isDirectory) continue
                val versiones = instalaciones.listFiles { f -> f.isDirectory && f.name.startsWith("R-") }
                    ?: continue
                // La version mas nueva primero.
                for (version in versiones.sortedByDescending { versionDe(it.name.removePrefix("R-")) }) {
                    rscriptEn(version)?.let { return it }
                }
            }
            return enElCamino("Rscript.exe")
        }

        /** Rscript.exe en bin\x64 o en bin. */
        private fun rscriptEn(casa: File): File? =
            listOf("bin\\x64\\Rscript.exe", "bin\\Rscript.exe")
                .map { File(casa, it) }
                .firstOrNull(File::isFile)

        // ───────────────────────────────────────────────── el PATH ──

        /** El primer `nombre` que exista en las carpetas del PATH, en su orden. */
        private fun enElCamino(nombre: String): File? {
            // Without PATH there is nothing to search, so the lookup returns null.
            val camino = System.getenv("PATH") ?: return null
            // Entries are split on the platform separator. Blank entries are skipped and the rest
            // are trimmed.
            return camino.split(File.pathSeparator)
                .asSequence()
                .filter { it.isNotBlank() }
                .map { File(it.trim(), nombre) }
                .firstOrNull(File::isFile)
        }

        /** "Python 3.12.1" -> "000003.000012.000001": comparable sin dependencias. */
        internal fun versionDe(nombre: String): String {
            // Each run of digits is zero-padded to six places so that plain string order matches
            // numeric order: "Python312" gives "000312" and "Python39" gives "000039", so 3.12
            // sorts above 3.9.
            val pedazos = Regex("""\d+""").findAll(nombre).map { it.value.padStart(6, '0') }
            // A name with no digits yields an empty join, which becomes "000000" and sorts last.
            return pedazos.joinToString(".").ifBlank { "000000" }
        }
    }
}
