package com.belleno.escritorio.cartostudio.preparacion

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.simbologia.ConvencionesForestales
import com.belleno.escritorio.ui.Idiomas
import java.util.Locale

/**
 * Criterio fijo para leer lo que el forestal describe de un plan y convertirlo, frase a frase,
 * en una interpretación.
 */
object Criterio {
    /**
     * Several synonyms map to one field. The linked map keeps this order, with "registro
     * profesional" listed ahead of "registro".
     */
    private val CLAVES_DE_DATOS = linkedMapOf(
        "registro profesional" to "registro_profesional",
        "colegiatura" to "registro_profesional",
        "tipo de plan" to "tipo_de_plan",
        "hoja cartografica" to "hoja_cartografica",
        "elaborado por" to "autor",
        "elaboro" to "autor",
        "autor" to "autor",
        "propietario" to "propietario",
        "propietaria" to "propietario",
        "dueno" to "propietario",
        "sitio" to "sitio",
        "predio" to "sitio",
        "finca" to "sitio",
        "municipio" to "municipio",
        "departamento" to "departamento",
        "provincia" to "departamento",
        "registro" to "registro",
        "inscripcion" to "registro",
        "titulo" to "titulo",
        "ano" to "anio",
        "anio" to "anio"
    )

    /** Interpreta [texto] contra las capas de la carta [capas]; in-memory, sin tocar archivos. */
    fun entender(texto: String, capas: List<CapaCarto>, papeles: List<PapelDeCapa> = emptyList()): Interpretacion {
        // One resolver serves every phrase of the text.
        val r = ResolutorDeCapas(capas, papeles)
        // Phrases keep the order in which they were written.
        val frases = frases(texto).map { entenderFrase(it, r) }
        return Interpretacion(frases)
    }

    /**
     * El forestal redacta libre: se parte por saltos de línea, ';', puntos que no estén entre cifras y
     * conectores como "luego" o "después".
     */
    fun frases(texto: String): List<String> {
        // Protegemos títulos/abreviaturas ("Ing. ", "Lic. ", "No. ", "Art. ", "Dr. ", "Sra. ", …) para que su
        // punto no cierre la frase y corte el nombre. El punto se marca con \u0001 y se restaura tras partir.
        val protegido = texto.replace(
            Regex("\\b(Ing|Lic|Dr|Dra|Sr|Sra|Srta|Arq|MSc|Msc|No|Art|Av|Ph)\\.", RegexOption.IGNORE_CASE),
            "$1\u0001"
        )
        // A run of '.', ';' or newlines splits unless a digit sits on both sides, so "3.5 ha"
        // stays whole while "parcela 3. luego" splits. "y luego" is listed before "luego" so the
        // "y" is dropped too. Pieces with no letter, like a bare number, are discarded.
        return protegido.split(
            Regex("""(?<![0-9])[.;\n]+|[.;\n]+(?![0-9])|\by luego\b|\bdespués\b|\bdespues\b|\bluego\b""", RegexOption.IGNORE_CASE)
        ).map { it.replace('\u0001', '.').trim().trim(',').trim() }
            .filter { it.isNotBlank() && it.any { ch -> ch.isLetter() } }
    }

    /** Normalización de nombres: la de [ConvencionesForestales], con '_' como espacio y espacios colapsados. */
    internal fun normal(s: String): String =
        ConvencionesForestales.normal(s).replace('_', ' ').replace(Regex("\\s+"), " ").trim()

    // true si alguna de las raíces aparece en [n] al comienzo de una palabra.
    private fun dice(n: String, vararg raices: String): Boolean =
        raices.any { Regex("(^|[^a-z])" + Regex.escape(it)).containsMatchIn(n) }

    data class Objetivo(val id: String, val texto: String)

    /**
     * Lo que se entendió de las frases: las órdenes, su explicación y las dudas.
     */
    data class Entendido(
        val ordenes: List<Orden>,
        val leidas: List<String>,
        /** Avisos sobre lo que no se pudo entender. */
        val dudas: List<String>,
    )

    /**
     * Each sentence is read on its own. The orders, readings and doubts from all sentences are
     * concatenated in sentence order. Blank text gives three empty lists.
     */
    fun entender(texto: String, resolutor: ResolutorDeCapas): Entendido {
        val partes = texto.split('\n')
            .flatMap { l ->
                // Una línea con varias frases largas se deja entera.
                val partido = l.trim().split(Regex("[.;]\\s+(?=\\S)"))
                // The pieces are counted after trimming. A line with a single long piece is still
                // split.
                if (partido.size > 1 &&
                    partido.count { it.trim().split(Regex("\\s+")).size > 4 } > 1
                ) listOf(l)
                else partido
            }
            .map { it.trim().trimEnd('.') }
            .filter { it.isNotBlank() }

        val ordenes = mutableListOf<Orden>()
        val leidas = mutableListOf<String>()
        val dudas = mutableListOf<String>()

        for (parte in partes) {
            val frase = entenderFrase(parte, resolutor)
            ordenes += frase.ordenes
            leidas += frase.entendido
            dudas += frase.dudas
        }

        return Entendido(ordenes, leidas, dudas)
    }

    // -----------------------------------------------------------------------
    //  La traducción de una frase.
    // -----------------------------------------------------------------------

