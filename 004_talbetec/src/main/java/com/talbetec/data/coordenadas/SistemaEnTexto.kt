package com.talbetec.data.coordenadas

import com.talbetec.data.georref.SistemaDeCoordenadas
import java.text.Normalizer
import java.util.Locale

/**
 * Reconoce el datum/zona/epsg escritos de forma libre en un archivo ("Zona 24",
 * "EPSG:25830", "UTM NAD27 zona 21", "Magna Sirgas origen bogotá"), para proponer el
 * sistema al importar. Ante ambigüedad no se afirma nada (null).
 */
object SistemaEnTexto {

    enum class DatumEscrito {
        WGS84, NAD27, NAD83, SIRGAS, ETRS89, REGCAN95, REGVEN, MEXICO_ITRF2008, SIRGAS_ROU98,
    }

    data class Zona(val numero: Int, val norte: Boolean?, val letraAmbigua: Boolean = false)

    /**
     * NFD splits accents off so removing the marks turns "bogotá" into "BOGOTA" before matching.
     */
    private fun normal(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .uppercase(Locale.ROOT).trim()

    /** Celda con poca información: nombre estándar de zona solo, con o sin hemisferio al lado
     *  ("UTM ZONE 17N", "zone 17", "17N"). Un número pelado ("24") devuelve la zona sin
     *  hemisferio. Una "S" sola se marca como ambigua (sur o banda de latitud S). */
    fun zonaDeCelda(texto: String): Zona? {
        // Se quita el prefijo de nombre de campo para que no tape la zona.
        val limpio = normal(texto).replace("^(ZONA|ZONE|HUSO|UTM)\\s*(ZONA|ZONE|HUSO|UTM)?\\s*".toRegex(), "")
        val m = "^(\\d{1,2})\\s*(NORTE|SUR|NORTH|SOUTH|[C-HJ-NP-X])?\\.?$".toRegex().matchEntire(limpio)
            ?: return null
        val n = m.groupValues[1].toInt()
        if (n !in 1..60) return null
        /**
         * A lone "S" is read as south but flagged, because it is also the northern latitude band
         * S; "P" to "X" read as north and "C" to "M" as south.
         */
        return Zona(n, hemisferioDeLetra(m.groupValues[2]), m.groupValues[2] == "S")
    }

    /** El hemisferio de la palabra o letra de latitud: vacío no dice nada; "S"/"SUR"/"SOUTH"
     *  es sur; "NORTE"/"NORTH" es norte; cualquier otra letra es norte desde la N en adelante. */
    private fun hemisferioDeLetra(letra: String): Boolean? = when (letra) {
        "" -> null
        "S", "SUR", "SOUTH" -> false
        "NORTE", "NORTH" -> true
        else -> letra.first() >= 'N'
    }

    /** Información de hemisferio por celda de un Excel de puntos: una letra clara
     *  (`N`/`S`, o `Norte`/`Sur` completos) es información; lo demás no se adivina. */
    fun hemisferioDeCelda(texto: String): Boolean? =
        when (normal(texto)) {
            "N", "NORTHERN", "NORTH", "NORTE" -> true
            "S", "SOUTH", "SOUTHERN", "SUR" -> false
            else -> null
        }

    fun datumEnTexto(texto: String): DatumEscrito? {
        // Separators are removed so "NAD 27", "NAD_1927" and "SIRGAS-ROU98" match. Checks go from
        // most specific to least: ROU98 before SIRGAS, and WGS84 last, so a text naming both WGS84
        // and another datum yields the other one.
        val s = normal(texto).replace("[\\s_\\-/]".toRegex(), "")
        return when {
            s.contains("NAD27") || s.contains("NAD1927") || s.contains("NORTHAMERICAN1927") -> DatumEscrito.NAD27
            s.contains("NAD83") || s.contains("NAD1983") || s.contains("NORTHAMERICAN1983") -> DatumEscrito.NAD83
            s.contains("ROU98") -> DatumEscrito.SIRGAS_ROU98
            s.contains("REGCAN") -> DatumEscrito.REGCAN95
            s.contains("REGVEN") -> DatumEscrito.REGVEN
            s.contains("ETRS") -> DatumEscrito.ETRS89
            s.contains("ITRF2008") && s.contains("MEX") -> DatumEscrito.MEXICO_ITRF2008
            s.contains("SIRGAS") -> DatumEscrito.SIRGAS
            s.contains("WGS84") || s.contains("WGS1984") -> DatumEscrito.WGS84
            else -> null
        }
    }

    /**
     * El código EPSG que un texto libre describe: GTM (ESRI 103598), un código EPSG conocido
     * (`epsg:25830`), un sistema nacional por su nombre: MAGNA Oeste-Oeste/Oeste/Bogotá/
     * Este central/Este-Este (3114/3115/3116/3117/3118), origen nacional (9377), PTTM06
     * Portugal (3763), CRTM05 (5367), POSGAR por faja (5343-5349, sin faja clara null),
     * ITRF2008 México LCC (6372); o UTM por zona + datum. Orden: GTM; código; nacional; UTM.
     * null = el texto no afirma un sistema claro.
     */
    fun epsgEnTexto(texto: String, norteSiNoDice: Boolean = true): Int? {
        val t = normal(texto)
        // 1) GTM (ESRI 103598) antes que nada.
        if (Regex("\\bGTM\\b").containsMatchIn(t) || Regex("ESRI\\s*:?\\s*103598").containsMatchIn(t)) return 103598
        // 2) El código inequívoco: "epsg:25830" / "epsg 9377".
        Regex("EPSG\\s*[:=]?\\s*(\\d{4,6})").find(t)?.let { m ->
            val c = m.groupValues[1].toInt()
            // Si SistemaDeCoordenadas no lo conoce, se sigue con los otros
            // reconocedores (nombre/UTM) como si nunca se hubiera leído el número.
            if (SistemaDeCoordenadas.desdeEpsg(c) != null) return c
        }
        // 3) Nombres nacionales (no son UTM).
        nacionalPorNombre(t)?.let { return it }
        // 4) UTM hablado: "UTM zone 24N" / "Zona 24 sur", con datum o sin él (sin datum se
        //    asume WGS84). La letra decide el hemisferio; sin ella, `norteSiNoDice`.
        Regex("(?:UTM|ZONA|ZONE|HUSO)\\s*(?:ZONA|ZONE|HUSO)?\\s*(\\d{1,2})\\s*(NORTE|SUR|NORTH|SOUTH|[C-HJ-NP-X])?\\b").find(t)?.let { m ->
            val n = m.groupValues[1].toInt()
            // Only the first match is used; if its zone is outside 1..60 the method returns null
            // without trying later matches.
            if (n in 1..60) {
                // Only a missing letter uses the default; an explicit "S" is taken as south here.
                val norte = hemisferioDeLetra(m.groupValues[2]) ?: norteSiNoDice
                // The datum is searched in the whole text, not just near the zone, e.g. "NAD83 ...
                // UTM 17N" gives 26917.
                return epsgUtm(n, norte, datumEnTexto(t) ?: DatumEscrito.WGS84)
            }
        }
        // 5) Sin zona reconocible no se afirma ningún sistema.
        return null
    }

    /** Sistemas nacionales por nombre. El orden de las reglas importa: "OESTEOESTE" antes
     *  que "OESTE", "ESTEESTE" y "ESTECENTRAL" antes que "BOGOTA". La faja de POSGAR solo
     *  si el texto menciona faja/zona/argentina + un dígito del 1 al 7; si no, null. */
    private fun nacionalPorNombre(t: String): Int? {
        val c = t.replace("[\\s_\\-/.]".toRegex(), "")
        fun lit(s: String) = c.contains(s)
        return when {
            lit("ORIGENNACIONAL") || lit("CTM12") -> 9377
            // MAGNA with no recognised origin yields null here, so the text still goes on to the
            // UTM step.
            lit("MAGNA") -> when {
                lit("OESTEOESTE") || lit("FARWEST") -> 3114
                lit("ESTEESTE") -> 3118
                lit("ESTECENTRAL") || lit("EASTCENTRAL") -> 3117
                lit("BOGOTA") -> 3116
                lit("OESTE") || lit("WEST") -> 3115
                else -> null
            }
            lit("CRTM05") -> 5367
            lit("PTTM06") || lit("PORTUGALTM06") -> 3763
            // Uses the spaced text because the removed separators are needed for \b; faja 1 gives
            // 5343, faja 7 gives 5349.
            lit("POSGAR") -> Regex("(?:FAJA|ZONA|ZONE|ARGENTINA)\\s*(\\d)\\b").find(t)
                ?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 1..7 }?.let { 5342 + it }
            lit("ITRF2008") && lit("MEX") && (lit("LCC") || lit("LAMBERT")) -> 6372
            else -> null
        }
    }

