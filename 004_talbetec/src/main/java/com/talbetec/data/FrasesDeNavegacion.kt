/*
 * Builds the spoken navigation phrases in Spanish, English or Portuguese, chosen once by the
 * idioma passed to the constructor. The smaller helpers (distancia, cardinal, rumbo, relativo,
 * tiempo) each produce one fragment. The sentence builders (inicio, progreso, aproximacion,
 * nuevoRumbo and the rest) join those fragments with fixed punctuation. Relative angles become
 * clock hours through horaDeReloj, which relativo and correccion share. The class holds no mutable
 * state, so each call depends only on its arguments and idioma.
 */
package com.talbetec.data

import com.talbetec.ui.Idioma
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

class FrasesDeNavegacion(val idioma: Idioma = Idioma.ES) {

    /**
     * Picks the argument that matches idioma; the when covers ES, EN and PT exhaustively, so
     * adding a language forces every call site to supply a new string.
     */
    private fun segun(es: String, en: String, pt: String): String = when (idioma) {
        Idioma.ES -> es
        Idioma.EN -> en
        Idioma.PT -> pt
    }

    fun distancia(distanciaM: Double): String {
        // Non-finite input gets a fixed phrase, because roundToInt would throw on NaN.
        if (distanciaM.isInfinite() || distanciaM.isNaN()) {
            return segun("distancia desconocida", "unknown distance", "distância desconhecida")
        }
        return if (distanciaM >= 1000.0) {
            // From 1000 m up, the distance is rounded to the nearest 100 m and shown in km: 1549
            // becomes 15.49, rounds to 15, then 1.5.
            val km = (distanciaM / 100.0).roundToInt() / 10.0
            // Whole kilometres print without a decimal, so 1040 m gives "1" and the singular form.
            val numero = if (km == km.toInt().toDouble()) km.toInt().toString()
            else {
                // Locale.ROOT guarantees a dot, which is then swapped for the comma used in
                // Spanish and Portuguese, for example "1,5 kilómetros".
                val texto = "%.1f".format(Locale.ROOT, km)
                if (idioma == Idioma.EN) texto else texto.replace('.', ',')
            }
            if (numero == "1") segun("1 kilómetro", "1 kilometer", "1 quilômetro") else "$numero${segun(" kilómetros", " kilometers", " quilômetros")}"
        } else {
            // From 100 m up, distances round to 10 m (347 gives 350); below that they round to the
            // metre. A value of 999.6 rounds to "1000 metros" here, not to kilometres.
            val metros = if (distanciaM >= 100.0) {
                (distanciaM / 10.0).roundToInt() * 10
            } else {
                distanciaM.roundToInt()
            }
            if (metros == 1) segun("1 metro", "1 meter", "1 metro") else "$metros${segun(" metros", " meters", " metros")}"
        }
    }

    fun cardinal(rumboGrados: Double): String {
        // Brings any angle into [0, 360): -30 becomes 330.
        val normalizado = ((rumboGrados % 360.0) + 360.0) % 360.0
        // Shifting by 22.5 centres each 45° sector on its compass point: 22.4 gives north, 22.5
        // gives northeast, and 337.5 gives index 8, which wraps to north.
        return when (((normalizado + 22.5) / 45.0).toInt() % 8) {
            0 -> segun("norte", "north", "norte")
            1 -> segun("noreste", "northeast", "nordeste")
            2 -> segun("este", "east", "leste")
            3 -> segun("sureste", "southeast", "sudeste")
            4 -> segun("sur", "south", "sul")
            5 -> segun("suroeste", "southwest", "sudoeste")
            6 -> segun("oeste", "west", "oeste")
            else -> segun("noroeste", "northwest", "noroeste")
        }
    }

    fun rumbo(rumboGrados: Double): String {
        // Rounds before normalising, so 359.6 reads as 0 degrees.
        val grados = ((rumboGrados.roundToInt() % 360) + 360) % 360
        return segun("rumbo $grados grados, ", "bearing $grados degrees, ", "rumo $grados graus, ") +
            cardinal(rumboGrados)
    }

