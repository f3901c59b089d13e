/*
 * Runs a local TCP bridge, bound only to loopback, that accepts line-based requests and hands them
 * to Ejecutor. abrir() binds a free port, makes a random hex token and starts a daemon accept
 * thread. It can also write a JSON record (port, token, pid, version) into a file that only its
 * owner may use. Each client thread first reads a greeting "token dialect". On a match it replies
 * "listo" in that dialect, then answers each non-blank JSON line through procesar. cerrar() closes
 * the socket, clears port and token, and deletes the record; opening and closing hold the object's
 * monitor.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.VERSION
import com.talbetec.data.registrarError
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.security.SecureRandom
import java.util.EnumSet

object Servidor {

    private var servidor: ServerSocket? = null
    /**
     * Volatile because the accept and client threads read these outside the lock.
     */
    @Volatile
    var puerto = 0
        private set
    @Volatile
    var token = ""
        private set

    // Si esta carpeta se fijo, el acta vive ahi mismo en vez de la carpeta de datos
    private var carpetaPropia: File? = null

    /**
     * Null socket yields false, so it is true only between a successful abrir and cerrar.
     */
    val abierto get() = servidor?.isClosed?.not() ?: false

    /**
     * Fija la carpeta donde vive el acta; con null vuelve a la carpeta de datos.
     */
    fun usarCarpeta(destino: File?) {
        carpetaPropia = destino
    }

    /**
     * Resolved on each access, so it follows whatever folder usarCarpeta set last, including for
     * the delete in cerrar.
     */
    val ACTA: File get() = File(carpetaPropia ?: Anfitrion.carpetaDeDatos, "puente.json")

    /** Abre el puente si no esta abierto, y deja el acta para que lo sepan (si [dejarActa]). */
    fun abrir(dejarActa: Boolean = true): Int = synchronized(this) {
        if (abierto) return puerto
        Catalogo.instalar()
        // Port 0 lets the system pick a free port, and the backlog is 16.
        val s = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
        servidor = s
        puerto = s.localPort
        token = generarToken()
        // Daemon, so the listener never keeps the process alive on its own.
        Thread({ aceptar(s) }, "automatizacion-escucha").apply { isDaemon = true }.start()
        if (dejarActa) escribirActa()
        puerto
    }

    /**
     * Errors are logged rather than thrown, so abrir still returns the port when the record cannot
     * be written.
     */
    private fun escribirActa() = runCatching {
        val acta = JSONObject()
            .put("puerto", puerto)
            .put("token", token)
            .put("pid", ProcessHandle.current().pid())
            .put("version", VERSION)
            .put("abierto", System.currentTimeMillis())
        ACTA.parentFile?.mkdirs()
        ACTA.writeText(acta.toString(2), Charsets.UTF_8)
        soloParaMi(ACTA)
    }.onFailure { registrarError("No se pudo dejar el acta del puente", it) }

    /** Deja el acta accesible solo para su dueno. */
    private fun soloParaMi(f: File) {
        runCatching {
            val ruta = f.toPath()
            val aclVista = Files.getFileAttributeView(ruta, AclFileAttributeView::class.java)
            // Where an ACL view exists, the whole ACL is replaced by one allow-everything entry
            // for the owner; otherwise POSIX owner read/write is used. Any failure is silently
            // dropped.
            if (aclVista != null) {
                val dueno = Files.getOwner(ruta)
                val mio = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW).setPrincipal(dueno)
                    .setPermissions(EnumSet.allOf(AclEntryPermission::class.java)).build()
                aclVista.acl = listOf(mio)
            } else {
                Files.setPosixFilePermissions(ruta, EnumSet.of(
                    PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE))
            }
        }
    }

    fun cerrar() = synchronized(this) {
        runCatching { servidor?.close() }
        // An empty token makes conversar reject every new greeting.
        servidor = null; puerto = 0; token = ""
        runCatching { ACTA.delete() }
    }

    /**
     * Al arrancar el programa se limpia el acta que pudo quedar colgando de un
     * cierre que no paso por cerrar(); el puente solo se reabre si se pide.
     */
    fun alArrancarElPrograma(encenderPorqueQuedoEncendido: Boolean = false): Unit = synchronized(this) {
        // An open bridge in this process owns the current record, so it is left untouched.
        if (abierto) return
        runCatching { ACTA.delete() }
        if (!encenderPorqueQuedoEncendido) return
        // Each step is guarded on its own, so a failed open still attempts the registration.
        runCatching { abrir() }
        runCatching { RegistroEnClaude.apuntarse() }
    }

    private fun generarToken(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // 16 bytes become 32 lowercase hex characters, two per byte, e.g. byte 0x0a gives "0a".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun aceptar(s: ServerSocket) {
        while (!s.isClosed) {
            // accept throws once the socket is closed, so the loop and thread end there.
            val sesion = runCatching { s.accept() }.getOrNull() ?: return
            Thread({ atender(sesion) }, "automatizacion-cliente").apply { isDaemon = true }.start()
        }
    }

    private fun atender(sesion: Socket) = runCatching { conversar(sesion) }

    private fun conversar(sesion: Socket) {
        sesion.use { s ->
            val entrada = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
            val salida = PrintWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8), true)

            // Split on single spaces: "<token> <name>" gives the token and dialect name; further
            // fields are ignored.
            val saludo = (entrada.readLine() ?: return)
                .trim().split(" ")
            if (saludo.size < 2 || !iguales(saludo[0], token) || token.isEmpty()) {
                // Always JSON here, since no dialect has been chosen yet.
                salida.println(DialectoJson.respuesta(Resultado.Fallo("Credencial invalida")))
                return
            }
            val dialecto = dialecto(saludo[1])
            salida.println(dialecto.respuesta(Resultado.Bien(Valor.Texto("listo"))))

            while (true) {
                val linea = entrada.readLine() ?: return
                // Blank lines get no reply at all.
                if (linea.isBlank()) continue
                salida.println(dialecto.respuesta(procesar(linea)))
            }
        }
    }

    /** Atiende una linea JSON con lo pedido. */
    internal fun procesar(linea: String): Resultado {
        // Malformed JSON becomes a Fallo reply instead of ending the session.
        val peticion = runCatching { JSONObject(linea) }.getOrNull()
            ?: return Resultado.Fallo("No entendi la peticion: no es un objeto valido")
        val nombre = peticion.optString("orden").trim()
        if (nombre.isBlank()) return Resultado.Fallo("La peticion no dice que orden ejecutar")
        // A missing or non-object "args" becomes an empty map.
        val argumentos = peticion.optJSONObject("args")
            ?.let { LectorJson.deObjeto(it).v } ?: emptyMap()
        return Ejecutor.ejecutar(nombre, argumentos)
    }

    /** Comparacion que no corta en la primera diferencia. */
    private fun iguales(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var diferencia = 0
        // Each XOR is zero only for equal chars, and OR keeps any set bit, so the loop runs the
        // full length regardless of where a mismatch is.
        for (i in a.indices) diferencia = diferencia or (a[i].code xor b[i].code)
        return diferencia == 0
    }
}
