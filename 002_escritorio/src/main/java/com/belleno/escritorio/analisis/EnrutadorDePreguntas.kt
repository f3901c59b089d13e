package com.belleno.escritorio.analisis

import com.belleno.escritorio.automatizacion.Valor

/**
 * Enrutador de preguntas: traduce lenguaje natural a una orden del contrato.
 *
 * El usuario pregunta en sus términos —"¿qué parcela tiene más volumen?",
 * "¿cuántas parcelas hay?", "¿qué avisos hay?"— y el enrutador elige la orden
 * que la contesta y, si la pide un extremo, extrae la magnitud de interés.
 *
 * Palabras clave y reglas deterministas: ante una pregunta que no reconoce,
 * NO adivina —devuelve un plan nulo y la interfaz muestra qué puede contestar
 * en la pantalla actual.
 */
object EnrutadorDePreguntas {

    /** Qué operación pide la pregunta. */
    enum class Operacion {
        /** No pregunta por un extremo: se muestra la tabla (lista, ficha, cálculo). */
        NINGUNA,
        /** "Cuál parcela tiene más volumen", "la especie dominante". */
        MAYOR,
        /** "Cuál tiene menos", "la clase menos abundante". */
        MENOR,
        /** "¿Cuántas parcelas…?". */
        CUANTAS,
        /** "¿Cuánto volumen…en total?". */
        TOTAL,
        /** "¿Cuál es el promedio de…?". */
        MEDIA
    }

    /**
     * @property intencion nombre humano ("parcelas", "clases diametricas"…).
     * @property orden la orden del vocabulario que contesta la pregunta.
     * @property argumentos los argumentos de esa orden, inferidos de lo dicho.
     * @property operacion el extremo que pide la pregunta, si lo hay.
     * @property magnitud la clave del campo sobre el que actúa el extremo
     *   (`volumen`, `dap`, `error`, `arboles`…), o null si no hay.
     */
    data class Plan(
        val intencion: String,
        val orden: String,
        val argumentos: Map<String, Valor> = emptyMap(),
        val operacion: Operacion = Operacion.NINGUNA,
        val magnitud: String? = null
    )

    /** Una intención: qué palabras la disparan y qué orden contesta en cada ámbito. */
    private data class Intencion(
        val nombre: String,
        val palabras: List<String>,
        /** Orden por ámbito; un ámbito ausente es que no tiene respuesta en él. */
        val ordenes: Map<ContextoDeLaPantalla.Ambito, String>,
        /** Argumento fijo por ámbito que su contrato exige (p. ej. el módulo de forma). */
        val argumentos: Map<ContextoDeLaPantalla.Ambito, Map<String, Valor>> = emptyMap(),
        /** Operación cuando no se detecta un extremo. */
        val porDefecto: Operacion = Operacion.NINGUNA
    )

