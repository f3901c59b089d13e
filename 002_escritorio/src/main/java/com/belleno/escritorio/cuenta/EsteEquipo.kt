package com.belleno.escritorio.cuenta

import com.belleno.escritorio.Anfitrion
import java.io.File
import java.security.MessageDigest
import java.util.UUID

/**
 * Quien es este computador, sin tener que preguntarle nada al usuario.
 *
 * El id sale de un numero al azar guardado en la carpeta de datos, del nombre
 * del equipo y del nombre del usuario: es siempre el mismo en este equipo y
 * distinto en cualquier otro.
 */
object EsteEquipo {

    /** El nombre del equipo. */
    internal fun nombreDelEquipo(): String =
        System.getenv("COMPUTERNAME")                 // si no esta, se prueba HOSTNAME
            ?.takeIf { it.isNotBlank() }
            ?: System.getenv("HOSTNAME")
            ?.takeIf { it.isNotBlank() }
            ?: "sin-nombre"

    /** El nombre del usuario. */
    internal fun nombreDelUsuario(): String =
        System.getProperty("user.name") 
            ?.takeIf { it.isNotBlank() }
            ?: "sin-usuario"

    /** La carpeta elegida con [usarCarpeta], o null para la de datos. */
    private var carpetaPropia: File? = null
    /** El id ya calculado. */
    private var cacheado: String? = null

    /** Cambia la carpeta donde se guarda el numero al azar, y olvida el id ya calculado. */
    fun usarCarpeta(destino: File?) { carpetaPropia = destino; cacheado = null }

    /** El archivo donde se guarda. */
    private val archivo: File get() = File(carpetaPropia ?: Anfitrion.carpetaDeDatos, "equipo.id")

    /** El id del equipo: una huella estable, corta y que no se puede leer. */
    fun id(): String {
        cacheado?.let { return it }
        val semilla = leerOSortear() + "|" + nombreDelEquipo() + "|" + nombreDelUsuario()
        val huella = MessageDigest.getInstance("SHA-256")
            .digest(semilla.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(32)
        cacheado = huella
        return huella
    }

    // ── Un id al azar que sobrevive a los reinicios ───────────────────────────
    private fun leerOSortear(): String {
        try {
            if (archivo.isFile) archivo.readText().trim().takeIf { it.isNotBlank() }?.let { return it }
        } catch (e: Throwable) { /* se re-genera */ }
        val nuevo = UUID.randomUUID().toString()
        try { archivo.parentFile?.mkdirs(); archivo.writeText(nuevo) } catch (e: Throwable) { /* si no se puede guardar, vivira solo esta sesion */ }
        return nuevo
    }
}
