package com.talbetec.data.claude

import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Receta para Claude: una lista de pasos que toma una tabla de una [Fuente] y la transforma
 * paso a paso. Cada paso lleva exactamente uno de los verbos de [VERBOS], recibe la tabla del
 * paso anterior y devuelve otra.
 *
 * Una receta:
 * ```
 * [
 *   {"tabla": "ahusamiento.secciones"},
 *   {"calcular": [{"columna": "g_m2", "formula": "0.0000785398*d_cm^2"}]},
 *   {"filtrar": "d_cm >= 7.5"},
 *   {"agrupar": {"por": ["ue_id"], "medidas": [
 *        {"columna": "g_ha", "funcion": "suma", "de": "g_m2*f_ha"},
 *        {"columna": "d_med", "funcion": "media", "de": "d_cm"}]}},
 *   {"ordenar": [{"columna": "d_med", "desc": true}]},
 *   {"limitar": 50}
 * ]
 * ```
 *
 * "guardar" deja la tabla actual bajo un nombre; "usar" la recupera y "unir" la cruza con la actual.
 */
object RecetaParaClaude {

    /** Tope de filas que maneja una receta. */
    const val MAX_FILAS = 300_000

    /** Tope de pasos de una receta. */
    const val MAX_PASOS = 40

    /** Los verbos conocidos. */
    val VERBOS = listOf(
        "tabla", "filtrar", "calcular", "agrupar", "ordenar",
        "columnas", "renombrar", "limitar", "unir", "guardar", "usar",
    )

    /**
     * De dónde salen las tablas que pide el paso "tabla". La receta no sabe de qué base de
     * datos vienen las filas; solo pide una y recibe columnas con nombre.
     */
    fun interface Fuente {
        /**
         * @param nombre nombre de la tabla pedida, p.ej. "ahusamiento.secciones"
         * @param args   el objeto "args" del paso, o uno vacío si no lo trae
         */
        fun tabla(nombre: String, args: JSONObject): Tabla
    }

    /** Una tabla: columnas con nombre y filas. Las celdas llevan el valor real
     *  (número, texto, nulo). [notas] viaja con la tabla para que los avisos de la fuente
     *  lleguen a la cabecera de la respuesta. */
    data class Tabla(
        val columnas: List<String>,
        val filas: List<List<Any?>>,
        val notas: List<String> = emptyList(),
    ) {
        private val indice: HashMap<String, Int> by lazy {
            val m = HashMap<String, Int>()
            // Gana la primera aparición, tanto al buscar exacto como en minúsculas.
            columnas.forEachIndexed { i, nombre -> m.putIfAbsent(nombre, i) }
            // The exact pass runs first, so an exact name is never shadowed by another column's
            // lowercase form. For columns ["D", "d"], "d" maps to 1, not 0.
            columnas.forEachIndexed { i, nombre -> m.putIfAbsent(nombre.lowercase(), i) }
            m
        }

        /** Posición de la columna; si no está tal cual, la busca en minúsculas. */
        fun posicion(columna: String): Int? = indice[columna] ?: indice[columna.lowercase()]

        fun exigir(columna: String): Int =
            posicion(columna)
                ?: throw ArgumentoInvalido("No existe la columna «$columna». Columnas: ${columnas.joinToString()}")
    }

    /**
     * Ejecuta la receta de [a] y devuelve el texto que arma [SalidaParaClaude.tabla] con el
     * resultado, el título y las notas.
     */
    fun ejecutar(a: JSONObject, fuente: Fuente): String {
        val pasos = a.optJSONArray("pasos")
            ?: throw ArgumentoInvalido(
                "Falta pasos. Ejemplo: [{\"tabla\":\"ahusamiento.secciones\"}," +
                    "{\"calcular\":[{\"columna\":\"g_m2\",\"formula\":\"pi/40000*d_cm^2\"}]}]",
            )
        if (pasos.length() == 0) throw ArgumentoInvalido("La receta no tiene pasos")
        if (pasos.length() > MAX_PASOS) {
            throw ArgumentoInvalido("Una receta admite hasta $MAX_PASOS pasos")
        }

        val final = correr(pasos, fuente)
        // The title is trimmed and cut to 120 characters. A blank title falls back to the default.
        val titulo = a.optString("titulo").trim().take(120).ifBlank { "Resultado de la receta" }
        // distinct keeps the first occurrence and its order.
        val notas = final.notas.distinct()
        val cabecera = if (notas.isEmpty()) titulo
            else titulo + "\n" + notas.joinToString("\n") { "nota: $it" }

        return SalidaParaClaude.tabla(cabecera, final.columnas, final.filas, a)
    }

