package com.belleno.escritorio.automatizacion

import com.talbetec.data.registrarError
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Abre Claude para escritorio en Windows por una de tres formas: el enlace propio
 * (`claude://`), el ejecutable del instalador clásico o el paquete MSIX.
 */
object LanzadorDeClaude {

    /** Lo que la versión instalada ofrece para poder abrirse. */
    enum class Forma { ENLACE, CLASICO, PAQUETE }

    /** Operaciones del sistema operativo que usa el lanzador. */
    interface Sistema {
        fun enlaceRegistrado(): Boolean
        fun ejecutableClasico(): File?
        fun paqueteMsix(): Boolean
        fun abierto(): Boolean
        fun ejecutar(orden: List<String>): Boolean
    }

    private object Windows : Sistema {
        override fun enlaceRegistrado(): Boolean = listOf(
            "HKCU\\Software\\Classes\\claude\\shell\\open\\command",
            "HKLM\\Software\\Classes\\claude\\shell\\open\\command",
        ).any { clave ->
            runCatching {
                val p = ProcessBuilder("reg", "query", clave).redirectErrorStream(true).start()
                // Output is read before waiting so the child cannot stall on a full pipe.
                // exitValue is reached only after waitFor returns true, so it never runs on a live
                // process.
                p.inputStream.readBytes()
                p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0
            }.getOrDefault(false)
        }

        override fun ejecutableClasico(): File? {
            val local = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() } ?: return null
            return File(local, "AnthropicClaude/claude.exe").takeIf { it.isFile }
        }

        override fun paqueteMsix(): Boolean {
            val local = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() } ?: return false
            // listFiles returns null for a missing or unreadable folder, which counts as not
            // installed.
            return File(local, "Packages").listFiles { f ->
                f.isDirectory && f.name.startsWith("Claude_")
            }?.isNotEmpty() == true
        }

        /**
         * Matches only the file name after the last backslash, ignoring case. Processes whose
         * command is not visible never match.
         */
        override fun abierto(): Boolean = ProcessHandle.allProcesses().anyMatch { p ->
            p.info().command().orElse(null)
                ?.substringAfterLast('\\')
                ?.equals("claude.exe", ignoreCase = true) == true
        }

        override fun ejecutar(orden: List<String>): Boolean = runCatching {
            // Success means the process started. Its exit and output are never awaited.
            ProcessBuilder(orden).redirectErrorStream(true).start()
            true
        }.getOrElse { e ->
            registrarError("No se pudo lanzar ${orden.joinToString(" ")}", e)
            false
        }
    }

    /** Familia del paquete MSIX de Claude. */
    const val FAMILIA_MSIX = "Claude_pzs8sxrjxfjjc"

    private var sistemaPropio: Sistema? = null
    /**
     * Passing null restores the Windows implementation.
     */
    fun usarSistema(sistema: Sistema?) { sistemaPropio = sistema }
    private val sistema: Sistema get() = sistemaPropio ?: Windows

    /** ¿Esta copia de Windows trae Claude en alguna de sus presentaciones? */
    fun instalado(): Boolean = formaDeAbrir() != null

    /** ¿Claude está corriendo ahora mismo? */
    fun abierto(): Boolean = sistema.abierto()

    /** Prueba las formas en orden: enlace, ejecutable clásico y paquete MSIX. */
    fun formaDeAbrir(): Forma? = elegirForma(sistema.enlaceRegistrado(),
        sistema.ejecutableClasico() != null, sistema.paqueteMsix())

    /** Elige la primera forma disponible, en orden de preferencia. */
    fun elegirForma(enlace: Boolean, clasico: Boolean, paquete: Boolean): Forma? = when {
        // The link wins even when the classic executable also exists.
        enlace -> Forma.ENLACE
        clasico -> Forma.CLASICO
        paquete -> Forma.PAQUETE
        else -> null
    }

    /** El comando exacto para abrir Claude por cada forma. */
    fun ordenPara(forma: Forma, clasico: File?): List<String> = when (forma) {
        Forma.ENLACE -> listOf("rundll32", "url.dll,FileProtocolHandler", "claude://")
        Forma.CLASICO -> listOf(clasico?.absolutePath ?: "claude.exe")
        Forma.PAQUETE -> listOf("explorer.exe", "shell:AppsFolder\\$FAMILIA_MSIX!Claude")
    }

    /** Abre Claude si no está corriendo. Null si quedó abierto o se lanzó; si no, el mensaje
     *  para el usuario. */
    fun abrir(): String? {
        // A running Claude counts as success, so nothing is launched twice.
        if (sistema.abierto()) return null
        val forma = formaDeAbrir() ?: return "Claude para escritorio no está instalado en esta " +
            "computadora. Descárgalo de claude.ai/download."
        // The executable is looked up again so CLASICO gets an absolute path. Without one, the
        // bare name is resolved by the system.
        return if (sistema.ejecutar(ordenPara(forma, sistema.ejecutableClasico())))
            null else "No se pudo abrir Claude. Ábrelo desde el menú de Windows."
    }

    /** Cierra Claude si está abierto, espera hasta [segundos] a que termine y lo vuelve a abrir.
     *  Devuelve un mensaje si no se cerró o no se pudo abrir. */
    fun reiniciar(segundos: Long = 15, esperar: (Long) -> Unit = { Thread.sleep(it) }): String? {
        if (sistema.abierto()) {
            // The taskkill result is ignored. Only the loop below decides whether Claude actually
            // closed.
            sistema.ejecutar(listOf("taskkill", "/IM", "claude.exe"))
            var espera = segundos * 1000
            // Polls every 250 ms until the budget runs out. The default 15 s gives at most 60
            // checks. The injected esperar lets callers avoid real sleeping.
            while (sistema.abierto() && espera > 0) { esperar(250); espera -= 250 }
            if (sistema.abierto()) return "Claude no se cerró, quizá porque tiene algo a " +
                "medias. Ciérralo tú y vuelve a abrirlo: BelleNo ya está conectado."
        }
        return abrir()
    }
}
