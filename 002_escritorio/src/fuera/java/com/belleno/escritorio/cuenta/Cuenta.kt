package com.belleno.escritorio.cuenta

import com.belleno.escritorio.Anfitrion
import com.talbetec.premium.PremiumGrant
import com.talbetec.premium.correspondeA
import com.talbetec.premium.verificarPremiumGrant
import java.io.File
import org.json.JSONObject

/**
 * La cuenta del usuario en el servidor y su Premium.
 *
 * La sesion y la autorizacion firmada por el servidor se guardan en la carpeta de datos.
 * Mientras la autorizacion firmada siga valiendo para este usuario y este equipo, el
 * Premium se conserva aunque no haya red. Si el servidor dice Premium pero no manda
 * autorizacion firmada, el acceso solo dura mientras el programa siga abierto, y se avisa.
 */
object Cuenta {

    /** Lo que hay que pintar en la ventana, ya resuelto y listo para mostrar. */
    data class Estado(
        val correo: String? = null,
        val organizacion: String? = null,
        val idDeUsuario: String = "",
        val premium: Boolean = false,
        /** De donde sale el Premium: de la autorizacion firmada, de esta sesion, o de nada. */
        val origen: Origen = Origen.NINGUNO,
        /** Cuando caduca la autorizacion firmada; null si no la hay. */
        val venceEl: Long? = null,
        /** Por que no hay Premium, o por que esta cifra puede estar vieja. */
        val aviso: String = "",
    ) {
        /**
         * Whether there is a session depends only on the email, not on Premium or the
         * organization.
         */
        val haySesion: Boolean get() = !correo.isNullOrBlank()
    }

    enum class Origen {
        NINGUNO,
        /** No entre; no hay nada que pintar todavia. */
        SIN_SESION,
        /** La autorizacion firmada por el servidor. */
        FIRMADO,
        /** El servidor dice Premium sin autorizacion firmada: vale solo mientras el programa siga abierto. */
        DE_ESTA_SESION,
    }

    /** Para que la ventana pueda reaccionar segun por que fallo, sin parsear texto. */
    enum class Motivo {
        NINGUNO,
        FALTAN_DATOS,
        /** Credenciales rechazadas o sesion caducada. */
        CREDENCIALES,
        /** El correo existe pero todavia no esta verificado. Es otro problema. */
        CORREO_SIN_VERIFICAR,
        DEMASIADOS_INTENTOS,
        /** No se pudo hablar con el servidor; la sesion se conserva. */
        SIN_RED,
        /** Hay cuenta pero ninguna organizacion activa. */
        SIN_ORGANIZACION,
        /** Entre, hay organizacion, y el servidor dice que no tiene Premium. */
        SIN_PREMIUM,
        SERVIDOR,
    }

    data class Resultado(val bien: Boolean, val mensaje: String, val motivo: Motivo = Motivo.NINGUNO)

    private data class Sesion(
        val acceso: String,
        val renovacion: String,
        val correo: String,
        val idDeUsuario: String,
        val organizacion: String,
        val nombreDeOrganizacion: String,
    )

    @Volatile var estado: Estado = Estado()
        private set

    // Quien quiere enterarse cuando cambia el estado.
    @Volatile private var alCambiar: (() -> Unit)? = null

    fun avisarAlCambiar(que: (() -> Unit)?) { alCambiar = que }

    /** Dice si alguien se ha apuntado a los cambios del estado. */
    internal fun hayQuienVigile(): Boolean = alCambiar != null

    /**
     * An exception from the listener is swallowed so that a failing listener does not abort the
     * state change that called it.
     */
    private fun avisarDelCambio() { runCatching { alCambiar?.invoke() } }

    // Para que comprobarUnaVez solo pregunte al servidor una vez.
    @Volatile private var yaSePregunto = false

    /** Los estados del plan que, firmado o sin firmar, dejan trabajar. */
    private val PREMIUM_VALIDO = setOf("active", "grace", "canceled")