    private fun entenderFrase(texto: String, resolutor: ResolutorDeCapas): Frase {
        // The patterns below are written in unaccented lowercase and matched against n. The raw
        // texto is kept only to recover user-written names. The rules are tried in order, and the
        // first block that returns wins. So a sentence matching several rules gets only the
        // earlier one.
        val n = normal(texto)
        val ordenes = mutableListOf<Orden>()
        val leidas = mutableListOf<String>()
        val dudas = mutableListOf<String>()

        // Un dato del plan de trabajo, no una orden topológica.
        datoDe(texto)?.let { (clave, valor) ->
            ordenes += Orden.Dato(clave, valor)
            leidas += Idiomas.conValores("Dato del plan: %s = %s", clave, valor)
            // Returns at once, so a plan data line never reaches the topological rules. datoDe
            // sees the raw text, not n.
            return Frase(texto, ordenes, leidas, dudas)
        }

        // Only the first number in each unit is used. metros and m2 stay null when the sentence
        // has none.
        val numeros = Numeros.de(n)
        val metros = numeros.firstOrNull { it.unidad == Numeros.Unidad.METROS }?.valor
        val m2 = numeros.firstOrNull { it.unidad == Numeros.Unidad.M2 }?.valor

        // --- Lo que NO se toca ---------------------------------------------
        // "no toques los pastizales", "deja los caminos como están", "excepto
        // los pueblos".
        val primera = Regex(
            "(no toques|no tocar|no cambies|no modifiques|deja (como esta|igual|tal cual)|excepto|salvo)\\s+(.+)"
        ).find(n)
        if (primera != null) {
            // Drops the "como esta" words so that they are not searched as a layer name.
            var objetivo = primera.groupValues[3].replace(Regex("\\b(como esta|igual|tal cual)\\b"), "")
            val capas = capas(resolutor, dudas, objetivo)
            if (capas.isNotEmpty()) {
                ordenes += Orden.SinTocar(capas.map { it.id })
                leidas += Idiomas.conValores("No tocar %s.", nombres(capas))
            }
            if (Regex("(no toques|no tocar|no cambies|no modifiques|deja)").containsMatchIn(n)) {
                // La frase pide no tocar: ya está resuelta.
                return Frase(texto, ordenes, leidas, dudas)
            }
        }

        // "deja X como está".
        primera2@ run {
            // Reached only when "deja" is not directly followed by "como esta". The lazy group
            // takes the words up to the first "como esta", "igual" or "tal cual".
            val fin = Regex("deja\\s+(.+?)\\s+(como esta|igual|tal cual)").find(n) ?: return@run
            val capas = capas(resolutor, dudas, fin.groupValues[1])
            if (capas.isNotEmpty()) {
                ordenes += Orden.SinTocar(capas.map { it.id })
                leidas += Idiomas.conValores("No tocar %s.", nombres(capas))
            }
            // Returns even when no layer is found, so later rules never see this sentence.
            return Frase(texto, ordenes, leidas, dudas)
        }

        // --- Papeles: qué es cada capa -------------------------------------
        primera3@ run {
            // Anchored at the start. It runs before the general role rule so that "el limite es X"
            // makes X the boundary.
            val m = Regex("^(?:el |la )?limite (?:es|sera) (?:la capa )?(.+)$").find(n) ?: return@run
            val capa = capas(resolutor, dudas, m.groupValues[1]).firstOrNull()
            if (capa != null) {
                ordenes += Orden.FijarPapel(capa.id, Papel.LIMITE)
                leidas += Idiomas.conValores("«%s» es el límite.", capa.nombre)
            }
            return Frase(texto, ordenes, leidas, dudas)
        }

        primera3b@ run {
            val m = Regex("^(.+?) (?:es|son|sera|seran) (?:el |la |una |un )?" +
                "(limite|cobertura|zona|capa regional|regional)\\b").find(n) ?: return@run
            // "capa regional" and "regional" both fall to REGIONAL.
            val papel = when (m.groupValues[2]) {
                "limite"    -> Papel.LIMITE
                "zona"      -> Papel.ZONA
                "cobertura" -> Papel.COBERTURA
                else        -> Papel.REGIONAL
            }
            // Only the first layer found gets the role.
            val capa = capas(resolutor, dudas, m.groupValues[1]).firstOrNull()
            if (capa != null) {
                ordenes += Orden.FijarPapel(capa.id, papel)
                leidas += Idiomas.conValores("«%s» es %s.", capa.nombre, Idiomas.t(papel.nombre).lowercase())
            }
            return Frase(texto, ordenes, leidas, dudas)
        }

        // --- Renombrar --------------------------------------------------------
        primera4@ run {
            // The new name is split off at the first " a ", " como " or " por " after the verb. It
            // is then taken from texto rather than n.
            val m = Regex("(?:renombra|cambia el nombre de|llama)\\s+(.+?)\\s+(?:a|como|por)\\s+[«\"]?(.+?)[»\"]?$")
                .find(n) ?: return@run
            val capa = capas(resolutor, dudas, m.groupValues[1]).firstOrNull()
            if (capa != null) {
                val nombre = textoOriginal(texto, m.groupValues[2])
                ordenes += Orden.Renombrar(capa.id, nombre)
                leidas += Idiomas.conValores("Renombrar «%s» como «%s».", capa.nombre, nombre)
            }
            return Frase(texto, ordenes, leidas, dudas)
        }

        // --- Unir dos o más capas en una sola ---------------------------------
        // "une los suelos y los usos en una sola capa llamada terrenos".
        if (dice(
                n,
                "une ", "unir", "junta", "juntar", "fusiona", "fusionar",
                "combina", "combinar", "agrupa", "agrupar",
            )
        ) {
            val nombre = Regex("(?:llamada|que se llame|con el nombre|como)\\s+[«\"]?(.+?)[»\"]?$")
                .find(n)?.groupValues?.get(1)
            // Cuts everything up to the verb, then the "en una sola capa" tail, then the name
            // tail. For example, "une los suelos y los usos en una sola capa llamada terrenos"
            // leaves " los suelos y los usos ".
            val objetivo = n
                .replace(Regex("^.*?\\b(une|unir|junta|juntar|fusiona|fusionar|combina|combinar|agrupa|agrupar)\\b"), "")
                .replace(Regex("\\b(en una( sola)?( capa)?|en la misma capa)\\b.*$"), "")
                .replace(Regex("(?:llamada|que se llame|con el nombre|como).*$"), "")
            val capas = capas(resolutor, dudas, objetivo)
            // Joining needs at least two layers. With none found, this rule still ends the
            // sentence and adds no doubt of its own.
            if (capas.size >= 2) {
                ordenes += Orden.Unir(capas.map { it.id }, nombre?.let { textoOriginal(texto, it) })
                leidas += Idiomas.conValores("Unir %s en una sola capa.", nombres(capas))
            } else if (capas.size == 1) {
                dudas += Idiomas.conValores(
                    "Para unir hacen falta al menos dos capas; solo encontré %s.", nombres(capas),
                )
            }
            return Frase(texto, ordenes, leidas, dudas)
        }

        // --- La franja --------------------------------------------------------
        // "alrededor de los pueblos", "a cada lado de la carretera"… Se prefieren
        // las capas de líneas y de puntos entre las nombradas.
        if (dice(n, "franja", "bufer", "buffer", "area de influencia",
                "zona de proteccion de", "protege")
        ) {
            // The target may not start with a digit, so a distance such as "a 50 metros" is not
            // searched as a layer.
            val objetivo = Regex("(?:alrededor de|a lo largo de|a cada lado de|" +
                "de cada lado de|en torno a|para|de|del|a)\\s+((?:la |el |los |las )?(?!\\d).+)$")
                .findAll(n).lastOrNull()?.groupValues?.get(1) ?: ""
            val slice = capas(resolutor, dudas, objetivo)
            val lineales = slice.filter {
                resolutor.papelDe(it.id) in setOf(Papel.LINEAS, Papel.LINEA_DE_BORDE, Papel.PUNTOS)
            }
            // Line, border-line and point layers are preferred. Only when none of them was named
            // is every named layer buffered.
            val destino = if (lineales.isNotEmpty()) lineales else slice
            // Without a metre value there is only a doubt and no order. An empty destino adds
            // nothing.
            if (metros == null) {
                dudas += Idiomas.t("Falta la distancia de la franja, en metros.")
            } else if (destino.isNotEmpty()) {
                for (c in destino) {
                    ordenes += Orden.Franja(c.id, metros)
                    leidas += Idiomas.conValores("Franja de %s m alrededor de «%s».", fmt(metros), c.nombre)
                }
            }
            return Frase(texto, ordenes, leidas, dudas)
        }

        // --- Simplificar o suavizar una capa ----------------------------------
        // "suaviza la línea de la costa a 5 metros". Sin distancia, 1 m.
        if (dice(n, "simplifica", "suaviza", "generaliza", "menos vértices")) {
            val objetivo = n
                .replace(Regex("^.*?\\b(simplifica|simplificar|suaviza|suavizar|" +
                    "generaliza|generalizar)\\b"), "")
                .replace(Regex("\\b(a|con)\\s+\\d.*$"), "")
            val capas = capas(resolutor, dudas, objetivo)
            // With no distance given, the tolerance is 1 m.
            val tolerancia = metros ?: 1.0
            for (capa in capas) {
                ordenes += Orden.Simplificar(capa.id, tolerancia)
                leidas += Idiomas.conValores("Simplificar «%s» a %s m.", capa.nombre, fmt(tolerancia))
            }
            return Frase(texto, ordenes, leidas, dudas)
        }

        // --- Disolver ----------------------------------------------------------
        // "disuelve los pueblos en un solo polígono", "disuelve los lagos por su tipo".
        if (dice(n, "disuelve", "disolver")) {
            // "por el campo X" is optional. The field name is taken from texto. Only the first
            // layer found is dissolved.
            val m = Regex("(?:disuelve|disolver)\\s+(.+?)" +
                "(?:\\s+por\\s+(?:el campo\\s+)?(.+))?$").find(n)
            val capas = capas(resolutor, dudas, m?.groupValues?.get(1) ?: "")
            val campo = m?.groupValues?.get(2)?.takeIf { it.isNotBlank() }
                ?.let { textoOriginal(texto, it) }
            val capa = capas.firstOrNull()
            if (capa != null) {
                ordenes += Orden.Disolver(capa.id, campo)
                leidas += if (campo == null)
                    Idiomas.conValores("Disolver «%s» en un solo polígono.", capa.nombre)
                else
                    Idiomas.conValores("Disolver «%s» por «%s».", capa.nombre, campo)
            }
            return Frase(texto, ordenes, leidas, dudas)
        }

        // --- Quitar los puntos que caen fuera del límite ----------------------
        // "quita los pueblos que queden fuera del límite". Sin capa nombrada, todas
        // las capas de puntos.
        if (dice(n, "fuera")) {
            // "fuera" without a removal verb falls through to the later rules.
            if (dice(n, "quita", "elimina", "borra", "saca", "descarta")) {
                val objetivo = n
                    .replace(Regex("^.*?\\b(quita|quitar|elimina|eliminar|borra|borrar|saca|sacar|" +
                        "descarta|descartar)\\b"), "")
                    .replace(Regex("\\b(que (caen|quedan|estan) )?fuera\\b.*$"), "")
                val puntuales = resolutor.porPapel(Papel.PUNTOS)
                // If the target mentions "punto" or "puntos", every point layer is used. If a
                // search among point layers finds nothing, every point layer is used too.
                val capas = if (dice(normal(objetivo), "punto", "puntos")) puntuales
                    else resolutor.buscar(objetivo, Papel.PUNTOS).ifEmpty { puntuales }
                if (capas.isNotEmpty()) {
                    ordenes += Orden.QuitarPuntosFuera(capas.map { it.id })
                    leidas += Idiomas.conValores("Quitar los puntos fuera del límite en %s.", nombres(capas))
                } else {
                    dudas += Idiomas.t("No hay capas de puntos.")
                }
                return Frase(texto, ordenes, leidas, dudas)
            }
        }

        // --- Quitar lo que ocupa UNA capa de lo que ocupa OTRA ----------------
        // "quita de los pastizales el espacio de los cursos de agua".
        if (!dice(n, "hueco", "astilla", "superposicion", "encima",
                "traslap", "solap")
        ) {
            // Sentences about gaps or overlaps skip both subtraction rules so that they reach the
            // gap and overlap rules. Here the source comes first: "quita de X el espacio de Y".
            excuse_me@ run {
                val m = Regex("(?:quita|quitar|resta|restar|borra|borrar|elimina|eliminar|saca|sacar) " +
                    "(?:a |de |del |de la |de los |de las )(.+?) " +
                    "(?:el espacio de |lo que ocupa |la parte de |el area de )?" +
                    "((?:la|el|los|las) .+)$").find(n) ?: return@run
                val destino = capas(resolutor, dudas, m.groupValues[1]).firstOrNull()
                val cabe = capas(resolutor, dudas, m.groupValues[2]).firstOrNull()
                if (destino != null && cabe != null) {
                    ordenes += Orden.Borrar(destino.id, cabe.id)
                    leidas += Idiomas.conValores(
                        "Quitar de «%s» lo que ocupa «%s».", destino.nombre, cabe.nombre,
                    )
                }
                return Frase(texto, ordenes, leidas, dudas)
            }
        }

        // --- Lo mismo en el otro orden ----------------------------------------
        // "quita las sendas de los montes": primero lo que se quita, luego de dónde.
        if (!dice(n, "hueco", "astilla", "superposicion", "encima",
                "traslap", "solap", "fuera")
        ) {
            excuse_me@ run {
                // The lazy first group splits at the first preposition. "quita las sendas de los
                // montes" gives removed "las sendas" from "los montes". The same layer on both
                // sides is refused.
                val m = Regex("(?:quita|quitar|resta|restar|borra|borrar|elimina|eliminar|saca|sacar) " +
                    "((?:la|el|los|las) .+?) (?:de|del|de la|de los|de las|a la|al|a los|a las) (.+)$")
                    .find(n) ?: return@run
                val cabe = capas(resolutor, dudas, m.groupValues[1]).firstOrNull()
                val destino = capas(resolutor, dudas, m.groupValues[2]).firstOrNull()
                if (destino != null && cabe != null && destino.id != cabe.id) {
                    ordenes += Orden.Borrar(destino.id, cabe.id)
                    leidas += Idiomas.conValores(
                        "Quitar de «%s» lo que ocupa «%s».", destino.nombre, cabe.nombre,
                    )
                }
                return Frase(texto, ordenes, leidas, dudas)
            }
        }

        // --- Eso SIN lo otro ----------------------------------------------------
        // "deja el pastizal sin el camino": sólo con "deja", "quiero" o "haz".
        excuse_me@ run {
            // A sentence containing "sin" is read here only when it also contains "deja", "quiero"
            // or "haz".
            if (!dice(n, "deja", "quiero", "haz")) return@run
            val m = Regex("^(.+?) sin (?:el espacio de |lo que ocupa )?(.+)$")
                .find(n) ?: return@run
            var lado = m.groupValues[1].replace(Regex("^(deja|quiero|haz)\\s+"), "")
            val destino = capas(resolutor, dudas, lado).firstOrNull()
            val cabe = capas(resolutor, dudas, m.groupValues[2]).firstOrNull()
            if (destino != null && cabe != null) {
                ordenes += Orden.Borrar(destino.id, cabe.id)
                leidas += Idiomas.conValores(
                    "Quitar de «%s» lo que ocupa «%s».", destino.nombre, cabe.nombre,
                )
            }
            return Frase(texto, ordenes, leidas, dudas)
        }

        // --- Recortar al límite ------------------------------------------------
        // "recorta los suelos al límite del parque", "recorta los caminos"…
        if (Regex("\\b(recorta|recortar|clip)\\b").containsMatchIn(n) ||
            Regex("(^|\\s)(corta|cortar) (la|el|los|las|todo|todas)\\b").containsMatchIn(n)
        ) {
            val m = Regex("(?:recorta|recortar|corta|cortar|clip)\\s+(.+?)\\s+" +
                "(?:al|a la|con el|con la|con|dentro del|dentro de la|dentro de|por el|por la|segun el|segun la)" +
                "\\s+(.+)$").find(n)
            // Without a "with what" phrase, everything after the verb is searched as the target.
            val objetivo = if (m != null) capas(resolutor, dudas, m.groupValues[1])
                           else capas(resolutor, dudas, n.replace(Regex("^.*?\\b(recorta|recortar|corta|cortar)\\b"), ""))
            // A named boundary is searched among LIMITE layers first, then the first LIMITE layer
            // is used. If there is no boundary at all, only a doubt is added.
            val limite: CapaCarto? = if (m != null)
                resolutor.buscar(m.groupValues[2], Papel.LIMITE).firstOrNull()
                    ?: resolutor.porPapel(Papel.LIMITE).firstOrNull()
            else resolutor.porPapel(Papel.LIMITE).firstOrNull()
            if (limite == null) {
                dudas += Idiomas.t("No sé con qué límite recortar.")
                return Frase(texto, ordenes, leidas, dudas)
            }
            // Las capas de líneas llevan su propia orden de recorte.
            val objetivoSinLimite = objetivo.filter { it.id != limite.id }
            // The boundary layer itself is never clipped. Line and border-line layers get
            // RecortarLineas, which carries no boundary id. The rest get Recortar with it.
            val (lineas, resto) = objetivoSinLimite.partition {
                resolutor.papelDe(it.id) == Papel.LINEAS
                    || resolutor.papelDe(it.id) == Papel.LINEA_DE_BORDE
            }
            if (lineas.isNotEmpty()) {
                ordenes += Orden.RecortarLineas(lineas.map { it.id })
                leidas += Idiomas.conValores("Recortar %s al límite.", nombres(lineas))
            }
            if (resto.isNotEmpty()) {
                ordenes += Orden.Recortar(resto.map { it.id }, limite.id)
                leidas += Idiomas.conValores("Recortar %s con «%s».", nombres(resto), limite.nombre)
            }
            return Frase(texto, ordenes, leidas, dudas)
        }

        // --- Llevar al límite los extremos de línea ----------------------------
        // Sin distancia, 20 m.
        if (dice(n, "extiende", "extender", "prolonga", "prolongar", "alarga", "alargar",
                "lleva", "llevar")
        ) {
            // Extending also needs "limite", "lindero" or "borde". Otherwise the sentence falls
            // through. The default reach is 20 m.
            if (dice(n, "limite", "lindero", "borde")) {
                val tolerancia = metros ?: 20.0
                ordenes += Orden.ExtenderLineas(tolerancia)
                leidas += Idiomas.conValores(
                    "Llevar al lindero los extremos de línea que se quedan a menos de %s m.", fmt(tolerancia),
                )
                return Frase(texto, ordenes, leidas, dudas)
            }
        }

        // --- Encimas y huecos ---------------------------------------------------
        val trataEncimas = dice(
            n,
            "superposicion", "encima", "traslap", "solap", "sobrepuest", "sobrepos",
            "monta",
        )

        // Qué capas mandan en las encimas: "las sendas mandan sobre los montes".
        val reparto = Regex("^(?:que )?(?:la |el |los |las )?(.+?)\\s+" +
            "(?:manda|mandan|gana|ganan|prevalece|prevalecen|tiene prioridad|tienen prioridad)\\b"
        ).find(n)?.takeIf {
                // "en las encimas manda…" no nombra una capa que mande.
                !dice(it.groupValues[1], "encima", "superposicion", "traslap", "solap",
                    "en las", "en los")
            } ?: Regex("(?:manda|mandan|gana|ganan|prevalece|prevalecen|prioridad (?:a|para|de)|" +
            "tiene prioridad|tienen prioridad|se queda con|se quedan con|respetando)" +
            "\\s+(?:la |el |los |las )?(.+?)(?:\\s+sobre .*)?$").find(n)
        // Tokens are split on commas, " y ", " luego " and " despues ". Articles are dropped, as
        // are tokens of two characters or fewer. For example, "las sendas y los montes mandan"
        // gives ["sendas", "montes"], kept as text rather than layer ids.
        reparto?.let {
            val tokens = Regex(",| y | luego | despues ").split(it.groupValues[1])
                .map { t -> t.trim().replace(Regex("^(la|el|los|las|lo) "), "") }
                .filter { t -> t.isNotBlank() && t.length > 2 }
            if (tokens.isNotEmpty()) {
                ordenes += Orden.Prioridad(tokens)
                leidas += Idiomas.conValores("En las encimas manda: %s.", tokens.joinToString(", "))
            }
        }

        if (trataEncimas) {
            // Las encimas grandes sólo se reparten si se piden.
            if (dice(n, "todas", "grandes", "cualquier")) {
                ordenes += Orden.EncimasGrandes
                leidas += Idiomas.t("Repartir también las encimas grandes por su línea media.")
            }
            // Preparar is added only when this sentence gave neither Prioridad nor EncimasGrandes.
            if (ordenes.none { it is Orden.Prioridad || it is Orden.EncimasGrandes }) {
                ordenes += Orden.Preparar
                leidas += Idiomas.t("Quitar las encimas entre polígonos.")
            }
            // A priority sentence without overlap words ends at the next line, so "manda" never
            // reaches the gap or snap rules.
            return Frase(texto, ordenes, leidas, dudas)
        }
        // Un reparto sin encimas ya está resuelto.
        if (reparto != null) return Frase(texto, ordenes, leidas, dudas)

        if (dice(n, "hueco", "vacio", "rendija", "astilla", "espacios sin",
                "sin cubrir", "sliver")
        ) {
            if (m2 != null) {
                ordenes += Orden.HuecoMaximo(m2)
                leidas += Idiomas.conValores("Rellenar también los huecos de hasta %s m².", fmt(m2))
            } else if (dice(n, "todos", "cualquier", "todo hueco")) {
                // The layer list stays empty when no article-led target follows "de" or "en".
                val objetivo = Regex("\\b(?:de|en)\\s+((?:la|el|los|las)\\s+.+)$").find(n)?.groupValues?.get(1)
                val capas = objetivo?.let { resolutor.buscar(it) } ?: emptyList()
                ordenes += Orden.RellenarTodos(capas.map { it.id })
                leidas += Idiomas.t("Rellenar todos los huecos, también los grandes.")
            } else {
                ordenes += Orden.Preparar
                leidas += Idiomas.t("Rellenar los huecos finos con el vecino.")
            }
            // Ancho máximo de las astillas.
            if (metros != null && m2 == null && dice(n, "menos de", "hasta", "menores", "maximo")) {
                // Width is read only when there is no m² value and a limiting word is present. For
                // example, "rellena las astillas de menos de 2 metros" gives Preparar plus
                // AnchoDeAstilla(2.0).
                ordenes += Orden.AnchoDeAstilla(metros)
                leidas += Idiomas.conValores("Astillas de hasta %s m de ancho.", fmt(metros))
            }
            return Frase(texto, ordenes, leidas, dudas)
        }

        // --- Ajustar a un límite -----------------------------------------------
        if (dice(n, "ajust", "pega", "pegar", "encaj", "amarr", "alinea", "alinear",
                "cuadra", "coincid", "snap")
        ) {
            // The optional trailing "con una tolerancia de N" is kept out of the second group. The
            // number still reaches metros.
            val m = Regex("(?:ajusta|ajustar|pega|pegar|encaja|encajar|amarra|amarrar|alinea|alinear|" +
                "cuadra|cuadrar|haz coincidir)\\s+(.+?)\\s+" +
                "(?:al|a la|a los|a las|con el|con la|con|sobre el|sobre la|a)\\s+(.+?)" +
                "(?:\\s+(?:con|a)\\s+(?:una tolerancia de\\s+)?\\d.*)?$").find(n)
            if (m != null && m.groupValues[1].trim().matches(Regex("^(todo|todas|todas las capas|las capas)$"))) {
                ordenes += Orden.Preparar
                leidas += Idiomas.t("Ajustar las capas a sus límites.")
            } else if (m != null) {
                val objetivo = capas(resolutor, dudas, m.groupValues[1])
                // Se prefiere una capa de límite; si no, cualquier capa nombrada.
                val orden = resolutor.buscar(m.groupValues[2], Papel.LIMITE).firstOrNull()
                    ?: capas(resolutor, dudas, m.groupValues[2]).firstOrNull()
                if (orden != null && objetivo.isNotEmpty()) {
                    // The reference layer is removed from the targets, so a layer is never snapped
                    // to itself.
                    val sinOrden = objetivo.filter { it.id != orden.id }
                    ordenes += Orden.FijarLimite(sinOrden.map { it.id }, orden.id)
                    leidas += Idiomas.conValores("Ajustar %s a «%s».", nombres(sinOrden), orden.nombre)
                }
            } else {
                // Sin capas nombradas: ajustar todas a sus límites.
                ordenes += Orden.Preparar
                leidas += Idiomas.t("Ajustar las capas a sus límites.")
            }
            // The tolerance is added in all three branches whenever a metre value was given.
            if (metros != null) {
                ordenes += Orden.Tolerancia(metros)
                leidas += Idiomas.conValores("Tolerancia de %s m.", fmt(metros))
            }
            return Frase(texto, ordenes, leidas, dudas)
        }

        // --- Tolerancia suelta ------------------------------------------------
        if (dice(n, "tolerancia") && metros != null) {
            ordenes += Orden.Tolerancia(metros)
            leidas += Idiomas.conValores("Tolerancia de %s m.", fmt(metros))
            return Frase(texto, ordenes, leidas, dudas)
        }

        // --- Preparar todo -----------------------------------------------------
        if (dice(n, "prepara", "arregla", "corrige", "corregir", "limpia", "limpiar",
                "repara", "reparar", "revisa", "deja list", "topologia", "todo")
        ) {
            ordenes += Orden.Preparar
            leidas += Idiomas.t("Preparar todas las capas: límites, huecos, encimas y lo que sale.")
            return Frase(texto, ordenes, leidas, dudas)
        }

        // An unmatched sentence yields no orders, only this doubt with examples.
        dudas += Idiomas.t(
            "No entendí esta frase. Prueba con: «ajusta el uso al límite», " +
                "«rellena los huecos de menos de 200 m²», «manda la protección», «recorta los suelos al límite»."
        )
        return Frase(texto, ordenes, leidas, dudas)
    }

