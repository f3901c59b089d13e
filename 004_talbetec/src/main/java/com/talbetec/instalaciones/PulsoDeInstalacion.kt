package com.talbetec.instalaciones

import java.util.Locale
import java.util.UUID

/** Identificador de la instalación y su pulso de vida.
 *  La instalación se identifica por un UUID aleatorio propio, creado dentro de la app
 *  la primera vez. */
object PulsoDeInstalacion {

    /** Cada cuánto puede enviarse el pulso: cada 20 horas. */
    const val CADA_MS = 20L * 60 * 60 * 1000

    /** ¿Toca enviar el pulso? Solo cuando nunca se ha enviado o cuando ya han pasado
     *  veinte horas o más desde el último. */
    fun tocaPulsar(ultimoMs: Long, ahoraMs: Long): Boolean =
        ultimoMs <= 0 || ahoraMs - ultimoMs >= CADA_MS

    // Solo vale un UUID en su forma canónica en minúsculas: se valida contra
    // UUID.toString() en lugar de darlo por hecho.
    /** El identificador con el que la instalación se da a conocer: el guardado si vale,
     *  o uno nuevo si no. */
    fun identificador(loGuardado: String?): String {
        // A blank or null input becomes empty, which UUID.fromString rejects, so it falls through
        // to a new identifier.
        val limpio = loGuardado?.trim().orEmpty()
        // Parseable but non-canonical forms such as "1-2-3-4-5" are rejected because toString()
        // pads every group.
        val vale = runCatching { UUID.fromString(limpio).toString() == limpio.lowercase(Locale.ROOT) }
            .getOrDefault(false)
        // Each call with an invalid input returns a different UUID, so the caller must store this
        // result.
        return if (vale) limpio else UUID.randomUUID().toString()
    }
}
