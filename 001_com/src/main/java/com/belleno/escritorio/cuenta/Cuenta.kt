package com.belleno.escritorio.cuenta

import com.belleno.escritorio.Anfitrion
import com.talbetec.premium.PremiumGrant
import com.talbetec.premium.correspondeA
import com.talbetec.premium.verificarPremiumGrant
import java.io.File
import org.json.JSONObject

/**
 * La cuenta del usuario en este equipo.
 *
 * Inicia sesión y dice qué deja usar: la autorización Premium la manda el servidor
 * ya firmada y acá solo se verifica.
 */
object Cuenta {

    /** De dónde viene el visto bueno de esta sesión. */
    enum class Origen {
        /** Sin Premium o todavía sin comprobar. */
        NINGUNO,
        /** No hay nadie dentro de la cuenta. */
        SIN_SESION,
        /** El servidor firmó la autorización y la firma se verificó acá. */
        FIRMADO,
        /** No llegó autorización firmada, así que la dio el servidor en esta sesión.
         *  Dura lo que dure el programa abierto. */
        DE_ESTA_SESION
    }

    /** Carpeta de datos para pruebas; si es null se usa la del anfitrión. */
    private var carpetaPropia: File? = null

    private var servidorPropio: String? = null

    // La sesión en memoria es la que vale. El disco solo la guarda para el próximo
    // arranque.
    @Volatile
    private var sesion: Sesion? = null

    // Para no preguntarle al servidor por el Premium una y otra vez.
    @Volatile
    private var yaSePregunto = false

    /** Lo que se muestra de la cuenta. */
    @Volatile
    var estado: Estado = Estado()
        private set

    /** Quién vigila el estado para mostrarlo. */
    @Volatile private var alCambiar: (() -> Unit)? = null

    /** ¿Hay alguien vigilando el estado? */
    internal fun hayQuienVigile(): Boolean = alCambiar != null

    /** Avisar a quien vigila que el estado cambió. */
    private fun avisarDelCambio() {
        // Any Throwable from the observer is swallowed, so callers of avisarDelCambio() never see
        // it.
        try {
            alCambiar?.invoke()
        } catch (e: Throwable) {
            // Un cartel muerto no puede tumbar la cuenta.
        }
    }

    fun avisarAlCambiar(que: (() -> Unit)?) {
        alCambiar = que
    }

    private val cerrojoDeRenovacion = Any()

    /** Situaciones del plan que cuentan como Premium. */
    private val PREMIUM_VALIDO = setOf("active", "grace", "canceled")

    private fun servidor(): String = servidorPropio ?: Anfitrion.servidor("https://api.servidor.example")

    private fun carpeta(): File = carpetaPropia ?: Anfitrion.carpetaDeDatos

    private fun archivoDeSesion(): File = File(carpeta(), "cuenta.sesion")

    private fun archivoDeAutorizacion(): File = File(carpeta(), "cuenta.autorizacion")

    private data class Sesion(
        val acceso: String,
        val renovacion: String,
        val correo: String,
        val idDeUsuario: String,
        val organizacion: String,
        val nombreDeOrganizacion: String,
        /** Última vez (ms) que el servidor confirmó Premium, o 0 si nunca. */
        val ultimoSiMs: Long = 0L,
    )

    /** La sesión guardada en disco, o null si no hay o no se entiende. */
    private fun leerSesionGuardada(): Sesion? {
        val texto = Bodega.leer(archivoDeSesion()) ?: return null
        return try {
            // Missing keys become "" and a missing ultimo_si becomes 0. Unparsable text returns
            // null, as if nothing were saved.
            val o = JSONObject(texto)
            Sesion(
                acceso = o.optString("acceso"),
                renovacion = o.optString("renovacion"),
                correo = o.optString("correo"),
                idDeUsuario = o.optString("usuario"),
                organizacion = o.optString("organizacion"),
                nombreDeOrganizacion = o.optString("nombre_organizacion"),
                ultimoSiMs = o.optLong("ultimo_si"),
            )
        } catch (e: Throwable) {
            null
        }
    }