    private fun datoDe(texto: String): Pair<String, String>? {
        val t = texto.trim()
        val n = normal(t)
        // Matched on the trimmed original text so the value keeps its own spelling; an unknown
        // label falls through to the phrase forms.
        Regex("^([a-zA-ZáéíóúñÁÉÍÓÚÑ ]{3,30}?)\\s*[:=]\\s*(.+)$").find(t)?.let { m ->
            val clave = CLAVES_DE_DATOS.entries.firstOrNull { normal(m.groupValues[1]) == it.key ||
                normal(m.groupValues[1]).endsWith(it.key) }?.value
            if (clave != null) return clave to m.groupValues[2].trim()
        }
        for ((k, clave) in CLAVES_DE_DATOS) {
            // Matched on the normalized text, then the value is recovered from the original
            // through textoOriginal.
            Regex("^(?:el |la )?${Regex.escape(k)} (?:es|sera|se llama) (.+)$").find(n)?.let { m ->
                return clave to textoOriginal(t, m.groupValues[1])
            }
        }
        Regex("^(?:mapa )?(?:elaborado|hecho|realizado) por (.+)$").find(n)
            ?.let { return "autor" to textoOriginal(t, it.groupValues[1]) }
        return null
    }

    /** Si [normalizado] corresponde a un tramo de [original], conserva su escritura y espacios internos. */
    internal fun textoOriginal(original: String, normalizado: String): String {
        val partesNuevas = normalizado.trim().split(' ').filter { it.isNotBlank() }
        if (partesNuevas.isEmpty()) return normalizado
        val tokens = Regex("[\\p{L}\\p{N}#.'-]+").findAll(original).toList()
        for (inicio in tokens.indices) {
            if (normal(tokens[inicio].value) != partesNuevas.first()) continue
            var pos = inicio
            var parte = 0
            while (pos < tokens.size && parte < partesNuevas.size &&
                normal(tokens[pos].value) == partesNuevas[parte]) { pos++; parte++ }
            if (parte == partesNuevas.size) {
                // Spans from the first to the last matched token, so the original spacing between
                // tokens is kept.
                val intervalo = tokens[inicio].range.first..tokens[pos - 1].range.last
                // '.' is a token character, so a trailing period can be part of the match and is
                // stripped here.
                return original.substring(intervalo).trim('«', '»', '"', '.', ',')
            }
        }
        return normalizado
    }