    /**
     * Las intenciones, en orden de prioridad: gana la primera cuyas palabras
     * aparecen en la pregunta, y cada ámbito elige su propia orden.
     */
    private val INTENCIONES: List<Intencion> = listOf(
        Intencion(
            "biomasa y carbono",
            listOf("carbono", "biomasa", "co2", "co2e", "dioxido", "secuestro", "captura"),
            mapOf(
                ContextoDeLaPantalla.Ambito.CARBONO to "carbono.resumen",
                ContextoDeLaPantalla.Ambito.CUADRADAS to "carbono.resumen",
                ContextoDeLaPantalla.Ambito.CIRCULARES to "carbono.resumen",
                ContextoDeLaPantalla.Ambito.CENSO to "carbono.resumen"
            ),
            mapOf(
                ContextoDeLaPantalla.Ambito.CUADRADAS to mapOf("modulo" to Valor.Texto("cuadrada")),
                ContextoDeLaPantalla.Ambito.CIRCULARES to mapOf("modulo" to Valor.Texto("circular")),
                ContextoDeLaPantalla.Ambito.CENSO to mapOf("modulo" to Valor.Texto("censo"))
            )
        ),
        Intencion(
            "composicion por especie",
            listOf("especie", "especies", "composicion", "ivi", "dominancia", "abundancia"),
            mapOf(
                ContextoDeLaPantalla.Ambito.CUADRADAS to "cuadrada.especies",
                ContextoDeLaPantalla.Ambito.CIRCULARES to "circular.especies",
                ContextoDeLaPantalla.Ambito.CENSO to "censo.por_especie",
                ContextoDeLaPantalla.Ambito.PREMUESTREO to "inventario.especies"
            )
        ),
        Intencion(
            "clases diametricas",
            listOf("clase", "clases", "diametrica", "diametricas", "distribucion", "banda", "bandas"),
            mapOf(
                ContextoDeLaPantalla.Ambito.CUADRADAS to "cuadrada.clases",
                ContextoDeLaPantalla.Ambito.CIRCULARES to "circular.clases",
                ContextoDeLaPantalla.Ambito.CENSO to "censo.por_clase",
                ContextoDeLaPantalla.Ambito.PREMUESTREO to "calculo.tabla_rodal"
            )
        ),
        Intencion(
            "precision del muestreo",
            listOf("precision", "error", "muestreo", "confianza", "intervalo", "variacion", "desviacion", "cv"),
            mapOf(
                ContextoDeLaPantalla.Ambito.CUADRADAS to "cuadrada.precision",
                ContextoDeLaPantalla.Ambito.CIRCULARES to "circular.precision",
                ContextoDeLaPantalla.Ambito.PREMUESTREO to "calculo.premuestreo"
            )
        ),
        Intencion(
            "avisos del calculo",
            listOf("aviso", "avisos", "revisar", "problema", "problemas", "error de datos", "dudoso"),
            mapOf(
                ContextoDeLaPantalla.Ambito.CUADRADAS to "cuadrada.avisos",
                ContextoDeLaPantalla.Ambito.CIRCULARES to "circular.avisos",
                ContextoDeLaPantalla.Ambito.CENSO to "censo.revisar",
                ContextoDeLaPantalla.Ambito.PREMUESTREO to "inventario.avisos"
            )
        ),
        Intencion(
            "diversidad",
            listOf("diversidad", "shannon", "simpson", "pielou", "riqueza"),
            mapOf(
                ContextoDeLaPantalla.Ambito.CUADRADAS to "cuadrada.diversidad",
                ContextoDeLaPantalla.Ambito.CIRCULARES to "circular.diversidad"
            )
        ),
        Intencion(
            "parcelas",
            listOf("parcela", "parcelas", "unidad", "unidades", "sitio", "sitios", "rodal", "rodales"),
            mapOf(
                ContextoDeLaPantalla.Ambito.CUADRADAS to "cuadrada.resultado_parcelas",
                ContextoDeLaPantalla.Ambito.CIRCULARES to "circular.resultado_parcelas",
                ContextoDeLaPantalla.Ambito.CENSO to "censo.por_unidad",
                ContextoDeLaPantalla.Ambito.PREMUESTREO to "calculo.parcelas"
            )
        ),
        Intencion(
            "estratos",
            listOf("estrato", "estratos", "estratificado", "ponderado", "ponderacion"),
            mapOf(
                ContextoDeLaPantalla.Ambito.CUADRADAS to "cuadrada.estratos",
                ContextoDeLaPantalla.Ambito.CIRCULARES to "circular.estratos",
                ContextoDeLaPantalla.Ambito.PREMUESTREO to "calculo.estratos"
            )
        ),
        Intencion(
            "ecuaciones de volumen",
            listOf("ecuacion", "ecuaciones", "formula", "formulas", "modelo de volumen"),
            mapOf(
                ContextoDeLaPantalla.Ambito.CUADRADAS to "ecuacion.listar",
                ContextoDeLaPantalla.Ambito.CIRCULARES to "ecuacion.listar",
                ContextoDeLaPantalla.Ambito.CENSO to "censo.ecuaciones",
                ContextoDeLaPantalla.Ambito.PREMUESTREO to "ecuacion.listar",
                ContextoDeLaPantalla.Ambito.AHUSAMIENTO to "ahusamiento.ecuacion"
            )
        ),
        Intencion(
            "arboles medidos",
            listOf("arbol", "arboles", "individuo", "individuos", "fuste", "fustes"),
            mapOf(
                ContextoDeLaPantalla.Ambito.CUADRADAS to "cuadrada.arboles",
                ContextoDeLaPantalla.Ambito.CIRCULARES to "circular.arboles",
                ContextoDeLaPantalla.Ambito.CENSO to "censo.arboles",
                ContextoDeLaPantalla.Ambito.AHUSAMIENTO to "ahusamiento.arboles"
            )
        ),
        Intencion(
            "ficha del inventario",
            listOf("ficha", "cabecera", "datos del inventario", "quien", "cuando", "predio", "propietario"),
            mapOf(
                ContextoDeLaPantalla.Ambito.CUADRADAS to "cuadrada.ficha",
                ContextoDeLaPantalla.Ambito.CIRCULARES to "circular.ficha",
                ContextoDeLaPantalla.Ambito.CENSO to "censo.ficha",
                ContextoDeLaPantalla.Ambito.PREMUESTREO to "inventario.ficha",
                ContextoDeLaPantalla.Ambito.AHUSAMIENTO to "ahusamiento.ficha"
            )
        ),
        Intencion(
            "resumen del inventario",
            listOf(
                "resumen", "resume", "total", "totales", "cuanto", "volumen",
                "calcular", "resultado", "area basal", "densidad"
            ),
            mapOf(
                ContextoDeLaPantalla.Ambito.CUADRADAS to "cuadrada.calcular",
                ContextoDeLaPantalla.Ambito.CIRCULARES to "circular.calcular",
                ContextoDeLaPantalla.Ambito.CENSO to "censo.resumen",
                ContextoDeLaPantalla.Ambito.PREMUESTREO to "calculo.premuestreo"
            )
        )
    )

