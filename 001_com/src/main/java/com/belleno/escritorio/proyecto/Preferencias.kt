package com.belleno.escritorio.proyecto

import com.belleno.escritorio.Anfitrion
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Preferencias del escritorio: el último idioma usado, la última
 * carpeta, el último proyecto y el intérprete de cada módulo,
 * recordados entre arranques.
 *
 * Todas viven en un solo archivo `escritorio.properties` dentro de la
 * carpeta de datos.
 *
 * Nunca tirarse el arranque por una preferencia: si el archivo no
 * existe, no se puede leer o escribir, el escritorio arranca con los
 * valores vacíos y listo.
 */
object Preferencias {
    /**
     * Carpeta propia para las preferencias. Por omisión las preferencias
     * viven en la carpeta de datos de la instancia; si se entrega una
     * carpeta, se usa esa.
     */
    private var carpetaPropia: File? = null

    /** Usa la carpeta dada para las preferencias, o null para volver a la de la instancia. */
    fun usarCarpeta(destino: File?) {
        carpetaPropia = destino
    }

    private val archivoDePreferencias: File
        get() {
            // The folder is resolved on every read and write, so a change made through usarCarpeta
            // applies from the next access on.
            val carpeta = carpetaPropia ?: Anfitrion.carpetaDeDatos
            return File(carpeta, "escritorio.properties")
        }

    private fun leer(): Properties {
        val propiedades = Properties()
        // Any read error is swallowed. Whatever Properties.load parsed before the failure is kept,
        // so callers may get a partial or empty set and fall back to their defaults.
        runCatching {
            if (archivoDePreferencias.exists()) {
                FileInputStream(archivoDePreferencias).use { propiedades.load(it) }
            }
        }
        return propiedades
    }

    private fun escribir(clave: String, valor: String) {
        runCatching {
            // Each write re-reads the whole file and stores it back, so the other keys survive. A
            // failure anywhere here is dropped silently and nothing is saved.
            val propiedades = leer()
            propiedades.setProperty(clave, valor)
            FileOutputStream(archivoDePreferencias).use {
                propiedades.store(it, "BelleNo Escritorio")
            }
        }
    }

    /**
     * Una preferencia de texto suelta. null si no hay, está vacía o hay
     * algún problema para leer el archivo.
     */
    fun texto(clave: String): String? = leer().getProperty(clave)?.takeIf { it.isNotBlank() }

    /** Guarda una preferencia de texto suelta. */
    fun guardarTexto(clave: String, valor: String) {
        escribir(clave, valor)
    }

    /** La última carpeta que se usó, o null si no hay (o ya no existe). */
    fun ultimaCarpeta(): File? {
        val ruta = leer().getProperty("ultima.carpeta") ?: return null
        // A path that is no longer a directory yields null, but the stale entry stays in the file
        // until it is overwritten.
        return File(ruta).takeIf { it.isDirectory }
    }

    /** Recuerda la carpeta abierta para la próxima vez. */
    fun guardarUltimaCarpeta(carpeta: File) {
        escribir("ultima.carpeta", carpeta.absolutePath)
    }

    /**
     * Si Claude para escritorio tiene conectado a BelleNo.
     * Por defecto no.
     */
    fun conexionClaude(): Boolean = leer().getProperty("conexion.claude") == "si"

    fun guardarConexionClaude(encendida: Boolean) {
        escribir("conexion.claude", if (encendida) "si" else "no")
    }

    /**
     * Si al abrir un proyecto se lanza la automatización de Claude.
     * Por defecto SÍ; sólo un "no" guardado la apaga.
     */
    fun claudeAutomatico(): Boolean = leer().getProperty("claude.automatico") != "no"

    fun guardarClaudeAutomatico(si: Boolean) {
        escribir("claude.automatico", if (si) "si" else "no")
    }

    /**
     * La última página que se dejó abierta, o null si no hay.
     */
    fun ultimoModulo(): String? = leer().getProperty("ultimo.modulo")?.takeIf { it.isNotBlank() }

    fun guardarUltimoModulo(id: String) {
        escribir("ultimo.modulo", id)
    }

    /**
     * El idioma de la interfaz. Si no hay ninguno guardado (o está
     * vacío), "auto".
     */
    fun idioma(): String = leer().getProperty("idioma")?.takeIf { it.isNotBlank() } ?: "auto"

    fun guardarIdioma(codigo: String) {
        escribir("idioma", codigo)
    }

    /**
     * El último proyecto abierto. Null si no hay ninguno o ya no existe
     * el archivo.
     */
    fun ultimoProyecto(): File? =
        leer().getProperty("ultimo.proyecto")
            ?.let(::File)
            ?.takeIf { it.isFile }

    fun guardarUltimoProyecto(archivo: File) {
        escribir("ultimo.proyecto", archivo.absolutePath)
    }

    /**
     * El ejecutable recordado para [id], o null si todavía no se ha
     * elegido (o el archivo ya no existe).
     */
    fun interprete(id: String): File? =
        leer().getProperty("interprete.$id")
            ?.let(::File)
            ?.takeIf { it.isFile }

    /** Recuerda el ejecutable que se eligió, para no volver a pedirlo. */
    fun guardarInterprete(id: String, ejecutable: File) {
        // Each module gets its own key, "interprete." followed by the id, so modules never
        // overwrite each other's executable.
        escribir("interprete.$id", ejecutable.absolutePath)
    }
}