    /**
     * Locale.US keeps '.' as the separator: 12.0 gives "12", 3.5 gives "3.5", 2.999 gives "3".
     */
    private fun fmt(v: Double): String =
        if (v == Math.floor(v) && v < 1e9) v.toLong().toString()
        else String.format(Locale.US, "%.2f", v).trimEnd('0').trimEnd('.')

    // ---- Resolución de capas y tipos --------------------------------------

    /** Capas que corresponden a [fragmento]; si no hay ninguna y [ninguna] es cierto, se anota una duda. */
    private fun capas(capas: ResolutorDeCapas, dudas: MutableList<String>,
                       fragmento: String, tipo: Papel? = null,
                       ninguna: Boolean = true): List<CapaCarto> {
        val lista = capas.buscar(fragmento, tipo)
        if (lista.isEmpty() && ninguna) {
            dudas += Idiomas.conValores("No encontré ninguna capa que sea «%s».", fragmento.trim())
        }
        return lista
    }

    private fun nombres(l: List<CapaCarto>) = l.joinToString(", ") { NombreEntreComillas(it) }

    // ---- Frase -> órdenes --------------------------------------------------

    /**
     * Resultado de interpretar UNA frase.
     */
    data class Frase(
        val texto: String,
        val ordenes: List<Orden>,
        val entendido: List<String>,
        val dudas: List<String>) {
        /**
         * A sentence counts as understood only with at least one order and no doubts.
         */
        val entendida: Boolean get() = ordenes.isNotEmpty() && dudas.isEmpty()
    }

