package com.talbetec.data.importer

import com.talbetec.data.DbfTableReader
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.util.TreeMap
import java.util.zip.ZipInputStream

/**
 * Lee archivos de datos tabulares en sus formatos más comunes, sin dependencias externas:
 *
 *  - CSV/TXT: UTF-8 (con o sin BOM), UTF-16 con BOM o Latin-1, separador detectado
 *    automáticamente entre `;`, `,`, tabulador y `|`, con comillas RFC 4180. Ante un empate
 *    se prioriza `;`.
 *  - XLSX: zip con `xl/workbook.xml` + `xl/worksheets/sheet*.xml` + `xl/sharedStrings.xml`.
 *    Lectura con `java.util.zip`.
 *  - DBF: tabla de atributos, p. ej. la de un Shapefile.
 *  - XLS binario (OLE2/CFB): se detecta y se explica la conversión a .xlsx / .csv.
 */
object TabularSource {

    /** Devuelve las hojas del archivo, cada una ya como tabla de celdas (strings). */
    fun leer(bytes: ByteArray, nombreArchivo: String): List<HojaTabular> {
        if (bytes.isEmpty()) throw ImportException("El archivo está vacío.")
        val nombre = nombreArchivo.substringAfterLast('.', "").lowercase()
        return when {
            empiezaCon(bytes, FIRMA_ZIP) -> leerXlsx(bytes)
            empiezaCon(bytes, FIRMA_OLE2) -> throw ImportException(
                "Este es un Excel antiguo (.xls). Ábrelo en Excel y guárdalo como .xlsx o .csv; BelleNo lee ambos.",
            )
            // dBASE (.dbf): la tabla de atributos, p. ej. la que trae un Shapefile.
            nombre == "dbf" || DbfTableReader.looksLikeDbf(bytes) -> {
                val t = DbfTableReader.read(bytes)
                listOf(HojaTabular(nombreDbf(nombreArchivo), t.rows, t.sourceRecordNumbers))
            }
            else -> listOf(HojaTabular(nombreDbf(nombreArchivo), leerCsv(decodificar(bytes))))
        }
    }

    private fun nombreDbf(nombreArchivo: String): String {
        val base = nombreArchivo.substringAfterLast('/').substringBeforeLast('.')
        return base.ifBlank { "Datos" }
    }

    // ── Detección de formato ────────────────────────────────────────────────────

    private val FIRMA_ZIP = byteArrayOf(0x50, 0x4B, 0x03, 0x04)
    private val FIRMA_OLE2 = byteArrayOf(
        0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(),
        0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte(),
    )

    private fun empiezaCon(bytes: ByteArray, firma: ByteArray): Boolean =
        bytes.size >= firma.size && firma.indices.all { bytes[it] == firma[it] }

    private fun decodificar(bytes: ByteArray): String = when {
        bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte() ->
            String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() ->
            String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() ->
            String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        else -> {
            val asUtf8 = String(bytes, Charsets.UTF_8)
            // Un archivo ANSI/Latin-1 no decodifica bien en UTF-8 y aparece el carácter de
            // reemplazo. Un acento válido en UTF-8 nunca genera ese carácter.
            if (REEMPLAZO in asUtf8) String(bytes, Charsets.ISO_8859_1) else asUtf8
        }
    }

    // ── CSV / TXT ───────────────────────────────────────────────────────────────

    fun leerCsv(texto: String): List<List<String>> {
        val separador = detectarSeparador(texto)
        val filas = ArrayList<List<String>>()
        var celda = StringBuilder()
        var fila = ArrayList<String>()
        var enComillas = false
        var i = 0
        fun cerrarCelda() {
            fila.add(celda.toString().trim())
            celda = StringBuilder()
        }
        fun cerrarFila() {
            cerrarCelda()
            filas.add(fila)
            fila = ArrayList()
        }
        while (i < texto.length) {
            val c = texto[i]
            when {
                enComillas && c == '"' -> {
                    if (i + 1 < texto.length && texto[i + 1] == '"') {
                        celda.append('"')
                        i++
                    } else {
                        enComillas = false
                    }
                }
                c == '"' && celda.isBlank() -> enComillas = true
                c == separador && !enComillas -> cerrarCelda()
                (c == '\n' || c == '\r') && !enComillas -> {
                    if (c == '\r' && i + 1 < texto.length && texto[i + 1] == '\n') i++
                    cerrarFila()
                }
                else -> celda.append(c)
            }
            i++
        }
        if (celda.isNotEmpty() || fila.isNotEmpty()) cerrarFila()
        return filas
    }

