/*
 * Writes bytes to a temporary file in the same folder, syncs it to storage, then moves it over the
 * target, using an atomic rename where the file system allows one and a plain replacing move
 * otherwise; text is encoded as UTF-8 first.
 */
package com.talbetec.data

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

fun File.writeTextAtomically(text: String) {
    writeBytesAtomically(text.toByteArray(Charsets.UTF_8))
}

fun File.writeBytesAtomically(bytes: ByteArray) {
    val parent =
        parentFile ?: throw IllegalArgumentException("El archivo debe tener carpeta padre")
    if (!parent.exists()) parent.mkdirs()
    // The random UUID keeps concurrent writers apart, and the shared folder keeps the move on one
    // file system.
    val temp = File(parent, ".${name}.${UUID.randomUUID()}.tmp")
    try {
        FileOutputStream(temp).use { output ->
            output.write(bytes)
            output.flush()
            // Syncing before the move keeps the rename from exposing unwritten data.
            output.fd.sync()
        }
        try {
            Files.move(temp.toPath(), toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            // Fallback para sistemas de archivos sin renombrado atómico.
            Files.move(temp.toPath(), toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        // After a successful move the temp file is gone, so this only deletes leftovers from a
        // failure.
        if (temp.exists()) temp.delete()
    }
}