    fun relativo(relativoGrados: Double): String {
        // Within ±15° is straight ahead and from ±150° on is behind; only the band between gets a
        // side and a clock hour, with positive angles meaning right.
        if (abs(relativoGrados) < DE_FRENTE_GRADOS) {
            return segun("Sigue de frente", "Keep straight ahead", "Siga em frente")
        }
        if (abs(relativoGrados) >= DETRAS_GRADOS) {
            return segun("Está detrás de ti", "It is behind you", "Está atrás de você")
        }
        val hora = horaDeReloj(relativoGrados)
        val derecha = relativoGrados > 0
        return when (idioma) {
            // Spanish uses the singular article only for 1 o'clock.
            Idioma.ES -> "Está a tu ${if (derecha) "derecha" else "izquierda"}, a ${if (hora == 1) "la 1" else "las $hora"}"
            Idioma.EN -> "It is on your ${if (derecha) "right" else "left"}, at $hora o'clock"
            Idioma.PT -> "Está à sua ${if (derecha) "direita" else "esquerda"}, " +
                if (hora == 1) "à 1 hora" else "às $hora horas"
        }
    }

    fun tiempo(segundos: Double?): String? {
        // Null, non-finite or non-positive input returns null so that progreso can drop the time
        // clause.
        if (segundos == null || segundos.isInfinite() || segundos.isNaN() || segundos <= 0) return null
        if (segundos < 60) return segun("menos de un minuto", "less than a minute", "menos de um minuto")
        // Rounds up: 61 s gives 2 minutes, while exactly 60 s gives "un minuto".
        val minutos = ceil(segundos / 60.0).toInt()
        return if (minutos == 1) {
            segun("un minuto", "one minute", "um minuto")
        } else {
            segun("unos $minutos minutos", "about $minutos minutes", "cerca de $minutos minutos")
        }
    }

    fun inicio(distanciaM: Double, rumboGrados: Double, relativoGrados: Double?): String {
        val donde = relativoGrados?.let { " ${relativo(it)}." } ?: ""
        // Only English appends "away" after the distance. The bearing is capitalised because it
        // starts a new sentence.
        return segun("Destino a ", "Destination ", "Destino a ") + distancia(distanciaM) +
            segun("", " away", "") + ".$donde " + capitalizar(rumbo(rumboGrados)) + "."
    }

    fun progreso(
        distanciaM: Double,
        rumboGrados: Double,
        relativoGrados: Double?,
        llegadaSegundos: Double?,
    ): String {
        val cuanto = tiempo(llegadaSegundos)?.let { ", $it" } ?: ""
        val falta = when (idioma) {
            Idioma.ES -> "Faltan ${distancia(distanciaM)}$cuanto."
            Idioma.EN -> "${distancia(distanciaM)} to go$cuanto."
            Idioma.PT -> "Faltam ${distancia(distanciaM)}$cuanto."
        }
        // Without a relative angle, the absolute bearing is used instead.
        val hacia = relativoGrados?.let { relativo(it) } ?: capitalizar(rumbo(rumboGrados))
        return "$falta $hacia."
    }

    fun aproximacion(distanciaM: Double, relativoGrados: Double?): String {
        val donde = relativoGrados?.let { " ${relativo(it)}." } ?: ""
        return segun("Destino a ", "Destination ", "Destino a ") + distancia(distanciaM) +
            segun("", " away", "") + ".$donde"
    }

    fun nuevoRumbo(distanciaM: Double, rumboGrados: Double, relativoGrados: Double?): String {
        // Uses the same normalisation as rumbo, so both report the same degree number.
        val grados = ((rumboGrados.roundToInt() % 360) + 360) % 360
        val donde = relativoGrados?.let { " ${relativo(it)}." } ?: ""
        return segun("Nuevo rumbo: $grados grados.", "New bearing: $grados degrees.", "Novo rumo: $grados graus.") + "$donde " +
            segun("Destino a ", "Destination ", "Destino a ") + distancia(distanciaM) +
            segun("", " away", "") + "."
    }