    /**
     * Magnitudes que el usuario puede pedir en extremos, cada una con las
     * palabras que la nombran. El orden fija la prioridad cuando la pregunta
     * nombra dos ("la parcela con más volumen y poca precisión" → volumen).
     */
    private val MAGNITUDES: List<Pair<List<String>, String>> = listOf(
        listOf("volumen", "volumenes", "madera", "m3") to "volumen",
        listOf("area basal", "basal", "g de", "ab") to "area_basal",
        listOf("arboles", "arbol", "individuos", "cuantos arboles") to "arboles",
        listOf("densidad", "densidades", "arboles por hectarea") to "densidad",
        listOf("ivi", "importancia") to "ivi",
        listOf("altura", "alturas") to "altura",
        listOf("dap", "diametro", "diametros") to "dap",
        listOf("superficie", "hectareas", "area de") to "area",
        listOf("error", "precision") to "error"
    )

    /** Señales de la operación que pide la pregunta. */
    private val PIDE_MAYOR = listOf("mas ", "mayor", "maximo", "el que mas", "la que mas", "top", "principal", "domina ", "dominan ", "dominante", "primera")
    /**
     * "menos " keeps its trailing space for the same reason as "mas ". Neither one contains the
     * other, so the two lists stay apart.
     */
    private val PIDE_MENOR = listOf("menos ", "menor", "minimo", "el que menos", "la que menos", "peor")
    /**
     * These count signals only reach the count branches when no earlier branch took the question.
     */
    private val PIDE_CUENTA = listOf("cuantas", "cuantos", "numero de", "cantidad de")
    /**
     * "total" is also a keyword of "resumen del inventario". "¿Volumen total?" routes there and,
     * with magnitude volumen, gets TOTAL.
     */
    private val PIDE_TOTAL = listOf("total", "suma", "sumado", "en total")
    /**
     * This list is checked before PIDE_TOTAL, so a question with both "promedio" and "total" and a
     * magnitude gets MEDIA.
     */
    private val PIDE_MEDIA = listOf("promedio", "media", "medio", "medias", "medias de", "en promedio")