    /**
     * Detecta el separador usando solo las primeras 20 líneas no vacías: gana el carácter con
     * el mayor conteo mínimo por fila (cero si falta en alguna), y a igual mínimo el que más
     * filas tiene con el mismo conteo que la primera. Empates se resuelven en favor de `;`,
     * luego `,`, tabulador y finalmente `|`.
     */
    private fun detectarSeparador(texto: String): Char {
        val lineas = texto.lineSequence().filter { it.isNotBlank() }.take(20).toList()
        if (lineas.isEmpty()) return ','
        fun puntaje(c: Char): Int {
            val conteos = lineas.map { linea -> linea.count { it == c } }
            val min = conteos.min()
            if (min == 0) return 0
            // Premia la cantidad y la coherencia entre filas.
            return min * 10 + conteos.count { it == conteos.first() }
        }
        return listOf(';', ',', '\t', '|').maxBy { puntaje(it) }
    }

    // ── XLSX ────────────────────────────────────────────────────────────────────

    private fun leerXlsx(bytes: ByteArray): List<HojaTabular> {
        val partes = LinkedHashMap<String, String>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            var entrada = zip.nextEntry
            while (entrada != null) {
                val nombre = entrada.name.lowercase()
                when {
                    nombre.startsWith("xl/worksheets/sheet") ||
                        nombre == "xl/sharedstrings.xml" ||
                        nombre == "xl/workbook.xml" ||
                        nombre == "xl/_rels/workbook.xml.rels" ||
                        nombre == "xl/styles.xml" ->
                        partes[nombre] = zip.readBytes().toString(Charsets.UTF_8)
                }
                entrada = zip.nextEntry
            }
        }
        val hojasXml = partes.keys
            .filter { it.startsWith("xl/worksheets/sheet") && it.endsWith(".xml") }

        // Si no hay hojas no hay nada que importar.
        if (partes.keys.none { it.startsWith("xl/worksheets/sheet") }) {
            throw ImportException("El Excel no contiene hojas legibles.")
        }

        val compartidas = partes["xl/sharedstrings.xml"]?.let(::leerCadenasCompartidas) ?: emptyList()
        // Índices de estilo que son fecha: sin esto Excel guarda 16/05/2023 como el serial 45062.
        val estilosFecha = partes["xl/styles.xml"]?.let(::leerEstilosDeFecha) ?: emptySet()
        val nombres = nombresDeHoja(partes["xl/workbook.xml"], partes["xl/_rels/workbook.xml.rels"])

