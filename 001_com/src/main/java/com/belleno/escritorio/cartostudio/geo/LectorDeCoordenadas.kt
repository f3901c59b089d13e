package com.belleno.escritorio.cartostudio.geo

import kotlin.math.abs

/**
 * Lee coordenadas escritas de varias formas y las lleva a lng/lat del mapa:
 *
 *  - decimal:   "-68.06219, -53.87808" o "83500, 149300"
 *  - grados°minutos'segundos": `54°52'16.9" S  68°03'43.1" O`
 *  - UTM:       "20 G 540000 5080000"
 */
object LectorDeCoordenadas {

    /** Devuelve [lng, lat] del mapa, o null si no se pudo interpretar el texto. */
    fun leer(texto: String, sistemaDelMapa: SistemaDeMapa): DoubleArray? {
        val t = texto.trim()
            .replace('\u2019', '\'').replace('\u2032', '\'') // ’ ′
            .replace('\u2033', '"').replace("''", "\"")      // ″ y '' como segundos
        if (t.isEmpty()) return null

        // Degree-minute-second text goes first because "54° S, 68° O" also holds exactly two
        // numbers, and the decimal rule would read it with the hemisphere signs lost.
        gms(t)?.let { return it }

        // UTM: «20 G 540000 5080000» (zona, banda de latitud, Este, Norte)
        Regex("""^(\d{1,2})\s*([C-Xc-x])[\s,;]+(-?\d+(?:[.,]\d+)?)[\s,;]+(-?\d+(?:[.,]\d+)?)$""")
            .find(t)?.let { m ->
                val zona = m.groupValues[1].toInt()
                val banda = m.groupValues[2].uppercase()[0]
                val este = num(m.groupValues[3]) ?: return null
                val norte = num(m.groupValues[4]) ?: return null
                if (zona !in 1..60) return null
                // Banda N en adelante = hemisferio norte; antes de N, sur.
                val hemisferioNorte = banda >= 'N'
                // Zone 20 in band G (south) selects EPSG:32720.
                val sistema = SistemaDeMapa.de(
                    if (hemisferioNorte) "EPSG:${32600 + zona}" else "EPSG:${32700 + zona}",
                )
                return sistema.desproyectar(este, norte).takeIf { valido(it) }
            }

        // Decimal: dos números. Si caen dentro del rango de grados, se toman como
        // grados (lat primero si el primero cabe como latitud); si salen grandes,
        // son X/Y del mapa.
        val numeros = Regex("""-?\d+(?:[.,]\d+)?""").findAll(t).map { it.value }.toList()
        if (numeros.size == 2) {
            val a = num(numeros[0]) ?: return null
            val b = num(numeros[1]) ?: return null
            val ll = if (abs(a) <= 180 && abs(b) <= 180) {
                when {
                    // When both values are within 90, the first is read as latitude, so "10, 20"
                    // gives lng 20, lat 10.
                    abs(a) <= 90 -> doubleArrayOf(b, a)   // lat, long
                    abs(b) <= 90 -> doubleArrayOf(a, b)   // long, lat
                    else -> null
                }
            } else {
                // Values beyond 180 cannot be degrees, so they are only usable as projected X/Y.
                if (sistemaDelMapa.esGeografico) return null
                return sistemaDelMapa.desproyectar(a, b).takeIf { valido(it) }
            }
            return ll?.takeIf { valido(it) }
        }
        return null
    }

    private fun num(s: String) = s.replace(',', '.').toDoubleOrNull()

    private fun valido(ll: DoubleArray) =
        ll.size >= 2 && !ll[0].isNaN() && !ll[1].isNaN() &&
            ll[0] in -180.0..180.0 && ll[1] in -90.0..90.0

    /** «54°52'16.9" S  68°03'43.1" O», con N/S/E/O/W. */
    private fun gms(t: String): DoubleArray? {
        val parte = Regex("""(\d{1,3})\s*°\s*(?:(\d{1,2}(?:[.,]\d+)?)\s*'\s*)?(?:(\d{1,2}(?:[.,]\d+)?)\s*\"\s*)?([NSEWOnsewo])""")
        val partes = parte.findAll(t).toList()
        // Exactly one latitude part and one longitude part are expected. Any other count falls
        // through to the UTM and decimal rules.
        if (partes.size != 2) return null

        var lng: Double? = null
        var lat: Double? = null
        for (m in partes) {
            val grados = m.groupValues[1].toDouble()
            val min = num(m.groupValues[2].ifBlank { "0" }) ?: 0.0
            val seg = num(m.groupValues[3].ifBlank { "0" }) ?: 0.0
            // For example, 54°52'16.9" = 54 + 52/60 + 16.9/3600 ≈ 54.8714.
            val v = grados + min / 60.0 + seg / 3600.0
            when (m.groupValues[4].uppercase()) {
                "N" -> lat = v
                "S" -> lat = -v
                "E" -> lng = v
                "O", "W" -> lng = -v
            }
        }
        // Two N/S parts with no E/O/W part leave lng unset, so the result is null.
        val la = lat ?: return null
        val ln = lng ?: return null
        val ll = doubleArrayOf(ln, la)
        return ll.takeIf { valido(it) }
    }
}