    data class Estado(
        val correo: String? = null,
        val organizacion: String? = null,
        val idDeUsuario: String = "",
        val premium: Boolean = false,
        val origen: Origen = Origen.NINGUNO,
        /** Vencimiento de la autorización firmada, si la hay. */
        val venceEl: Long? = null,
        /** Texto de aviso para el panel, si lo hay. */
        val aviso: String = "",
        /** No se pudo hablar con el servidor; lo mostrado sale de la autorización guardada. */
        val noSePudoPreguntar: Boolean = false
        ) {
        /**
         * A blank email counts as having no session.
         */
        val haySesion: Boolean get() = correo != null && correo.isNotBlank()
    }

    /** Resultado de una llamada hecha con la sesión. */
    sealed interface Llamada {
        object SinSesion : Llamada
        data class SinRed(val motivo: String) : Llamada
        data class Contesto(val respuesta: ApiDeBelleNo.Respuesta) : Llamada
    }

    /** Por qué no se abrió la cuenta. Cada uno necesita un remedio distinto. */
    enum class Motivo {
        NINGUNO,
        FALTAN_DATOS,
        CREDENCIALES,
        /** Existe pero no está verificado. Se puede pedir el correo de nuevo. */
        CORREO_SIN_VERIFICAR,
        DEMASIADOS_INTENTOS,
        SIN_RED,
        SIN_ORGANIZACION,
        /** La cuenta no tiene un plan Premium vigente. */
        SIN_PREMIUM,
        SERVIDOR
    }

    data class Resultado(val bien: Boolean, val mensaje: String, val motivo: Motivo = Motivo.NINGUNO)


    /** Para pruebas: deja de usar la carpeta real y el servidor predeterminado. */
    fun usarParaPruebas(carpeta: File?, servidor: String? = null, premium: Boolean = false) {
        carpetaPropia = carpeta
        servidorPropio = servidor
        /**
         * Clears only memory. Files already in the new folder are read on the next cargar().
         */
        sesion = null
        yaSePregunto = premium
        estado = if (premium) Estado(
            correo = "pruebas@prueba.example", organizacion = "Pruebas", idDeUsuario = "pruebas",
            premium = true, origen = Origen.DE_ESTA_SESION, aviso = "Estado de prueba."
        ) else Estado()
    }

    /** La sesión guardada sin tocar el servidor. */
    fun cargar() {
        val s = leerSesionGuardada()
        sesion = s
        if (s == null) {
            estado = Estado()
            return
        }
        // La autorización que ya quedó guardada sirve mientras no se pueda hablar con
        // el servidor.
        val autorizada = autorizacionGuardada(s)
        // Unlike aplicar() and sinRed(), this does not call avisarDelCambio().
        estado = Estado(
            correo = s.correo,
            organizacion = s.nombreDeOrganizacion,
            idDeUsuario = s.idDeUsuario,
            premium = autorizada?.premium ?: false,
            origen = if (autorizada?.premium == true) Origen.FIRMADO else Origen.NINGUNO,
            venceEl = autorizada?.expiraEl,
            aviso = if (autorizada?.premium == true) "" else "Sin comprobar con el servidor todavía.",
            noSePudoPreguntar = false
        )
    }

    /**
     * La autorización Premium guardada, si su firma es válida y corresponde a esta
     * sesión y a este equipo.
     */
    private fun autorizacionGuardada(s: Sesion): PremiumGrant? {
        val jws = Bodega.leer(archivoDeAutorizacion()) ?: return null
        val autorizada = verificarPremiumGrant(jws) ?: return null
        return if (autorizada.correspondeA(s.idDeUsuario, EsteEquipo.id())) autorizada else null
    }