        return hojasXml
            .sortedBy { numeroDeHoja(it) }
            .mapIndexed { indice, parte ->
                val nombreHoja = nombres[numeroDeHoja(parte)] ?: nombres[indice + 1]
                    ?: "Hoja ${indice + 1}"
                HojaTabular(nombreHoja, leerHojaXml(partes.getValue(parte), compartidas, estilosFecha))
            }
    }

    private fun numeroDeHoja(nombre: String): Int =
        REGEX_NUMERO_HOJA.find(nombre)?.groupValues?.get(1)?.toIntOrNull() ?: Int.MAX_VALUE

    /**
     * Lee los nombres reales de las hojas desde `xl/workbook.xml` y los cruza por id con
     * `xl/_rels/workbook.xml.rels` para resolver a qué `sheet*.xml` apunta cada uno — así
     * "Muestreo 2023" gana su nombre en vez de quedar como "Hoja 1". Sin workbook no hay
     * nombres reales y el llamador cae al genérico.
     * La clave es el número de la parte `sheet{n}.xml` cuando se resuelve; si no, la posición
     * de la hoja en el workbook (desde 1).
     */
    private fun nombresDeHoja(workbook: String?, rels: String?): Map<Int, String> {
        if (workbook == null) return emptyMap()
        val destinoPorId = rels?.let { xml ->
            REGEX_REL.findAll(xml)
                .associate { it.groupValues[1] to it.groupValues[2] }
        } ?: emptyMap()
        val resultado = LinkedHashMap<Int, String>()
        REGEX_HOJA.findAll(workbook).forEachIndexed { indice, match ->
            val etiqueta = match.value
            val nombre = REGEX_NOMBRE.find(etiqueta)?.groupValues?.get(1) ?: return@forEachIndexed
            val nombreReal = desescapar(nombre)
            val id = REGEX_RID.find(etiqueta)?.groupValues?.get(1)
            val destino = destinoPorId[id]
            val numero = destino?.let { REGEX_NUMERO_HOJA.find(it)?.groupValues?.get(1)?.toIntOrNull() }
                ?: (indice + 1)
            resultado[numero] = nombreReal
        }
        return resultado
    }

    // ── XML de OOXML: matchear por el NOMBRE LOCAL, ignorando el prefijo de namespace ──
    //
    // Estos patrones aceptan un prefijo corto opcional (`[A-Za-z0-9_.-]+:`) ANTES del nombre
    // local, para leer también los XLSX que escriben sus etiquetas con prefijo.

    private fun etiqueta(nombre: String, atributos: String = """[^>]*"""): String =
        """<(?:[A-Za-z0-9_.-]+:)?$nombre(?=[\s/>])$atributos>"""

    private fun cierre(nombre: String): String =
        """</(?:[A-Za-z0-9_.-]+:)?$nombre>"""

    private val REGEX_TEXTO = Regex(etiqueta("t") + """([\s\S]*?)""" + cierre("t"))
    private val REGEX_ITEM = Regex(etiqueta("si") + """([\s\S]*?)""" + cierre("si"))
    private val REGEX_HOJA = Regex(etiqueta("sheet"))
    private val REGEX_NUM_FMT =
        Regex("""<(?:[A-Za-z0-9_.-]+:)?numFmt(?=[\s/>])[^>]*numFmtId="(\d+)"[^>]*formatCode="([^"]*)"""")
    private val REGEX_CELL_XFS = Regex(etiqueta("cellXfs") + """([\s\S]*?)""" + cierre("cellXfs"))
    private val REGEX_XF = Regex("""<(?:[A-Za-z0-9_.-]+:)?xf(?=[\s/>])[^>]*>""")

    private val REGEX_NUMERO_HOJA = Regex("""sheet(\d+)\.xml""")
    private val REGEX_REL = Regex("""Id="([^"]+)"[^>]*Target="([^"]+)"""")
    private val REGEX_NOMBRE = Regex("""name="([^"]*)"""")
    private val REGEX_RID = Regex("""r:id="([^"]+)"""")
    private val REGEX_NUM_FMT_ID = Regex("""numFmtId="(\d+)"""")

    /**
     * Texto de las `<si>` de `sharedStrings.xml`, **contiguo y en el orden del archivo**.
     *
     * Cada `<si>` concatena todos sus `<t>`, de modo que un texto con varios runs de rich text
     * (`<r>`) se lee completo, y luego se desescapan las entidades.
     */
    internal fun leerCadenasCompartidas(xml: String): List<String> =
        REGEX_ITEM.findAll(xml).map { item ->
            desescapar(REGEX_TEXTO.findAll(item.groupValues[1]).joinToString("") { it.groupValues[1] })
        }.toList()

    /**
     * Qué índices de `cellXfs` fechan, para decodificar los números de serie del xlsx al fecharlos.
     *
     * Parte de los formatos integrados de Excel 14–22 y 45–47. Los amplía cualquier `<numFmt>`
     * propio cuyo código, fuera de las secciones entre corchetes, contenga y, d o mm y no contenga `0.0`.
     */
    internal fun leerEstilosDeFecha(xml: String): Set<Int> {
        val formatosFecha = mutableSetOf(14, 15, 16, 17, 18, 19, 20, 21, 22, 45, 46, 47)
        REGEX_NUM_FMT.findAll(xml).forEach { m ->
            val codigo = m.groupValues[2].lowercase().replace(Regex("""\[[^\]]*\]"""), "")
            val esFecha = ('y' in codigo || 'd' in codigo || "mm" in codigo) && "0.0" !in codigo
            if (esFecha) m.groupValues[1].toIntOrNull()?.let { formatosFecha += it }
        }
        val cellXfs = REGEX_CELL_XFS.find(xml)?.groupValues?.get(1) ?: return emptySet()
        val estilos = mutableSetOf<Int>()
        REGEX_XF.findAll(cellXfs).forEachIndexed { indice, match ->
            val numFmtId = REGEX_NUM_FMT_ID.find(match.value)?.groupValues?.get(1)?.toIntOrNull()
            if (numFmtId != null && numFmtId in formatosFecha) estilos += indice
        }
        return estilos
    }

    /**
     * Las filas de una hoja, respetando el eje de COLUMNAS.
     *
     * Reconstruye la fila por `r="B5"` y no por posición: las celdas vacías dentro de una hoja
     * real no se escriben, y leer por índice sería la forma de entregarle al motor la tabla
     * corrida sin avisar. El mismo cuidado aplica a las FILAS con `r=`: omitir las filas vacías
     * correría toda la tabla hacia arriba.
     *
     * Parser lineal de una sola pasada, sin regex por celda ni DOM.
     */
    internal fun leerHojaXml(xml: String, compartidas: List<String>, estilosFecha: Set<Int>): List<List<String>> {
        val filas = ArrayList<List<String>>()
        val valores = TreeMap<Int, String>()
        var numeroFila = 0
        var ultimaFilaLeida = 0
        var enFila = false
        var enCelda = false
        var siguienteColumna = 0
        var tipo: String? = null
        var estilo: Int? = null
        var referencia: String? = null
        var crudo: String? = null
        var linea: StringBuilder? = null

        fun cerrarCelda() {
            val valor = when {
                tipo == "s" && crudo != null -> crudo!!.toIntOrNull()
                    ?.takeIf { it in compartidas.indices }?.let { compartidas[it] } ?: ""
                tipo == "b" && crudo != null -> if (crudo == "1") "1" else "0"
                linea != null -> desescapar(linea.toString())
                crudo != null -> {
                    val serieFecha = crudo!!.toDoubleOrNull()
                    if (estilo != null && estilo in estilosFecha && serieFecha != null) fechaDeSerie(serieFecha)
                    else desescapar(crudo!!)
                }
                else -> ""
            }
            // Solo una referencia de la forma letras mayúsculas + dígitos (p. ej. "B5") fija la columna,
            // y solo si la columna cae dentro de la hoja de Excel (A..XFD).
            val columna = referencia?.takeWhile { it in 'A'..'Z' }
                ?.takeIf { letras ->
                    letras.isNotEmpty() && letras.length <= 3 && referencia!!.length > letras.length &&
                        referencia!!.substring(letras.length).all { Character.isDigit(it) }
                }
                ?.let { indiceDeColumna(it) }
                ?.takeIf { it in 0 until MAX_COLUMNAS } ?: siguienteColumna
            valores[columna] = valor
            siguienteColumna = columna + 1
            enCelda = false
        }

        fun abrirFila(atributos: String) {
            val r = atributo(atributos, "r")?.toIntOrNull()
                ?.takeIf { it in (ultimaFilaLeida + 1)..MAX_FILAS }
            numeroFila = r ?: (ultimaFilaLeida + 1)
            // Las filas omitidas entre la última leída y ésta se agregan vacías.
            while (ultimaFilaLeida + 1 < numeroFila) {
                filas += emptyList()
                ultimaFilaLeida++
            }
            valores.clear()
            siguienteColumna = 0
            enFila = true
        }

        fun cerrarFila() {
            filas += if (valores.isEmpty()) emptyList()
                else (0..valores.lastKey()).map { valores[it].orEmpty() }
            ultimaFilaLeida = numeroFila
            enFila = false
        }

        var i = xml.indexOf('<')
        val largo = xml.length
        while (i in 0 until largo) {
            if (xml.startsWith("<!--", i)) {
                val fin = xml.indexOf("-->", i + 4)
                i = if (fin < 0) largo else xml.indexOf('<', fin + 3)
                continue
            }
            val fin = xml.indexOf('>', i)
            if (fin < 0) break
            var p = i + 1
            val cierre = p < fin && xml[p] == '/'
            if (cierre) p++
            if (p >= fin || xml[p] == '?' || xml[p] == '!') { i = xml.indexOf('<', fin + 1); continue }
            var q = p
            while (q < fin && !xml[q].isWhitespace() && xml[q] != '/') q++
            var dosPuntos = -1
            for (k in p until q) if (xml[k] == ':') dosPuntos = k
            val nombre = xml.substring(if (dosPuntos >= 0) dosPuntos + 1 else p, q)
            val autoCierre = !cierre && xml[fin - 1] == '/'
            val atributos = if (cierre) "" else xml.substring(q, if (autoCierre) fin - 1 else fin)

            when {
                nombre == "row" && !cierre -> {
                    if (enCelda) cerrarCelda()
                    // Una fila sin cerrar (XML mutilado) no puede tragarse a la siguiente.
                    if (enFila) cerrarFila()
                    abrirFila(atributos)
                    if (autoCierre) cerrarFila()
                }
                nombre == "row" -> {
                    if (enCelda) cerrarCelda()
                    if (enFila) cerrarFila()
                }
                nombre != "c" -> Unit
                cierre -> if (enCelda) cerrarCelda()
                enFila -> {
                    if (enCelda) cerrarCelda()
                    tipo = atributo(atributos, "t")
                    estilo = atributo(atributos, "s")?.toIntOrNull()
                    referencia = atributo(atributos, "r")
                    crudo = null
                    linea = null
                    enCelda = true
                    if (autoCierre) cerrarCelda()
                }
                else -> Unit
            }

            if ((nombre == "v" || nombre == "t") && !cierre && enCelda) {
                val siguienteMarca = if (autoCierre) fin + 1 else xml.indexOf('<', fin + 1).let { if (it < 0) largo else it }
                val texto = if (autoCierre) "" else xml.substring(fin + 1, siguienteMarca)
                if (nombre == "v") {
                    if (crudo == null) crudo = texto
                } else {
                    (linea ?: StringBuilder().also { s -> linea = s }).append(texto)
                }
                i = if (autoCierre) xml.indexOf('<', fin + 1) else siguienteMarca
                continue
            }
            i = xml.indexOf('<', fin + 1)
        }
        if (enCelda) cerrarCelda()
        if (enFila) cerrarFila()
        return filas
    }

    private fun atributo(atributos: String, nombre: String): String? {
        var desde = 0
        while (true) {
            val j = atributos.indexOf(nombre, desde)
            if (j < 0) return null
            val previo = if (j == 0) ' ' else atributos[j - 1]
            val eq = j + nombre.length
            val comilla = atributos.getOrNull(eq + 1)
            if (previo.isWhitespace() && atributos.getOrNull(eq) == '=' && (comilla == '"' || comilla == '\'')) {
                val fin = atributos.indexOf(comilla, eq + 2)
                return if (fin < 0) null else atributos.substring(eq + 2, fin)
            }
            desde = j + 1
        }
    }

    /** 45292 (días desde 1899-12-30) → "2024-01-01". La parte fraccionaria se descarta. */
    private fun fechaDeSerie(serie: Double): String {
        val dias = serie.toLong()
        if (dias <= 0) return serie.toString()
        return LocalDate.of(1899, 12, 30).plusDays(dias).toString()
    }

    /** "A"→0, "B"→1, … "Z"→25, "AA"→26. Sólo la parte de letras de una referencia tipo B7. */
    private fun indiceDeColumna(referencia: String): Int {
        val letras = referencia.takeWhile { it.isLetter() }
        var indice = 0
        for (c in letras) indice = indice * 26 + (c.uppercaseChar() - 'A' + 1)
        return indice - 1
    }

    /**
     * Decodifica sólo las entidades XML que realmente aparecen (`&...;`): las cinco
     * predefinidas y las referencias numéricas decimales y hexadecimales.
     */
    internal fun desescapar(valor: String): String {
        if ('&' !in valor) return valor
        return buildString(valor.length) {
            var i = 0
            while (i < valor.length) {
                val c = valor[i]
                if (c == '&') {
                    val fin = valor.indexOf(';', i + 1)
                    if (fin in (i + 2)..(i + 12)) {
                        val cuerpo = valor.substring(i + 1, fin)
                        val codigo = when {
                            cuerpo.length > 2 && (cuerpo[1] == 'x' || cuerpo[1] == 'X') && cuerpo[0] == '#' ->
                                cuerpo.substring(2).toIntOrNull(16)
                            cuerpo.length > 1 && cuerpo[0] == '#' -> cuerpo.substring(1).toIntOrNull()
                            else -> null
                        }
                        val reemplazo = when {
                            codigo != null && Character.isValidCodePoint(codigo) -> String(Character.toChars(codigo))
                            cuerpo == "lt" -> "<"; cuerpo == "gt" -> ">"; cuerpo == "quot" -> "\""
                            cuerpo == "apos" -> "'"; cuerpo == "amp" -> "&"; else -> null
                        }
                        if (reemplazo != null) { append(reemplazo); i = fin + 1; continue }
                    }
                }
                append(c); i++
            }
        }
    }

    private const val REEMPLAZO = '\uFFFD'

    // Dimensiones máximas de una hoja de Excel.
    private const val MAX_COLUMNAS = 16384
    private const val MAX_FILAS = 1048576
}
