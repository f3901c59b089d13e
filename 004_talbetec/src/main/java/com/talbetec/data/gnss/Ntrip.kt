package com.talbetec.data.gnss

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * **NTRIP: las correcciones que se piden a un caster y se pasan al receptor GNSS.**
 *
 * El protocolo es HTTP, así que se habla a mano, sobre un socket:
 *
 *   ```
 *   --> GET /NOMONTAJE HTTP/1.0
 *       Host: caster.example:2101
 *       User-Agent: NTRIP BelleNo/1.0
 *       Authorization: Basic <usuario:clave en base64>
 *       Accept: * / *
 *       Connection: close
 *
 *   <-- ICY 200 OK          (o HTTP/1.1 200 OK con sus cabeceras)
 *   <-- <bytes de corrección>
 *   ```
 *
 * Sin punto de montaje, el caster contesta `SOURCETABLE 200 OK` con su lista de puntos de montaje.
 *
 * La petición es un texto que se puede comprobar y la respuesta se interpreta a partir de un
 * [InputStream]; el [Cliente] lleva la conexión y los reintentos aparte.
 */
object Ntrip {

    /** Puerto NTRIP por defecto. */
    const val PUERTO_POR_DEFECTO = 2101

    /** Cada cuánto se manda la posición al caster. */
    const val INTERVALO_GGA_MS = 10_000L

    /** Cuánto se espera a que el caster mande algo antes de darlo por callado y reconectar. */
    const val SILENCIO_MAXIMO_MS = 30_000

    /** Qué se sabe del caster al leer la cabecera de su respuesta. Cualquier código que no sea 200,
     *  401, 403 o 404 se trata como un error. */
    sealed class Respuesta {
        /** Manda correcciones. `troceado`: vienen con `Transfer-Encoding: chunked`. */
        data class Correcciones(val troceado: Boolean) : Respuesta()

        /** Manda su tabla de fuentes en lugar de correcciones. `troceado`: viene con
         *  `Transfer-Encoding: chunked`. */
        data class TablaDeFuentes(val troceado: Boolean) : Respuesta()

        /** `401` o `403`: usuario o contraseña no aceptados. */
        object SinPermiso : Respuesta()

        /** `404`: el caster está, pero ese punto de montaje no. */
        object NoExiste : Respuesta()

        /** Cualquier otro rechazo, con el código y la línea de estado. */
        data class Error(val codigo: Int, val linea: String) : Respuesta()
    }

    /**
     * **Todo lo necesario para entrar en un caster.** Inmutable: para cambiar algo se crea otra.
     */
    data class Configuracion(
        val servidor: String,
        val puerto: Int = PUERTO_POR_DEFECTO,
        val puntoDeMontaje: String,
        val usuario: String = "",
        val contrasena: String = "",
        /** Mandarle la posición cada [INTERVALO_GGA_MS]. */
        val enviarPosicion: Boolean = true,
        /** `Ntrip/2.0` en las cabeceras y `HTTP/1.1` en la petición. */
        val version2: Boolean = false,
    ) {
        /** Servidor escrito, puerto válido y punto de montaje escrito. */
        val completa: Boolean
            get() = servidor.isNotBlank() && puerto in 1..65535 && puntoDeMontaje.isNotBlank()
    }

    /**
     * **La petición que abre la conexión**, terminada en la línea vacía que cierra las cabeceras.
     */
    fun peticion(c: Configuracion, puntoDeMontaje: String = c.puntoDeMontaje): String = buildString {
        // Una sola barra delante, venga el nombre con ella o sin ella.
        val ruta = "/" + puntoDeMontaje.trim().trimStart('/')
        append("GET ").append(ruta).append(if (c.version2) " HTTP/1.1\r\n" else " HTTP/1.0\r\n")
        append("Host: ").append(c.servidor.trim()).append(':').append(c.puerto).append("\r\n")
        if (c.version2) append("Ntrip-Version: Ntrip/2.0\r\n")
        append("User-Agent: NTRIP BelleNo/1.0\r\n")
        if (c.usuario.isNotEmpty()) {
            // Autenticación Basic: usuario:contraseña en base64.
            val credencial = Base64.getEncoder().encodeToString("${c.usuario}:${c.contrasena}".toByteArray())
            append("Authorization: Basic ").append(credencial).append("\r\n")
        }
        append("Accept: */*\r\n")
        append("Connection: close\r\n")
        // This empty line closes the headers; the caster does not answer before it arrives.
        append("\r\n")
    }