    /** Corre los pasos y devuelve la tabla del último, con las notas de las fuentes. */
    fun correr(pasos: JSONArray, fuente: Fuente): Tabla {
        // This stays null until a "tabla" or "usar" step. Any other first step fails in
        // tablaActual.
        var actual: Tabla? = null
        val guardadas = HashMap<String, Tabla>()
        val notas = ArrayList<String>()

        for (i in 0 until pasos.length()) {
            val paso = pasos.optJSONObject(i)
                ?: throw ArgumentoInvalido("El paso ${i + 1} debe ser un objeto")

            // Keys that are not verbs, such as "args", are ignored. Exactly one verb must be
            // present.
            val verbos = paso.keySet().filter { it in VERBOS }
            if (verbos.size != 1) {
                throw ArgumentoInvalido("El paso ${i + 1} debe tener exactamente uno de: ${VERBOS.joinToString()}")
            }
            val verbo = verbos.single()

            try {
                // guardar returns the same table, so the recipe continues with it after saving.
                actual = when (verbo) {
                    "tabla" -> {
                        // A non-string name is rejected instead of being converted.
                        val nombre = paso.get("tabla") as? String
                            ?: throw ArgumentoInvalido("tabla debe ser un nombre")
                        val t = fuente.tabla(nombre.trim(), paso.optJSONObject("args") ?: JSONObject())
                        notas.addAll(t.notas)
                        acotar(t)
                    }
                    "usar" -> guardadas[texto(paso, "usar")]
                        ?: throw ArgumentoInvalido(
                            "No hay una tabla guardada como «${paso.opt("usar")}»",
                        )
                    "guardar" -> tablaActual(actual, i, verbo)
                        .also { guardadas[texto(paso, "guardar")] = it }
                    "renombrar" -> renombrar(tablaActual(actual, i, verbo), paso.getJSONObject("renombrar"))
                    "columnas" -> columnas(tablaActual(actual, i, verbo), textos(paso.get("columnas")))
                    "filtrar" -> filtrar(tablaActual(actual, i, verbo), texto(paso, "filtrar"))
                    "calcular" -> calcular(tablaActual(actual, i, verbo), lista(paso, "calcular"))
                    "ordenar" -> ordenar(tablaActual(actual, i, verbo), paso.get("ordenar"))
                    "limitar" -> {
                        val t = tablaActual(actual, i, verbo)
                        // The count is clamped to 0..MAX_FILAS, so a negative limit gives an empty
                        // table.
                        t.copy(filas = t.filas.take(paso.getInt("limitar").coerceIn(0, MAX_FILAS)))
                    }
                    "unir" -> unir(tablaActual(actual, i, verbo), paso.getJSONObject("unir"), guardadas)
                    "agrupar" -> agrupar(tablaActual(actual, i, verbo), paso.getJSONObject("agrupar"))
                    else -> throw ArgumentoInvalido("Paso desconocido: $verbo")
                }
            } catch (e: ArgumentoInvalido) {
                // Errors are re-wrapped with the step number and verb, so the message shows which
                // step failed.
                throw ArgumentoInvalido("Paso ${i + 1} ($verbo): ${e.message}")
            } catch (e: JSONException) {
                // JSONException comes from the get* calls when a key is missing or has the wrong
                // type.
                throw ArgumentoInvalido("Paso ${i + 1} ($verbo) mal escrito: ${e.message}")
            }
        }

        // This is only reached with an empty step list, because every step either sets a table or
        // throws.
        val t = actual ?: throw ArgumentoInvalido("La receta no produjo ninguna tabla")
        // Source notes are also still on the tables themselves, so they can appear twice here.
        // ejecutar removes the repeats with distinct.
        return t.copy(notas = notas + t.notas)
    }