    @Volatile private var sesion: Sesion? = null

    // Para las pruebas: si se apunta a un servidor hace falta tambien a donde se guarda la sesion.
    private var carpetaPropia: File? = null
    private var servidorPropio: String? = null

    private val servidor: String get() = servidorPropio ?: "https://api.servidor.example"
    private val carpeta: File get() = carpetaPropia ?: Anfitrion.carpetaDeDatos
    private val archivoDeSesion get() = File(carpeta, "cuenta.sesion")
    private val archivoDeAutorizacion get() = File(carpeta, "cuenta.autorizacion")

    /**
     * Para las pruebas: las comprobaciones de aqui leen archivos y hablan con el servidor,
     * y no quiero que cada test toque los archivos de verdad del desarrollador ni que se
     * espere por la red. Con null se vuelve al funcionamiento de siempre.
     */
    fun usarParaPruebas(carpeta: File?, servidor: String? = null, premium: Boolean = false) {
        carpetaPropia = carpeta
        servidorPropio = servidor
        sesion = null
        // With premium true the flag is already set, so comprobarUnaVez never contacts the server
        // during tests.
        yaSePregunto = premium
        estado = if (premium) Estado(
            correo = "pruebas@prueba.example", organizacion = "Pruebas", idDeUsuario = "pruebas",
            premium = true, origen = Origen.DE_ESTA_SESION, aviso = "Estado de prueba.",
        ) else Estado()
    }

    /** Levanta la sesion guardada, si la hay, y el Premium firmado que tenga. */
    fun cargar() {
        // A missing file or unparseable JSON leaves no session. Keys missing from the JSON become
        // empty strings.
        sesion = Bodega.leer(archivoDeSesion)?.let { texto ->
            runCatching {
                JSONObject(texto).run {
                    Sesion(
                        acceso = optString("acceso"),
                        renovacion = optString("renovacion"),
                        correo = optString("correo"),
                        idDeUsuario = optString("usuario"),
                        organizacion = optString("organizacion"),
                        nombreDeOrganizacion = optString("nombre_organizacion"),
                    )
                }
            }.getOrNull()
        }
        val vieja = sesion
        if (vieja == null) {
            estado = Estado()
            return
        }
        // Only the stored grant is consulted here, with no network. Listeners are not notified by
        // cargar.
        val grant = autorizacionGuardada(vieja)
        estado = Estado(
            correo = vieja.correo,
            organizacion = vieja.nombreDeOrganizacion,
            idDeUsuario = vieja.idDeUsuario,
            premium = grant?.premium ?: false,
            origen = if (grant?.premium == true) Origen.FIRMADO else Origen.NINGUNO,
            venceEl = grant?.expiraEl,
            aviso = if (grant?.premium == true) "" else "Sin comprobar con el servidor todavia.",
        )
    }

    private fun autorizacionGuardada(s: Sesion): PremiumGrant? {
        val texto = Bodega.leer(archivoDeAutorizacion) ?: return null
        val grant = verificarPremiumGrant(texto) ?: return null
        // Un papel de otra cuenta o de otro equipo no vale aqui, aunque este bien firmado.
        if (!correspondeA(grant, s.idDeUsuario, EsteEquipo.id())) return null
        return grant
    }