    /** Abre la cuenta. Si sale bien, deja el estado puesto y la sesión guardada. */
    fun entrar(correo: String, contrasena: CharArray): Resultado {
        if (correo.isBlank() || contrasena.isEmpty()) {
            return Resultado(false, "Escribe el correo y la contraseña.", Motivo.FALTAN_DATOS)
        }
        val r = try {
            ApiDeBelleNo.entrar(servidor(), correo, contrasena)
        } catch (e: ApiDeBelleNo.SinServidor) {
            return Resultado(false, e.message.orEmpty(), Motivo.SIN_RED)
        }
        if (!r.bien) return Resultado(false, mensajeDe(r, "No se pudo iniciar sesión."), motivoDe(r.codigo, r.cuerpo))

        val cuerpo = r.cuerpo
            ?: return Resultado(false, "El servidor contesto algo que no se entiende.", Motivo.SERVIDOR)
        // Only the first organization is used. An empty or missing array blocks sign-in.
        val org = cuerpo.optJSONArray("organizations")?.optJSONObject(0)
            ?: return Resultado(false, "Esa cuenta no tiene ninguna organización activa.", Motivo.SIN_ORGANIZACION)
        val usuario = cuerpo.optJSONObject("user")
        val s = Sesion(
            acceso = cuerpo.optString("accessToken"),
            renovacion = cuerpo.optString("refreshToken"),
            correo = usuario?.optString("email").orEmpty().ifBlank { correo.trim() },
            idDeUsuario = usuario?.optString("id").orEmpty(),
            organizacion = org.optString("id"),
            nombreDeOrganizacion = org.optString("name"),
        )
        // A blank refresh token is accepted here. Later, renovar() returns null for it and the
        // session cannot be renewed.
        if (s.acceso.isBlank()) return Resultado(false, "El servidor no devolvió la sesión.", Motivo.SERVIDOR)

        // En memoria primero y al disco recién después.
        sesion = s
        // The stored session has ultimoSiMs = 0 until apuntarElSi() records a confirmation.
        guardarSesion(s)
        // El Premium se decide preguntando al servidor.
        return comprobar()
    }

    /** Cierra la sesión y borra la copia de este equipo. */
    fun salir(): Resultado {
        // Server logout is best effort. Local state is cleared below whether or not it succeeds.
        sesion?.let { s ->
            if (s.renovacion.isNotBlank()) {
                try {
                    ApiDeBelleNo.salir(servidor(), s.renovacion)
                } catch (e: Throwable) {
                    // Si el servidor no oyó, el token vence solo.
                }
            }
        }
        sesion = null
        Bodega.borrar(archivoDeSesion())
        // Both files go, so the next cargar() starts with no session and no grant.
        Bodega.borrar(archivoDeAutorizacion())
        estado = Estado()
        avisarDelCambio()
        return Resultado(true, "Sesión cerrada.")
    }

    /**
     * Pide el estado al servidor y lo aplica. No tapa errores: una sesión vencida o
     * un servidor que no contesta se dicen tal cual.
     */
    fun comprobar(): Resultado {
        val s = sesion ?: run {
            estado = Estado(origen = Origen.SIN_SESION)
            return Resultado(false, "Inicia sesión para usar las funciones Premium.", Motivo.FALTAN_DATOS)
        }
        val primera = try {
            ApiDeBelleNo.derechos(servidor(), s.acceso, s.organizacion, EsteEquipo.id())
        } catch (e: ApiDeBelleNo.SinServidor) {
            return sinRed(s, e.message.orEmpty())
        }
        // A 401 gets one renewal and one retry. A second 401 or a 403 falls through to the
        // sign-out below.
        val r = if (primera.codigo == 401) {
            val renovada = renovar(s)
                ?: return Resultado(false, "La sesión caduco. Vuelve a entrar.", Motivo.CREDENCIALES)
            try {
                ApiDeBelleNo.derechos(servidor(), renovada.acceso, renovada.organizacion, EsteEquipo.id())
            } catch (e: ApiDeBelleNo.SinServidor) {
                return sinRed(renovada, e.message.orEmpty())
            }
        } else primera

        // This happens after the one retry, so the server has rejected the renewed tokens too.
        // salir() clears memory and both files.
        if (r.codigo == 401 || r.codigo == 403) {
            salir()
            return Resultado(false, "El servidor no reconoce esta sesión. Vuelve a entrar.", Motivo.CREDENCIALES)
        }
        // A successful renewal replaces sesion, so the fresh tokens are applied. If sesion is null
        // here, the original s is used.
        if (!r.bien) return sinRed(sesion ?: s, mensajeDe(r, "El servidor no contesto."))
        val cuerpo = r.cuerpo ?: return sinRed(sesion ?: s, "El servidor contesto algo que no se entiende.")
        return aplicar(sesion ?: s, cuerpo)
    }
    /** Pide el estado una sola vez, si hay sesión y todavía no hay Premium. */
    fun comprobarUnaVez() {
        if (yaSePregunto || estado.premium || sesion == null) return
        // Set before the call, so an exception or a failed answer is not retried by later calls.
        // usarParaPruebas(premium = true) sets this to skip the server entirely.
        yaSePregunto = true
        try {
            comprobar()
        } catch (e: Throwable) {
            // Si no contesta, no se rompe la pantalla por eso.
        }
    }