    /**
     * Only tables from the source are checked here. unir enforces its own cap while it builds
     * rows.
     */
    private fun acotar(t: Tabla): Tabla {
        if (t.filas.size > MAX_FILAS) {
            throw ArgumentoInvalido(
                "La tabla tiene ${t.filas.size} filas; el tope de una receta es $MAX_FILAS",
            )
        }
        return t
    }

    private fun texto(paso: JSONObject, clave: String): String =
        (paso.get(clave) as? String)?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw ArgumentoInvalido("$clave debe ser un texto")

    /** Acepta un nombre suelto o una lista de nombres. */
    private fun textos(valor: Any?): List<String> = when (valor) {
        is String -> listOf(valor)
        is JSONArray -> (0 until valor.length()).map {
            valor.get(it) as? String ?: throw ArgumentoInvalido("se esperaban nombres de columna")
        }
        else -> throw ArgumentoInvalido("se esperaba un nombre o una lista de nombres")
    }

    /** Un paso de calcular puede traer una definición o una lista bajo su clave. */
    private fun lista(paso: JSONObject, clave: String): List<JSONObject> =
        when (val v = paso.get(clave)) {
            is JSONObject -> listOf(v)
            is JSONArray -> (0 until v.length()).map {
                v.optJSONObject(it) ?: throw ArgumentoInvalido("$clave lleva objetos {columna, formula}")
            }
            else -> throw ArgumentoInvalido("$clave lleva un objeto o una lista de objetos")
        }

    // ── el lector que las columnas del paso ven ──

    /** Lee las columnas de una fila por nombre. Una celda que falta en la fila es nula; un
     *  nombre que no es columna es un error que se nombra. Los [extra] mandan sobre la tabla. */
    private fun lectora(t: Tabla, fila: List<Any?>, extra: Map<String, Any?> = emptyMap()):
        (String) -> Any? = { nombre ->
            if (extra.containsKey(nombre)) extra[nombre]
            else t.posicion(nombre)?.let { fila.getOrNull(it) }
                ?: if (t.posicion(nombre) != null) null
                   else throw ArgumentoInvalido("No existe la columna «$nombre». Columnas: ${t.columnas.joinToString()}")
        }

    /** Una fórmula nombra las columnas que usa; los nombres de [extra] se cuentan como válidos. */
    private fun comprobarColumnas(t: Tabla, e: ExpresionDeReceta, extra: Set<String> = emptySet()) {
        val falta = e.columnas.firstOrNull { it !in extra && t.posicion(it) == null }
        if (falta != null) {
            throw ArgumentoInvalido(
                "La fórmula «${e.texto}» usa «$falta», que no es una columna. " +
                    "Columnas: ${t.columnas.joinToString()}",
            )
        }
    }

    // ── los pasos ──

    private fun filtrar(t: Tabla, formula: String): Tabla {
        val e = ExpresionDeReceta.compilar(formula)
        comprobarColumnas(t, e)
        return t.copy(filas = t.filas.filter { ExpresionDeReceta.esVerdad(e.evaluar(lectora(t, it))) })
    }

    private fun calcular(t: Tabla, definiciones: List<JSONObject>): Tabla {
        var actual = t
        for (d in definiciones) {
            val nombre = (d.opt("columna") as? String)?.trim()
                ?.takeIf { NOMBRE_VALIDO.matches(it) }
                ?: throw ArgumentoInvalido("columna debe ser un nombre sencillo (letras, números y _)")
            val e = ExpresionDeReceta.compilar(d.optString("formula"))
            // This is checked against the table built so far, so a later definition in the same
            // step may use a column made by an earlier one.
            comprobarColumnas(actual, e)
            val t = actual
            // An existing column is overwritten in its own position. A new one is appended at the
            // end.
            val existente = t.posicion(nombre)
            val filas = t.filas.map { fila ->
                val valor = e.evaluar(lectora(t, fila))
                // The row is copied before writing, so tables kept by "guardar" keep their old
                // values.
                // Short rows are padded with nulls up to the table's width.
                val ancha = if (fila.size < t.columnas.size) fila + List(t.columnas.size - fila.size) { null } else fila
                if (existente != null) ancha.toMutableList().also { it[existente] = valor }
                else ancha + valor
            }
            actual = Tabla(if (existente != null) t.columnas else t.columnas + nombre, filas, t.notas)
        }
        return actual
    }