    /** Entrar de verdad: usuario, y sobre la marcha la organizacion y su Premium. */
    fun entrar(correo: String, contrasena: CharArray): Resultado {
        if (correo.isBlank() || contrasena.isEmpty())
            return Resultado(false, "Escribe el correo y la contrasena.", Motivo.FALTAN_DATOS)

        val entrada = try {
            ApiDeBelleNo.entrar(servidor, correo, contrasena)
        } catch (e: ApiDeBelleNo.SinServidor) {
            return Resultado(false, e.message ?: "", Motivo.SIN_RED)
        }
        if (!entrada.bien) return Resultado(false, mensajeDe(entrada, "No se pudo iniciar sesion."), motivoDe(entrada.codigo, entrada.cuerpo))
        val cuerpo = entrada.cuerpo ?: return Resultado(false, "El servidor contesto algo que no se entiende.", Motivo.SERVIDOR)

        // Se usa la primera organizacion de la cuenta.
        val organizacion = cuerpo.optJSONArray("organizations")?.optJSONObject(0)
            ?: return Resultado(false, "Esa cuenta no tiene ninguna organizacion activa.", Motivo.SIN_ORGANIZACION)

        val nueva = Sesion(
            acceso = cuerpo.optString("accessToken"),
            renovacion = cuerpo.optString("refreshToken"),
            correo = cuerpo.optJSONObject("user")?.optString("email").orEmpty().ifBlank { correo.trim() },
            idDeUsuario = cuerpo.optJSONObject("user")?.optString("id").orEmpty(),
            organizacion = organizacion.optString("id"),
            nombreDeOrganizacion = organizacion.optString("name"),
        )
        // With no access token nothing is stored and the previous session stays in memory.
        if (nueva.acceso.isBlank()) return Resultado(false, "El servidor no devolvio la sesion.", Motivo.SERVIDOR)
        sesion = nueva
        guardarSesion(nueva)

        // Tras entrar, se consulta el Premium enseguida.
        return comprobar()
    }

    /**
     * Telling the server is best effort and its failure is ignored. Local session, authorization
     * and estado are always cleared and the result is always a success.
     */
    fun salir(): Resultado {
        val actual = sesion
        if (actual != null && actual.renovacion.isNotBlank())
            runCatching { ApiDeBelleNo.salir(servidor, actual.renovacion) }
        sesion = null
        Bodega.borrar(archivoDeSesion)
        Bodega.borrar(archivoDeAutorizacion)
        estado = Estado()
        avisarDelCambio()
        return Resultado(true, "Sesion cerrada.")
    }

    /**
     * Pregunta al servidor quien soy y que tengo, y guarda el grant que me mande.
     */
    fun comprobar(): Resultado {
        // Without a session estado is set to SIN_SESION, but listeners are not notified.
        val sesionInicial = sesion ?: run {
            estado = Estado(origen = Origen.SIN_SESION)
            return Resultado(false, "Inicia sesion para usar las funciones Premium.", Motivo.FALTAN_DATOS)
        }

        val intento = try {
            ApiDeBelleNo.derechos(servidor, sesionInicial.acceso, sesionInicial.organizacion, EsteEquipo.id())
        } catch (e: ApiDeBelleNo.SinServidor) {
            return sinRed(sesionInicial, e.message ?: "")
        }

        var r = intento
        var sesionAhora = sesionInicial
        // Only one renewal is attempted. A second 401 falls through to the when below.
        if (r.codigo == 401) {
            // Acceso caducado: se renueva y se vuelve a preguntar.
            val renovada = renovar(sesionInicial) ?: return Resultado(false, "La sesion caduco. Vuelve a entrar.", Motivo.CREDENCIALES)
            sesionAhora = renovada
            r = try {
                ApiDeBelleNo.derechos(servidor, sesionAhora.acceso, sesionAhora.organizacion, EsteEquipo.id())
            } catch (e: ApiDeBelleNo.SinServidor) {
                return sinRed(sesionAhora, e.message ?: "")
            }
        }

        when {
            // A 401 here is the second one, after a successful renewal. A 403 arrives straight
            // from the first request. Either way salir() deletes both stored files and resets
            // estado before the result is returned.
            r.codigo == 401 || r.codigo == 403 -> {
                // El servidor no reconoce la sesion: se cierra.
                salir()
                return Resultado(false, "El servidor no reconoce esta sesion. Vuelve a entrar.", Motivo.CREDENCIALES)
            }
            // The field is read again instead of sesionInicial because a renewal replaces it. If
            // it was cleared in the meantime, the session the check started with is used.
            !r.bien -> return sinRed(sesion ?: sesionInicial, mensajeDe(r, "El servidor no contesto."))
        }
        val cuerpo = r.cuerpo ?: return sinRed(sesion ?: sesionInicial, "El servidor contesto algo que no se entiende.")

        return aplicar(sesion ?: sesionInicial, cuerpo)
    }