    /** Una orden de la que esta hoja entiende y puede llevar hasta el motor. */
    sealed interface Orden {
        /** "tolerancia 2 metros". */
        data class Tolerancia(val metros: Double?) : Orden
        /** "huecos menores a 50 m²". */
        data class HuecoMaximo(val m2: Double?) : Orden
        /** "salientes de menos de 0.5 m se rellenan/se eliminan". */
        data class AnchoDeAstilla(val metros: Double?) : Orden
        /** "rellena todos". */
        data class RellenarTodos(val capas: List<String>) : Orden
        /**
         * "conserva mi régimen" — palabras de prioridad. Una por cada
         * "prioridad" dicha; se acumulan en el orden en que se dicen.
         */
        data class Prioridad(val palabras: List<String>) : Orden
        /**
         * Carries no value; as an object it is one shared instance, so equality is identity.
         */
        object EncimasGrandes : Orden
        /** "recorta las calles a la finca, no traspasan". */
        data class RecortarLineas(val capas: List<String>) : Orden
        /** "corta las fincas a la calle": capas a las que se les quitan los puntos de fuera. */
        data class QuitarPuntosFuera(val capas: List<String>) : Orden
        /** "deja los muros y los edificios como están". */
        data class SinTocar(val capas: List<String>) : Orden
        /**
         * Takes a single layer, so a papeles map with three entries needs three of these orders.
         */
        data class FijarPapel(val capa: String, val papel: Papel) : Orden
        /** "las calles dejan al menos 30 cm de anden" — el mismo límite para varias capas. */
        data class FijarLimite(val capas: List<String>, val limite: String) : Orden
        /** "las calles van hasta la finca" / "alcance" (X metros). */
        data class ExtenderLineas(val metros: Double) : Orden

