package com.belleno.escritorio.automatizacion

import com.talbetec.data.registrarError
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Apunta el programa como servidor MCP en la configuración de Claude
 * para escritorio, para que el usuario no tenga que pegar un bloque
 * de JSON a mano en `claude_desktop_config.json`.
 *
 * Si ese archivo no está donde se espera, no se crea uno; se le dice
 * al usuario que abra Claude, una vez, y que vuelva a intentarlo.
 */
internal object RegistroEnClaude {
    const val CLAVE = "belleno"

    /** Archivo de configuración fijado a mano, en lugar del de Claude
     *  de este equipo. */
    private var archivoPropio: File? = null

    fun usarArchivo(destino: File?) {
        archivoPropio = destino
    }

    /** Dónde escribe su configuración Claude para escritorio en este
     *  sistema: bajo `%APPDATA%` si está definido, si no bajo
     *  `~/AppData/Roaming`. */
    fun archivoDeClaude(): File {
        // A file set with usarArchivo takes priority. Passing null goes back to the search below.
        archivoPropio?.let { return it }
        // A blank APPDATA is treated as unset.
        val appData = System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
        val base = if (appData != null) File(appData, "Claude")
            else File(System.getProperty("user.home"), "AppData/Roaming/Claude")
        return File(base, "claude_desktop_config.json")
    }

    /** La consola que se apuntará en la configuración de Claude. */
    private var consolaPropia: File? = null

    fun usarConsola(destino: File?) {
        consolaPropia = destino
    }

    /** La consola con la que se habla por MCP desde Claude: el
     *  `BelleNo-consola.exe` junto al ejecutable en marcha, o
     *  `null` si no existe. */
    fun consolaDeEstaInstalacion(): File? {
        // A console set by hand must still exist. If it does not, the result is null with no
        // fallback to the lookup below.
        consolaPropia?.let { return it.takeIf(File::isFile) }
        // If the system does not report the running executable's path, there is no installation to
        // point to.
        val vecino = ProcessHandle.current().info().command().orElse(null)
            ?.let(::File)?.parentFile ?: return null
        return File(vecino, "BelleNo-consola.exe").takeIf(File::isFile)
    }

    /** ¿Está el programa apuntado en la configuración de Claude?
     *  Solo se mira que exista la entrada `belleno`, no sus args. */
    fun registrado(): Boolean {
        // Any read or parse failure counts as not registered.
        return runCatching {
            val archivo = archivoDeClaude()
            archivo.isFile &&
                JSONObject(archivo.readText())
                    .optJSONObject("mcpServers")?.has(CLAVE) == true
        }.getOrElse { false }
    }

    /** El bloque que se escribe bajo `mcpServers.belleno`. */
    fun bloque(consola: File): JSONObject = JSONObject()
        .put("command", consola.absolutePath)
        .put("args", JSONArray().put("mcp"))

    /**
     * Devuelve el mensaje para mostrar si algo salió mal, o `null`
     * si quedó bien (o ya estaba como debía estar).
     */
    fun apuntarse(): String? {
        // The console is checked before touching Claude's file, so the file is never edited
        // without a valid command.
        val consola = consolaDeEstaInstalacion()
            ?: return "No encuentro BelleNo-consola.exe al lado del " +
                "programa. Esto solo funciona con el programa instalado, no " +
                "ejecutado desde el codigo."
        val salida = archivoDeClaude()
        // Claude's file is never created here. Only an existing one is edited.
        if (!salida.isFile) return "No encuentro la configuracion de Claude " +
            "en ${salida.absolutePath}. Abre Claude para escritorio una " +
            "vez y vuelve a intentarlo."

        return runCatching {
            val contenido = salida.readText()
            val raiz = JSONObject(contenido)
            // A missing mcpServers is attached to raiz before being filled, so it is written out
            // along with the rest.
            val servidores = raiz.optJSONObject("mcpServers")
                ?: JSONObject().also { raiz.put("mcpServers", it) }

            // Si el bloque ya está igual, no se toca el archivo.
            val deseado = bloque(consola)
            // similar compares content, not key order. An equal block leaves the file untouched
            // and makes no backup.
            if (servidores.optJSONObject(CLAVE)?.similar(deseado) == true) {
                // runCatching is inline, so this returns from apuntarse itself.
                return null
            }
            // The backup uses the text as read, before any change. A failed backup does not stop
            // the write.
            copiaDeSeguridad(salida, contenido)
            servidores.put(CLAVE, deseado)
            // The whole file is rewritten with 2-space indentation, so the original layout is not
            // kept.
            salida.writeText(raiz.toString(2))
            null
        }.fold(
            onSuccess = { it },
            onFailure = { e ->
                registrarError("No se pudo apuntar el conector en Claude", e)
                "No se pudo escribir en ${salida.absolutePath}: " +
                    (e.message ?: "error desconocido")
            },
        )
    }

    /** Quita la entrada `belleno` sin tocar nada más del archivo.
     *  Cualquier error (archivo bloqueado, JSON inválido) se devuelve
     *  como mensaje; `null` si quedó bien o no había nada que quitar. */
    fun borrarse(): String? {
        val salida = archivoDeClaude()
        // No file means nothing to remove, which counts as success.
        if (!salida.isFile) return null
        return runCatching {
            val contenido = salida.readText()
            val raiz = JSONObject(contenido)
            // These returns leave borrarse directly, with no backup and no write.
            val servidores = raiz.optJSONObject("mcpServers") ?: return null
            if (!servidores.has(CLAVE)) return null

            copiaDeSeguridad(salida, contenido)
            servidores.remove(CLAVE)
            salida.writeText(raiz.toString(2))
            null
        }.fold(
            onSuccess = { it },
            onFailure = { e ->
                registrarError("No se pudo quitar el conector de Claude", e)
                e.message ?: "error desconocido"
            },
        )
    }

    /** Deja al lado una copia recuperable antes de escribir. */
    private fun copiaDeSeguridad(archivo: File, contenido: String) {
        // Milliseconds in the stamp keep successive backups from sharing a name.
        val sello = LocalDateTime.now()
            .format(DateTimeFormatter
                .ofPattern("yyyyMMdd-HHmmss-SSS"))
        // No fallar la operación por no poder dejar un backup.
        runCatching {
            val base = "${archivo.name}.antes-de-belleno-$sello"
            var destino = File(archivo.parentFile, base)
            // Dos copias en el mismo milisegundo no se pisan entre ellas.
            var n = 2
            // Suffixes run from -2 to -99. If all are taken, no copy is made and no error is
            // raised.
            while (destino.exists() && n <= 99) {
                destino = File(archivo.parentFile, "$base-$n"); n++
            }
            // An existing backup is never overwritten.
            if (!destino.exists()) destino.writeText(contenido)
        }
    }
}