    /**
     * Como [comprobar], pero solo una vez, y solo si hay sesion y todavia no hay Premium.
     */
    fun comprobarUnaVez() {
        // The flag is set before the call, so a failed or offline check is never retried.
        // runCatching keeps any exception from reaching the caller.
        if (yaSePregunto || estado.premium || sesion == null) return
        yaSePregunto = true
        runCatching { comprobar() }
    }

    /** Lee lo que contesto el servidor y decide que se me enciende y que me queda guardado. */
    private fun aplicar(s: Sesion, cuerpo: JSONObject): Resultado {
        val plan = cuerpo.optString("plan")
        val status = cuerpo.optString("status")
        // Both fields must agree. For example, plan "premium" with status "grace" gives Premium,
        // while any status outside PREMIUM_VALIDO, or any other plan, does not.
        val premiumSegunElServidor = plan == "premium" && status in PREMIUM_VALIDO

        // optString gives "" for a missing key, so a missing or blank grant becomes null.
        val jws = cuerpo.optString("grant").takeIf { it.isNotBlank() }
        // A grant counts only if its signature verifies and it matches this user and this device.
        // Otherwise it is treated as absent and the stored one is deleted below.
        val grant = jws?.let { verificarPremiumGrant(it) }?.takeIf { correspondeA(it, s.idDeUsuario, EsteEquipo.id()) }

        // jws is never null when grant is not, but the check lets both be used without null
        // handling.
        if (grant != null && jws != null) {
            // El servidor firma: se guarda la autorizacion, que tambien sirve cuando no hay red.
            Bodega.guardar(archivoDeAutorizacion, jws)
            estado = Estado(
                correo = s.correo, organizacion = s.nombreDeOrganizacion, idDeUsuario = s.idDeUsuario,
                premium = grant.premium,
                origen = if (grant.premium) Origen.FIRMADO else Origen.NINGUNO,
                venceEl = grant.expiraEl,
                aviso = if (grant.premium) "" else "Esta cuenta no tiene Premium.",
            )
            avisarDelCambio()
            // bien mirrors grant.premium, so a signed grant without Premium yields a failure with
            // SIN_PREMIUM.
            return Resultado(grant.premium, if (grant.premium) "Premium activo." else "Esta cuenta no tiene Premium.",
                if (grant.premium) Motivo.NINGUNO else Motivo.SIN_PREMIUM)
        }

        // Sin autorizacion firmada: se borra la guardada y vale lo que dice el servidor, solo mientras el programa siga abierto.
        Bodega.borrar(archivoDeAutorizacion)
        estado = Estado(
            correo = s.correo, organizacion = s.nombreDeOrganizacion, idDeUsuario = s.idDeUsuario,
            premium = premiumSegunElServidor,
            origen = if (premiumSegunElServidor) Origen.DE_ESTA_SESION else Origen.NINGUNO,
            venceEl = null,
            aviso = when {
                premiumSegunElServidor -> "El servidor no firma todavia la autorizacion, asi que este acceso dura lo que dure el programa abierto."
                else -> "Esta cuenta no tiene Premium."
            },
        )
        avisarDelCambio()
        return Resultado(premiumSegunElServidor, if (premiumSegunElServidor) "Premium activo." else "Esta cuenta no tiene Premium.",
            if (premiumSegunElServidor) Motivo.NINGUNO else Motivo.SIN_PREMIUM)
    }

    /** Sin red NO se pierde nada: se conserva lo ya firmado y vigente. */
    private fun sinRed(s: Sesion, porque: String): Resultado {
        // The result is always a failure with SIN_RED, even when a valid stored grant keeps
        // premium true.
        val grant = autorizacionGuardada(s)
        estado = Estado(
            correo = s.correo, organizacion = s.nombreDeOrganizacion, idDeUsuario = s.idDeUsuario,
            premium = grant?.premium ?: false,
            origen = if (grant?.premium == true) Origen.FIRMADO else Origen.NINGUNO,
            venceEl = grant?.expiraEl,
            aviso = porque,
        )
        avisarDelCambio()
        return Resultado(false, porque, Motivo.SIN_RED)
    }