    /** [agrupar]: por las columnas y una lista de medidas. Cada medida es una función sobre una
     *  fórmula (o "n", que no necesita columna). Sin "columna" la medida toma su nombre de la
     *  función y de "de". */
    private fun agrupar(t: Tabla, def: JSONObject): Tabla {
        // Without "por" the whole table is one group.
        val por = if (def.has("por")) textos(def.get("por")) else emptyList()
        // Group columns are resolved before the measures, so a bad name fails first.
        val idxPor = por.map { t.exigir(it) }

        val medidasDef = def.optJSONArray("medidas")
            ?: throw ArgumentoInvalido("agrupar necesita medidas: [{columna, funcion, de}]")
        val medidas = (0 until medidasDef.length()).map { k ->
            val m = medidasDef.getJSONObject(k)
            val funcion = m.optString("funcion").trim().lowercase()
            if (funcion !in FUNCIONES_DE_GRUPO) {
                throw ArgumentoInvalido("funcion «$funcion» no existe. Admitidas: ${FUNCIONES_DE_GRUPO.joinToString()}")
            }
            val columna = m.optString("columna").trim()
            val nombre = columna.ifBlank {
                // The derived name keeps only letters, digits and "_" from "de". For "suma" of
                // "g_m2*f_ha" the name is "suma_g_m2f_ha". It must still pass NOMBRE_VALIDO below,
                // which limits it to 41 characters.
                val de = m.optString("de").filter { it.isLetterOrDigit() || it == '_' }
                if (de.isEmpty()) funcion else "${funcion}_$de"
            }
            if (!NOMBRE_VALIDO.matches(nombre)) {
                throw ArgumentoInvalido("columna «$nombre» debe ser un nombre sencillo")
            }
            // "n" may come without "de". If it brings one, the formula is still checked but its
            // values are ignored.
            val delExpr = m.optString("de").takeIf { it.isNotBlank() }
                ?.let { ExpresionDeReceta.compilar(it) }
                ?.also { comprobarColumnas(t, it) }
            if (delExpr == null && funcion != "n") {
                throw ArgumentoInvalido("$funcion necesita «de»: una columna o fórmula")
            }
            Medida(nombre, funcion, delExpr)
        }

        // Orden de aparición: los grupos salen en el orden en que aparecen en las filas.
        val grupos = LinkedHashMap<List<Any?>, MutableList<List<Any?>>>()
        // Group keys are the raw cells compared by List equality. An Int 1 and a Double 1.0 form
        // different groups, and so do "A" and "a", unlike the keys that unir builds.
        for (fila in t.filas) grupos.getOrPut(idxPor.map { fila.getOrNull(it) }) { ArrayList() }.add(fila)
        // With no "por" and no rows, one group is still produced, so "n" gives 0 and "suma" gives
        // 0.0 instead of an empty table. With "por" and no rows the result is empty.
        if (grupos.isEmpty() && por.isEmpty()) grupos[emptyList()] = mutableListOf()

        val filas = grupos.map { (clave, delGrupo) ->
            clave + medidas.map { m ->
                val valores = m.de?.let { de -> delGrupo.map { de.evaluar(lectora(t, it)) } }.orEmpty()
                resumir(m.funcion, valores, delGrupo.size)
            }
        }
        // The column's real name is used, not the spelling written in "por".
        val columnasPor = por.map { t.columnas[t.exigir(it)] }
        return Tabla(columnasPor + medidas.map { it.nombre }, filas, t.notas)
    }

    private data class Medida(val nombre: String, val funcion: String, val de: ExpresionDeReceta?)

