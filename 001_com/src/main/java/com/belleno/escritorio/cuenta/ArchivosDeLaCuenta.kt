package com.belleno.escritorio.cuenta

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

/**
 * Los archivos JSON guardados en la cuenta: listarlos, bajarlos, subirlos y borrarlos.
 *
 * Se apoya en ApiDeBelleNo para hablar con el servidor de archivos.
 */
object ArchivosDeLaCuenta {

    /** Un archivo ya terminado, tal como lo cuenta la cuenta. */
    data class Archivo(
        val id: String,
        val nombre: String,
        val tipo: String,
        val bytes: Long,
        val creadoEn: String,
        val metadatos: JSONObject,
        /** El enlace para bajarlo, si el servidor lo da. */
        val enlace: String?,
        /** La referencia que puso el cliente al subirlo. */
        val referencia: String = "",
    )

    /** Se lanza cuando no hay sesión iniciada. */
    class SinSesion : Exception(
        "Inicia sesión con tu cuenta de BelleNo para recibir lo que mandes desde el teléfono."
    )

    /**
     * El id del archivo más reciente de la cuenta, sin bajarlo. Sin sesión o si el servidor
     * no responde bien devuelve null; si no hay ninguno, una cadena vacía.
     */
    fun punta(): String? {
        val remoto = Cuenta.conSesion { servidor, acceso, organizacion ->
            ApiDeBelleNo.archivos(servidor, acceso, organizacion, limite = 1)
        } ?: return null
        if (!remoto.bien) return null
        val pila = remoto.cuerpo?.optJSONArray("items") ?: return null
        /**
         * An empty list gives "" rather than null, so callers can tell "no files" from "no usable
         * answer".
         */
        val primero = pila.optJSONObject(0) ?: return ""
        return primero.optString("id")
    }

    /**
     * Los archivos de la cuenta cuyo metadata.tipo coincide con [tipo].
     * Hace falta sesión: sin ella lanza [SinSesion].
     */
    fun listar(tipo: String, limite: Int = 200): List<Archivo> {
        val remoto = Cuenta.conSesion { s, acceso, org ->
            ApiDeBelleNo.archivos(s, acceso, org, limite)
        } ?: throw SinSesion()
        // A server error gives an empty list, while a missing session throws.
        if (!remoto.bien) return emptyList()
        val pila = remoto.cuerpo?.optJSONArray("items") ?: JSONArray()
        // The limit applies to the server query before filtering by metadata.tipo, so fewer than
        // limite items may come back. Entries that are not objects are skipped.
        return (0 until pila.length()).mapNotNull { pila.optJSONObject(it) }.mapNotNull { archivo ->
            val metadatos = archivo.optJSONObject("metadata") ?: JSONObject()
            if (metadatos.optString("tipo") != tipo) return@mapNotNull null
            Archivo(
                id = archivo.optString("id"),
                nombre = archivo.optString("originalName"),
                tipo = tipo,
                bytes = archivo.optLong("sizeBytes"),
                creadoEn = archivo.optString("completedAt").ifBlank { archivo.optString("createdAt") },
                metadatos = metadatos,
                enlace = archivo.optString("downloadUrl").takeIf { it.isNotBlank() && it != "null" },
                referencia = archivo.optString("clientReference").takeIf { it != "null" }.orEmpty(),
            )
        }
    }

    /** Baja el contenido de un enlace firmado. Devuelve lo que venga o tira si algo falla. */
    fun bajar(enlace: String): String {
        val conexion = URL(enlace).openConnection() as HttpURLConnection
        return try {
            conexion.requestMethod = "GET"
            conexion.connectTimeout = 15_000
            conexion.readTimeout = 60_000
            // A status outside 2xx throws before reading the body; disconnect still runs in
            // finally.
            if (conexion.responseCode !in 200..299) {
                throw Exception("El servidor no entregó el envío (código ${conexion.responseCode}).")
            }
            conexion.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conexion.disconnect()
        }
    }

    /** Sube un JSON a la cuenta. Devuelve si quedó guardado. */
    fun subir(nombre: String, contenido: String, metadatos: JSONObject, referencia: String): Boolean =
        subirArchivo(nombre, contenido, metadatos, referencia) != null