    /**
     * **Interpreta la cabecera de la respuesta.** Solo se lee la cabecera: lo que venga después es el
     * cuerpo. Se aceptan la respuesta HTTP (`HTTP/1.1 200 OK` con sus cabeceras) y la de los casters
     * antiguos (`ICY 200 OK`, sin cabeceras).
     */
    fun leerRespuesta(entrada: InputStream): Respuesta {
        // A stream that closes without a status line becomes Error(0, "").
        val estado = leerLinea(entrada) ?: return Respuesta.Error(0, "")
        // Con ICY no se leen cabeceras: lo que viene detrás ya es la corriente.
        val cabeceras = mutableMapOf<String, String>()
        // An ICY answer has no headers, so reading lines here would swallow correction bytes.
        if (!estado.startsWith("ICY")) {
            while (true) {
                val linea = leerLinea(entrada) ?: break         // se acabó el flujo
                if (linea.isEmpty()) break                      // se acabó la cabecera
                val dos = linea.indexOf(':')
                // Names are lowercased so lookups ignore case. Lines with no ':' or with ':' first
                // are skipped, and a repeated header keeps its last value.
                if (dos > 0) cabeceras[linea.substring(0, dos).trim().lowercase()] =
                    linea.substring(dos + 1).trim()
            }
        }
        // The code is the second word of the status line, so "ICY 200 OK" gives 200. If it is
        // missing or not a number, it becomes 0 and falls through to Error.
        val codigo = estado.split(' ').getOrNull(1)?.toIntOrNull() ?: 0
        val troceado = cabeceras["transfer-encoding"]?.contains("chunked", ignoreCase = true) == true
        return when {
            // El caster no envía correcciones: despacha su lista.
            estado.startsWith("SOURCETABLE") -> Respuesta.TablaDeFuentes(troceado)
            codigo == 401 || codigo == 403 -> Respuesta.SinPermiso
            codigo == 404 -> Respuesta.NoExiste
            // Un 200 cuyo tipo de contenido es la tabla de fuentes.
            codigo == 200 && cabeceras["content-type"]?.contains("sourcetable", ignoreCase = true) == true ->
                Respuesta.TablaDeFuentes(troceado)
            codigo == 200 -> Respuesta.Correcciones(troceado)
            else -> Respuesta.Error(codigo, estado)
        }
    }

    /** Una línea sin el `\r\n`; `null` si el flujo se acaba sin nada. Los caracteres que pasen de
     *  [maximo] se descartan, para que una sola línea no se coma la memoria. */
    private fun leerLinea(entrada: InputStream, maximo: Int = 4096): String? {
        val b = StringBuilder()
        while (true) {
            val c = entrada.read()
            // A last line with no '\n' is still returned. Only an empty stream gives null.
            if (c < 0) return if (b.isEmpty()) null else b.toString()
            // trimEnd accepts both "\r\n" and a bare "\n".
            if (c == '\n'.code) return b.toString().trimEnd('\r')
            // Past the limit the loop still reads up to the '\n', so the next line starts in the
            // right place. Each byte becomes one char.
            if (b.length < maximo) b.append(c.toChar())
        }
    }

    /**
     * **Interpreta la tabla de fuentes.** Solo cuentan las líneas `STR`; las demás se descartan.
     */
    fun tablaDeFuentes(texto: String): List<PuntoDeMontaje> = texto.lineSequence()
        .map { it.trim() }
        .filter { it.startsWith("STR;") }
        .mapNotNull { linea ->
            val campos = linea.split(';')
            // Missing fields read as "", so short STR lines still parse. Only a name in field 1 is
            // required.
            fun campo(i: Int) = campos.getOrElse(i) { "" }.trim()
            if (campo(1).isEmpty()) return@mapNotNull null
            PuntoDeMontaje(
                nombre = campo(1),
                identificador = campo(2),
                formato = campo(3),
                detalles = campo(4),
                sistemas = campo(6),
                red = campo(7),
                pais = campo(8),
                lat = campo(9).toDoubleOrNull(),
                lon = campo(10).toDoubleOrNull(),
                necesitaPosicion = campo(11) == "1",
                autenticacion = campo(15),
                deCobro = campo(16).equals("Y", ignoreCase = true),
            )
        }
        .toList()

    /**
     * **Los más cercanos, los primeros.** Sin posición, todos van con distancia `null` y en su orden.
     * Los puntos sin coordenadas o con coordenadas (0, 0) se quedan sin distancia y van al final.
     */
    fun porCercania(puntos: List<PuntoDeMontaje>, lat: Double?, lon: Double?)
            : List<Pair<PuntoDeMontaje, Double?>> = if (lat == null || lon == null) {
        // With no position, the original order is kept.
        puntos.map { it to null }
    } else {
        puntos.map { p ->
            val la = p.lat?.takeIf { it != 0.0 || p.lon != 0.0 }
            val d = la?.let { p.lon?.let { lo -> distanciaKm(lat, lon, la, lo) } }
            p to d
        }.sortedWith(compareBy(nullsLast()) { it.second })
    }

