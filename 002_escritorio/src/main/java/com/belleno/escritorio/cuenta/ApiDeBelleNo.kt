package com.belleno.escritorio.cuenta

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * El cliente de las llamadas al servicio. Una sola clase con las que
 * necesita esta aplicacion.
 *
 * Va por HTTPS y lleva el testigo de acceso solo dentro del Authorization de
 * esa llamada.
 *
 * Si la direccion no empieza por https (salvo la propia maquina) se niega a salir.
 */
object ApiDeBelleNo {

    /**
     * Applied to both connect and read, so one call can wait about 30 s in total.
     */
    private const val ESPERA_MS = 15_000

    /** Lo que vuelve el servicio. Cuerpo ya leido y codigo de estado. */
    data class Respuesta(val codigo: Int, val cuerpo: JSONObject?, val texto: String) {
        val bien get() = codigo in 200..299
    }

    /** Error de red o de configuracion, con mensaje legible directo al usuario. */
    class SinServidor(mensaje: String) : Exception(mensaje)

    /** Entrar. En el cuerpo va el correo y la contrasena y nada mas. */
    fun entrar(base: String, correo: String, contrasena: CharArray): Respuesta =
        llamar(
            base, "/v1/auth/login", "POST",
            JSONObject()
                .put("email", correo.trim())
                .put("password", String(contrasena)),
        )

    /** Reenviar el enlace de verificacion. */
    fun reenviarVerificacion(base: String, correo: String): Respuesta =
        llamar(
            base, "/v1/auth/resend-verification", "POST",
            JSONObject()
                .put("email", correo.trim())
                .put("verificationClient", "web"),
        )

    /** Renovar el acceso con el testigo de renovacion. */
    fun renovar(base: String, testigoDeRenovacion: String): Respuesta =
        llamar(
            base, "/v1/auth/refresh", "POST",
            JSONObject().put("token", testigoDeRenovacion),
        )

    /** Cerrar la sesion con el testigo de renovacion. */
    fun salir(base: String, testigoDeRenovacion: String): Respuesta =
        llamar(
            base, "/v1/auth/logout", "POST",
            JSONObject().put("token", testigoDeRenovacion),
        )

    /** Consulta de los derechos. Lleva el identificador del equipo. */
    fun derechos(base: String, acceso: String, organizacion: String, equipo: String): Respuesta {
        /**
         * The device id is URL-encoded so characters like & or spaces cannot alter the query.
         */
        val ruta = "/v1/entitlements?deviceId=" + URLEncoder.encode(equipo, "UTF-8")
        return llamar(base, ruta, "GET", cuerpo = null, acceso = acceso, organizacion = organizacion)
    }

    /** Los archivos de la cuenta, del mas nuevo al mas viejo, hasta [limite]. */
    fun archivos(base: String, acceso: String, organizacion: String, limite: Int): Respuesta =
        llamar(base, "/v1/files?limit=$limite", "GET", cuerpo = null, acceso = acceso, organizacion = organizacion)

    /** Anuncia un archivo que se va a subir; el servidor contesta con el archivo y su enlace de subida. */
    fun intencionDeArchivo(base: String, acceso: String, organizacion: String, archivo: JSONObject): Respuesta =
        llamar(base, "/v1/files/intent", "POST", archivo, acceso, organizacion)

    /** Da por terminada la subida del archivo [id]. */
    fun completarArchivo(base: String, acceso: String, organizacion: String, id: String): Respuesta =
        llamar(base, "/v1/files/" + URLEncoder.encode(id, "UTF-8") + "/complete", "POST", JSONObject(), acceso, organizacion)

    /** Borra el archivo [id] de la cuenta. */
    fun borrarArchivo(base: String, acceso: String, organizacion: String, id: String): Respuesta =
        llamar(base, "/v1/files/" + URLEncoder.encode(id, "UTF-8"), "DELETE", cuerpo = null, acceso = acceso, organizacion = organizacion)

    /** Los respaldos que mando el telefono, con su enlace de bajada, hasta [limite]. */
    fun respaldos(base: String, acceso: String, organizacion: String, limite: Int): Respuesta =
        llamar(base, "/v1/backups?limit=$limite", "GET", cuerpo = null, acceso = acceso, organizacion = organizacion)

    /** El pulso de una instalacion: su identificador, la plataforma y la version. Sin sesion. */
    fun pulso(base: String, instalacion: String, plataforma: String, version: String): Respuesta =
        llamar(
            base, "/v1/pulse", "POST",
            JSONObject()
                .put("installId", instalacion)
                .put("platform", plataforma)
                .put("version", version),
        )

    /** La direccion tiene que ser https, salvo la propia maquina. */
    internal fun direccionValida(base: String): Boolean {
        val limpia = base.trim().lowercase()
        if (limpia.startsWith("https://")) return true
        // Para pruebas contra un servicio en la misma maquina.
        return limpia.startsWith("http://localhost") || limpia.startsWith("http://127.0.0.1")
    }

    private fun llamar(
        base: String,
        ruta: String,
        metodo: String,
        cuerpo: JSONObject?,
        acceso: String? = null,
        organizacion: String? = null,
    ): Respuesta {
        if (base.isBlank()) {
            throw SinServidor("Este paquete no trae configurada la direccion del servidor.")
        }
        if (!direccionValida(base)) {
            throw SinServidor("La direccion del servidor tiene que ser https. No se envia nada en claro.")
        }
        val conexion = (URL(base.trimEnd('/') + ruta).openConnection() as HttpURLConnection)
        return try {
            conexion.requestMethod = metodo
            conexion.connectTimeout = ESPERA_MS
            conexion.readTimeout = ESPERA_MS
            // A 3xx comes back to the caller as a Respuesta, so the request never goes on to an
            // address direccionValida did not check.
            conexion.instanceFollowRedirects = false
            conexion.setRequestProperty("Accept", "application/json")
            conexion.setRequestProperty("User-Agent", "Nortevia-Escritorio")
            // Only derechos passes a token, so auth calls go out without this header.
            if (!acceso.isNullOrBlank()) {
                conexion.setRequestProperty("Authorization", "Bearer $acceso")
            }
            if (!organizacion.isNullOrBlank()) {
                conexion.setRequestProperty("X-Organization-Id", organizacion)
            }
            if (cuerpo != null) {
                conexion.doOutput = true
                conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray defaults to UTF-8, matching the declared charset.
                conexion.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
            }
            val codigo = conexion.responseCode
            // Codes outside 2xx are read from errorStream, which may be null; texto is then empty.
            val flujo = if (codigo in 200..299) conexion.inputStream else conexion.errorStream
            val texto = flujo?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A body that is not a JSON object leaves cuerpo null, while texto keeps the raw text.
            val objeto = runCatching { JSONObject(texto) }.getOrNull()
            Respuesta(codigo, objeto, texto)
        } catch (e: SinServidor) {
            throw e
        } catch (e: Exception) {
            // Sin red, o el servicio no contesta; aqui solo se avisa.
            throw SinServidor("No se pudo hablar con el servidor: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            // Wrapped so a failure while disconnecting cannot replace the result or the original
            // exception.
            runCatching { conexion.disconnect() }
        }
    }
}
