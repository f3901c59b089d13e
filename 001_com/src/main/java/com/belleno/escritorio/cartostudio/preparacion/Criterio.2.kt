package com.belleno.escritorio.cartostudio.preparacion

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.ui.Idiomas

/**
 * Entiende los criterios de preparación topológica escritos en español llano
 * y los convierte en órdenes.
 */
object Criterio {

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
     * Lo que se entendió de una sola frase.
     */
    class Frase(
        val texto: String,
        val ordenes: MutableList<Orden>,
        val leidas: MutableList<String>,
        val dudas: MutableList<String>,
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
            val entendios = entenderFrase(parte, resolutor)
            ordenes += entendios.ordenes
            leidas += entendios.leidas
            dudas += entendios.dudas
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
        if (dice(n, "franja", "bufer", "buffer", "área de influencia",
                "zona de protección de", "protege")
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
                    "((?:la|el|los|las) .+)$").find(n) ?: return@excuse_me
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
                    .find(n) ?: return@excuse_me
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
            if (!dice(n, "deja", "quiero", "haz")) return@excuse_me
            val m = Regex("^(.+?) sin (?:el espacio de |lo que ocupa )?(.+)$")
                .find(n) ?: return@excuse_me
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
        val trata_encimas = dice(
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

        if (trata_encimas) {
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

}
