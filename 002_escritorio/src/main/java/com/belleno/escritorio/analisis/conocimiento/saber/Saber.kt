package com.belleno.escritorio.analisis.conocimiento.saber

import com.belleno.escritorio.analisis.Texto

/**
 * El Saber de Belleno: el acceso a las entradas y el BUSCADOR que elige
 * qué entradas corresponden a cada pregunta.
 */
object Saber {

    /** La biblioteca completa, agregada con LAZY: se arma en el primer uso y
     *  luego queda en memoria. */
    private val entradas: List<Concepto> by lazy {
        listOf(
            dendrometria(),
            inventarioForestal(),
            estadistica(),
            biometria(),
            silvicultura(),
            manejo(),
            carbono(),
            geomatica(),
            datos()
        ).flatten()
    }

    /**
     * If ids repeat, associateBy keeps the last entry.
     */
    private val porId: Map<String, Concepto> by lazy { entradas.associateBy { it.id } }

    /** Umbral mínimo para considerar una coincidencia válida. */
    const val MINIMO = 15

    /**
     * Lecturas AMBIGUAS conocidas: términos cuyo significado depende del área,
     * con las entradas vecinas entre las que hay que elegir. Solo aplican si,
     * quitadas las muletillas, la pregunta es exactamente el término; con más
     * palabras ("el error mide") ya no se considera ambigua.
     */
    private val AMBIGUOS = mapOf(
        "densidad" to listOf("densidad_arboles_ha", "densidad_madera", "densidad_plantacion", "indice_densidad_rodal"),
        "altura" to listOf("altura_total", "altura_comercial", "altura_dominante"),
        "error" to listOf("error_muestreo", "error_estandar", "sesgo"),
        "precision" to listOf("error_muestreo", "exactitud_precision", "precision_gps"),
        "area basal" to listOf("area_basal_rodal", "area_basimetrica"),
        "volumen" to listOf("volumen_fuste", "volumen_comercial", "ecuacion_volumen"),
        "parcela" to listOf("parcela_fija", "parcela_circular", "parcela_cuadrada"),
        "parcelas" to listOf("parcela_fija", "parcela_circular", "parcela_cuadrada"),
        "biomasa" to listOf("biomasa", "biomasa_aerea", "biomasa_subterranea"),
        "muestreo" to listOf("muestreo_forestal", "error_muestreo", "intensidad_muestreo"),
        "escala" to listOf("escala_mapa", "resolucion_espacial"),
        "carbono" to listOf("stock_carbono", "flujo_carbono", "fraccion_carbono"),
        "corteza" to listOf("corteza", "densidad_madera"),
        "clase" to listOf("clase_diametrica", "distribucion_diametrica"),
        "clases" to listOf("clase_diametrica", "distribucion_diametrica")
    )

    /** Muletillas que se barren por delante del término (por prefijo). */
    private val RELLENOS = listOf(
        "que", "es", "son", "el", "la", "los", "las", "un", "una", "lo", "de",
        "explicame", "explica", "dime", "definicion", "significado",
        "sobre", "cual", "quiero", "saber", "hablame", "cuentame", "y"
    )

    fun todos(): List<Concepto> = entradas

    fun de(id: String): Concepto? = porId[id.trim()]

    fun porArea(area: Area): List<Concepto> = entradas.filter { it.area == area }

    /** Cuántas entradas hay por área (solo las áreas con alguna entrada). */
    fun areas(): List<Pair<Area, Int>> =
        Area.entries.map { it to porArea(it).size }.filter { it.second > 0 }

    /** Entradas relacionadas, ya resueltas (los IDs que no existan se omiten). */
    fun relacionadosDe(c: Concepto): List<Concepto> =
        c.relacionados.mapNotNull { porId[it] }

    data class Coincidencia(val concepto: Concepto, val puntos: Int)

    /**
     * Las entradas más pertinentes para una pregunta, mejor puntaje primero
     * (a igual puntaje, por id). [cuantas] acota cuántas se devuelven.
     */
    fun buscar(pregunta: String, cuantas: Int = 4): List<Coincidencia> {
        /**
         * Padding both ends with a space lets the " name " check in puntuar match whole words,
         * including the first and last word of the question.
         */
        val rellenado = " " + Texto.plano(pregunta)
            .replace(Regex("[^a-z0-9]+"), " ").trim() + " "
        /**
         * After trimming, an empty question leaves only the two padding spaces, which counts as
         * blank.
         */
        if (rellenado.isBlank()) return emptyList()
        val terminos = rellenado.trim().split(" ")
            .filter { it.length >= 3 && it !in VACIAS }.toSet()
        return entradas
            .map { Coincidencia(it, puntuar(it, rellenado, terminos)) }
            .filter { it.puntos >= MINIMO }
            .sortedWith(compareByDescending<Coincidencia> { it.puntos }.thenBy { it.concepto.id })
            .take(cuantas)
    }

    /** ¿La pista va parejita? La mejor y la segunda mejor están tan cerca que
     *  son vecinas del mismo terreno (p. ej. “densidad”: arboles/ha y madera),
     *  y conviene pedir precisión antes que adivinar. */
    fun hayEmpate(coincidencias: List<Coincidencia>): Boolean {
        if (coincidencias.size < 2) return false
        val primera = coincidencias[0].puntos
        val segunda = coincidencias[1].puntos
        // This expects the list sorted best first, as buscar returns it. With a top score of 50, a
        // runner-up of 41 counts as a tie (41 >= 41.0) and 40 does not.
        return segunda >= primera * 0.82
    }