    /**
     * Planifica [pregunta] contra el [ambito] de la pantalla. Devuelve un plan
     * nulo cuando no hay ámbito o la pregunta no es sobre nada conocido: la
     * interfaz informará de qué sí puede contestar, sin ejecutar nada.
     */
    fun plan(pregunta: String, ambito: ContextoDeLaPantalla.Ambito?): Plan? {
        // With no ambito there is no order to pick, so the question is not even normalized.
        if (ambito == null) return null
        // Characters outside a-z, 0-9 and space become spaces, runs of spaces collapse, and one
        // space pads each end, so "¿...volumen?" ends in " volumen " and cabe can match the first
        // and last word.
        val q = " " + Texto.plano(pregunta).replace(Regex("[^a-z0-9 ]+"), " ")
            .replace(Regex(" +"), " ") + " "

        // "error de datos" fuerza los avisos: si no, "error" caería antes en
        // la precisión del muestreo.
        val intencion = if (q.contains("error de datos")) {
            // The name must match the list entry exactly; first throws NoSuchElementException if
            // no entry has it.
            INTENCIONES.first { it.nombre == "avisos del calculo" }
        } else {
            // List order decides. "¿Qué parcela tiene más volumen?" hits "parcela" in "parcelas"
            // before "volumen" reaches "resumen del inventario", so the plan is parcelas with
            // magnitude volumen and MAYOR.
            INTENCIONES.firstOrNull { it.palabras.any { p -> cabe(q, p) } } ?: return null
        }
        // The first intention that matches wins even if this ambito has no order for it. The
        // result is null and no later intention is tried, so "diversidad" on CENSO yields null.
        val orden = intencion.ordenes[ambito] ?: return null

        // The magnitude is chosen apart from the intention and follows MAGNITUDES order. A
        // question naming both volumen and error gets volumen.
        val magnitud = MAGNITUDES.firstOrNull { (palabras, _) -> palabras.any { cabe(q, it) } }?.second
        // Signals are found with plain contains, not cabe. The trailing space in "mas " and "menos
        // " keeps them from matching words that merely start with those letters.
        val operacion = when {
            // MAYOR is tested before MENOR, so a question carrying both signals gets MAYOR.
            PIDE_MAYOR.any { q.contains(it) } && magnitud != null -> Operacion.MAYOR
            PIDE_MENOR.any { q.contains(it) } && magnitud != null -> Operacion.MENOR
            // Extremes, mean and total all need a magnitude. Without one, the question falls
            // through to the count test or to the intention's default.
            PIDE_MEDIA.any { q.contains(it) } && magnitud != null -> Operacion.MEDIA
            PIDE_TOTAL.any { q.contains(it) } && magnitud != null -> Operacion.TOTAL
            // "¿Cuántos árboles…?" pide el total, salvo en la intención de
            // árboles medidos, donde es una cuenta.
            PIDE_CUENTA.any { q.contains(it) } && magnitud == "arboles" &&
                intencion.nombre != "arboles medidos" -> Operacion.TOTAL
            // A count needs no magnitude. "¿Cuántas parcelas hay?" gives CUANTAS with magnitud
            // null.
            PIDE_CUENTA.any { q.contains(it) } -> Operacion.CUANTAS
            else -> intencion.porDefecto
        }

        // A missing fixed argument for this ambito becomes an empty map, so argumentos is never
        // null.
        return Plan(intencion.nombre, orden, intencion.argumentos[ambito].orEmpty(), operacion, magnitud)
    }

    /**
     * Palabra dentro de la pregunta, ambas sobre el texto en plano rodeado de
     * espacios: los espacios de los bordes evitan que una palabra case dentro
     * de otra; un término que ya acaba en espacio se busca sin añadir otro.
     */
    private fun cabe(preguntaConEspacios: String, palabra: String): Boolean =
        preguntaConEspacios.contains(" $palabra ") ||
            (palabra.endsWith(" ") && preguntaConEspacios.contains(" $palabra"))

    /**
     * Qué puede contestar el enrutador en una pantalla: el nombre de cada
     * intención que tiene respuesta allí.
     */
    fun loQuePuedeContestar(ambito: ContextoDeLaPantalla.Ambito?): List<String> {
        // A null ambito gives an empty list, matching plan, which returns null for it.
        if (ambito == null) return emptyList()
        // The names keep INTENCIONES priority order, which is the same order plan tries them in.
        return INTENCIONES.filter { it.ordenes.containsKey(ambito) }.map { it.nombre }
    }

    /** Órdenes que el enrutador sabe contestar. */
    internal fun ordenesAlcanzables(): Set<String> =
        INTENCIONES.flatMap { it.ordenes.values }.toSet()
}
