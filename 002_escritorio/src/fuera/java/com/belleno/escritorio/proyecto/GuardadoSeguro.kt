package com.belleno.escritorio.proyecto

import com.talbetec.data.registrarError
import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Guardado seguro de un archivo del proyecto.
 *
 *  - leer TOMA la version del archivo (la huella de sus bytes);
 *  - escribir compara: si el archivo ya NO es la version que uno leyo, es que
 *    otro lo toco en medio y SE DETIENE.
 *
 * La escritura nunca deja medio archivo: se escribe a un temporal y se mueve
 * encima del destino.
 */
object GuardadoSeguro {

    /** Otro se adelanto: [mensaje] es lo que ve el usuario, en sus palabras. */
    class Conflicto(mensaje: String) : IOException(mensaje)

    /** Huella de cada archivo tal como se leyo, por ruta. Memoria de una sesion. */
    private val versionesLeidas: MutableMap<String, String> = mutableMapOf()

    /** Sufijo del temporal del que toma el rescate. */
    const val SUFIJO_TEMPORAL = ".tmp"

    private fun huella(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /**
     * Toma un candado EXCLUSIVO sobre el archivo para toda la operacion.
     */
    private fun <T> exclusivo(archivo: File, accion: () -> T): T {
        archivo.parentFile?.mkdirs()
        // The move replaces the target, so the lock sits on a separate sibling file that stays in
        // place.
        val cerrojo = File(archivo.parentFile, archivo.name + ".lock").toPath()
        FileChannel.open(
            cerrojo,
            StandardOpenOption.CREATE, StandardOpenOption.WRITE
        ).use { canal ->
            val candado = try {
                // tryLock does not wait. A null result means another process holds the lock, and
                // the operation fails at once.
                canal.tryLock()
            } catch (e: OverlappingFileLockException) {
                // El candado ya lo tiene otra hebra de este mismo proceso.
                null
            }
            if (candado == null) {
                throw Conflicto(
                    "Otro proceso esta utilizando ${archivo.name}. Espera a " +
                        "que termine; no se sobrescribio el archivo."
                )
            }
            return candado.use { accion() }
        }
    }

    /**
     * Lee el texto y guarda su version para la siguiente [escribir] de ese
     * mismo archivo. Se lee POR DENTRO del candado.
     */
    @Synchronized
    fun leer(archivo: File): String = exclusivo(archivo) {
        val bytes = archivo.readBytes()
        // Keyed by canonical path so that different spellings of the same file share one version.
        versionesLeidas[archivo.canonicalPath] = huella(bytes)
        bytes.toString(Charsets.UTF_8)
    }

    /**
     * Escribe el texto. Lanza [Conflicto] si el archivo cambio desde [leer]
     * o nunca se leyo esta sesion.
     */
    @Synchronized
    fun escribir(archivo: File, texto: String) = exclusivo(archivo) {
        val clave = archivo.canonicalPath
        val actual = if (archivo.isFile) huella(archivo.readBytes()) else null
        // A missing file that was never read passes because both sides are null, so a new file can
        // be created. An existing file not read this session, or one deleted after reading, is a
        // conflict.
        if (actual != versionesLeidas[clave]) {
            throw Conflicto(
                "${archivo.name} cambio en otro proceso o no se ha leido en " +
                    "esta sesion. Guarda una copia de tus cambios antes de " +
                    "recargar; el archivo existente se conservo."
            )
        }

        // Nunca se deja medio archivo: primero se escribe a un temporal que
        // el rescate sabe entender, y luego se mueve encima del destino.
        val temporal = File(archivo.parentFile, archivo.name + SUFIJO_TEMPORAL)
        temporal.parentFile?.mkdirs()
        // A failure here damages only the temporary and leaves the target untouched.
        temporal.writeText(texto)
        try {
            Files.move(
                temporal.toPath(), archivo.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Sin movimiento atomico: se cae al reemplazo simple.
            Files.move(
                temporal.toPath(), archivo.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (_: UnsupportedOperationException) {
            // Opcion de copia no admitida: tambien reemplazo simple.
            Files.move(
                temporal.toPath(), archivo.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        }
        // Record the hash of what was just written so the next save goes through without another
        // read. writeText uses UTF-8, so this matches the bytes on disk.
        versionesLeidas[clave] = huella(texto.toByteArray(Charsets.UTF_8))
    }

    /**
     * Si un guardado se corto en su ultimo paso, el progreso existe completo
     * en el temporal: si el archivo falta y el temporal es JSON valido, se
     * mueve a su sitio. Devuelve true si hubo rescate.
     */
    @Synchronized
    fun rescatarTemporal(archivo: File): Boolean = exclusivo(archivo) {
        // A temporary is only promoted when the target is missing, so an existing file is never
        // overwritten here.
        if (archivo.exists()) return@exclusivo false
        val temporal = File(archivo.parentFile, archivo.name + SUFIJO_TEMPORAL)
        if (!temporal.isFile || temporal.length() == 0L) return@exclusivo false
        runCatching {
            // Parsed only as a check. Invalid JSON throws, runCatching returns false and the
            // temporary stays where it is.
            JSONObject(temporal.readText())
            Files.move(
                temporal.toPath(), archivo.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
            registrarError(
                "Se recupero ${archivo.name} de un guardado anterior " +
                    "que no llego a completarse",
                IllegalStateException("rescate del temporal")
            )
            true
        }.getOrDefault(false)
    }
}
