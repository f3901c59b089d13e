package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import java.io.File

/**
 * Carpeta de capturas. Por defecto apunta a `Anfitrion.carpetaDeDatos/capturas`;
 * con [usarCarpeta] se fija otra base.
 */
object Capturas {

    private var carpetaPropia: File? = null

    /** Base alternativa, o `null` para usar la por defecto de la app. */
    fun usarCarpeta(destino: File?) {
        carpetaPropia = destino
    }

    /** Carpeta donde se guardan las capturas (se crea si falta). */
    fun carpeta(): File {
        // The base is resolved on every call, so usarCarpeta(null) restores the default at once.
        // The mkdirs result is not checked.
        val base = carpetaPropia ?: Anfitrion.carpetaDeDatos
        return File(base, "capturas").apply { mkdirs() }
    }
}
