package com.belleno.escritorio.automatizacion

import com.talbetec.data.registrarError
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Apunta a BelleNo en la configuración de Claude para escritorio,
 * para que Claude lo use como conector sin que haya que tocar ningún
 * archivo a mano.
 *
 * POR QUÉ LEERLO, NO EDITARLO
 * En el archivo claude_desktop_config.json caben los conectores de
 * otras herramientas. Aquí se carga el JSON completo, se agrega SOLO
 * la clave "belleno" bajo "mcpServers" y se vuelve a escribir;
 * todo lo existente se conserva.
 *
 * VARIAS RUTAS
 * La configuración puede estar en %APPDATA%\Claude o, en la versión
 * empaquetada, bajo %LOCALAPPDATA%\Packages\Claude_*\LocalCache\Roaming\Claude.
 * Se prueban todas las rutas candidatas.
 */
object RegistroEnClaude {

    /** La clave bajo "mcpServers". */
    const val CLAVE = "belleno"

    /** Cuántas copias .antes-de-belleno- se guardan como máximo */
    const val COPIAS_QUE_SE_GUARDAN = 10

    // ---- Ruta (sobrescribible para las pruebas) -------------------

    private var archivoPropio: File? = null
    fun usarArchivo(destino: File?) { archivoPropio = destino }

    private var archivosPropios: List<File>? = null
    fun usarArchivos(destinos: List<File>?) { archivosPropios = destinos }

    private var claudeInstaladoPropio: Boolean? = null
    fun usarClaudeInstalado(instalado: Boolean?) { claudeInstaladoPropio = instalado }

    /** El primer archivo donde aparecería la configuración. */
    fun archivoDeClaude(): File = archivosDeClaude().first()

    /** TODOS los archivos donde aparecería la configuración de Claude
     *  en esta máquina. */
    fun archivosDeClaude(): List<File> {
        // Precedence is the list override, then the single-file override, then discovery on disk.
        archivosPropios?.let { return it }
        archivoPropio?.let { return listOf(it) }
        // A missing or blank APPDATA falls back to user.home/AppData/Roaming.
        val appdata = System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
            ?.let { File(it) }
            ?: File(System.getProperty("user.home"), "AppData/Roaming")
        val rutas = mutableListOf(File(File(appdata, "Claude"), "claude_desktop_config.json"))
        val localAppData = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
        val packages = localAppData?.let { File(it, "Packages") }
        packages?.listFiles { f -> f.isDirectory && f.name.startsWith("Claude_") }
            ?.forEach { dir ->
                val privada = File(dir, "LocalCache/Roaming/Claude")
                // A packaged folder counts when its Roaming/Claude directory exists, even if the
                // config file is not there yet.
                if (privada.isDirectory) rutas.add(File(privada, "claude_desktop_config.json"))
            }
        return rutas
    }

    /** Si Claude para escritorio está instalado. */
    fun claudeInstalado(): Boolean = claudeInstaladoPropio
        ?: LanzadorDeClaude.instalado()

    // ---- La consola que BelleNo le propone como conector ------

    private var consolaPropia: File? = null
    fun usarConsola(destino: File?) { consolaPropia = destino }

    /**
     * La consola que se le avisa a Claude: la que está al lado del
     * ejecutable que corre ahora. Null si no se encuentra.
     */
    fun consolaDeEstaInstalacion(): File? {
        // The override follows the same rule as the real lookup: null unless it is an existing
        // file.
        consolaPropia?.let { return if (it.isFile) it else null }
        val ruta = ProcessHandle.current().info().command().orElse(null)
            ?: return null
        val carpeta = File(ruta).parentFile ?: return null
        val consola = File(carpeta, "BelleNo-consola.exe")
        return if (consola.isFile) consola else null
    }

    // ---- Estado, para mostrarlo -----------------------------------