    fun correccion(desviacionGrados: Double): String {
        // Unlike relativo, there are no straight-ahead or behind thresholds; the magnitude gives
        // the degrees and the sign gives the side.
        val grados = abs(desviacionGrados).roundToInt()
        val hora = horaDeReloj(desviacionGrados)
        val derecha = desviacionGrados > 0
        return when (idioma) {
            Idioma.ES -> "Corrige $grados grados hacia la ${if (derecha) "derecha" else "izquierda"}. El punto está a ${if (hora == 1) "la 1" else "las $hora"}."
            Idioma.EN -> "Turn $grados degrees to the ${if (derecha) "right" else "left"}. The point is at $hora o'clock."
            Idioma.PT -> "Corrija $grados graus para a ${if (derecha) "direita" else "esquerda"}. O ponto está " +
                if (hora == 1) "à 1 hora." else "às $hora horas."
        }
    }

    fun vuelta(): String = segun(
        "El punto quedó atrás. Da la vuelta.",
        "The point is behind you. Turn around.",
        "O ponto ficou para trás. Dê a volta.",
    )

    fun senalDebil(precisionM: Double): String {
        // A precision that rounds below 1, such as 0.3, is reported as 1 metre.
        val precision = precisionM.roundToInt().coerceAtLeast(1)
        return segun(
            "Señal GPS débil: la posición puede variar unos $precision metros.",
            "Weak GPS signal: the position may vary by about $precision meters.",
            "Sinal de GPS fraco: a posição pode variar cerca de $precision metros.",
        )
    }

    fun llegada(precisionM: Double): String {
        // An unusable precision drops the accuracy clause instead of reporting 0 metres.
        if (precisionM.isInfinite() || precisionM.isNaN() || precisionM <= 0) {
            return segun("Punto alcanzado.", "Point reached.", "Ponto alcançado.")
        }
        val precision = precisionM.roundToInt().coerceAtLeast(1)
        val unidad = if (precision == 1) {
            segun("metro", "meter", "metro")
        } else {
            segun("metros", "meters", "metros")
        }
        return segun(
            "Punto alcanzado, con una precisión de $precision $unidad.",
            "Point reached, with an accuracy of $precision $unidad.",
            "Ponto alcançado, com uma precisão de $precision $unidad.",
        )
    }

    fun siguienteParada(etiqueta: String, distanciaM: Double): String = segun(
        "Siguiente: $etiqueta, a ${distancia(distanciaM)}. Toca Siguiente cuando termines.",
        "Next: $etiqueta, ${distancia(distanciaM)} away. Tap Next when you are done.",
        "Próximo: $etiqueta, a ${distancia(distanciaM)}. Toque Próximo quando terminar.",
    )

    fun recorridoTerminado(): String = segun(
        "Recorrido terminado.",
        "Route finished.",
        "Percurso concluído.",
    )

    /**
     * Uppercases only the first character and leaves the rest unchanged.
     */
    private fun capitalizar(s: String): String =
        if (s.isEmpty()) s else s[0].uppercaseChar() + s.substring(1)

    companion object {
        const val DE_FRENTE_GRADOS = 15.0
        const val DETRAS_GRADOS = 150.0

        // Each hour covers 30°, and floorMod keeps negative angles on the dial: 90 gives 3, -90
        // gives 9, and 0 gives 12. Because roundToInt rounds halves upward, -45 gives 11 while 45
        // gives 2.
        fun horaDeReloj(relativoGrados: Double): Int {
            val hora = Math.floorMod((relativoGrados / 30.0).roundToInt(), 12)
            return if (hora == 0) 12 else hora
        }
    }
}
