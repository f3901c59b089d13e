/*
 * Answers free-text questions about the automation catalog without running anything: fixed phrases
 * get canned replies, dotted names are looked up directly, and any other text is scored against
 * each catalog entry. A search stores a ranked list and a page, which later "más opciones" and
 * "opción N" requests read. Showing a detail records the chosen entry, so follow-ups such as
 * "ejemplo" can reuse it. When nothing applies, responder returns null.
 */
package com.belleno.escritorio.analisis

import com.belleno.escritorio.automatizacion.Catalogo
import com.belleno.escritorio.automatizacion.Orden
import java.text.Normalizer

/**
 * Asistente explicativo local. Lee los metadatos reales del catálogo; no ejecuta código, no inventa
 * parámetros y no usa texto generado por modelos externos.
 */
class GuiaProgramaAi {
    /**
     * On first access this installs the catalog, then snapshots every entry.
     */
    private val ordenes: List<Orden> by lazy { Catalogo.instalar(); Catalogo.todas() }
    /**
     * Ranked hits of the last keyword search, in display order.
     */
    private var resultados: List<Orden> = emptyList()
    /**
     * Last entry shown by detalle; follow-up questions reuse it.
     */
    private var elegida: Orden? = null
    /**
     * Zero-based page of six results.
     */
    private var pagina = 0

    fun limpiar() { resultados = emptyList(); elegida = null; pagina = 0 }

    fun responder(texto: String): String? {
        // Case and accents are removed, so "¿Qué?" becomes "¿que?" before the exact comparisons
        // below.
        val q = normalizar(texto).trim()
        val limpio = q.trim('¿', '?', '¡', '!')
        return when {
            // Only whole-phrase matches count here; "temas de excel" falls through to the keyword
            // search.
            limpio in listOf("temas", "menu", "modulos", "que puedes hacer", "ayuda del programa") -> temas()
            // Paging example: with 13 results at pagina 1, 12 < 13, so page 2 shows item 13; at
            // pagina 2, 18 >= 13 and no further page is given.
            limpio in listOf("mas opciones", "siguiente", "ver mas", "mas funciones") -> {
                when {
                    resultados.isEmpty() -> "Primero busca un tema, por ejemplo ‘exportar Excel de parcelas cuadradas’."
                    (pagina + 1) * 6 >= resultados.size -> "Ya mostré todas las coincidencias. Puedes elegir ‘opción N’ o buscar otro tema."
                    else -> { pagina++; listar() }
                }
            }
            // Accepts "opcion 3" or "funcion #3" as the whole text; a number too large for Int
            // yields null, so the text falls through to later branches.
            Regex("""^(?:opcion|funcion)\s+#?(\d+)$""").matchEntire(limpio)?.groupValues?.get(1)?.toIntOrNull() != null -> {
                val numero = Regex("""^(?:opcion|funcion)\s+#?(\d+)$""").matchEntire(limpio)!!.groupValues[1].toInt()
                // Numbers are one-based over the whole result list, not the current page; with no
                // search, every number is rejected.
                if (numero !in 1..resultados.size) "Esa opción no está en la búsqueda actual. Hay ${resultados.size} coincidencias." else detalle(resultados[numero - 1])
            }
            // These follow-ups only work after a detail has been shown.
            limpio in listOf(
                "ejemplo", "un ejemplo", "dame un ejemplo", "parametros",
                "argumentos", "y como", "y como se usa"
            ) -> elegida?.let(::detalle) ?: "Elige primero una función: escribe su nombre o ‘opción N’ de la búsqueda."
            // Matches dotted names such as "modulo.funcion"; since the text is lowercased, the
            // catalog lookup receives the lowercase name.
            Regex("""\b[a-z_]+\.[a-z_]+\b""").containsMatchIn(limpio) ->
            Regex("""\b[a-z_]+\.[a-z_]+\b""").find(limpio)?.value?.let { nombre ->
                Catalogo.instalar(); Catalogo.buscar(nombre)?.let(::detalle)
                    ?: "No encuentro la función $nombre en el catálogo de esta versión. No voy a inventar su uso."
            }
            // Substring test, so "copiar" also catches words that contain it.
            listOf("ctrl", "copiar", "pegar", "deshacer", "arrastrar").any(limpio::contains) ->
                "Tablas de captura: Ctrl+C copia el rango y Ctrl+V pega; Ctrl+D rellena hacia abajo. Ctrl+Z deshace y Ctrl+Y rehace los cambios disponibles en el historial. El tirador repite valores: no genera series. Estas mejoras están en las tablas principales, no se garantiza cobertura de todas las tablas.\nFuente: TablaExcel / TablaHoja."
            // Also catches the misspelling "phyton"; "consola r" is matched at word boundaries.
            limpio.contains("python") || limpio.contains("phyton") ||
                Regex("""\bconsola r\b""").containsMatchIn(limpio) ->
                "Abre Consolas y selecciona R o Python. Necesitas un intérprete disponible en el equipo. Puedes consultar las funciones del catálogo aquí antes de ejecutar un guion; esta conversación no ejecuta código. Si falla el arranque, comparte el mensaje exacto.\nFuente: ModuloConsola / Interprete."
            listOf("offline", "sin internet", "privacidad").any(limpio::contains) ->
                "BelleNo AI usa reglas y documentación incorporadas, sin enviar esta conversación ni los datos del inventario a un modelo externo. La conversación queda en memoria; no es una garantía sobre servicios externos que puedas utilizar desde otras herramientas.\nFuente: ConversacionAi / PanelAi."
            listOf("texto cortado", "textos cortados", "pdf cortado").any(limpio::contains) ->
                "Un texto cortado en un PDF requiere revisar su maquetación; no significa por sí solo que el cálculo esté mal. Indica el módulo, la página y el texto afectado. El chat no repara ni regenera ese archivo automáticamente."
            else -> {
                // Drops short words and stop words and maps synonyms to one form.
                val términos = palabras(limpio)
                if (términos.isEmpty()) null else {
                    // Worked score: the terms exportar, excel and parcela found, with exportar and
                    // excel in the name, give 3*3 + 2*2 = 13. A lone term found only in the body
                    // scores 3 and is dropped; a lone term in the name scores 5 and stays.
                    val coincidencias = ordenes.map { o ->
                        val nombre = palabras(o.nombre)
                        val cuerpo = palabras("${o.resumen} ${o.devuelve}")
                        // Cada término encontrado suma 3; si además aparece en el nombre, suma 2 más.
                        val puntos = términos.count { it in nombre || it in cuerpo } * 3 + términos.count { it in nombre } * 2
                        o to puntos
                    }.filter { it.second >= 5 }.sortedWith(compareByDescending<Pair<Orden, Int>> { it.second }.thenBy { it.first.nombre })
                    if (coincidencias.isEmpty()) null else {
                        // Only a successful search replaces the state; a failed one keeps the
                        // previous results.
                        resultados = coincidencias.map { it.first }; pagina = 0; elegida = null
                        // A single hit skips the list and goes straight to its detail.
                        if (resultados.size == 1) detalle(resultados.single()) else listar()
                    }
                }
            }
        }
    }

