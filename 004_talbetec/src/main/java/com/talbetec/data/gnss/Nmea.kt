/*
 * Decodes NMEA 0183 text lines into typed records of a sealed hierarchy, and turns signed degrees
 * back into NMEA coordinate text. A line first passes through cuerpo, which drops the leading '$'
 * or '!' and checks the XOR checksum, or checks for printable ASCII when there is no checksum.
 * leer then splits the body on commas. It sends addresses that start with 'P' to propietaria and
 * picks standard types by the last three letters of a five-character address. Fields are read
 * through campo and numero, which turn absent, blank or non-finite values into empty text or null.
 * Decoding runs inside runCatching, so an exception yields null, and the object keeps no state
 * between calls.
 */
package com.talbetec.data.gnss

import java.util.Locale

/**
 * Decodificador de frases NMEA 0183, sin dependencias de Android.
 *
 *  - GGA / RMC / GLL / GNS / GSA / GSV / GST / VTG / GBS (estándar; el
 *    talker indica la constelación: GP, GL, GA, GB, GN…)
 *  - PGRME: Garmin, error estimado horizontal/vertical en metros.
 *  - PTNL,GGK: Trimble, posición con altura ELIPSOIDAL (EHT) y DOP.
 *  - El resto de propietarias se devuelven como [Propietaria].
 *
 * Una frase malformada, con suma de control incorrecta (cuando la trae) o
 * que lance cualquier excepción al decodificarse, se descarta devolviendo
 * null.
 */
object Nmea {

    /** Una frase decodificada. */
    sealed class Frase {
        /**
         * For standard sentences this is the first two characters of the address. The proprietary
         * records default it to an empty string.
         */
        abstract val talker: String
    }

    /**
     * calidad falls back to 0 when field 6 is missing or not an integer. separacionGeoideM and
     * edadCorreccionS come from fields 11 and 13, which skips the unit fields 10 and 12.
     */
    data class Gga(
        override val talker: String,
        val hora: String,
        val lat: Double?,
        val lon: Double?,
        val calidad: Int,
        val satelites: Int?,
        val hdop: Double?,
        val altitudM: Double?,
        val separacionGeoideM: Double?,
        val edadCorreccionS: Double?,
        val estacion: String?,
    ) : Frase()

    /**
     * modos keeps the raw mode-indicator text, one character per constellation, without
     * interpreting it.
     */
    data class Gns(
        override val talker: String,
        val hora: String,
        val lat: Double?,
        val lon: Double?,
        val modos: String,
        val satelites: Int?,
        val hdop: Double?,
        val altitudM: Double?,
        val separacionGeoideM: Double?,
        val edadCorreccionS: Double?,
        val estacion: String?,
    ) : Frase()

    /**
     * valida is true only when field 2 is exactly "A". fecha and modo are empty strings when those
     * fields are absent.
     */
    data class Rmc(
        override val talker: String,
        val hora: String,
        val valida: Boolean,
        val lat: Double?,
        val lon: Double?,
        val velocidadNudos: Double?,
        val rumboGrados: Double?,
        val fecha: String,
        val modo: String,
    ) : Frase()

    /**
     * The three DOP values come from fields 15 to 17, after the satellite-ID slots in fields 3 to
     * 14.
     */
    data class Gsa(
        override val talker: String,
        val tipoDeSolucion: Int?,
        val pdop: Double?,
        val hdop: Double?,
        val vdop: Double?,
    ) : Frase()

    /** GST: sigmas estimados de latitud, longitud y altura. */
    data class Gst(
        override val talker: String,
        val hora: String,
        val sigmaLatM: Double?,
        val sigmaLonM: Double?,
        val sigmaAltM: Double?,
    ) : Frase()

    /** GSV: [senales] lleva la SNR de cada satélite del mensaje (null si no hay). */
    data class Gsv(
        override val talker: String,
        val totalDeMensajes: Int,
        val numeroDeMensaje: Int,
        val aLaVista: Int,
        val senales: List<Double?>,
        val senal: String,
    ) : Frase()

    /**
     * Course comes from field 1, knots from field 5 and km/h from field 7, which skips the
     * reference and unit letters between them.
     */
    data class Vtg(
        override val talker: String,
        val rumboGrados: Double?,
        val velocidadKmh: Double?,
        val velocidadNudos: Double?,
    ) : Frase()

    /**
     * Unlike GGA, GLL puts latitude and longitude before the time, so hora comes from field 5.
     */
    data class Gll(
        override val talker: String,
        val lat: Double?,
        val lon: Double?,
        val hora: String,
        val valida: Boolean,
        val modo: String,
    ) : Frase()