    /** Distancia de círculo máximo (haversine), en kilómetros. */
    private fun distanciaKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).let { it * it }
        // Rounding can push a a little above 1, which would make asin return NaN. For scale, 1° of
        // latitude is 6371·π/180 ≈ 111.2 km.
        return 2 * r * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /**
     * **La frase GPGGA que se le manda al caster**, con la hora en UTC, la posición, la calidad `1`,
     * los satélites (entre 4 y 99), un HDOP de 1.0 y la altitud.
     */
    fun gga(lat: Double, lon: Double, altitudM: Double?, utcMs: Long, satelites: Int = 10): String {
        // The UTC calendar makes the time field independent of the device zone, so utcMs 0 gives
        // "000000.00".
        val t = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utcMs }
        val hora = "%02d%02d%02d.00".format(
            Locale.US, t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE), t.get(Calendar.SECOND),
        )
        val (la, ns) = Nmea.aNmea(lat, true)
        val (lo, ew) = Nmea.aNmea(lon, false)
        // No altitude is sent as "0.0". Locale.US keeps the decimal point a dot.
        val alt = "%.1f".format(Locale.US, altitudM ?: 0.0)
        // The satellite count is clamped and padded to two digits, so 3 becomes "04" and 120
        // becomes "99".
        val cuerpo = "GPGGA,$hora,$la,$ns,$lo,$ew,1,${satelites.coerceIn(4, 99).toString().padStart(2, '0')},1.0,$alt,M,0.0,M,,"
        // The checksum covers only the text between '$' and '*'.
        return "\$$cuerpo*${Nmea.sumaDeControl(cuerpo)}"
    }

    /**
     * **La tabla de fuentes, para las listas desplegables.** Se conecta y pide la raíz del caster, sin
     * punto de montaje. Si el caster contesta como si mandara correcciones, se lee el cuerpo entero
     * igualmente y se busca la tabla en él.
     */
    fun pedirTablaDeFuentes(
        c: Configuracion,
        conectar: (Configuracion) -> Socket = { Socket(it.servidor.trim(), it.puerto) },
    ): List<PuntoDeMontaje> = conectar(c).use { socket ->
        // A caster that goes silent mid-table ends the read with a timeout instead of a hang.
        socket.soTimeout = SILENCIO_MAXIMO_MS
        val salida = socket.getOutputStream()
        // An empty mount point makes the request "GET /", which asks for the source table.
        salida.write(peticion(c, puntoDeMontaje = "").toByteArray(Charsets.ISO_8859_1))
        salida.flush()
        val entrada = socket.getInputStream()
        when (val r = leerRespuesta(entrada)) {
            is Respuesta.TablaDeFuentes -> tablaDeFuentes(
                String(if (r.troceado) leerTroceado(entrada) else entrada.readBytes(), Charsets.ISO_8859_1),
            )
            is Respuesta.SinPermiso -> error("El caster pide usuario y contraseña para ver sus puntos de montaje.")
            is Respuesta.Correcciones -> {
                // Un 200 sin marca de tabla: se lee todo el cuerpo y se busca la tabla en él.
                val texto = String(
                    if (r.troceado) leerTroceado(entrada) else entrada.readBytes(), Charsets.ISO_8859_1,
                )
                // A 200 body without any usable STR line is reported as an error instead of an
                // empty list.
                tablaDeFuentes(texto).ifEmpty { error("El caster no devolvió su tabla de fuentes.") }
            }
            is Respuesta.Error, is Respuesta.NoExiste -> error("El caster rechazó la consulta.")
        }
    }

    /**
     * Un cuerpo troceado, ya sin las cabeceras de cada trozo, en un solo array. Se lee de 4096 en
     * 4096 bytes hasta el final.
     */
    private fun leerTroceado(entrada: InputStream): ByteArray {
        val d = LectorTroceado(entrada)
        val salida = ByteArrayOutputStream()
        val b = ByteArray(4096)
        while (true) {
            val n = d.leer(b)
            if (n < 0) break
            salida.write(b, 0, n)
        }
        return salida.toByteArray()
    }

    /**
     * **Cliente de correcciones.** [correr] se conecta, lee las correcciones y se las pasa a [destino],
     * y reconecta con esperas crecientes cuando se corta; [detener] lo para desde otro hilo.
     */
    class Cliente(
        private val configuracion: Configuracion,
        private val destino: (ByteArray, Int) -> Unit,
        private val posicion: () -> String?,
        private val alCambiar: (Estado, String) -> Unit = { _, _ -> },
        private val reloj: () -> Long = { System.currentTimeMillis() },
        private val esperar: (Long) -> Unit = { Thread.sleep(it) },
        private val conectar: (Configuracion) -> Socket = { Socket(it.servidor.trim(), it.puerto) },
    ) {
        private val parar = AtomicBoolean(false)

        @Volatile
        private var socket: Socket? = null

        @Volatile
        var bytesRecibidos: Long = 0
            private set

        @Volatile
        var ultimoDatoMs: Long = 0
            private set

        @Volatile
        var estado: Estado = Estado.DETENIDO
            private set

        // This can be called from another thread. Closing the socket makes a blocked read throw,
        // which ends unaConexion.
        fun detener() {
            parar.set(true)
            // Cerrar el socket desbloquea la lectura en curso.
            runCatching { socket?.close() }
        }

        fun correr() {
            // The wait grows 2, 4, 8, 16, then 30 s. Any received data resets it to 2 s.
            var espera = 2_000L
            while (!parar.get()) {
                // Any exception from a connection, including the one caused by detener closing the
                // socket, counts as no data.
                val recibio = runCatching { unaConexion() }.getOrDefault(false)
                // Once stopped, the loop ends without waiting out a pause.
                if (parar.get()) break
                // Sin permiso o sin punto de montaje se espera un minuto; si no, espera creciente hasta 30 s.
                val pausa = if (estado != Estado.SIN_PERMISO && estado != Estado.NO_EXISTE) {
                    if (recibio) 2_000L else espera
                } else {
                    60_000L
                }
                espera = if (recibio) 2_000L else (espera * 2).coerceAtMost(30_000L)
                // RECIBIENDO at this point means the stream ended after a good start, so the user
                // is told it is reconnecting.
                if (estado == Estado.RECIBIENDO) {
                    cambiar(Estado.CONECTANDO, "Se cortó la conexión con el caster. Reintentando…")
                }
                // A failed or interrupted wait does not end the loop; only parar does.
                runCatching { esperar(pausa) }
            }
            // correr always ends by reporting DETENIDO.
            cambiar(Estado.DETENIDO, "")
        }

        /** Una conexión completa. Devuelve si llegó algún byte de corrección. */
        private fun unaConexion(): Boolean {
            cambiar(Estado.CONECTANDO, "Conectando con el caster…")
            val s = try {
                conectar(configuracion)
            } catch (e: Exception) {
                cambiar(Estado.ERROR, "No se pudo llegar al caster. Comprueba la dirección, el puerto y la señal.")
                return false
            }
            // The socket is stored so detener can close it while this thread is blocked reading.
            socket = s
            // A caster that keeps the connection open but goes silent ends the read with a timeout.
            s.soTimeout = SILENCIO_MAXIMO_MS
            var recibio = false
            s.use { sock ->
                val salida = sock.getOutputStream()
                val entradaCruda = sock.getInputStream()
                salida.write(peticion(configuracion).toByteArray(Charsets.ISO_8859_1))
                salida.flush()
                when (val r = leerRespuesta(entradaCruda)) {
                    is Respuesta.SinPermiso ->
                        cambiar(Estado.SIN_PERMISO, "El caster no acepta ese usuario o contraseña.")
                    is Respuesta.TablaDeFuentes, is Respuesta.NoExiste ->
                        cambiar(Estado.NO_EXISTE, "El caster no tiene ese punto de montaje. Elígelo de la lista.")
                    is Respuesta.Error ->
                        cambiar(Estado.ERROR, "El caster rechazó la conexión.")
                    is Respuesta.Correcciones -> {
                        cambiar(Estado.RECIBIENDO, "Conectado. Esperando correcciones…")
                        val gga = if (configuracion.enviarPosicion) {
                            // The reading thread blocks on the socket, so the position goes out
                            // from its own thread. Being a daemon thread, it does not keep the
                            // process alive.
                            Thread({ mandarPosicion(salida) }, "ntrip-gga").apply {
                                isDaemon = true
                                start()
                            }
                        } else {
                            null
                        }
                        try {
                            val lectorTroceado = if (r.troceado) LectorTroceado(entradaCruda) else null
                            val buffer = ByteArray(4096)
                            var avisado = false
                            while (!parar.get()) {
                                val n = try {
                                    if (lectorTroceado != null) lectorTroceado.leer(buffer) else entradaCruda.read(buffer)
                                } catch (e: SocketTimeoutException) {
                                    cambiar(Estado.ERROR, "El caster dejó de mandar correcciones.")
                                    break
                                }
                                if (n < 0) break
                                if (n != 0) {
                                    recibio = true
                                    // Only the thread running correr writes these fields;
                                    // @Volatile lets other threads read fresh values.
                                    bytesRecibidos += n
                                    ultimoDatoMs = reloj()
                                    destino(buffer, n)
                                    // "Recibiendo correcciones" is reported once per connection,
                                    // on the first data.
                                    if (!avisado) {
                                        avisado = true
                                        cambiar(Estado.RECIBIENDO, "Recibiendo correcciones")
                                    }
                                }
                            }
                        } finally {
                            // Interrupting the thread ends its wait in esperar, which stops the
                            // position loop when the connection ends.
                            gga?.interrupt()
                        }
                    }
                }
            }
            socket = null
            return recibio
        }

        /** Manda la posición al caster mientras dure la conexión; sin posición, vuelve a mirar al segundo. */
        private fun mandarPosicion(salida: OutputStream) {
            try {
                while (!parar.get() && !Thread.currentThread().isInterrupted) {
                    val gga = posicion()
                    if (gga == null) {
                        // esperar is used instead of sleeping directly, so a test clock can drive
                        // this loop too.
                        esperar(1_000L)
                        continue
                    }
                    // Each sentence is written and flushed under the stream's lock, so it leaves
                    // as one piece.
                    synchronized(salida) {
                        // trim drops any line end already present, so every sentence ends in
                        // exactly one "\r\n".
                        salida.write((gga.trim() + "\r\n").toByteArray(Charsets.ISO_8859_1))
                        salida.flush()
                    }
                    esperar(INTERVALO_GGA_MS)
                }
            } catch (e: InterruptedException) {
                // La conexión terminó: el hilo acaba sin más.
            } catch (e: IOException) {
                // El socket se cerró: el hilo acaba sin más.
            }
        }

        private fun cambiar(e: Estado, mensaje: String) {
            // estado is set before the callback, so the callback sees the new value.
            estado = e
            alCambiar(e, mensaje)
        }
    }

    /**
     * **Lo que está haciendo el [Cliente]**, para mostrarlo con su mensaje.
     */
    enum class Estado { DETENIDO, CONECTANDO, RECIBIENDO, SIN_PERMISO, NO_EXISTE, ERROR }

    /**
     * **Lector de un cuerpo con `Transfer-Encoding: chunked`.** Devuelve solo los datos, sin las
     * cabeceras de tamaño de cada trozo, y -1 al final.
     */
    class LectorTroceado(private val entrada: InputStream) {
        /**
         * quedan holds the bytes still unread in the current chunk. Once acabado is set, every
         * later call returns -1.
         */
        private var quedan = 0
        private var acabado = false

        fun leer(buffer: ByteArray): Int {
            if (acabado) return -1
            if (quedan == 0) {
                // End of stream before a size line ends the body.
                val cabecera = leerLinea(entrada) ?: run { acabado = true; return -1 }
                // La línea vacía es el fin de línea que cierra el trozo anterior.
                val linea = if (cabecera.isEmpty()) (leerLinea(entrada) ?: return -1) else cabecera
                // Any chunk extension after ';' is dropped and the size is read as hex, so "1a;x"
                // gives 26 bytes. A size that does not parse ends the body for good.
                val tamano = linea.substringBefore(';').trim().toIntOrNull(16) ?: run { acabado = true; return -1 }
                // A zero-size chunk ends the body; trailer lines after it are not read.
                if (tamano == 0) { acabado = true; return -1 }    // trozo de tamaño cero: fin del cuerpo
                quedan = tamano
            }
            // This never reads past the current chunk, so the closing line end and the next size
            // line stay in the stream for the next call.
            val n = entrada.read(buffer, 0, minOf(buffer.size, quedan))
            if (n < 0) { acabado = true; return -1 }
            quedan -= n
            return n
        }
    }

    /** **Un punto de montaje de la tabla de fuentes** (una línea `STR`). */
    data class PuntoDeMontaje(
        val nombre: String,
        val identificador: String,
        val formato: String,
        val detalles: String,
        val sistemas: String,
        val red: String,
        val pais: String,
        val lat: Double?,
        val lon: Double?,
        val necesitaPosicion: Boolean,
        val autenticacion: String,
        val deCobro: Boolean,
    )
}