        // ── Las que piden preparar ─────────────────────────────────────────
        /**
         * Like EncimasGrandes, a parameterless object: one shared instance, equal only to itself.
         */
        object Preparar : Orden
        /** «falta un puente aquí» / «quiero un puente aquí». */
        data class Recortar(val capas: List<String>, val limite: String) : Orden
        /** «muro de la vida diaria sobra» / «esto sobra». */
        data class Borrar(val capa: String, val borrador: String) : Orden
        /** «estas fincas están pegadas al edificio» / «todo junto». */
        data class Unir(val capas: List<String>, val nombre: String?)      : Orden
        /** «unidad única por predio, condominios aparte» — fusión por clave en estas capas. */
        data class FusionarPorClave(val clave: String, val capas: Set<String>) : Orden
        /** «condominios: aparte». */
        data class Disolver(val capa: String, val campo: String?)          : Orden
        /** «el muro en el vial vale». */
        data class Franja(val capa: String, val metros: Double)            : Orden
        /** «simplifica un 5%». */
        data class Simplificar(val capa: String, val metros: Double)       : Orden
        /** «al muro llámalo X» / «reléalo en manzanas» / «va en otro papel». */
        data class Renombrar(val capa: String, val nombre: String)         : Orden
        /** «objetivo = diez mil predios» — un dato del proyecto: no toca la geometría, se ve aparte. */
        data class Dato(val clave: String, val valor: String) : Orden
    }

    data class Interpretacion(
        val frases: List<Frase>,
    ) {
        /**
         * Flattened sentence by sentence, so the order here is the order of speech, which
         * criterios depends on.
         */
        val ordenes: List<Orden> get() = frases.flatMap { it.ordenes }
        val dudas: List<String> get() = frases.flatMap { it.dudas }

        /**
         * Si hay que PREPARAR algo: alguna orden de trabajo o algún dato dicho.
         */
        val prepara: Boolean
            get() = ordenes.any {
                // Dato counts as something to prepare even though operaciones leaves it out.
                it is Orden.Recortar || it is Orden.Borrar || it is Orden.Unir ||
                    it is Orden.Disolver || it is Orden.Franja || it is Orden.Simplificar ||
                    it is Orden.Renombrar || it is Orden.Dato
            } || frases.isEmpty()
            // ↑ si no se entendió NADA (frases vacías) también se prepara — pero
            // eso NO significa que se oyó un corte: solo que no queda claro.

        /** Las órdenes de trabajo dichas. */
        val operaciones: List<Orden>
            get() = ordenes.filter {
                // Dato is left out: it does not touch the geometry and is read through datos
                // instead.
                it is Orden.Recortar || it is Orden.Borrar || it is Orden.Unir ||
                    it is Orden.Disolver || it is Orden.Franja || it is Orden.Simplificar ||
                    it is Orden.Renombrar
            }

        /** Los datos dichos del proyecto (clave → valor), en orden de habla. */
        val datos: Map<String, String>
            get() = ordenes.filterIsInstance<Orden.Dato>().associate { it.clave to it.valor }

        /**
         * Con qué se le traduce a catastro: las órdenes se aplican sobre la
         * base; lo que no se dijo queda como en la base.
         */
        fun criterios(base: Criterios = Criterios()): Criterios {
            var c = base
            // Orders apply in speech order: a later Tolerancia, HuecoMaximo, AnchoDeAstilla or
            // ExtenderLineas replaces an earlier one, and one with a null value clears the base
            // value. Sets and lists accumulate, and in papeles and limites a later entry for the
            // same layer wins.
            for (o in ordenes) c = when (o) {
                is Orden.Tolerancia -> c.copy(tolerancia = o.metros)
                is Orden.HuecoMaximo -> c.copy(huecoMaximoM2 = o.m2)
                is Orden.AnchoDeAstilla -> c.copy(anchoMaximoDeAstilla = o.metros)
                is Orden.RellenarTodos -> c.copy(rellenarTodosLosHuecos = true)
                // "conserva mi régimen" acumula, en orden de habla, sin tocar el resto.
                is Orden.Prioridad -> c.copy(prioridad = c.prioridad + o.palabras)
                is Orden.EncimasGrandes -> c.copy(resolverEncimasGrandes = true)
                is Orden.RecortarLineas -> c.copy(recortarLineas = c.recortarLineas + o.capas)
                is Orden.QuitarPuntosFuera -> c.copy(quitarPuntosFuera = c.quitarPuntosFuera + o.capas)
                is Orden.SinTocar -> c.copy(sinTocar = c.sinTocar + o.capas)
                is Orden.FijarPapel -> c.copy(papeles = c.papeles + (o.capa to o.papel))
                is Orden.FijarLimite ->
                    c.copy(limites = c.limites + o.capas.associateWith { o.limite })
                is Orden.ExtenderLineas -> c.copy(extenderLineasM = o.metros)
                // Las demás órdenes no cambian los criterios.
                else -> c
            }
            return c
        }
    }