    /** Aplica la respuesta de derechos del servidor. */
    private fun aplicar(s: Sesion, cuerpo: JSONObject): Resultado {
        val plan = cuerpo.optString("plan")
        val situacion = cuerpo.optString("status")
        // "canceled" still counts. For example, plan "premium" with status "canceled" gives true,
        // but with status "expired" it gives false.
        val premiumSegunElServidor = plan == "premium" && situacion in PREMIUM_VALIDO
        // La autorización firmada, si vino, manda y se verifica.
        val sello = cuerpo.optString("grant").takeIf { it.isNotBlank() }
        // A grant whose signature fails, or that belongs to another user or device, is dropped.
        // The reply is then treated as unsigned.
        val autorizada = sello?.let { verificarPremiumGrant(it) }
            ?.takeIf { it.correspondeA(s.idDeUsuario, EsteEquipo.id()) }

        // Solo se guarda en disco lo que viene firmado.
        if (autorizada != null) {
            // sello cannot be null here, because autorizada is only non-null when sello was
            // present.
            Bodega.guardar(archivoDeAutorizacion(), sello!!)
            if (autorizada.premium) apuntarElSi(s)
            estado = Estado(
                correo = s.correo,
                organizacion = s.nombreDeOrganizacion,
                idDeUsuario = s.idDeUsuario,
                premium = autorizada.premium,
                origen = if (autorizada.premium) Origen.FIRMADO else Origen.NINGUNO,
                venceEl = autorizada.expiraEl,
                aviso = if (autorizada.premium) "" else "Esta cuenta no tiene Premium.",
                noSePudoPreguntar = false
            )
            avisarDelCambio()
            return Resultado(
                bien = autorizada.premium,
                mensaje = if (autorizada.premium) "Premium activo." else "Esta cuenta no tiene Premium.",
                motivo = if (autorizada.premium) Motivo.NINGUNO else Motivo.SIN_PREMIUM
            )
        }

        // With no valid grant, any stored one is deleted. sinRed() and cargar() then cannot fall
        // back to an older grant that the server no longer backs.
        Bodega.borrar(archivoDeAutorizacion())
        // Sin firma vale lo que diga el servidor, solo para esta sesión.
        if (premiumSegunElServidor) apuntarElSi(s)
        estado = Estado(
            correo = s.correo,
            organizacion = s.nombreDeOrganizacion,
            idDeUsuario = s.idDeUsuario,
            premium = premiumSegunElServidor,
            origen = if (premiumSegunElServidor) Origen.DE_ESTA_SESION else Origen.NINGUNO,
            aviso = if (premiumSegunElServidor)
                "El servidor no firma todavía la autorización, así que este acceso dura lo que dure el programa abierto."
            else "Esta cuenta no tiene Premium.",
            noSePudoPreguntar = false
        )
        avisarDelCambio()
        return Resultado(
            bien = premiumSegunElServidor,
            mensaje = if (premiumSegunElServidor) "Premium activo." else "Esta cuenta no tiene Premium.",
            motivo = if (premiumSegunElServidor) Motivo.NINGUNO else Motivo.SIN_PREMIUM
        )
    }

