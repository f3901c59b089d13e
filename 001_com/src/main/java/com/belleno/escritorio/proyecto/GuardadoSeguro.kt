/*
 * Coordinates file access at two levels: @Synchronized works within this JVM, and a FileChannel
 * lock on a sibling .lock file works across processes. When the lock is busy, tryLock fails at
 * once with Conflicto instead of waiting. leer records the SHA-256 of what it read. escribir
 * compares the file's current hash with that record, writes to .tmp, moves it over the target and
 * then records the new hash. rescatarTemporal promotes a leftover .tmp when the main file is
 * missing.
 */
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
import kotlin.io.use
import org.json.JSONObject

/**
 * Lee y escribe archivos bajo un cerrojo exclusivo. Una escritura se rechaza si el archivo
 * ya no coincide con lo que esta sesión leyó o escribió por última vez.
 */
object GuardadoSeguro {
    /**
     * Subclass of IOException that EstudiosDeCrecimiento rethrows instead of only logging.
     */
    class Conflicto(mensaje: String) : IOException(mensaje)

    // Huella SHA-256 del contenido conocido de cada archivo, por ruta canónica.
    internal val versionesLeidas = mutableMapOf<String, String>()

    @Synchronized
    fun leer(archivo: File): String = exclusivo(archivo) {
        val bytes = archivo.readBytes()
        versionesLeidas[archivo.canonicalPath] = huella(bytes)
        String(bytes, Charsets.UTF_8)
    }

    @Synchronized
    fun escribir(archivo: File, texto: String) {
        exclusivo(archivo) {
            val clave = archivo.canonicalPath
            // A missing file gives null, which equals an absent map entry, so the first write of a
            // new file passes. A file that was read and then deleted fails, because a hash is
            // still recorded.
            val actual = if (archivo.isFile) huella(archivo.readBytes()) else null
            if (actual != versionesLeidas[clave])
                throw Conflicto("${archivo.name} cambio en otro proceso o no se ha leido en esta sesi\u00f3n. " +
                    "Guarda una copia de tus cambios antes de recargar; el archivo existente se conservo.")
            val tmp = File(archivo.parentFile, "${archivo.name}.tmp")
            tmp.parentFile?.mkdirs()
            tmp.writeText(texto, Charsets.UTF_8)
            try {
                // The temporary file is in the same directory, and the target is replaced only
                // after the full text has been written.
                Files.move(tmp.toPath(), archivo.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(tmp.toPath(), archivo.toPath(),
                    StandardCopyOption.REPLACE_EXISTING)
            } catch (_: UnsupportedOperationException) {
                // Sin movimiento atómico disponible, se reemplaza con un movimiento normal.
                Files.move(tmp.toPath(), archivo.toPath(),
                    StandardCopyOption.REPLACE_EXISTING)
            }
            // Stores the hash of the text just written, so this session's next escribir treats it
            // as known.
            versionesLeidas[clave] = huella(texto.toByteArray(Charsets.UTF_8))
        }
    }

    @Synchronized
    fun rescatarTemporal(archivo: File): Boolean = exclusivo(archivo) {
        val temporal = File(archivo.parentFile, "${archivo.name}.tmp")
        // Rescues only when the main file is missing and a non-empty temporary exists; otherwise
        // it returns false.
        if (archivo.exists() || !temporal.isFile || temporal.length() == 0L) return@exclusivo false
        runCatching {
            val texto = temporal.readText(Charsets.UTF_8)
            // Parsing checks that the temporary holds complete JSON. A truncated one throws, and
            // getOrDefault returns false with the file left in place.
            JSONObject(texto)
            Files.move(temporal.toPath(), archivo.toPath(),
                StandardCopyOption.REPLACE_EXISTING)
            registrarError("Se recupero ${archivo.name} de un guardado anterior que no llego a completarse",
                IllegalStateException("rescate del temporal"))
            true
        }.getOrDefault(false)
    }

    private fun <T> exclusivo(archivo: File, accion: () -> T): T {
        archivo.parentFile?.mkdirs()
        // The lock lives in a separate file so the data file can be replaced by a move while the
        // lock is held.
        val cerrojo = File(archivo.parentFile, archivo.name + ".lock").toPath()
        return FileChannel.open(cerrojo,
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE
        ).use { canal ->
            val bloqueo = try {
                // A null result means another process holds the lock; together with the
                // overlapping case, it becomes Conflicto.
                canal.tryLock()
            } catch (_: OverlappingFileLockException) {
                // Esta misma JVM ya tiene el cerrojo.
                null
            } ?: throw Conflicto("Otro proceso est\u00e1 utilizando ${archivo.name}. " +
                "Espera a que termine; no se sobrescribi\u00f3 el archivo.")
            // The lock is released when accion ends, even if it throws; the outer use then closes
            // the channel.
            bloqueo.use { accion() }
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, so every hash is 64 characters long.
     */
    internal fun huella(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    // Sufijo del archivo temporal que se escribe antes de reemplazar el principal.
    const val SUFIJO_TEMPORAL = ".tmp"
}