    private fun resumir(funcion: String, valores: List<Any?>, n: Int): Any? {
        /**
         * Values that comoNumero cannot turn into a number are left out of every numeric measure.
         */
        val nums = valores.mapNotNull { ExpresionDeReceta.comoNumero(it) }
        return when (funcion) {
            "n" -> n
            "contar" -> valores.count { it != null && it !is String || (it is String && it.isNotBlank()) }
            "primero" -> valores.firstOrNull { it != null }
            "ultimo" -> valores.lastOrNull { it != null }
            "distintos" -> valores.filterNotNull()
                .map { it.toString().trim().lowercase() }.distinct().size
            "suma" -> nums.sum().takeIf { nums.isNotEmpty() } ?: 0.0
            "media" -> if (nums.isEmpty()) null else nums.average()
            "min" -> nums.minOrNull()
            "max" -> nums.maxOrNull()
            "mediana" -> if (nums.isEmpty()) null else {
                val s = nums.sorted()
                // For [1, 3, 4, 10] the median is (3+4)/2 = 3.5. For [1, 3, 4] it is 3.
                if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2.0
            }
            "var", "desv", "cv" -> {
                // This is sample variance, divided by n-1, so at least two numbers are needed. For
                // [2, 4]: mean 3, var 2, desv 1.414, cv 47.1.
                if (nums.size < 2) null
                else {
                    val m = nums.average()
                    val varianza = nums.sumOf { (it - m) * (it - m) } / (nums.size - 1)
                    when (funcion) {
                        "var" -> varianza
                        "desv" -> sqrt(varianza)
                        else -> if (m == 0.0) null else sqrt(varianza) / m * 100.0
                    }
                }
            }
            else -> null
        }
    }

    private fun ordenar(t: Tabla, def: Any?): Tabla {
        val criterios = when (def) {
            is String -> listOf(def)
            is JSONArray -> (0 until def.length()).map {
                when (val c = def.get(it)) {
                    is String -> c
                    is JSONObject -> (if (c.optBoolean("desc")) "-" else "") + c.getString("columna")
                    else -> throw ArgumentoInvalido("ordenar lleva nombres de columna")
                }
            }
            else -> throw ArgumentoInvalido("ordenar lleva un nombre o una lista")
        }.map {
            // In descending order the whole comparison is negated, so nulls, which sort last
            // ascending, come first when descending.
            val desc = it.startsWith("-")
            Criterio(t.exigir(it.removePrefix("-").trim()), desc)
        }

        val cmp = Comparator<List<Any?>> { a, b ->
            for (c in criterios) {
                val r = comparar(a.getOrNull(c.indice), b.getOrNull(c.indice))
                if (r != 0) return@Comparator if (c.desc) -r else r
            }
            0
        }
        // The sort is stable, so rows that tie on every criterion keep their earlier order.
        return t.copy(filas = t.filas.sortedWith(cmp))
    }

    private data class Criterio(val indice: Int, val desc: Boolean)

    /** Numérico contra numérico; los números antes que los textos; los textos en orden
     *  alfabético sin mirar mayúsculas; y los nulos después de todo lo demás. */
    private fun comparar(a: Any?, b: Any?): Int {
        /**
         * Nulls go after every value. Two nulls are equal.
         */
        if (a == null || b == null) return if (a == null && b == null) 0 else if (a == null) 1 else -1
        val na = ExpresionDeReceta.comoNumero(a)
        val nb = ExpresionDeReceta.comoNumero(b)
        return when {
            na != null && nb != null -> na.compareTo(nb)
            na != null -> -1          // los números, antes de las etiquetas
            nb != null -> 1
            else -> a.toString().compareTo(b.toString(), ignoreCase = true)
        }
    }

    private fun columnas(t: Tabla, nombres: List<String>): Tabla {
        val idx = nombres.map { t.exigir(it) }
        // Columns may be picked in any order or repeated. The names come out as the table spells
        // them.
        return Tabla(idx.map { t.columnas[it] }, t.filas.map { fila -> idx.map { fila.getOrNull(it) } }, t.notas)
    }