    /**
     * Los números de un texto, con su unidad, en cifras o en palabras.
     */
    object Numeros {
        /**
         * Every key here must also appear in the word regex below, and the reverse.
         */
        private val PALABRAS = mapOf(
            "medio" to 0.5, "un" to 1.0, "uno" to 1.0, "una" to 1.0,
            "dos" to 2.0, "tres" to 3.0, "cuatro" to 4.0, "cinco" to 5.0,
            "seis" to 6.0, "siete" to 7.0, "ocho" to 8.0, "nueve" to 9.0,
            "diez" to 10.0, "quince" to 15.0, "veinte" to 20.0, "treinta" to 30.0,
            "cuarenta" to 40.0, "cincuenta" to 50.0, "cien" to 100.0,
            "doscientos" to 200.0, "quinientos" to 500.0, "mil" to 1000.0,
        )

        fun de(texto: String): List<Numero> {
            // The superscript is rewritten first so "50 m²" reaches the regex as "50 m2".
            val n = normal(texto).replace("m²", "m2").replace("²", "2")
            val salida = mutableListOf<Numero>()
            // "m2" is tried before "m", so "50 m2" is read as area and not as 50 metres followed
            // by a stray 2.
            for (m in Regex(
                "(\\d+(?:[.,]\\d+)?)\\s*(m2|metros cuadrados|metro cuadrado|mts2|ha|hectareas|hectarea|cm|centimetros|mm|milimetros|km|kilometros|m|mts|metros|metro|%)?",
            ).findAll(n)) {
                // A comma is read as a decimal point, so "0,5" gives 0.5.
                val v = m.groupValues[1].replace(',', '.').toDoubleOrNull() ?: continue
                // With no unit, group 2 is the empty string and the value falls through to OTRA.
                salida += when (m.groupValues[2]) {
                    "m2", "metros cuadrados", "metro cuadrado", "mts2" -> Numero(v, Unidad.M2)
                    "m", "mts", "metros", "metro" -> Numero(v, Unidad.METROS)
                    "ha", "hectareas", "hectarea" -> Numero(v * 10_000.0, Unidad.M2)
                    "cm", "centimetros" -> Numero(v / 100.0, Unidad.METROS)
                    "mm", "milimetros" -> Numero(v / 1000.0, Unidad.METROS)
                    "km", "kilometros" -> Numero(v * 1000.0, Unidad.METROS)
                    else -> Numero(v, Unidad.OTRA) // el % se reconoce y se deja
                }
            }
            // This pass runs after the digit pass, so word numbers come after all digit numbers in
            // the result, not in text order. A word only counts when a unit follows it, as in "dos
            // metros".
            for (m in Regex(
                "\\b(medio|un|uno|una|dos|tres|cuatro|cinco|seis|siete|ocho|nueve|diez|quince|veinte|treinta|cuarenta|cincuenta|cien|doscientos|quinientos|mil)\\s+(metros cuadrados|metro cuadrado|hectareas|hectarea|metros|metro|centimetros|centimetro)\\b",
            ).findAll(n)) {
                // getValue cannot fail because the regex lists exactly the keys of PALABRAS.
                val v = PALABRAS.getValue(m.groupValues[1])
                salida += when {
                    m.groupValues[2].startsWith("metro") && "cuadrado" in m.groupValues[2] ->
                        Numero(v, Unidad.M2)
                    // "tres hectareas" gives 30000 m².
                    m.groupValues[2].startsWith("hectarea") -> Numero(v * 10_000.0, Unidad.M2)
                    // "treinta centimetros" gives 0.3 metres. Digits work the same way: "30 cm"
                    // gives 0.3 and "2 km" gives 2000.
                    m.groupValues[2].startsWith("centimetro") -> Numero(v / 100.0, Unidad.METROS)
                    else -> Numero(v, Unidad.METROS)
                }
            }
            return salida
        }

        /**
         * OTRA holds percentages and numbers with no recognised unit.
         */
        enum class Unidad { METROS, M2, OTRA }

        /** Un número con su unidad. */
        data class Numero(val valor: Double, val unidad: Unidad)
    }