    /** El EPSG UTM para una zona, hemisferio y datum; fuera de las zonas propias de cada
     *  datum se usa la UTM WGS84. */
    fun epsgUtm(zona: Int, norte: Boolean, datum: DatumEscrito): Int = when {
        // Each datum only covers its own zones and hemisphere. NAD27 zone 17 north gives 26717,
        // SIRGAS zone 18 south gives 31978, and ETRS89 zone 27 falls back to WGS84 32627.
        datum == DatumEscrito.NAD27 && norte && zona in 1..22 -> 26700 + zona             // EPSG 267xx
        datum == DatumEscrito.NAD83 && norte && zona in 1..23 -> 26900 + zona             // EPSG 269xx
        datum == DatumEscrito.SIRGAS && norte && zona in 11..22 -> 31965 + (zona - 11)    // 31965-31976
        datum == DatumEscrito.SIRGAS && !norte && zona in 17..25 -> 31977 + (zona - 17)   // 31977-31985
        datum == DatumEscrito.ETRS89 && norte && zona in 28..38 -> 25800 + zona           // 25828-25838
        datum == DatumEscrito.REGCAN95 && norte && zona in 27..28 -> 4082 + (zona - 27)   // 4082-4083
        datum == DatumEscrito.REGVEN && norte && zona in 18..20 -> 2201 + (zona - 18)     // 2201-2203
        datum == DatumEscrito.MEXICO_ITRF2008 && norte && zona in 11..16 -> 6366 + (zona - 11) // 6366-6371
        datum == DatumEscrito.SIRGAS_ROU98 && !norte && zona in 21..22 -> 5382 + (zona - 21)   // 5382-5383
        else -> (if (norte) 32600 else 32700) + zona                                      // WGS84 (326xx/327xx)
    }
}