    private fun listar(): String {
        // Numbering continues across pages, so page 1 starts at item 7.
        val inicio = pagina * 6
        val seleccion = resultados.drop(inicio).take(6)
        val lineas = seleccion.mapIndexed { i, o -> "${inicio + i + 1}. ${o.nombre}: ${o.resumen}" }
        return "Funciones relacionadas del catálogo local (no ejecutadas):\n" + lineas.joinToString("\n") +
                "\n\nEscribe ‘opción N’ para ver instrucciones y argumentos. ‘Más opciones’ continúa la lista."
    }

    private fun detalle(o: Orden): String {
        // Setting this here is what lets "ejemplo" or "parametros" refer back to the entry.
        elegida = o
        val parametros = if (o.parametros.isEmpty()) "No requiere argumentos.\n" else
            o.parametros.joinToString("\n") { "• ${it.nombre} (${if (it.obligatorio) "obligatorio" else "opcional"}): ${it.ayuda}" } + "\n"
        // The warning depends only on the catalog's modifica flag.
        val riesgo = if (o.modifica) "ATENCIÓN: esta función modifica datos cuando se ejecuta." else "El catálogo no la marca como modificadora de inventarios; algunas funciones pueden escribir archivos de salida."
        return "${o.nombre}\n${o.resumen}\n\nUso en automatización: ${o.firma()}\n$parametros" +
                (if (o.devuelve.isBlank()) "" else "Devuelve: ${o.devuelve}\n") +
                (if (o.ejemplo.isBlank()) "" else "Ejemplo del catálogo: ${o.ejemplo}\n") +
                "\n$riesgo\nSolo estoy explicando su uso, no la he ejecutado. Fuente: catálogo de funciones de esta versión."
    }

    fun temas(): String {
        // Areas keep the order in which they first appear in the catalog.
        val areas = ordenes.map { it.area }.distinct().joinToString(", ")
        return "Puedo buscar entre ${ordenes.size} funciones documentadas de esta versión.\nTemas: $areas.\n\nEjemplos: ‘importar censo’, ‘exportar Excel de parcelas cuadradas’, ‘ecuaciones’, ‘optimizar trozas’, ‘copiar y pegar’, ‘consola Python’.\nTambién puedo explicar los avisos de una revisión cargada. No ejecuto comandos ni sustituyo al técnico."
    }

    /**
     * NFD splits accented letters into base letter plus marks, and removing the marks turns
     * "Cuántas" into "cuantas".
     */
    private fun normalizar(texto: String): String =
        Normalizer.normalize(texto, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase()

    /**
     * Stop words are filtered before synonyms are applied, and catalog text passes through the
     * same steps, so both sides compare in the same forms.
     */
    private fun palabras(texto: String): Set<String> =
        normalizar(texto).split(Regex("[^a-z0-9]+")).filter { it.length >= 3 && it !in vacias }
            .map { equivalencias[it] ?: it }.toSet()

    /**
     * Spelling variants and plurals map to one form, so "exel" and "xlsx" both count as "excel".
     */
    private val equivalencias = mapOf(
        "exel" to "excel", "xlsx" to "excel", "xls" to "excel", "exportacion" to "exportar",
        "exportaciones" to "exportar", "importacion" to "importar", "importaciones" to "importar",
        "importo" to "importar", "exporto" to "exportar", "guardar" to "guardar", "guardado" to "guardar",
        "cuadradas" to "cuadrada", "cuadrados" to "cuadrada", "circulares" to "circular", "premuestreo" to "inventario",
        "parcelas" to "parcela", "arboles" to "arbol", "especies" to "especie",
        "ecuaciones" to "ecuacion", "diametro" to "dap", "inventarios" to "inventario", "informes" to "informe",
        "fotos" to "foto", "troceo" to "trozas", "troza" to "trozas", "optimizar" to "optimizar"
    )

    /**
     * Common question words that would otherwise match almost any entry.
     */
    private val vacias = setOf(
        "como", "que", "para", "puedo", "quiero", "hacer", "hago", "donde", "cual", "con", "una", "uno", "del", "las", "los",
        "por", "sobre", "sirve", "funciona", "tengo", "necesito", "dime", "explica", "explicame", "programa", "belleno"
    )
}