    /** Sin servidor: se sigue con la última autorización guardada. */
    private fun sinRed(s: Sesion, porque: String): Resultado {
        val autorizada = autorizacionGuardada(s)
        estado = Estado(
            correo = s.correo,
            organizacion = s.nombreDeOrganizacion,
            idDeUsuario = s.idDeUsuario,
            premium = autorizada?.premium ?: false,
            origen = if (autorizada?.premium == true) Origen.FIRMADO else Origen.NINGUNO,
            venceEl = autorizada?.expiraEl,
            aviso = porque,
            noSePudoPreguntar = true
        )
        avisarDelCambio()
        return Resultado(false, porque, Motivo.SIN_RED)
    }

    /**
     * Hace una llamada con la sesión. Si da 401, renueva la sesión y reintenta una vez.
     */
    internal fun llamarConSesion(llamada: (servidor: String, acceso: String, organizacion: String) -> ApiDeBelleNo.Respuesta): Llamada {
        val s = sesion ?: return Llamada.SinSesion
        val r1 = try {
            llamada(servidor(), s.acceso, s.organizacion)
        } catch (e: Throwable) {
            // Any Throwable, not just SinServidor, is reported as SinRed with its message or class
            // name.
            return Llamada.SinRed(e.message ?: e.javaClass.simpleName)
        }
        if (r1.codigo != 401) return Llamada.Contesto(r1)
        // If renewal fails, the caller gets the original 401 response rather than SinSesion.
        val renovada = renovar(s) ?: return Llamada.Contesto(r1)
        return try {
            Llamada.Contesto(llamada(servidor(), renovada.acceso, renovada.organizacion))
        } catch (e: Throwable) {
            Llamada.SinRed(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Como [llamarConSesion], pero devuelve null si no hay sesión o falla la primera
     * llamada; si falla el reintento, devuelve la primera respuesta.
     */
    internal fun conSesion(
        llamada: (servidor: String, acceso: String, organizacion: String) -> ApiDeBelleNo.Respuesta
    ): ApiDeBelleNo.Respuesta? {
        val s0 = sesion ?: return null
        val primera = try {
            llamada(servidor(), s0.acceso, s0.organizacion)
        } catch (e: Throwable) {
            // Unlike llamarConSesion, a failed first call is indistinguishable from having no
            // session: both return null.
            return null
        }
        if (primera.codigo != 401) return primera
        val renovada = renovar(s0) ?: return primera
        return try {
            llamada(servidor(), renovada.acceso, renovada.organizacion)
        } catch (e: Throwable) {
            primera
        }
    }

    /** Apunta la hora del último sí del servidor, si el reloj no va atrasado. */
    private fun apuntarElSi(s: Sesion) {
        // When Reloj.vaAtrasado() is true, the previous ultimoSiMs is kept, in memory and on disk.
        if (Reloj.vaAtrasado()) return
        val marcada = s.copy(ultimoSiMs = System.currentTimeMillis())
        sesion = marcada
        guardarSesion(marcada)
    }

    /** Última vez (ms) que el servidor confirmó Premium, o 0. */
    internal fun ultimoSiDelServidor(): Long = sesion?.ultimoSiMs ?: 0L

    internal fun ponerEstadoParaPruebas(nuevo: Estado) {
        estado = nuevo
    }

    internal fun marcarUltimoSiParaPruebas(ms: Long) {
        // A placeholder with empty tokens. Any real call made with it will be rejected by the
        // server.
        val base = sesion ?: Sesion("", "", "pruebas@prueba.example", "pruebas", "org", "Pruebas")
        sesion = base.copy(ultimoSiMs = ms)
    }

    /** Renueva el token de acceso. Si el servidor rechaza la renovación, se sale. */
    private fun renovar(s: Sesion): Sesion? = synchronized(cerrojoDeRenovacion) {
        // Si otra copia del programa ya renovó, adoptar la sesión del disco.
        val delDisco = leerSesionGuardada()
        // Runs under cerrojoDeRenovacion, so renewals in this process happen one at a time. The
        // disk copy is read first because another running copy may have rotated the refresh token.
        if (delDisco != null && CarreraDelTestigo.otroLoRoto(s.renovacion, delDisco.renovacion)) {
            sesion = delDisco
            return delDisco
        }
        // The disk copy wins over the one in memory when both exist. Its refresh token is the one
        // most likely to still be valid.
        val vigente = delDisco ?: s
        if (vigente.renovacion.isBlank()) return null
        val r = try {
            ApiDeBelleNo.renovar(servidor(), vigente.renovacion)
        } catch (e: Throwable) {
            // A network failure only returns null. Unlike a 401 or 403, it never signs out, so the
            // session survives being offline.
            return null
        }
        if (!r.bien) {
            if (r.codigo == 401 || r.codigo == 403) {
                // Puede que otra copia haya renovado mientras tanto: se adopta la suya.
                val delDiscoAhora = leerSesionGuardada()
                // Checked again after the rejection, because the disk may have changed while this
                // request was in flight.
                if (delDiscoAhora != null && CarreraDelTestigo.otroLoRoto(vigente.renovacion, delDiscoAhora.renovacion)) {
                    sesion = delDiscoAhora
                    return delDiscoAhora
                }
                // La sesión ya no es válida en el servidor.
                salir()
            }
            return null
        }
        val c = r.cuerpo ?: return null
        val renovada = vigente.copy(
            acceso = c.optString("accessToken").ifBlank { vigente.acceso },
            renovacion = c.optString("refreshToken").ifBlank { vigente.renovacion },
        )
        sesion = renovada
        guardarSesion(renovada)
        renovada
    }

    private fun guardarSesion(s: Sesion) {
        val texto = JSONObject()
            .put("acceso", s.acceso)
            .put("renovacion", s.renovacion)
            .put("correo", s.correo)
            .put("usuario", s.idDeUsuario)
            .put("organizacion", s.organizacion)
            .put("nombre_organizacion", s.nombreDeOrganizacion)
            .put("ultimo_si", s.ultimoSiMs)
            .toString()
        Bodega.guardar(archivoDeSesion(), texto)
    }

    /** Código del sobre {"error":{"code":...}}. */
    internal fun codigoDelCuerpo(cuerpo: JSONObject?): String =
        cuerpo?.optJSONObject("error")?.optString("code").orEmpty()

    /** Con qué motivo decirle al usuario que no entró. */
    internal fun motivoDe(codigo: Int, cuerpo: JSONObject? = null): Motivo =
        when {
            // The body code is checked before the HTTP status. An unverified email therefore maps
            // to CORREO_SIN_VERIFICAR even when it comes with 401 or 403.
            codigoDelCuerpo(cuerpo) == "EMAIL_NOT_VERIFIED" -> Motivo.CORREO_SIN_VERIFICAR
            codigo == 401 || codigo == 403 -> Motivo.CREDENCIALES
            codigo == 429 -> Motivo.DEMASIADOS_INTENTOS
            else -> Motivo.SERVIDOR
        }

    private fun mensajeDe(r: ApiDeBelleNo.Respuesta, porDefecto: String): String {
        val cuerpo = r.cuerpo
        // The nested error.message is preferred over a top-level message. Blank strings count as
        // absent.
        val delServidor = cuerpo?.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
            ?: cuerpo?.optString("message")?.takeIf { it.isNotBlank() }
        return when {
            // A 401 or 429 always shows this fixed text, ignoring the server's message. Otherwise,
            // a 500 with no message gives "No se pudo iniciar sesión. (código 500)".
            r.codigo == 401 -> "Correo o contraseña incorrectos."
            r.codigo == 429 -> "Demasiados intentos. Espera un momento."
            delServidor != null -> delServidor
            else -> "$porDefecto (código ${r.codigo})"
        }
    }

    /** Pide que se mande otra vez el correo de verificación, sin iniciar sesión. */
    fun reenviarVerificacion(correo: String): Resultado {
        if (correo.isBlank()) {
            return Resultado(false, "Escribe el correo.", Motivo.FALTAN_DATOS)
        }
        val r = try {
            ApiDeBelleNo.reenviarVerificacion(servidor(), correo)
        } catch (e: ApiDeBelleNo.SinServidor) {
            return Resultado(false, e.message.orEmpty(), Motivo.SIN_RED)
        }
        if (!r.bien) {
            return Resultado(false, mensajeDe(r, "No se pudo reenviar el correo."), motivoDe(r.codigo, r.cuerpo))
        }
        return Resultado(true, "Correo de verificación enviado.")
    }
}
