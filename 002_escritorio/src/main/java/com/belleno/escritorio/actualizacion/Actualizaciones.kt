package com.belleno.escritorio.actualizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.VERSION
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Las actualizaciones de escritorio: el programa pregunta si hay una version
 * publicada mas nueva que la que corre, la descarga, comprueba su huella y la
 * deja lista para instalarse encima.
 */
object Actualizaciones {

    /** Lo que dice el manifiesto publicado de una version. */
    data class Manifiesto(
        val version: String,
        val url: String,
        val sha256: String,
        val notas: String = "",
    )

    /** En que anda la busqueda de actualizaciones. */
    sealed interface Estado {
        data object Quieto : Estado
        data object Preguntando : Estado
        data object AlDia : Estado
        data class HayNueva(val manifiesto: Manifiesto) : Estado
        data class Descargando(val manifiesto: Manifiesto, val porCiento: Int) : Estado
        data class Lista(val manifiesto: Manifiesto, val carpeta: File) : Estado
        data class Fallo(val porque: String) : Estado
    }

    /** El estado actual; solo cambia desde aqui. */
    @Volatile
    var estado: Estado = Estado.Quieto
        private set

    /**
     * Se llama cada vez que cambia el estado. @Volatile porque se avisa desde
     * el hilo que hace el trabajo, no desde el de la interfaz.
     */
    @Volatile
    private var alCambiar: ((Estado) -> Unit)? = null

    fun avisarAlCambiar(que: ((Estado) -> Unit)?) {
        alCambiar = que
        // A newly set listener is told the current state at once.
        que?.invoke(estado)
    }

    private fun poner(nuevo: Estado) {
        estado = nuevo
        // Un fallo del que escucha no deshace el cambio de estado.
        runCatching { alCambiar?.invoke(nuevo) }
    }

    fun sePuedeComprobar(): Boolean = !direccion().isBlank()

    /** Si no son null, mandan sobre la direccion y la carpeta de siempre. */
    private var direccionPropia: String? = null
    private var carpetaPropia: File? = null

    /** Apunta a otra direccion y otra carpeta, para probar contra un servidor local. */
    fun usarParaPruebas(direccion: String?, carpeta: File?) {
        direccionPropia = direccion
        usarCarpeta(carpeta)
    }

    /** Fija la carpeta de datos propia y vuelve el estado a Quieto. */
    fun usarCarpeta(destino: File?) {
        carpetaPropia = destino
        estado = Estado.Quieto
    }

    private fun direccion(): String =
        direccionPropia ?: Anfitrion.actualizaciones("https://descargas.example/escritorio/version.json")

    /** Donde caen las descargas: bajo la carpeta de datos, o la que se fije con [usarCarpeta]. */
    private val carpetaDeDescargas: File
        get() = File(carpetaPropia ?: Anfitrion.carpetaDeDatos, "actualizaciones")

    fun comprobar(): Estado {
        val donde = direccion()
        // A blank address means updates are turned off, which gives Quieto rather than Fallo.
        if (donde.isBlank()) { poner(Estado.Quieto); return estado }
        if (!esSegura(donde)) {
            poner(Estado.Fallo("La direccion de actualizaciones no es https."))
            return estado
        }
        poner(Estado.Preguntando)
        runCatching { leerManifiesto(donde) }
            .onFailure { poner(Estado.Fallo(it.message ?: "No se pudo consultar si hay una version nueva.")) }
            .onSuccess { manifiesto ->
                poner(when {
                    manifiesto == null -> Estado.Fallo("El servidor contesto algo que no se entiende.")
                    esMasNueva(manifiesto.version, VERSION) -> Estado.HayNueva(manifiesto)
                    else -> Estado.AlDia
                })
            }
        return estado
    }

    /** https, o http solo contra esta misma maquina. */
    internal fun esSegura(url: String): Boolean = when {
        url.startsWith("https://", ignoreCase = true) -> url.length > "https://".length
        url.startsWith("http://127.0.0.1", ignoreCase = true) -> true
        url.startsWith("http://localhost", ignoreCase = true) -> true
        else -> false
    }