    private fun renombrar(t: Tabla, def: JSONObject): Tabla {
        val columnas = t.columnas.toMutableList()
        // Every old name is looked up in the original table, so {"a":"b","b":"a"} swaps the two
        // columns.
        for (viejo in def.keySet()) {
            val nuevo = def.optString(viejo).trim()
            if (!NOMBRE_VALIDO.matches(nuevo)) {
                throw ArgumentoInvalido("«$nuevo» no es un nombre sencillo")
            }
            columnas[t.exigir(viejo)] = nuevo
        }
        return t.copy(columnas = columnas)
    }

    /** [unir]: con otra tabla YA GUARDADA (un guardar antes), cruzando por columna(s). Tipos:
     *  izquierda (lo de aquí, con lo de allá pegado o vacío) e interna (solo lo que cruza). */
    private fun unir(t: Tabla, def: JSONObject, guardadas: Map<String, Tabla>): Tabla {
        // The name must match one given to an earlier "guardar".
        val con = guardadas[def.optString("con")]
            ?: throw ArgumentoInvalido("unir.con debe nombrar una tabla guardada antes con «guardar»")
        val por = textos(def.get("por"))
        val interna = def.optString("tipo").trim().lowercase() == "interna"

        val izq = por.map { t.exigir(it) }
        val der = por.map { con.exigir(it) }
        // The joining columns of the saved table are dropped, because the rows of this table
        // already carry them.
        val resto = con.columnas.indices.filter { it !in der }   // columnas que sí se traen
        val indice = HashMap<List<String>, MutableList<List<Any?>>>()
        // Several rows of the saved table may share a key. Each match yields one output row.
        for (fila in con.filas) indice.getOrPut(unirClave(fila, der)) { ArrayList() }.add(fila)

        // Si una columna de allá choca con una de aquí, sale con sufijo: d_cm y d_cm_2.
        val nombresDer = resto.map { i ->
            val nombre = con.columnas[i]
            // Only clashes with this table are checked. For example, d_cm becomes d_cm_2.
            if (t.posicion(nombre) != null) "${nombre}_2" else nombre
        }

        val filas = ArrayList<List<Any?>>()
        for (fila in t.filas) {
            val coinciden = indice[unirClave(fila, izq)]
            if (coinciden == null) {
                // A left join pads with nulls so every row keeps the same width.
                if (!interna) filas.add(fila + List(resto.size) { null })
                continue
            }
            for (otra in coinciden) {
                filas.add(fila + resto.map { otra.getOrNull(it) })
                // The cap is checked while matches multiply rows, since a join can grow far past
                // both inputs.
                if (filas.size > MAX_FILAS) {
                    throw ArgumentoInvalido("La unión pasa de $MAX_FILAS filas; une por una clave más precisa")
                }
            }
        }
        return Tabla(t.columnas + nombresDer, filas, t.notas + con.notas)
    }

    /** Clave de cruce: los números por su valor, los textos sin espacios ni mayúsculas. */
    private fun unirClave(fila: List<Any?>, idx: List<Int>): List<String> =
        idx.map { k ->
            fila.getOrNull(k)?.let { v ->
                ExpresionDeReceta.comoNumero(v)?.toString() ?: v.toString().trim().lowercase()
            } ?: ""
        }

    private fun tablaActual(actual: Tabla?, i: Int, verbo: String): Tabla =
        actual ?: throw ArgumentoInvalido("El paso ${i + 1} ($verbo) necesita antes un paso «tabla»")

    /** Nombres admitidos para columnas calculadas y renombradas. */
    private val NOMBRE_VALIDO = Regex("[A-Za-z_][A-Za-z0-9_]{0,40}")

    /** Lo que [agrupar] sabe resumir. "n" cuenta las filas del grupo; "contar" cuenta los
     *  valores no vacíos. */
    val FUNCIONES_DE_GRUPO = listOf(
        "n", "contar", "suma", "media", "min", "max", "desv", "var",
        "mediana", "cv", "primero", "ultimo", "distintos",
    )
}
