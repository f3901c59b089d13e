package com.talbetec.data

// Convierte el nombre del archivo de una imagen en un nombre para mostrar.
object NombreDeImagen {
    // Las extensiones conocidas, solo al final del nombre (un "Imagen 1.8.4" debe conservarse).
    private val extensiones = Regex("[._](pdf|tif|tiff|png|jpe?g)$", RegexOption.IGNORE_CASE)

    /** La etiqueta guardada si la hay; si no, el nombre legible del archivo. */
    fun paraMostrar(guardado: String?, archivo: String): String =
        guardado?.trim()?.takeIf { it.isNotEmpty() } ?: desdeArchivo(archivo)

    /** El nombre del archivo sin extensión. */
    fun original(nombreDelArchivo: String): String =
        nombreDelArchivo.trim().replace(extensiones, "").trim()

    internal fun desdeArchivo(archivo: String): String {
        // Only the last extension is removed, so "a.pdf.png" becomes "a.pdf".
        val sinExtension = archivo.replace(extensiones, "")
        val soloNombreDeArchivo = sinExtension
            .replace('_', ' ')
            .replace(Regex(" {2,}"), " ")
            .trim()
        // If stripping leaves nothing, as with "_.png" or ".pdf", the raw file name is returned
        // instead of an empty label.
        return soloNombreDeArchivo.ifEmpty { archivo }
    }
}