    private fun leerManifiesto(donde: String): Manifiesto? {
        val conexion = (URL(donde).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Redirects are not followed. A 3xx is therefore not 200, and the manifest comes back
            // null ("no se entiende").
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "BelleNo-Desktop/$VERSION")
        }
        return try {
            // The early return still runs finally, so the connection is always closed.
            if (conexion.responseCode != 200) return null
            val json = conexion.inputStream.bufferedReader().readText()
            deJson(json)
        } finally {
            conexion.disconnect()
        }
    }

    /** Un manifiesto malo no tira por los aires: sin version, sin url https o sin sha256 valido, no sirve. */
    internal fun deJson(texto: String): Manifiesto? = runCatching {
        // Leading BOM and whitespace are stripped because JSONObject does not accept them before
        // the opening brace.
        val json = JSONObject(texto.trimStart('\uFEFF', ' ', '\t', '\n', '\r'))
        val version = json.optString("version").trim()
        val url = json.optString("url").trim()
        val sha = json.optString("sha256").trim().lowercase()
        // After lowercase(), sha256 has to be exactly 64 hex digits. The url has to pass esSegura
        // just like the manifest address.
        if (version.isBlank() || !esSegura(url) || !sha.matches(Regex("^[0-9a-f]{64}$"))) return null
        Manifiesto(version, url, sha, json.optString("notas").trim())
    }.getOrNull()

    /** Compara "0.12.0" contra "0.11.1". Las etiquetas raras ("2026.07.09-av") salen por lo numerico. */
    internal fun esMasNueva(candidata: String, actual: String): Boolean {
        val a = numeros(candidata)
        val b = numeros(actual)
        // A missing part counts as 0, so "1.2" and "1.2.0" are equal and neither is newer.
        // "0.45.0" against "0.44.0" stops at 45 > 44, which is true.
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    private fun numeros(version: String): List<Int> =
        version.trim().split('.', '-', '+').mapNotNull { it.takeWhile(Char::isDigit).toIntOrNull() }

    /**
     * Baja el paquete, comprueba la huella ANTES de tocar nada, y lo deja
     * estirado en su carpeta. Si falla se tira a la basura y la version que
     * corre no se mueve.
     *
     * @param progreso va de 0 a 100 segun lo que va llegando.
     */
    fun descargar(m: Manifiesto, progreso: (Int) -> Unit = {}): File? {
        if (!esSegura(m.url)) {
            poner(Estado.Fallo("El paquete no viene por https."))
            return null
        }
        poner(Estado.Descargando(m, 0))
        // The zip name carries the version, so downloads of different versions never overwrite
        // each other.
        val destino = File(carpetaDeDescargas, "BelleNo-${m.version}.zip")
        destino.parentFile?.mkdirs()
        // On a failed download the partial zip is removed, so a truncated file never reaches the
        // hash check.
        val bajado = runCatching { bajar(m, destino, progreso) }
            .onFailure {
                destino.delete()
                poner(Estado.Fallo(it.message ?: "No se pudo descargar la version nueva."))
            }
            .getOrNull() ?: return null

        // The hash is checked before anything is extracted. A mismatch deletes the zip and leaves
        // the running version untouched.
        if (!sha256De(bajado).equals(m.sha256, ignoreCase = true)) {
            bajado.delete()
            poner(Estado.Fallo("El paquete descargado no coincide con su huella. No se instalo nada."))
            return null
        }
        val carpeta = File(carpetaDeDescargas, m.version)
        val abierto = runCatching { descomprimir(bajado, carpeta) }
            .onFailure {
                // A failed extraction removes the whole version folder, so programaDentro cannot
                // later find a half-extracted copy.
                carpeta.deleteRecursively()
                poner(Estado.Fallo(it.message ?: "No se pudo abrir el paquete descargado."))
            }
            .getOrNull() ?: return null
        bajado.delete() // el .zip sobra una vez estirado
        // Las notas se guardan para mostrarlas cuando corra la version nueva.
        apuntarNotas(m.version, m.notas)
        poner(Estado.Lista(m, abierto))
        return abierto
    }

    private fun bajar(m: Manifiesto, destino: File, progreso: (Int) -> Unit): File {
        val conexion = (URL(m.url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Redirects are not followed here either, so a 3xx raises the error below and ends as
            // Fallo.
            instanceFollowRedirects = false
            connectTimeout = 20_000
            readTimeout = 60_000
            setRequestProperty("User-Agent", "BelleNo-Desktop/$VERSION")
        }
        try {
            if (conexion.responseCode != 200) {
                error("El servidor contesto ${conexion.responseCode} al pedir el paquete.")
            }
            val total = conexion.contentLengthLong
            var leidos = 0L
            conexion.inputStream.use { entrada ->
                destino.outputStream().buffered().use { salida ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = entrada.read(buffer)
                        if (n < 0) break
                        salida.write(buffer, 0, n)
                        leidos += n
                        // Without Content-Length, total is -1 and no progress is reported. The
                        // product is taken as a Long before dividing: 30 MB read of 60 MB gives
                        // 50.
                        if (total > 0) progreso((leidos * 100 / total).toInt().coerceIn(0, 100))
                    }
                }
            }
        } finally {
            conexion.disconnect()
        }
        return destino
    }

    internal fun sha256De(archivo: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        archivo.inputStream().buffered().use { entrada ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = entrada.read(buffer)
                if (n < 0) break
                md.update(buffer, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all, matching the form
        // deJson requires of sha256.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Estira el .zip en [carpeta]. Si una entrada intenta escribir fuera de
     * la carpeta (por ejemplo con `..`), no se sigue descomprimiendo.
     */
    internal fun descomprimir(zip: File, carpeta: File): File {
        // Anything left from an earlier extraction of the same version is cleared first, so old
        // and new files never mix.
        carpeta.deleteRecursively()
        carpeta.mkdirs()
        val raiz = carpeta.canonicalFile
        ZipInputStream(zip.inputStream().buffered()).use { entrada ->
            while (true) {
                val entry = entrada.nextEntry ?: break
                val destino = File(carpeta, entry.name)
                // Resolving the canonical path turns an entry like "../x" into a path outside
                // raiz, so the whole extraction stops. The caller then deletes the folder,
                // including entries already written.
                if (!destino.canonicalFile.toPath().startsWith(raiz.toPath())) {
                    error("El paquete intenta escribir fuera de su carpeta: ${entry.name}")
                }
                if (entry.isDirectory) {
                    destino.mkdirs()
                } else {
                    destino.parentFile?.mkdirs()
                    destino.outputStream().buffered().use { salida -> entrada.copyTo(salida) }
                }
                entrada.closeEntry()
            }
        }
        // Por si el .zip trae su carpeta adentro: entonces la raiz es ELLA.
        val dentro = carpeta.listFiles()?.filter { it.isDirectory } ?: emptyList()
        val sueltos = carpeta.listFiles()?.filter { it.isFile } ?: emptyList()
        // A zip holding a single top folder and no loose files gives that folder back. For
        // example, "BelleNo-0.45.0/BelleNo.exe" yields carpeta/BelleNo-0.45.0.
        return if (dentro.size == 1 && sueltos.isEmpty()) dentro.first() else carpeta
    }

    /** Comprueba y, si hay una version nueva, la descarga; si ya estaba descargada, la da por lista. */
    fun comprobarYDescargar() {
        val nueva = (comprobar() as? Estado.HayNueva) ?: return
        val m = nueva.manifiesto
        // Si ya estaba bajado (se cerro antes de instalarlo), se da por bueno:
        val ya = programaDentro(File(carpetaDeDescargas, m.version))
        // An extracted folder that already holds BelleNo.exe is reused without downloading or
        // hashing it again.
        if (ya != null) { poner(Estado.Lista(m, ya)); return }
        descargar(m)
    }

    /** BelleNo.exe tiene que estar al ras: el paquete a veces viene con su carpeta y todo. */
    internal fun programaDentro(carpeta: File): File? {
        if (File(carpeta, "BelleNo.exe").isFile) return carpeta
        return carpeta.listFiles()?.filter { it.isDirectory }
            ?.firstOrNull { File(it, "BelleNo.exe").isFile }
    }

    /**
     * Una version ya bajada y estirada, MAS NUEVA que la que corre, con la
     * carpeta de su programa. No usa la red. Entre varias gana la de version
     * mas alta.
     */
    fun preparadaPendiente(): Pair<String, File>? =
        carpetaDeDescargas.listFiles()
            ?.filter { it.isDirectory }
            ?.filter { esMasNueva(it.name, VERSION) }
            ?.mapNotNull { carpeta -> programaDentro(carpeta)?.let { carpeta.name to it } }
            ?.maxByOrNull { (v, _) -> numeros(v).joinToString(".") { it.toString().padStart(6, '0') } }

    /**
     * Borra de la carpeta de descargas lo que no es mas nuevo que la version
     * que corre. Lo que sigue siendo mas nuevo se deja.
     */
    fun limpiarViejas() {
        carpetaDeDescargas.listFiles()?.forEach { archivo ->
            val nombre = archivo.name.removeSuffix(".zip")
            val sirveAun = esMasNueva(nombre, VERSION)
            // The ".zip" suffix is removed so "BelleNo-0.45.0.zip" reads as [0, 45, 0]. Names
            // with no numbers read as [] and are deleted.
            if (!sirveAun) runCatching { archivo.deleteRecursively() }
        }
    }

    /**
     * La carpeta que contiene BelleNo.exe: en la imagen de jpackage
     * java.home es su carpeta `runtime`. Fuera de ella, null.
     */
    fun carpetaDelPrograma(): File? = runCatching {
        // In a jpackage image java.home ends in "runtime". Anywhere else this returns null, and
        // aplicar and sePuedeInstalarSolo give false.
        File(System.getProperty("java.home"))
            .takeIf { it.name.equals("runtime", ignoreCase = true) }
            ?.parentFile
    }.getOrNull()

    /** Si la carpeta del programa se puede escribir, para instalar encima sin ayuda. */
    fun sePuedeInstalarSolo(): Boolean {
        val carpeta = carpetaDelPrograma() ?: return false
        return runCatching {
            val prueba = File(carpeta, ".belleno-escritura")
            val puede = prueba.createNewFile()
            if (puede) prueba.delete()
            puede
        }.getOrDefault(false)
    }

    /**
     * Lanza el .exe de la version nueva para que espere a que ESTE programa
     * cierre y se copie encima. El cerrarse es asunto de quien llama.
     *
     * @return false si la version nueva no esta lista o no se pudo lanzar.
     */
    fun aplicar(carpetaNueva: File): Boolean {
        val destino = carpetaDelPrograma() ?: return false
        val exe = File(carpetaNueva, "BelleNo.exe")
        if (!exe.isFile) return false
        return runCatching {
            // The new process gets this pid so it can wait for this process to exit before
            // copying.
            val pid = ProcessHandle.current().pid()
            ProcessBuilder(
                exe.absolutePath,
                "--instalar-actualizacion", destino.absolutePath, pid.toString(),
            ).directory(carpetaNueva).start()
            true
        }.getOrDefault(false)
    }

    /**
     * Lo corre la version nueva: espera a que el programa viejo se cierre,
     * copia encima de [destino] lo que cambio, comprueba que no falte nada y
     * arranca el programa ya instalado. Los problemas se escriben en la salida
     * de errores.
     *
     * @return 0 si se copio todo, 1 si falta algo para arrancar (no se arranca
     *   nada), 2 si arranca pero algun archivo no se pudo copiar.
     */
    fun instalarEncima(destino: File, pidDelViejo: Long?): Int {
        // Espera a que el programa viejo termine, si sigue vivo.
        pidDelViejo?.let { pid -> runCatching { ProcessHandle.of(pid).ifPresent { it.onExit().join() } } }
        // Y a que suelte su .exe.
        esperarAQueSeSuelte(File(destino, "BelleNo.exe"))
        // The new version runs from its own image, so the parent of its java.home is the source of
        // the copy. Without a parent, !! throws.
        val propia = File(System.getProperty("java.home")).parentFile!!
        val fallaron = copiarLoQueCambia(propia, destino)
        // Si falta algo para arrancar, no se arranca nada.
        val roto = loQueFalta(destino)
        // Exit code 1 skips the launch, so a destination missing the exe, the VM or a classpath
        // jar is never started.
        if (roto.isNotEmpty()) {
            System.err.println(
                "La actualizacion no se pudo completar: falta ${roto.joinToString(", ")}. " +
                "No se arranca nada para no dejar el programa a medias. La version nueva esta " +
                "sin tocar en ${propia.absolutePath}: se puede copiar a mano encima de ${destino.absolutePath}."
            )
            fallaron.forEach { System.err.println("  no se pudo copiar $it") }
            return 1
        }
        // Arranca el programa ya instalado en destino.
        runCatching {
            ProcessBuilder(File(destino, "BelleNo.exe").absolutePath)
                .directory(destino)
                .start()
        }
        // A failed launch is swallowed. The result depends only on copy failures.
        fallaron.forEach { System.err.println("no se pudo copiar $it") }
        return if (fallaron.isEmpty()) 0 else 2
    }

    /**
     * Copia origen encima de destino, archivo por archivo, saltando los que
     * ya son iguales. Devuelve lo que no se pudo copiar o borrar.
     */
    internal fun copiarLoQueCambia(origen: File, destino: File): List<String> {
        val fallaron = mutableListOf<String>()
        val raiz = origen.absolutePath.trimEnd(File.separatorChar)
        for (archivo in origen.walkTopDown()) {
            // The root itself becomes an empty relative path and is skipped.
            val relativo = archivo.absolutePath.removePrefix(raiz).trimStart(File.separatorChar)
            if (relativo.isEmpty()) continue
            val meta = File(destino, relativo)
            // walkTopDown visits a directory before its contents, so folders exist before their
            // files are copied.
            if (archivo.isDirectory) { meta.mkdirs(); continue }
            // Igual en tamaño y en SHA-256 -> ya está.
            if (meta.isFile && sonElMismo(archivo, meta)) continue
            // Un archivo que no se puede copiar se apunta y se sigue con los demas.
            runCatching {
                meta.parentFile?.mkdirs()
                archivo.copyTo(meta, overwrite = true)
                meta.setLastModified(archivo.lastModified())
            }.onFailure { fallaron.add("$relativo: ${it.message}") }
                .let { check(it.isSuccess || fallaron.isNotEmpty()) }
        }
        // Stale jars are removed only after the copy, so the new jar is already in app/ when old
        // ones go.
        fallaron.addAll(quitarLosJarViejos(origen, destino))
        return fallaron
    }

    /** Los jar del programa: escritorio-X.Y.Z.jar. */
    private val ES_JAR_DEL_PROGRAMA = Regex("""^escritorio-\d+(\.\d+)*\.jar$""")

    /**
     * Borra de destino/app los jar del programa que no vienen en origen/app,
     * para que no quede un jar de una version vieja al lado del nuevo. Si
     * origen no trae ninguno, no se borra nada.
     */
    private fun quitarLosJarViejos(origen: File, destino: File): List<String> {
        val app = File(destino, "app")
        if (!app.isDirectory) return emptyList()
        val buenos = File(origen, "app").listFiles()
            ?.filter { it.isFile && it.name.matches(ES_JAR_DEL_PROGRAMA) }
            ?.map { it.name }?.toSet() ?: return emptyList()
        // If the source brings no matching jar, nothing is deleted, and app/ is never left without
        // a program jar.
        if (buenos.isEmpty()) return emptyList()
        val fallos = mutableListOf<String>()
        app.listFiles()?.forEach { archivo ->
            if (archivo.isFile && archivo.name.matches(ES_JAR_DEL_PROGRAMA) && archivo.name !in buenos) {
                if (!archivo.delete()) fallos.add("app/${archivo.name}: no se pudo borrar el jar viejo")
            }
        }
        return fallos
    }

    /** Donde se apunta la ultima version vista. */
    private val marcaDeVersion: File
        get() = File(carpetaPropia ?: Anfitrion.carpetaDeDatos, "version.vista")

    internal fun versionAnteriorVista(): String? = runCatching {
        marcaDeVersion.takeIf { it.isFile }?.readText()?.trim()?.ifBlank { null }
    }.getOrNull()

    internal fun apuntarVersionVista(version: String = VERSION) {
        runCatching {
            marcaDeVersion.parentFile?.mkdirs()
            marcaDeVersion.writeText(version)
        }
    }

    /** Las notas de la ultima version descargada: la version en la primera linea y las notas debajo. */
    private val notasGuardadas: File
        get() = File(carpetaPropia ?: Anfitrion.carpetaDeDatos, "version.notas")

    internal fun apuntarNotas(version: String, notas: String) {
        runCatching {
            notasGuardadas.parentFile?.mkdirs()
            notasGuardadas.writeText(version + "\n" + notas.trim())
        }
    }

    /** Las notas guardadas, solo si son de la version [actual]. */
    internal fun notasDeLaVersionQueCorre(actual: String = VERSION): String? = runCatching {
        val texto = notasGuardadas.takeIf { it.isFile }?.readText() ?: return null
        val corte = texto.indexOf('\n')
        // A missing newline, or an empty first line, means the file holds no version and so no
        // notes.
        if (corte <= 0) return null
        // Notes are shown only when their version line equals the running version.
        if (texto.substring(0, corte).trim() != actual) return null
        texto.substring(corte + 1).trim().ifBlank { null }
    }.getOrNull()

    /** Si la version que corre es mas nueva que la ultima vista. */
    internal fun seAcabaDeActualizar(anterior: String?, actual: String = VERSION): Boolean =
        anterior != null && esMasNueva(actual, anterior)

    /** Igual en tamaño y en SHA-256. */
    internal fun sonElMismo(uno: File, otro: File): Boolean {
        if (uno.length() != otro.length()) return false
        return runCatching { sha256De(uno) == sha256De(otro) }.getOrDefault(false)
    }

    /**
     * Espera a que el archivo se pueda abrir para escribir, es decir, a que
     * el programa que lo usaba lo suelte. Tras [intentos] sigue igual.
     */
    internal fun esperarAQueSeSuelte(archivo: File, intentos: Int = 40, esperaMs: Long = 250) {
        if (!archivo.exists()) return
        // At most 40 × 250 ms, about ten seconds. After that the copy goes ahead anyway.
        repeat(intentos) {
            val libre = runCatching {
                // Opening with "rw" fails while another process still holds the file open for
                // writing.
                RandomAccessFile(archivo, "rw").use { true }
            }.getOrDefault(false)
            if (libre) return
            runCatching { Thread.sleep(esperaMs) }
        }
    }

    /** Lo que le falta a destino para arrancar. Lista vacia = esta entero. */
    internal fun loQueFalta(destino: File): List<String> {
        val falta = mutableListOf<String>()
        if (!File(destino, "BelleNo.exe").isFile) falta.add("BelleNo.exe")
        // jvm.dll (Windows) o libjvm.so (Linux): sin la maquina virtual el .exe no arranca.
        if (!File(destino, "runtime/bin/server/jvm.dll").isFile &&
            !File(destino, "runtime/lib/server/libjvm.so").isFile) falta.add("la maquina virtual")
        val cfg = File(destino, "app/BelleNo.cfg")
        if (!cfg.isFile) falta.add("app/BelleNo.cfg")
        else {
            // Cada jar que el cfg pone en app.classpath tiene que estar en app/.
            val lineas = runCatching { cfg.readLines() }.getOrDefault(emptyList())
            val sueltos = lineas
                .mapNotNull { it.substringAfter("app.classpath=", "").takeIf(String::isNotBlank)?.substringAfterLast('\\')?.substringAfterLast('/') }
                .filter { !File(destino, "app/$it").isFile }
            falta.addAll(sueltos)
        }
        return falta
    }
}