    /** ¿Ya está registrado en alguno de los archivos? */
    fun registrado(): Boolean = archivosDeClaude().any { f ->
        try {
            // Any read or parse failure makes that file count as not registered rather than
            // failing the whole check.
            f.isFile && sinMarca(f.readText(Charsets.UTF_8))
                .let { JSONObject(it) }
                .optJSONObject("mcpServers")?.has(CLAVE) == true
        } catch (e: Throwable) {
            false
        }
    }

    /** Quita la marca BOM del principio, si el archivo la trae. */
    private fun sinMarca(texto: String): String = texto.removePrefix("\uFEFF")

    // ---- Registro -------------------------------------------------

    fun bloque(consola: File): JSONObject =
        JSONObject()
            .put("command", consola.absolutePath)
            .put("args", JSONArray().put("mcp"))

    /** Lo que pasó, para decírselo al usuario. `cambio` es verdadero
     *  si se escribió algo nuevo — si ya estaba bien apuntado no hay
     *  que reiniciar nada. */
    data class Registro(val problema: String?, val cambio: Boolean)

    /**
     * Escribe el conector. Devuelve NULL si salió como se esperaba
     * o el texto del problema: para que el botón se lo diga al usuario
     * en vez de mostrarle una conexión que no pasó.
     */
    fun apuntarse(): String? = apuntarseDiciendo().problema

    /** Igual que [apuntarse], pero cuenta si hubo que escribir algo. */
    fun apuntarseDiciendo(): Registro {
        val consola = consolaDeEstaInstalacion() ?: return Registro(
            "No encuentro BelleNo-consola.exe al lado del programa. Esto " +
                "solo funciona con el programa instalado, no ejecutado " +
                "desde el código.", cambio = false)
        val candidatos = archivosDeClaude()
        // Se escribe donde hay archivo o donde hay carpeta esperándolo.
        // Si en ninguna parte hay archivo todavía, solo se usa el primer
        // candidato, y solo si Claude está instalado.
        var destinos = candidatos.filter { it.isFile || it.parentFile?.isDirectory == true }
        // With no existing file anywhere, a bare folder is not enough. Only the first candidate is
        // used, and only if Claude is installed.
        if (destinos.none { it.isFile }) {
            if (!claudeInstalado()) return Registro(
                "Claude para escritorio no está instalado en esta " +
                    "computadora. Descárgalo de claude.ai/download, " +
                    "ábrelo una vez y vuelve a pulsar Conectar con Claude.", cambio = false)
            destinos = listOf(candidatos.first())
        }
        var problema: String? = null
        var cambio = false
        // Every destination is tried even after a failure. problema keeps only the last failure,
        // and cambio becomes true if any file was written.
        destinos.forEach { f -> escribirEn(f, consola).also {
            if (it.problema != null) problema = it.problema
            cambio = cambio or it.cambio
        } }
        return Registro(problema, cambio)
    }

    private fun escribirEn(f: File, consola: File): Registro {
        val nuevo = bloque(consola)
        if (!f.isFile) {
            // No hay archivo: se crea con el conector ya incluido.
            return try {
                f.parentFile?.mkdirs()
                val contenido = JSONObject()
                    .put("mcpServers", JSONObject().put(CLAVE, nuevo))
                escribirEntero(f, contenido.toString(2))
                Registro(null, cambio = true)
            } catch (e: Throwable) {
                registrarError("No se pudo crear la configuracion de Claude", e)
                Registro("No se pudo crear ${f.absolutePath}: ${e.message ?: "el sistema no indicó el motivo (${e.javaClass.simpleName})"}",
                    cambio = false)
            }
        }
        return try {
            // The raw text, BOM included, is kept so the backup matches the file byte for byte.
            val texto = f.readText(Charsets.UTF_8)
            val json = JSONObject(sinMarca(texto))
            val servidores = json.optJSONObject("mcpServers") ?: JSONObject()
                .also { json.put("mcpServers", it) }
            val actual = servidores.optJSONObject(CLAVE)
            // similar() compares by content, not by key order, so an equal block causes no backup
            // and no rewrite, and the result reports no change.
            if (actual != null && actual.similar(nuevo)) return Registro(null, cambio = false)
            // Copia ANTES de tocar el JSON, para que la reversión sea
            // un cp y no andar reconstruyendo el archivo a mano.
            copiaDeSeguridad(f, texto)
            servidores.put(CLAVE, nuevo)
            // Escritura ATÓMICA: primero a un vecino, recién al final por
            // rename. Un corte en el medio deja el archivo viejo entero o
            // el nuevo entero, NUNCA la mitad.
            escribirEntero(f, json.toString(2))
            Registro(null, cambio = true)
        } catch (e: Throwable) {
            registrarError("No se pudo apuntar el conector en Claude", e)
            Registro("No se pudo escribir en ${f.absolutePath}: ${e.message ?: "el sistema no indicó el motivo (${e.javaClass.simpleName})"}",
                cambio = false)
        }
    }

