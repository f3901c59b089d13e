package com.belleno.escritorio.proyecto

import com.belleno.escritorio.Anfitrion
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Recuerdos pequeños entre sesiones del programa de escritorio: la última
 * carpeta guardada y el estado de la "Conexión Claude". Vive aparte de los
 * datos del proyecto (en la misma carpeta principal que "productos.json").
 */
object Preferencias {

    private var carpetaPropia: java.io.File? = null
    fun usarCarpeta(destino: java.io.File?) { carpetaPropia = destino }

    private val archivo: File get() = File(carpetaPropia ?: com.belleno.escritorio.Anfitrion.carpetaDeDatos, "escritorio.properties")

    // Si la lectura falla se devuelve lo que se haya podido cargar.
    private fun leer(): Properties = Properties().apply {
        try {
            if (archivo.exists()) FileInputStream(archivo).use { load(it) }
        } catch (_: Throwable) {}
    }

    /**
     * Reads the whole file, changes one key and writes everything back; any failure is swallowed,
     * so the value may silently not persist.
     */
    private fun escribir(clave: String, valor: String) = try {
        val p = leer(); p.setProperty(clave, valor)
        FileOutputStream(archivo).use { p.store(it, "BelleNo Escritorio") }
        Unit
    } catch (_: Throwable) { Unit }

    // ── Última carpeta guardada ───────────────────────────────────────
    fun ultimaCarpeta(): File? =
        leer().getProperty("ultima.carpeta")?.let { File(it) }?.takeIf { it.isDirectory }

    fun guardarUltimaCarpeta(carpeta: File) = escribir("ultima.carpeta", carpeta.absolutePath)

    // ── Conexión Claude (encendida / apagada) ─────────────────────────
    fun conexionClaude(): Boolean = leer().getProperty("conexion.claude") == "si"

    /**
     * Anything other than "si", including a missing key, reads back as off.
     */
    fun guardarConexionClaude(encendida: Boolean) =
        escribir("conexion.claude", if (encendida) "si" else "no")

    // ── Último módulo abierto ─────────────────────────────────────────
    fun ultimoModulo(): String? = leer().getProperty("ultimo.modulo")?.takeIf { it.isNotBlank() }

    /**
     * A blank id is stored but ultimoModulo reads it back as null.
     */
    fun guardarUltimoModulo(id: String) = escribir("ultimo.modulo", id)

    // ── Idioma elegido del programa ("auto" por omisión) ──────────────
    fun idioma(): String = leer().getProperty("idioma")?.takeIf { it.isNotBlank() } ?: "auto"

    /**
     * A blank code reads back as "auto".
     */
    fun guardarIdioma(codigo: String) = escribir("idioma", codigo)

    // ── Último proyecto abierto ───────────────────────────────────────
    fun ultimoProyecto(): java.io.File? =
        leer().getProperty("ultimo.proyecto")?.let { java.io.File(it) }?.takeIf { it.isFile }

    /**
     * Read back only while the path still names an existing file.
     */
    fun guardarUltimoProyecto(archivo: java.io.File) =
        escribir("ultimo.proyecto", archivo.absolutePath)

    // ── Dónde está cada intérprete que el usuario eligió ──────────────
    fun interprete(id: String): java.io.File? =
        leer().getProperty("interprete.$id")?.let { java.io.File(it) }?.takeIf { it.isFile }

    /**
     * One key per interpreter id, read back only while that file exists.
     */
    fun guardarInterprete(id: String, ejecutable: java.io.File) =
        escribir("interprete.$id", ejecutable.absolutePath)
}