    /**
     * The error estimates come from fields 2 to 4, right after the time.
     */
    data class Gbs(
        override val talker: String,
        val hora: String,
        val errorLatM: Double?,
        val errorLonM: Double?,
        val errorAltM: Double?,
    ) : Frase()

    /** PGRME (Garmin): error estimado horizontal y vertical. */
    data class Pgrme(
        override val talker: String = "",
        val horizontalM: Double?,
        val verticalM: Double?,
    ) : Frase()

    /** PTNL,GGK (Trimble): posición con altura elipsoidal. */
    data class Ggk(
        override val talker: String = "",
        val hora: String,
        val lat: Double?,
        val lon: Double?,
        val calidad: Int,
        val satelites: Int?,
        val dop: Double?,
        val alturaElipsoidalM: Double?,
    ) : Frase()

    /** Frase propietaria que no se decodifica; solo se conserva su dirección. */
    data class Propietaria(
        override val talker: String = "",
        val direccion: String,
    ) : Frase()

    /**
     * Verifica la suma de control `*HH` si la hay. Sin suma de control, la
     * línea se acepta si el cuerpo es ASCII imprimible.
     * → cuerpo sin '$'/'!' ni suma de control, o null.
     */
    fun cuerpo(linea: String): String? {
        // Trimming removes a trailing CR/LF or spaces before the minimum-length check.
        val l = linea.trim()
        if (l.length < 6) return null
        if (l[0] != '$' && l[0] != '!') return null
        // The last '*' is used, so an earlier '*' stays in the body and counts toward the XOR.
        val estrella = l.lastIndexOf('*')
        if (estrella < 0) {
            // With no checksum, the body is everything after the start character.
            val cuerpo = l.substring(1)
            return if (cuerpo.all { it.code in 32..126 }) cuerpo else null
        }
        // Two hex digits must follow '*'. Any characters after those two are ignored.
        if (estrella + 3 > l.length) return null
        val cuerpo = l.substring(1, estrella)
        val declarada = l.substring(estrella + 1, estrella + 3).toIntOrNull(16) ?: return null
        // Example: a body of "AB" gives 0x41 xor 0x42 = 0x03, so "*03" is accepted. A
        // non-printable character rejects the line even when the checksum would match.
        var suma = 0
        for (c in cuerpo) {
            if (c.code !in 32..126) return null
            suma = suma xor c.code
        }
        return if (suma == declarada) cuerpo else null
    }

    /** Suma de control XOR del cuerpo, en dos dígitos hex. */
    fun sumaDeControl(cuerpo: String): String {
        // This uses the same XOR as cuerpo but skips the printable check, and it prints uppercase
        // hex, so "AB" gives "03".
        var suma = 0
        for (c in cuerpo) suma = suma xor c.code
        return "%02X".format(suma)
    }