    private fun renovar(s: Sesion): Sesion? {
        if (s.renovacion.isBlank()) return null
        // runCatching also swallows SinServidor, so a network failure during renewal returns null.
        // The caller then reports an expired session rather than SIN_RED.
        val r = runCatching { ApiDeBelleNo.renovar(servidor, s.renovacion) }.getOrNull() ?: return null
        if (!r.bien) {
            // Renovacion rechazada: la sesion ya no vale y se cierra.
            if (r.codigo == 401 || r.codigo == 403) salir()
            return null
        }
        val cuerpo = r.cuerpo ?: return null
        // Blank fields in the reply keep the previous token. The result is stored both in memory
        // and on disk.
        val renovada = s.copy(
            acceso = cuerpo.optString("accessToken").ifBlank { s.acceso },
            // Si el servidor manda un refreshToken nuevo, se usa ese.
            renovacion = cuerpo.optString("refreshToken").ifBlank { s.renovacion },
        )
        sesion = renovada
        guardarSesion(renovada)
        return renovada
    }

    private fun guardarSesion(s: Sesion) {
        Bodega.guardar(archivoDeSesion, JSONObject()
            .put("acceso", s.acceso)
            .put("renovacion", s.renovacion)
            .put("correo", s.correo)
            .put("usuario", s.idDeUsuario)
            .put("organizacion", s.organizacion)
            .put("nombre_organizacion", s.nombreDeOrganizacion)
            .toString())
    }

    /** El codigo de error que manda el servidor, o vacio si no hay. */
    internal fun codigoDelCuerpo(cuerpo: JSONObject?): String =
        cuerpo?.optJSONObject("error")?.optString("code").orEmpty()

    /**
     * The body code is checked first, so EMAIL_NOT_VERIFIED wins even when it comes with a 401 or
     * 403.
     */
    internal fun motivoDe(codigo: Int, cuerpo: JSONObject? = null): Motivo = when {
        codigoDelCuerpo(cuerpo) == "EMAIL_NOT_VERIFIED" -> Motivo.CORREO_SIN_VERIFICAR
        codigo == 401 || codigo == 403 -> Motivo.CREDENCIALES
        codigo == 429 -> Motivo.DEMASIADOS_INTENTOS
        else -> Motivo.SERVIDOR
    }

    private fun mensajeDe(r: ApiDeBelleNo.Respuesta, porDefecto: String): String {
        val delServidor = r.cuerpo?.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
            ?: r.cuerpo?.optString("message")?.takeIf { it.isNotBlank() }
        // 401 and 429 always use fixed text and ignore the server's message. For any other code a
        // 500 with no message gives "No se pudo iniciar sesion. (codigo 500)".
        return when (r.codigo) {
            401 -> "Correo o contrasena incorrectos."
            429 -> "Demasiados intentos. Espera un momento."
            else -> delServidor ?: "$porDefecto (codigo ${r.codigo})"
        }
    }

    /** Pide al servidor que vuelva a mandar el correo de verificacion. */
    fun reenviarVerificacion(correo: String): Resultado {
        if (correo.isBlank()) return Resultado(false, "Escribe el correo.", Motivo.FALTAN_DATOS)
        val r = try {
            ApiDeBelleNo.reenviarVerificacion(servidor, correo)
        } catch (e: ApiDeBelleNo.SinServidor) {
            return Resultado(false, e.message ?: "", Motivo.SIN_RED)
        }
        if (!r.bien) return Resultado(false, mensajeDe(r, "No se pudo reenviar el correo."), motivoDe(r.codigo, r.cuerpo))
        return Resultado(true, "Correo de verificacion enviado.")
    }
}