    /** Un temporal EN LA MISMA CARPETA (mismo sistema de archivos, si no
     *  el rename no salva nada) y recién al final el rename atómico por
     *  encima del destino. */
    private fun escribirEntero(f: File, contenido: String) {
        // The temporary file sits next to the target so the move stays on one file system. The
        // nanoTime suffix keeps two writes to the same file from sharing a temporary name.
        val tmp = File(f.parentFile, "${f.name}.belleno-${System.nanoTime()}.tmp")
        try {
            tmp.writeText(contenido, Charsets.UTF_8)
            Files.move(
                tmp.toPath(), f.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            // After a successful move the temporary file no longer exists, so this delete does
            // nothing. If the write or the move fails, it removes the leftover.
            tmp.delete()
        }
    }

    /**
     * Saca el conector de todos los archivos. Devuelve null si salió
     * bien, o el último problema encontrado.
     */
    fun borrarse(): String? {
        var problema: String? = null
        archivosDeClaude().forEach { f ->
            if (!f.isFile) return@forEach
            try {
                val texto = f.readText(Charsets.UTF_8)
                val json = JSONObject(sinMarca(texto))
                val servidores = json.optJSONObject("mcpServers") ?: return@forEach
                if (!servidores.has(CLAVE)) return@forEach
                // A backup is made only when the key is actually present, so untouched files get
                // no copy.
                copiaDeSeguridad(f, texto)
                servidores.remove(CLAVE)
                escribirEntero(f, json.toString(2))
            } catch (e: Throwable) {
                registrarError("No se pudo quitar el conector de Claude", e)
                // Remaining files are still processed, and only the last error text is returned.
                problema = e.message ?: "el sistema no indicó el motivo (${e.javaClass.simpleName})"
            }
        }
        return problema
    }

    /**
     * Copia con etiqueta de la hora, y hasta [COPIAS_QUE_SE_GUARDAN].
     * Si una falla, no se avisa: no romper por un backup cuando el
     * archivo principal sí salió.
     */
    private fun copiaDeSeguridad(f: File, contenido: String) {
        val sello = LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"))
        try {
            val base = "${f.name}.antes-de-belleno-$sello"
            var destino = File(f.parentFile, base)
            var repetido = 2
            // On a same-millisecond collision the suffixes -2 through -99 are tried. If all of
            // them exist, no copy is written.
            while (destino.exists() && repetido <= 99) {
                destino = File(f.parentFile, "$base-$repetido")
                repetido++
            }
            // An existing copy is never overwritten.
            if (!destino.exists()) destino.writeText(contenido, Charsets.UTF_8)
        } catch (e: Throwable) {
            // El archivo principal va a salir igual
        }
        // Trimming runs even when the copy itself failed.
        recortarCopias(f)
    }

    private fun recortarCopias(f: File) {
        try {
            f.parentFile?.listFiles { c ->
                c.name.startsWith("${f.name}.antes-de-belleno-")
            }
                ?.sortedByDescending { it.name }
                ?.drop(COPIAS_QUE_SE_GUARDAN)
                ?.forEach { it.delete() }
        } catch (e: Throwable) {
            // Limpiar copias viejas no es crítico
        }
    }

}