    /** Decodifica una línea NMEA. Nunca lanza: cualquier error → null. */
    fun leer(linea: String): Frase? {
        val cuerpo = cuerpo(linea) ?: return null
        val campos = cuerpo.split(',')
        // split always returns at least one element, so index 0 exists even for a body with no
        // commas.
        val direccion = campos[0]
        // This check runs before the 'P' test, so a proprietary address needs at least three
        // characters.
        if (direccion.length < 3) return null
        if (direccion.startsWith("P")) return propietaria(direccion, campos)
        // A standard address is a 2-letter talker plus a 3-letter type. For example, "GNGGA" gives
        // talker "GN" and type "GGA".
        if (direccion.length != 5) return null
        val talker = direccion.substring(0, 2)

        // Unknown types reach the else branch and return null. Exceptions thrown while building a
        // record are also turned into null by getOrNull.
        return runCatching {
            when (direccion.substring(2)) {
                "GGA" -> Gga(
                    talker = talker,
                    hora = campo(campos, 1),
                    lat = coordenada(campo(campos, 2), campo(campos, 3)),
                    lon = coordenada(campo(campos, 4), campo(campos, 5)),
                    calidad = campo(campos, 6).toIntOrNull() ?: 0,
                    satelites = campo(campos, 7).toIntOrNull(),
                    hdop = numero(campos, 8),
                    altitudM = numero(campos, 9),
                    separacionGeoideM = numero(campos, 11),
                    edadCorreccionS = numero(campos, 13),
                    estacion = campo(campos, 14).takeIf { it.isNotBlank() },
                )
                "RMC" -> Rmc(
                    talker = talker,
                    hora = campo(campos, 1),
                    valida = campo(campos, 2) == "A",
                    lat = coordenada(campo(campos, 3), campo(campos, 4)),
                    lon = coordenada(campo(campos, 5), campo(campos, 6)),
                    velocidadNudos = numero(campos, 7),
                    rumboGrados = numero(campos, 8),
                    fecha = campo(campos, 9),
                    modo = campo(campos, 12),
                )
                "GLL" -> Gll(
                    talker = talker,
                    lat = coordenada(campo(campos, 1), campo(campos, 2)),
                    lon = coordenada(campo(campos, 3), campo(campos, 4)),
                    hora = campo(campos, 5),
                    valida = campo(campos, 6) == "A",
                    modo = campo(campos, 7),
                )
                // Campos: hora,lat,ns,lon,ew,modos,numSV,HDOP,altMSL,geoide,edad,estación
                "GNS" -> Gns(
                    talker = talker,
                    hora = campo(campos, 1),
                    lat = coordenada(campo(campos, 2), campo(campos, 3)),
                    lon = coordenada(campo(campos, 4), campo(campos, 5)),
                    modos = campo(campos, 6),
                    satelites = campo(campos, 7).toIntOrNull(),
                    hdop = numero(campos, 8),
                    altitudM = numero(campos, 9),
                    separacionGeoideM = numero(campos, 10),
                    edadCorreccionS = numero(campos, 11),
                    estacion = campo(campos, 12).takeIf { it.isNotBlank() },
                )
                "GST" -> Gst(
                    talker = talker,
                    hora = campo(campos, 1),
                    sigmaLatM = numero(campos, 6),
                    sigmaLonM = numero(campos, 7),
                    sigmaAltM = numero(campos, 8),
                )
                "VTG" -> Vtg(
                    talker = talker,
                    rumboGrados = numero(campos, 1),
                    velocidadNudos = numero(campos, 5),
                    velocidadKmh = numero(campos, 7),
                )
                "GSA" -> Gsa(
                    talker = talker,
                    tipoDeSolucion = campo(campos, 2).toIntOrNull(),
                    pdop = numero(campos, 15),
                    hdop = numero(campos, 16),
                    vdop = numero(campos, 17),
                )
                "GBS" -> Gbs(
                    talker = talker,
                    hora = campo(campos, 1),
                    errorLatM = numero(campos, 2),
                    errorLonM = numero(campos, 3),
                    errorAltM = numero(campos, 4),
                )
                "GSV" -> gsv(talker, campos)
                else -> null
            }
        }.getOrNull()
    }

    // GSV: tras los 4 primeros campos van grupos de 4 (PRN, elevación,
    // azimut, SNR); un campo suelto al final es el identificador de señal.
    private fun gsv(talker: String, campos: List<String>): Gsv {
        // Example: four satellites plus a signal ID make 4 + 16 + 1 = 21 fields. That gives resto
        // 17 and 17 % 4 == 1, so conSenal is true and grupos is 4. Without the ID, resto is 16. A
        // partial trailing group (resto % 4 of 2 or 3) is dropped by the integer division.
        val resto = campos.size - 4
        val conSenal = resto > 0 && resto % 4 == 1
        val grupos = (if (conSenal) resto - 1 else resto) / 4
        // The SNR is the fourth field of each group, at index 4 + i*4 + 3. An empty, zero or
        // negative SNR becomes null.
        val senales = (0 until grupos).map { i ->
            numero(campos, 4 + i * 4 + 3)?.takeIf { it > 0.0 }
        }
        // If the message counts are missing, they default to 1 of 1, and the visible-satellite
        // count defaults to 0.
        return Gsv(
            talker,
            campo(campos, 1).toIntOrNull() ?: 1,
            campo(campos, 2).toIntOrNull() ?: 1,
            campo(campos, 3).toIntOrNull() ?: 0,
            senales,
            if (conSenal) campos.last() else "",
        )
    }

    // --- propietarias: Garmin / Trimble ------------------------------------

