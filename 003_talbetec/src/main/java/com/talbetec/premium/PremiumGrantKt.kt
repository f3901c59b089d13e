/*
 * Checks a compact JWS signed with RS256 against an embedded RSA public key and turns its claims
 * into a PremiumGrant, returning null on any failure. The signature is verified before the payload
 * is read; then typ, iss, aud, exp and sub are checked in that order. correspondeA then matches a
 * grant to a user and device.
 */
@file:JvmName("PremiumGrantKt")

package com.talbetec.premium

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import org.json.JSONObject

private const val CLAVE_PUBLICA_SPKI = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0UAt1mZf/uesBy2Ebygtfjyw7cxJfKwkp40wyMH6Riy6LMvdYI78IQZXcq8YHtcFfJrA949ZtzrjH5HEkHG0NmvyMIn5epmQyHhrxwUYLRljGhd9Iubf3EtO42NVWIYy4KdkD22/u/UtbS0T0fvHR3JmgfPqr6PWD7+d42aEJlswRuJ/+8kk+cKRS8tLMORFylvA80qF6jcK7LLjgCuGhiS0HmrCfN94TtxlmRpS30E6I0f5sZk1IPW/hFzR15cZDowOdgKc4mbXQPcKJP86iYwOqWMi+PlT38IbEHQFnVOP0etP4D7GJ7hDMaQw7vXevkYNCU48gIP1taK0hD6wowIDAQAB"
private const val EMISOR = "belleno-api"
private const val AUDIENCIA = "belleno-entitlement"

/** Verifica firma y claims. Devuelve null si la concesión no es válida. */
fun verificarPremiumGrant(
    jws: String?,
    ahora: Long = System.currentTimeMillis(),
    clavePublicaSpki: String = CLAVE_PUBLICA_SPKI,
): PremiumGrant? {
    if (jws.isNullOrBlank()) return null
    val partes = jws.split(".")
    // Header, payload and signature must be exactly three dot-separated parts.
    if (partes.size != 3) return null
    return try {
        val decoder = Base64.getUrlDecoder()
        val cabecera = JSONObject(String(decoder.decode(partes[0]), Charsets.UTF_8))
        // A missing alg reads as an empty string and is rejected like any non-RS256 value.
        if (cabecera.optString("alg") != "RS256") return null

        // The signature covers the still-encoded header and payload joined by a dot, not their
        // decoded bytes.
        val firmado = "${partes[0]}.${partes[1]}".toByteArray(Charsets.US_ASCII)
        val firma = decoder.decode(partes[2])
        val clave = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(clavePublicaSpki)))
        val verificador = Signature.getInstance("SHA256withRSA").apply {
            initVerify(clave)
            update(firmado)
        }
        if (!verificador.verify(firma)) return null

        // The payload is decoded only after the signature has passed.
        val cuerpo = JSONObject(String(decoder.decode(partes[1]), Charsets.UTF_8))
        if (cuerpo.optString("typ") != "entitlement_grant") return null
        if (cuerpo.optString("iss") != EMISOR) return null
        if (cuerpo.optString("aud") != AUDIENCIA) return null

        // exp is in seconds, so 1700000000 becomes 1700000000000 ms; a missing exp gives 0 and is
        // rejected.
        val expiraEl = cuerpo.optLong("exp", 0) * 1000L
        // At exactly the expiry instant the grant is already invalid.
        if (expiraEl <= 0 || ahora >= expiraEl) return null

        val userId = cuerpo.optString("sub")
        if (userId.isBlank()) return null

        PremiumGrant(
            premium = cuerpo.optBoolean("premium", false),
            userId = userId,
            deviceId = cuerpo.optString("deviceId"),
            expiraEl = expiraEl,
        )
    } catch (e: Throwable) {
        // Any decoding, JSON or crypto exception yields null rather than propagating.
        null
    }
}

/** ¿La concesión aplica a este usuario y dispositivo? (vacío = sin ligadura) */
fun PremiumGrant.correspondeA(userId: String, deviceId: String): Boolean =
    this.userId == userId && (this.deviceId.isBlank() || this.deviceId == deviceId)