    /** Si la pregunta es una lectura AMBIGUA conocida (un término y su
     *  vecindario), devuelve las entradas entre las que debe pedir que elijan. */
    fun lecturasAmbiguas(pregunta: String): List<Concepto> {
        val nucleo = nucleoDe(pregunta)
        if (nucleo.isBlank()) return emptyList()
        // The lookup needs an exact key, so any leftover word means the question is not ambiguous;
        // two-word keys like "area basal" still work because the spaces were collapsed.
        return AMBIGUOS[nucleo]?.mapNotNull { porId[it] } ?: emptyList()
    }

    /** El término sin muletillas ("que es la densidad" → "densidad"). */
    private fun nucleoDe(pregunta: String): String {
        var t = Texto.plano(pregunta).replace(Regex("[^a-z0-9]+"), " ").trim()
        var cambio = true
        // This repeats until no filler can be stripped, so "que es la densidad" is reduced step by
        // step whatever the order of RELLENOS.
        while (cambio) {
            cambio = false
            for (r in RELLENOS) {
                if (t == r) { t = ""; cambio = true }
                // The trailing space in the prefix keeps "de" from cutting into "densidad".
                if (t.startsWith("$r ")) { t = t.removePrefix("$r ").trim(); cambio = true }
            }
        }
        return t
    }

    /**
     * Resolución por NOMBRE EXACTO de una entrada: el atajo determinista, sin
     * pasar por el buscador. Prueba primero coincidencia EXACTA con el término
     * o alguno de los alias (sin acentos, sin mayúsculas), y solo si no existe,
     * busca el texto dentro del término canónico.
     */
    fun porNombreExacto(texto: String): Concepto? {
        val t = Texto.plano(texto).trim()
        if (t.isBlank()) return null
        // When several entries share a name, the first in list order wins.
        entradas.firstOrNull { c -> c.nombres().any { Texto.plano(it) == t } }
            ?.let { return it }
        // Texto contenido en el término canónico ("biomasa" → "Biomasa
        // aérea..."), útil cuando el término es un nombre truncado.
        return entradas.firstOrNull { c ->
            Texto.plano(c.termino).contains(t) && t.length >= 5
        }
    }

    /**
     * Puntaje por relevancia. Lo importante: los NOMBRES (término y alias,
     * normalizados) valen mucho, para que al usuario le caiga el artículo
     * correcto cuando el término se nombra con sus palabras completas.
     */
    private fun puntuar(c: Concepto, preguntaConEspacios: String, terminos: Set<String>): Int {
        var pts = 0
        // 1) Los nombres: si la pregunta CONTIENE el término (o un alias) de la
        //    entrada, es la respuesta natural — vale decenas de puntos.
        for (n in c.nombres()) {
            // Names are normalized the same way as the question so that the padded substring test
            // compares like with like.
            val nn = Texto.plano(n).replace(Regex("[^a-z0-9 ]+"), " ").replace(Regex(" +"), " ").trim()
            if (nn.isBlank()) continue
            if (preguntaConEspacios.contains(" $nn ")) {
                // For example, "area basal" has one space and earns 52. Each name that matches
                // adds its own points.
                pts += 40 + 12 * (nn.count { it == ' ' }) // más palabras (más específico), más puntos
            }
        }
        // 2) Los mismos nombres término a término, como refuerzo ("densidad de
        //    arboles" comparte palabras con el término aunque no lo escriba igual).
        val palabrasDelNombre = Texto.plano(c.nombres().joinToString(" "))
            .split(Regex("[^a-z0-9]+")).filter { it.length >= 4 }.toSet()
        for (t in terminos) {
            // This adds at most 14 per question term. A prefix counts only for terms of 5 or more
            // letters, so "densid" matches "densidad".
            if (palabrasDelNombre.any { it == t || (t.length >= 5 && it.startsWith(t)) }) pts += 14
        }
        // 3) La frase y el cuerpo, con peso menor.
        val frase = Texto.plano(c.enUnaFrase)
        val cuerpo = Texto.plano(c.cuerpo())
        for (t in terminos) {
            // A term scores the phrase or the body, never both. Since contains is a substring
            // test, part of a word also counts.
            when {
                frase.contains(t) -> pts += 4
                cuerpo.contains(t) -> pts += 1
            }
        }
        return pts
    }

    /** Palabras vacías del BUSCADOR. */
    private val VACIAS = setOf(
        "que", "como", "para", "por", "con", "del", "las", "los", "una", "uno", "unos", "unas",
        "cual", "cuales", "cuando", "donde", "quien", "sobre", "entre", "desde", "hasta",
        "puedo", "quiero", "tengo", "hacer", "hago", "sirve", "significa", "explica", "explicame",
        "dime", "saber", "programa", "belleno", "tiene", "tienen", "esta", "estan",
        "este", "esto", "eso", "ese", "esa", "hay", "son", "ser", "mas", "menos", "muy",
        "todo", "toda", "todos", "todas", "bien", "mal", "favor", "gracias", "pero",
        "porque", "asi", "aqui"
    )
}