    private fun propietaria(direccion: String, campos: List<String>): Frase? = runCatching {
        when {
            // Fields 1 and 3 hold the values, and fields 2 and 4 are unit letters that are not
            // read.
            direccion == "PGRME" ->
                // PGRME,hpe,M,vpe,M,sphError,M*cc
                Pgrme(horizontalM = numero(campos, 1), verticalM = numero(campos, 3))
            // The date in field 3 is skipped. The "EHT" prefix is removed from the height, so
            // "EHT123.456" becomes 123.456.
            direccion == "PTNL" && campo(campos, 1) == "GGK" ->
                // PTNL,GGK,hhmmss.ss,fecha,lat,N,lon,E,calidad,sats,dop,EHTalt,M*cc
                Ggk(
                    hora = campo(campos, 2),
                    lat = coordenada(campo(campos, 4), campo(campos, 5)),
                    lon = coordenada(campo(campos, 6), campo(campos, 7)),
                    calidad = campo(campos, 8).toIntOrNull() ?: 0,
                    satelites = campo(campos, 9).toIntOrNull(),
                    dop = numero(campos, 10),
                    alturaElipsoidalM = campo(campos, 11).removePrefix("EHT").toDoubleOrNull()
                        ?.takeIf { it.isFinite() },
                )
            else -> Propietaria(
                direccion = if (direccion == "PTNL" || direccion == "PUBX")
                    "$direccion,${campo(campos, 1)}" else direccion,
            )
        }
    }.getOrNull()

    // --- helpers de conversión -------------------------------------------

    /** `ddmm.mmmm` + hemisferio → grados con signo, o null si no es válido. */
    fun coordenada(valor: String, hemisferio: String): Double? {
        if (valor.isBlank() || hemisferio.isBlank()) return null
        // punto is the index of the decimal point, or the string length when there is none.
        val punto = valor.indexOf('.').let { if (it < 0) valor.length else it }
        // At least one degree digit and two minute digits must come before the point.
        if (punto < 3) return null
        // Example: "4807.038" splits into "48" and "07.038", giving 48 + 7.038/60 ≈ 48.1173. With
        // "S" it becomes ≈ -48.1173.
        val grados = valor.substring(0, punto - 2).toIntOrNull() ?: return null
        val minutos = valor.substring(punto - 2).toDoubleOrNull() ?: return null
        if (minutos < 0.0 || minutos >= 60.0) return null
        val absoluto = grados + minutos / 60.0
        val signo = when (hemisferio) {
            "N", "E" -> 1.0
            "S", "W" -> -1.0
            else -> return null
        }
        // Rango geográfico: lat ≤ 90, lon ≤ 180.
        val limite = if (hemisferio == "N" || hemisferio == "S") 90.0 else 180.0
        // The limit depends on the hemisphere letter, not on the field position. "9100.0" with "N"
        // gives 91 and is rejected. A leading minus such as "-0130.0" parses as -1 degrees and is
        // rejected by grados < 0.
        if (grados < 0 || absoluto > limite) return null
        val resultado = absoluto * signo
        return if (resultado.isFinite()) resultado else null
    }

    /**
     * Grados con signo → (coordenada NMEA ddmm.mmmmmmm, o dddmm.mmmmmmm en
     * longitud, y hemisferio).
     */
    fun aNmea(grados: Double, esLatitud: Boolean): Pair<String, String> {
        // An exact 0 is given the positive hemisphere, N or E.
        val hemisferio = when {
            esLatitud -> if (grados >= 0) "N" else "S"
            else -> if (grados >= 0) "E" else "W"
        }
        // Example: latitude -3.5 gives S, entero 3 and minutos 30.0. Longitude -122.25 gives W,
        // 122 and 15.0, which becomes "12215.0000000".
        val absoluto = Math.abs(grados)
        var entero = absoluto.toInt()
        var minutos = (absoluto - entero) * 60.0
        // Redondeo del límite (p. ej. 59.99999996 → 60.0000000): normalizar.
        if (Math.round(minutos * 1e7) >= 600_000_000L) {
            entero += 1
            minutos = 0.0
        }
        val digitosGrados = if (esLatitud) 2 else 3
        val enteroStr = entero.toString().padStart(digitosGrados, '0')
        // The width of 10 covers two minute digits, the point and seven decimals, zero-padded, so
        // 5.25 becomes "05.2500000". Locale.US keeps '.' as the decimal separator whatever the
        // default locale is.
        val minutosStr = String.format(Locale.US, "%010.7f", minutos)
        return "$enteroStr$minutosStr" to hemisferio
    }

    /**
     * An index past the end of the list gives an empty string, which lets short sentences still
     * decode with defaults.
     */
    private fun campo(campos: List<String>, i: Int): String = campos.getOrNull(i)?.trim().orEmpty()

    /**
     * Returns null for empty or non-numeric text, and also for NaN or infinite values.
     */
    private fun numero(campos: List<String>, i: Int): Double? =
        campo(campos, i).toDoubleOrNull()?.takeIf { it.isFinite() }
}