    /**
     * Resolutor de capas: convierte lo que se cita en una orden —casi siempre en
     * lenguaje natural, vago o incompleto— en las capas reales del mapa.
     *
     * Encadena varias jugadas, en este orden:
     *
     *   1. Si lo citado acarrea la idea del conjunto, se devuelve el conjunto: todas,
     *      coberturas, zonas, líneas, puntos o polígonos.
     *   2. Si se habla de "el límite" (o de los límites de un PMF/POA), se responde con
     *      las capas de límite.
     *   3. Si no, se puntúa nombre a nombre: cada palabra da un tanto si su raíz
     *      coincide con una del nombre de la capa, se premia la frase compuesta que
     *      encaja entera, las raíces que se tocan, el nombre completo y que la primera
     *      palabra coincida con la primera del nombre; los sinónimos traen también sus
     *      nombres. Se quedan las capas cercanas a la mejor puntuación.
     */
    class ResolutorDeCapas(
        private val capas: List<CapaCarto>,
        private val papeles: List<PapelDeCapa>,
    ) {
        /**
         * Built once from papeles. When two entries share a capaId, associate keeps the last papel
         * for both papelDe and porPapel. porPapel compares with ===, so a capa matches only when
         * it holds that exact papel instance.
         */
        private val papelPorId = papeles.associate { it.capaId to it.papel }

        /** Conectores que delatan que NO se nombra a una capa concreta. */
        private val VACIAS = setOf(
            "el", "la", "los", "las", "del", "de", "al", "a", "capa", "capas",
            "y", "e", "en", "con", "lo", "que", "su", "sus", "mapa", "todo"
        )

        /** vocabulario cartográfico humano → raíces con las que se enlaza. */
        private val SINONIMOS: List<Pair<List<String>, List<String>>> = listOf(
            listOf("camino", "caminos", "carretera", "carreteras", "vias", "via",
                "red vial", "calles", "brechas")
                to listOf("vial", "camino", "carretera", "via"),
            listOf("rio", "rios", "quebrada", "quebradas", "red hídrica", "drenaje",
                "arroyos", "cauces")
                to listOf("hidric", "rio", "quebrada", "drenaje"),
            listOf("uc", "unidades de corta", "unidad de corta", "áreas de corta", "cortas")
                to listOf("unidad de corta", "unidades de corta", "uc", "corta"),
            listOf("proteccion", "áreas de protección", "zona de protección",
                "zonas de protección")
                to listOf("proteccion"),
            listOf("uso", "uso del suelo", "uso actual", "cobertura vegetal")
                to listOf("uso"),
            listOf("rodal", "rodales", "estrato", "estratos", "compartimientos")
                to listOf("rodal", "estrato", "compartimiento"),
            listOf("suelo", "suelos") to listOf("suelo"),
            listOf("pendiente", "pendientes") to listOf("pendiente"),
            listOf("arboles", "arbol") to listOf("arbol"),
            listOf("senderos", "veredas") to listOf("sendero", "vereda"),
        )

        /**
         * Null when papeles has no entry for this id.
         */
        fun papelDe(id: String): Papel? = papelPorId[id]

        /** Capas del proyecto a las que se asignó el papel dado. */
        fun porPapel(p: Papel): List<CapaCarto> = capas.filter { papelPorId[it.id] === p }

        /**
         * Strips "es" first, then "s": "zonas" becomes "zona" and "poligonos" becomes "poligono",
         * while "limites" becomes "limit" and so differs from "limite".
         */
        private fun raiz(p: String): String = p.removeSuffix("es").removeSuffix("s")

        fun buscar(fragmento: String, tipo: Papel? = null): List<CapaCarto> {
            // Quotes are removed before the blank check, so a fragment of only quotes returns
            // nothing.
            val n = normal(fragmento).replace(Regex("[«»\"']"), "").trim()
            if (n.isBlank()) return emptyList()
            val palabras = n.split(' ').filter { it.isNotBlank() && it !in VACIAS }

            // — el conjunto: "todas las capas" ——————————————————————
            if (n.matches(Regex("^(todas|todos|todo)( las| los)?( capas)?$")) || n == "todas las capas")
                return capas

            // — el conjunto por su papel ——————————————————————————
            if (n.matches(Regex("^(las )?coberturas?$"))) return porPapel(Papel.COBERTURA)
            if (n.matches(Regex("^(las )?zonas?$"))) return porPapel(Papel.ZONA)
            if (n.matches(Regex("^(las )?lineas?$")))
                return porPapel(Papel.LINEAS) + porPapel(Papel.LINEA_DE_BORDE)
            if (n.matches(Regex("^(los )?puntos?$"))) return porPapel(Papel.PUNTOS)
            if (n.matches(Regex("^(los )?poligonos$")))
                return capas.filter { papelPorId[it.id] in setOf(Papel.COBERTURA, Papel.ZONA, Papel.REGIONAL) }

            // — el límite ——————————————————————————————————————
            val esLimite = palabras.any { it in setOf("limite", "limites", "lindero", "linderos", "perimetro", "predio") }
                || (tipo == Papel.LIMITE && palabras.any { it in setOf("pmf", "manejo", "poa", "anual", "operativo") })
            if (esLimite) {
                val interior = palabras.any { it in setOf("poa", "anual", "operativo", "corta") }
                // Capas puntuadas que son de límite o LLEVAN la palabra en el nombre…
                val porNombre = puntuar(palabras).filter { (c, _) ->
                    papelPorId[c.id] in setOf(Papel.LIMITE, Papel.LIMITE_INTERIOR)
                        || normal(c.nombre).contains("limite")
                }
                // Scored names take precedence over the role fallback. If both are empty, name
                // scoring runs below.
                if (porNombre.isNotEmpty()) return mejores(porNombre)
                val lim = porPapel(if (interior) Papel.LIMITE_INTERIOR else Papel.LIMITE)
                if (lim.isNotEmpty()) return lim
            }

            // — por nombre: palabras + sus sinónimos ——————————————
            val ampliadas = palabras.toMutableSet()
            SINONIMOS.forEach { (dichas, enNombres) ->
                if (dichas.any { n.contains(it) }) ampliadas.addAll(enNombres)
            }
            var conPuntos = puntuar(ampliadas.toList())

            // — y si acaso el papel ayuda, se privilegia, sin expulsar a los demás ——
            if (tipo != null) {
                // With LIMITE every scored layer passes. If no layer has the requested role, the
                // unfiltered scores stay.
                val del = conPuntos.filter { (c, _) -> papelPorId[c.id] == tipo || tipo == Papel.LIMITE }
                if (del.isNotEmpty()) conPuntos = del
            }
            return mejores(conPuntos)
        }

        private fun puntuar(palabras: List<String>): List<Pair<CapaCarto, Double>> =
            capas.mapNotNull { c ->
                val nombre = normal(c.nombre)
                val delNombre = nombre.split(' ').filter { it.isNotBlank() }.map { raiz(it) }.toSet()
                var p = 0.0
                palabras.forEach { w ->
                    val r = raiz(w)
                    when {
                        // acierta una raíz del nombre (las de una letra solo si son cifras)
                        (r.length >= 2 || r.all { it.isDigit() }) && r in delNombre -> p += 1.0
                        // es una frase (nombre compuesto): si encaja entera, premio
                        w.contains(' ') && nombre.contains(w) -> p += 1.5
                        // raíces que se tocan
                        r.length >= 4 && delNombre.any { it.startsWith(r) || (r.startsWith(it) && it.length >= 4) } -> p += 0.7
                    }
                }
                // coincidencia TOTAL del nombre …
                if (palabras.isNotEmpty() && nombre == palabras.joinToString(" ")) p += 2.0
                // … y premio si la primera palabra coincide con la primera del nombre
                nombre.split(' ').firstOrNull { it.isNotBlank() }?.let(::raiz)?.let { pf ->
                    if (p > 0 && palabras.firstOrNull()?.let(::raiz) == pf) p += 0.5
                }
                if (p > 0) c to p else null
            }

        private fun mejores(l: List<Pair<CapaCarto, Double>>): List<CapaCarto> {
            // An empty scoring gives an empty result.
            val tope = l.maxOfOrNull { it.second } ?: return emptyList()
            // Keeps every layer within 0.4 of the best score. With a top of 2.5, a 2.2 stays and a
            // 2.0 is dropped.
            return l.filter { it.second >= tope - 0.4 }.map { it.first }
        }
    }
}