    /** Resultado de una subida: `nueva` es falso si el servidor ya tenía los bytes. */
    data class Subida(val id: String, val nueva: Boolean)

    /**
     * Registra el archivo en la cuenta y, si el servidor da un enlace de subida, pone los bytes
     * en él y confirma. Sin enlace, el archivo cuenta como subido solo si su estado ya es
     * "ready" o "completed". Sin sesión lanza [SinSesion].
     */
    fun subirArchivo(
        nombre: String,
        contenido: String,
        metadatos: JSONObject,
        referencia: String,
    ): Subida? {
        /**
         * sizeBytes counts UTF-8 bytes, not characters: "año" is 3 characters but 4 bytes.
         */
        val bytes = contenido.toByteArray(Charsets.UTF_8)
        /**
         * Hex of the SHA-256 over the same UTF-8 bytes that are sent and counted in sizeBytes, two
         * lowercase digits per byte, 64 characters in all.
         */
        val huella = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        val intencion = Cuenta.conSesion { s, acceso, org ->
            ApiDeBelleNo.intencionDeArchivo(
                s, acceso, org,
                JSONObject()
                    .put("originalName", nombre)
                    .put("contentType", "application/json")
                    .put("sizeBytes", bytes.size)
                    .put("sha256", huella)
                    .put("clientReference", referencia)
                    .put("metadata", metadatos),
            )
        } ?: throw SinSesion()
        if (!intencion.bien) return null
        val id = intencion.cuerpo?.optJSONObject("file")?.optString("id") ?: return null
        val donde = intencion.cuerpo?.optString("uploadUrl")
            ?.takeIf { it.isNotBlank() && it != "null" }

        // Sin enlace de subida el servidor ya tiene los bytes; vale solo si el archivo ya está listo.
        if (donde == null) {
            val listo = intencion.cuerpo?.optJSONObject("file")?.optString("status")
            return if (listo == "ready" || listo == "completed") Subida(id, false) else null
        }

        /**
         * The file is confirmed only after the bytes were accepted at the link.
         */
        if (!ponerEnElEnlace(donde, bytes)) return null
        val cerrado = Cuenta.conSesion { s, acceso, org ->
            ApiDeBelleNo.completarArchivo(s, acceso, org, id)
        } ?: return null
        return if (cerrado.bien) Subida(id, true) else null
    }

    // Solo PUT hacia el enlace, sin volver a mandar la llave en la cabecera.
    private fun ponerEnElEnlace(donde: String, bytes: ByteArray): Boolean {
        val conexion = URL(donde).openConnection() as HttpURLConnection
        return try {
            conexion.requestMethod = "PUT"
            conexion.connectTimeout = 15_000
            conexion.readTimeout = 60_000
            conexion.doOutput = true
            conexion.setRequestProperty("Content-Type", "application/json")
            // Must be set before opening the output stream; the declared length has to equal
            // bytes.size exactly.
            conexion.setFixedLengthStreamingMode(bytes.size)
            conexion.outputStream.use { it.write(bytes) }
            // Reading the response code is what finishes the request; any exception along the way
            // counts as false.
            conexion.responseCode in 200..299
        } catch (_: Exception) {
            false
        } finally {
            conexion.disconnect()
        }
    }

    /** Resultado de borrar un archivo. */
    enum class Borrado { BORRADO, NO_SE_PUEDE, FALLO }

    /**
     * Borra el archivo por id. Un 404 se distingue de los demás fallos.
     */
    fun borrar(id: String): Borrado =
        when (runCatching { Cuenta.conSesion { s, acceso, org -> ApiDeBelleNo.borrarArchivo(s, acceso, org, id) } }.getOrNull()?.codigo) {
            // No session, or an exception from the call, leaves no code and ends in FALLO.
            404 -> Borrado.NO_SE_PUEDE
            in 200..299 -> Borrado.BORRADO
            else -> Borrado.FALLO
        }

    /** Solo para pruebas: escribe el contenido en el destino, creando sus carpetas. */
    internal fun escribirParaPruebas(destino: File, contenido: String) {
        // A bare file name has no parent, so no folders are made; writeText replaces any existing
        // content.
        destino.parentFile?.mkdirs()
        destino.writeText(contenido, Charsets.UTF_8)
    }
}
