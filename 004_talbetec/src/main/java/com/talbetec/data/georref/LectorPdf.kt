package com.talbetec.data.georref

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * Lector mínimo de PDF:
 *
 *  - resuelve la tabla de referencias de tablas clásicas y flujos de referencias,
 *    incluidas las secciones híbridas con `/XRefStm`;
 *  - abre flujos `/ObjStm` (objetos empaquetados);
 *  - decodifica los filtros habituales (`FlateDecode`, `ASCIIHexDecode`,
 *    `ASCII85Decode` y predictores PNG/TIFF);
 *  - enumera páginas siguiendo el árbol de páginas y respetando la herencia
 *    de `MediaBox`, `CropBox` y `Rotate`;
 *  - si la tabla está dañada, la reconstruye barriendo el archivo en busca de
 *    objetos y `trailer`.
 *
 * No interpreta el flujo de contenido de las páginas.
 *
 * @throws IOException sólo si el archivo no es un PDF legible en absoluto.
 */
class LectorPdf(private val origen: OrigenDeBytes) : Closeable {

    /** Fila de la tabla cruzada de referencias. */
    private sealed class Entrada {
        object Libre : Entrada()
        data class EnArchivo(val posicion: Long, val generacion: Int) : Entrada()
        data class EnFlujo(val flujo: Int, val indice: Int) : Entrada()
    }

    private val entradas = HashMap<Int, Entrada>()
    private val cacheObjetos = HashMap<Int, ObjetoPdf>()
    private val cacheFlujosDeObjetos = HashMap<Int, Map<Int, ObjetoPdf>>()
    private val resolviendo = HashSet<Int>()

    /** Diccionario final del `trailer` (el más reciente del archivo). */
    val trailer: DiccionarioPdf

    /** True si la tabla de referencias no se pudo usar y se reconstruyó barriendo. */
    var reconstruido = false
        private set

    val cifrado: Boolean get() = trailer["Encrypt"] != null

    init {
        trailer = try {
            cargarTablas().also {
                // Compruébalo: si no hay raíz, todo lo demás caerá en cadena.
                val raiz = resolver(it["Root"]) as? DiccionarioPdf
                    ?: throw IOException("La tabla de referencias no lleva al catalogo")
            }
        } catch (e: Exception) {
            reconstruir()
        }
    }

    override fun close() {
        origen.close()
    }

    // -- Acceso a objetos ----------------------------------------------------

    /** Sigue las referencias encadenadas hasta el objeto en sí (o `null`). */
    fun resolver(o: ObjetoPdf?): ObjetoPdf? {
        var actual = o
        var saltos = 0
        while (actual is ReferenciaPdf) {
            if (++saltos > 32) return null
            actual = objeto(actual.numero)
        }
        return actual
    }

    fun diccionario(o: ObjetoPdf?): DiccionarioPdf? = when (val r = resolver(o)) {
        is DiccionarioPdf -> r
        is FlujoPdf -> r.diccionario
        else -> null
    }

    fun arreglo(o: ObjetoPdf?): ArregloPdf? = resolver(o) as? ArregloPdf

    fun numero(o: ObjetoPdf?): Double? = (resolver(o) as? NumeroPdf)?.valor

    fun nombre(o: ObjetoPdf?): String? = (resolver(o) as? NombrePdf)?.nombre

    /**
     * Lee una lista de cifras cuando todos sus elementos son cifras.
     *
     * `null` si la forma o el tipo no coinciden, para que quien llama
     * rellene un valor por defecto en un único punto.
     */
    fun numeros(o: ObjetoPdf?): List<NumeroPdf>? {
        val items = arreglo(o)?.elementos ?: return null
        return items.map { resolver(it) as? NumeroPdf ?: return null }
    }

    /** Lee el objeto `numero`; `null` si no existe o no se puede leer. */
    fun objeto(numero: Int): ObjetoPdf? {
        cacheObjetos[numero]?.let { return it }
        if (!resolviendo.add(numero)) return null      // referencia circular
        return try {
            val leido = when (val e = entradas[numero]) {
                is Entrada.EnArchivo -> runCatching { leerObjetoIndirecto(e.posicion, numero) }.getOrNull()
                is Entrada.EnFlujo -> objetosDelFlujo(e.flujo)[numero]
                else -> null
            }
            leido?.also { cacheObjetos[numero] = it }
        } finally {
            resolviendo.remove(numero)
        }
    }

    // -- Flujos --------------------------------------------------------------

    /** Datos del flujo tras aplicar todos sus filtros. */
    fun datosDe(flujo: FlujoPdf): ByteArray {
        val crudo = datosCrudos(flujo)
        val filtros = when (val f = resolver(flujo.diccionario["Filter"])) {
            is NombrePdf -> listOf(f.nombre)
            is ArregloPdf -> f.elementos.mapNotNull { nombre(it) }
            else -> emptyList()
        }
        val parametros = when (val p = resolver(flujo.diccionario["DecodeParms"])) {
            is DiccionarioPdf -> listOf(p)
            is ArregloPdf -> p.elementos.map { diccionario(it) }
            else -> emptyList()
        }
        var datos = crudo
        filtros.forEachIndexed { i, filtro ->
            val parms = parametros.getOrNull(i)
            datos = when (filtro) {
                "FlateDecode", "Fl" -> despredecir(inflar(datos), parms)
                "ASCIIHexDecode", "AHx" -> desdeHexAscii(datos)
                "ASCII85Decode", "A85" -> desdeAscii85(datos)
                else -> throw IOException("Filtro de PDF no soportado en la estructura: $filtro")
            }
        }
        return datos
    }

    /** Bytes del flujo tal como están en el archivo: del principio al primer `endstream`. */
    private fun datosCrudos(flujo: FlujoPdf): ByteArray {
        val declarada = numero(flujo.diccionario["Length"])?.toLong()
        if (declarada != null && declarada >= 0 &&
            flujo.inicioDatos + declarada <= origen.longitud
        ) {
            // Fíate de /Length sólo si lo que sigue se ve como el final del
            // flujo.
            val cursor = CursorPdf(origen, flujo.inicioDatos + declarada)
            cursor.saltarBlancos()
            if (cursor.palabraSiguienteEs("endstream")) {
                return origen.leerExacto(flujo.inicioDatos, declarada.toInt())
            }
        }
        // Si /Length no sirve, se busca el final del flujo, recortando los
        // fines de línea que preceden a la palabra clave.
        val kw = "endstream".toByteArray(Charsets.ISO_8859_1)
        val fin = buscarHaciaAdelante(kw, flujo.inicioDatos) ?: throw IOException("Flujo sin endstream")
        var largo = (fin - flujo.inicioDatos).toInt()
        val crudo = origen.leerExacto(flujo.inicioDatos, largo)
        while (largo > 0 && (crudo[largo - 1] == '\n'.code.toByte() || crudo[largo - 1] == '\r'.code.toByte())) largo--
        return crudo.copyOf(largo)
    }

    /** Objetos que hay empaquetados dentro de un flujo `/Type /ObjStm`. */
    private fun objetosDelFlujo(numero: Int): Map<Int, ObjetoPdf> {
        cacheFlujosDeObjetos[numero]?.let { return it }
        val flujo = objeto(numero) as? FlujoPdf ?: return emptyMap()
        val mapa = runCatching { leerFlujoDeObjetos(flujo) }.getOrElse { emptyMap() }
        cacheFlujosDeObjetos[numero] = mapa
        return mapa
    }

    private fun leerFlujoDeObjetos(flujo: FlujoPdf): Map<Int, ObjetoPdf> {
        val n = numero(flujo.diccionario["N"])?.toInt() ?: return emptyMap()
        val primero = numero(flujo.diccionario["First"])?.toLong() ?: return emptyMap()
        val datos = OrigenEnMemoria(datosDe(flujo))

        // Cabecera: parejas `número desplazamiento`, todo números sueltos.
        val cabecera = CursorPdf(datos, 0)
        val pares = ArrayList<Pair<Int, Long>>(n)
        repeat(n) {
            val num = (cabecera.leerObjeto(this) as? NumeroPdf)?.valor?.toInt() ?: return@repeat
            val desp = (cabecera.leerObjeto(this) as? NumeroPdf)?.valor?.toLong() ?: return@repeat
            pares.add(num to desp)
        }
        val mapa = HashMap<Int, ObjetoPdf>()
        for ((num, desp) in pares) {
            val o = runCatching { CursorPdf(datos, primero + desp).leerObjeto(this) }.getOrNull()
                ?: continue
            mapa[num] = o
        }
        return mapa
    }

    /** Primera aparición de `patron` a partir de `desde`, leyendo por trozos. */
    private fun buscarHaciaAdelante(patron: ByteArray, desde: Long): Long? {
        val trozo = 65_536
        var base = desde
        while (base < origen.longitud) {
            // Cada trozo se alarga con el patrón para no perder coincidencias en el borde.
            val largo = minOf((trozo + patron.size).toLong(), origen.longitud - base).toInt()
            val bloque = origen.leerExacto(base, largo)
            for (i in 0..largo - patron.size) {
                if (coincide(bloque, i, patron)) return base + i
            }
            base += trozo
        }
        return null
    }

    // -- Lectura de un indirecto en su posición exacta -----------------------

    private fun leerObjetoIndirecto(posicion: Long, esperado: Int?): ObjetoPdf? {
        val cursor = CursorPdf(origen, posicion)
        val num = (cursor.leerObjeto(null) as? NumeroPdf)?.valor?.toInt()
            ?: throw IOException("No hay objeto en $posicion")
        cursor.leerObjeto(null) as? NumeroPdf ?: throw IOException("Objeto sin generacion en $posicion")
        cursor.saltarBlancos()
        if (!cursor.palabraSiguienteEs("obj")) throw IOException("Falta 'obj' en $posicion")
        cursor.posicion += 3
        if (esperado != null && num != esperado) {
            throw IOException("En $posicion esta el objeto $num, no $esperado")
        }
        val valor = cursor.leerObjeto(this)
        if (valor !is DiccionarioPdf) return valor
        cursor.saltarBlancos()
        return if (cursor.palabraSiguienteEs("stream")) {
            cursor.posicion += 6
            if (cursor.mirar() == '\r'.code) {
                cursor.posicion++
                if (cursor.mirar() == '\n'.code) cursor.posicion++
            } else if (cursor.mirar() == '\n'.code) {
                cursor.posicion++
            }
            FlujoPdf(valor, cursor.posicion)
        } else valor
    }

    // -- Tabla de referencias ------------------------------------------------

    private fun cargarTablas(): DiccionarioPdf {
        val primero = buscarStartxref() ?: throw IOException("Sin startxref")
        var trailerFinal: DiccionarioPdf? = null
        val visitados = HashSet<Long>()
        var posicion: Long? = primero
        while (posicion != null && visitados.add(posicion)) {
            val (trailerSeccion, prev) = leerSeccion(posicion)
            if (trailerFinal == null) trailerFinal = trailerSeccion
            // Las secciones se siguen hacia atrás; gana la más nueva (la primera).
            // Si la más nueva no lleva raíz, manda la primera que sí la lleve.
            else if (trailerFinal["Root"] == null && trailerSeccion["Root"] != null) {
                trailerFinal = trailerSeccion
            }
            posicion = prev
        }
        return trailerFinal ?: throw IOException("Sin trailer")
    }

    /** Lee una sección (tabla clásica o flujo de referencias) del `offset` dado. */
    private fun leerSeccion(posicion: Long): Pair<DiccionarioPdf, Long?> {
        val cursor = CursorPdf(origen, posicion)
        cursor.saltarBlancos()

        if (cursor.palabraSiguienteEs("xref")) {
            cursor.posicion += 4
            while (true) {
                cursor.saltarBlancos()
                if (cursor.palabraSiguienteEs("trailer")) {
                    cursor.posicion += 7
                    break
                }
                val num = cursor.leerObjeto(null) as? NumeroPdf ?: throw IOException("Tabla xref mal formada")
                val inicio = num.valor.toInt()
                val cuenta = (cursor.leerObjeto(null) as? NumeroPdf)?.valor?.toInt()
                    ?: throw IOException("Tabla xref mal formada")
                repeat(cuenta) { i ->
                    val desp = (cursor.leerObjeto(null) as? NumeroPdf)?.valor?.toLong() ?: throw IOException("Entrada xref")
                    val gen = (cursor.leerObjeto(null) as? NumeroPdf)?.valor?.toInt() ?: throw IOException("Entrada xref")
                    val tipo = cursor.leerPalabra()
                    val n = inicio + i
                    if (n !in entradas) {
                        entradas[n] = if (tipo == "n" && desp > 0) Entrada.EnArchivo(desp, gen) else Entrada.Libre
                    }
                }
            }
            val trailer = cursor.leerObjeto(this) as? DiccionarioPdf ?: throw IOException("Trailer ilegible")
            // Las secciones "híbridas" llevan un flujo de referencias propio.
            numero(trailer["XRefStm"])?.toLong()?.let { xrefStm ->
                runCatching { leerSeccion(xrefStm) }
            }
            return trailer to numero(trailer["Prev"])?.toLong()
        }

        // Flujo de referencias: es un objeto indirecto corriente.
        val flujo = leerObjetoIndirecto(posicion, null) as? FlujoPdf ?: throw IOException("En startxref no hay tabla")
        val dic = flujo.diccionario
        if (nombre(dic["Type"]) != "XRef") throw IOException("El flujo de startxref no es /XRef")
        val w = numeros(dic["W"])?.map { it.valor.toInt() } ?: throw IOException("XRef sin /W")
        if (w.size < 3) throw IOException("/W incompleto")
        val size = numero(dic["Size"])?.toInt() ?: 0
        val index = numeros(dic["Index"])?.map { it.valor.toInt() } ?: listOf(0, size)
        val datos = datosDe(flujo)
        val largoEntrada = w.sum()
        var p = 0
        fun leerCampo(ancho: Int, porDefecto: Long): Long {
            if (ancho == 0) return porDefecto
            var v = 0L
            repeat(ancho) { v = (v shl 8) or (datos[p++].toLong() and 0xFF) }
            return v
        }
        var k = 0
        while (k < index.size - 1) {
            val inicio = index[k]
            val cuenta = index[k + 1]
            repeat(cuenta) { i ->
                if (p + largoEntrada > datos.size) return@repeat
                val tipo = leerCampo(w[0], 1).toInt()   // tipo 1 por defecto (en archivo)
                val a = leerCampo(w[1], 0L)
                val b = leerCampo(w[2], 0L)
                val n = inicio + i
                if (n !in entradas) {
                    entradas[n] = when (tipo) {
                        1 -> Entrada.EnArchivo(a, b.toInt())
                        2 -> Entrada.EnFlujo(a.toInt(), b.toInt())
                        else -> Entrada.Libre
                    }
                }
            }
            k += 2
        }
        return dic to numero(dic["Prev"])?.toLong()
    }

    /** Busca `startxref` hacia atrás desde el final del archivo. */
    private fun buscarStartxref(): Long? {
        val kw = "startxref".toByteArray(Charsets.ISO_8859_1)
        val n = minOf(origen.longitud, 1_048_576L).toInt()
        val cola = origen.leerExacto(origen.longitud - n, n)
        for (i in cola.size - kw.size downTo 0) {
            if (coincide(cola, i, kw)) {
                val cursor = CursorPdf(OrigenEnMemoria(cola), (i + kw.size).toLong())
                return (cursor.leerObjeto(null) as? NumeroPdf)?.valor?.toLong()
            }
        }
        return null
    }

    // -- Reconstrucción por barrido ------------------------------------------

    /**
     * Tabla de último recurso: recorre el archivo trozo a trozo y registra todos
     * los `N G obj`. Para cada número gana la última definición. Después se
     * abren los flujos `ObjStm` encontrados para recuperar los objetos que
     * cuelgan de ellos.
     */
    private fun reconstruir(): DiccionarioPdf {
        reconstruido = true
        entradas.clear()
        cacheObjetos.clear()
        cacheFlujosDeObjetos.clear()

        val patron = Regex("""(?<![0-9])(\d{1,10})[ \t\r\n\f\u0000]+(\d{1,5})[ \t\r\n\f\u0000]+obj(?![A-Za-z])""")
        // Si hay varios `trailer`, gana el último que lleve raíz. Por eso se
        // recogen todos en orden de aparición y no se toma el primero al paso.
        val trailers = ArrayList<Long>()
        val trozo = 1_048_576
        val solape = 64     // para no partir una coincidencia entre dos trozos
        var base = 0L
        while (base < origen.longitud) {
            val largo = minOf(trozo.toLong() + solape, origen.longitud - base).toInt()
            val texto = String(origen.leerExacto(base, largo), Charsets.ISO_8859_1)
            val previoEsCifra = base > 0 && origen.leerExacto(base - 1, 1)[0].toInt().toChar() in '0'..'9'
            for (m in patron.findAll(texto)) {
                if (m.range.first == 0 && previoEsCifra) continue
                // Lo que empieza en el solape se registra con el trozo siguiente.
                if (m.range.first < trozo || base + largo >= origen.longitud) {
                    val num = m.groupValues[1].toIntOrNull() ?: continue
                    entradas[num] = Entrada.EnArchivo(base + m.range.first, m.groupValues[2].toInt())
                }
            }
            var t = texto.indexOf("trailer")
            while (t >= 0) {
                if (t < trozo || base + largo >= origen.longitud) trailers.add(base + t + 7)
                t = texto.indexOf("trailer", t + 1)
            }
            base += trozo
        }

        // Segunda pasada: los objetos que cuelgan de flujos de objetos.
        for (num in entradas.keys.toList()) {
            val flujo = objeto(num) as? FlujoPdf ?: continue
            if (nombre(flujo.diccionario["Type"]) != "ObjStm") continue
            for (dentro in objetosDelFlujo(num).keys) {
                if (dentro !in entradas) entradas[dentro] = Entrada.EnFlujo(num, 0)
            }
        }

        // El trailer válido lleva la referencia al catálogo; se prefiere ése.
        val desdeTrailers = trailers.asReversed().firstNotNullOfOrNull { pos ->
            (runCatching { CursorPdf(origen, pos).leerObjeto(this) as? DiccionarioPdf }
                .getOrNull()?.takeIf { diccionario(it["Root"]) != null })
        }
        desdeTrailers?.let { return it }
        // Sin trailer válido, se prueba con los flujos de referencias, del
        // número de objeto más alto al más bajo.
        val desdeXref = entradas.keys.sortedDescending().firstNotNullOfOrNull { n ->
            (objeto(n) as? FlujoPdf)?.diccionario?.takeIf {
                nombre(it["Type"]) == "XRef" && diccionario(it["Root"]) != null
            }
        }
        desdeXref?.let { return@reconstruir it }

        // Último recurso: busca el catálogo entre los objetos hallados.
        val raiz = entradas.keys.sorted().firstOrNull { n ->
            nombre(diccionario(objeto(n))?.get("Type")) == "Catalog"
        } ?: throw IOException("El archivo no es un PDF legible")
        return DiccionarioPdf(mapOf("Root" to ReferenciaPdf(raiz, 0)))
    }

    // -- Páginas -------------------------------------------------------------

    /**
     * Listado plano de las páginas recorriendo el árbol `Pages` y arrastrando
     * la herencia de las cajas y la rotación.
     */
    fun paginas(): List<PaginaPdf> {
        fun recorrer(
            nodoRef: ObjetoPdf?,
            media: DoubleArray?,
            recorte: DoubleArray?,
            girada: Int?,
            profundidad: Int,
            salida: ArrayList<PaginaPdf>,
            vistos: HashSet<Any>,
        ) {
            if (profundidad > 64 || salida.size > 10_000) return
            val clave = (nodoRef as? ReferenciaPdf)?.numero ?: System.identityHashCode(nodoRef)
            if (!vistos.add(clave)) return
            val nodo = diccionario(nodoRef) ?: return
            val m = rectangulo(nodo["MediaBox"]) ?: media
            val c = rectangulo(nodo["CropBox"]) ?: recorte
            val g = numero(nodo["Rotate"])?.toInt() ?: girada

            val kids = arreglo(nodo["Kids"])
            if (kids != null && nombre(nodo["Type"]) != "Page") {
                kids.elementos.forEach { recorrer(it, m, c, g, profundidad + 1, salida, vistos) }
            } else {
                salida.add(
                    PaginaPdf(
                        indice = salida.size, diccionario = nodo,
                        cajaMedia = m ?: doubleArrayOf(0.0, 0.0, 612.0, 792.0),
                        cajaRecorte = c, rotacionDeclarada = g ?: 0,
                    )
                )
            }
        }

        val catalogo = diccionario(trailer["Root"]) ?: return emptyList()
        val salida = ArrayList<PaginaPdf>()
        recorrer(catalogo["Pages"], null, null, null, 0, salida, HashSet())
        return salida
    }

    fun rectangulo(o: ObjetoPdf?): DoubleArray? {
        val a = numeros(o) ?: return null
        if (a.size < 4) return null
        return doubleArrayOf(a[0].valor, a[1].valor, a[2].valor, a[3].valor)
    }

    // -- Utilidades internas -------------------------------------------------

    companion object {
        fun abrir(bytes: ByteArray): LectorPdf = LectorPdf(OrigenEnMemoria(bytes))

        /**
         * Descomprime con zlib, y si lo rechaza lo intenta en crudo. Si el flujo
         * se corta a medias, se conserva lo que ya se había descomprimido.
         */
        fun inflar(datos: ByteArray): ByteArray {
            fun intentar(sinCabecera: Boolean): ByteArray {
                val inflador = Inflater(sinCabecera)
                try {
                    inflador.setInput(datos)
                    val salida = ByteArrayOutputStream(maxOf(64, datos.size * 3))
                    val bufer = ByteArray(65_536)
                    while (!inflador.finished()) {
                        val n = try {
                            inflador.inflate(bufer)
                        } catch (e: DataFormatException) {
                            if (salida.size() <= 0) throw e
                            break
                        }
                        if (n == 0 && (inflador.needsInput() || inflador.needsDictionary())) break
                        salida.write(bufer, 0, n)
                    }
                    return salida.toByteArray()
                } finally {
                    inflador.end()
                }
            }
            return try {
                intentar(false)
            } catch (e: DataFormatException) {
                try {
                    intentar(true)
                } catch (e2: DataFormatException) {
                    throw IOException("Flujo comprimido danado", e)
                }
            }
        }

        /** Deshace los predictores PNG y TIFF tras descomprimir. */
        internal fun despredecir(datos: ByteArray, parametros: DiccionarioPdf?): ByteArray {
            val predictor = (parametros?.get("Predictor") as? NumeroPdf)?.valor?.toInt() ?: 1
            if (predictor <= 1) return datos
            val colores = (parametros?.get("Colors") as? NumeroPdf)?.valor?.toInt() ?: 1
            val bits = (parametros?.get("BitsPerComponent") as? NumeroPdf)?.valor?.toInt() ?: 8
            val columnas = (parametros?.get("Columns") as? NumeroPdf)?.valor?.toInt() ?: 1
            val bpp = maxOf(1, (colores * bits + 7) / 8)
            val fila = (colores * bits * columnas + 7) / 8

            if (predictor == 2) {               // TIFF
                if (bits != 8) return datos
                val salidaPredictor = datos.copyOf()
                var inicio = 0
                while (inicio + fila <= salidaPredictor.size) {
                    for (i in bpp until fila) {
                        salidaPredictor[inicio + i] = (salidaPredictor[inicio + i] + salidaPredictor[inicio + i - bpp]).toByte()
                    }
                    inicio += fila
                }
                return salidaPredictor
            }

            // PNG: cada fila trae su byte de filtro.
            val salida = ByteArrayOutputStream(datos.size)
            val previa = ByteArray(fila)
            val actual = ByteArray(fila)
            var p = 0
            while (p < datos.size) {
                val tipo = datos[p++].toInt() and 0xFF
                val n = minOf(fila, datos.size - p)
                System.arraycopy(datos, p, actual, 0, n)
                java.util.Arrays.fill(actual, n, fila, 0)
                p += n
                for (i in 0 until fila) {
                    val a = if (i >= bpp) actual[i - bpp].toInt() and 0xFF else 0
                    val b = previa[i].toInt() and 0xFF
                    val c = if (i >= bpp) previa[i - bpp].toInt() and 0xFF else 0
                    val x = actual[i].toInt() and 0xFF
                    actual[i] = (
                        when (tipo) {
                            1 -> x + a
                            2 -> x + b
                            3 -> x + ((a + b) ushr 1)
                            4 -> x + paeth(a, b, c)
                            else -> x
                        }
                        ).toByte()
                }
                salida.write(actual, 0, n)
                System.arraycopy(actual, 0, previa, 0, fila)
            }
            return salida.toByteArray()
        }

        private fun paeth(a: Int, b: Int, c: Int): Int {
            val p = a + b - c
            val pa = kotlin.math.abs(p - a)
            val pb = kotlin.math.abs(p - b)
            val pc = kotlin.math.abs(p - c)
            return if (pa <= pb && pa <= pc) a else if (pb <= pc) b else c
        }

        private fun desdeHexAscii(datos: ByteArray): ByteArray {
            val salida = ByteArrayOutputStream(datos.size / 2)
            var alto = -1
            for (b in datos) {
                val c = b.toInt().toChar()
                if (c == '>') break
                val v = Character.digit(c, 16)
                if (v < 0) continue
                if (alto < 0) alto = v else {
                    salida.write(alto * 16 + v)
                    alto = -1
                }
            }
            if (alto >= 0) salida.write(alto * 16)      // cifra suelta al final: se completa con 0
            return salida.toByteArray()
        }

        private fun desdeAscii85(datos: ByteArray): ByteArray {
            val salida = ByteArrayOutputStream(datos.size)
            val grupo = IntArray(5)
            var n = 0
            var i = 0
            if (datos.size >= 2 && datos[0] == '<'.code.toByte() && datos[1] == '~'.code.toByte()) i = 2
            while (i < datos.size) {
                val c = datos[i++].toInt() and 0xFF
                if (c == '~'.code) break
                if (c <= ' '.code) continue
                if (c == 'z'.code && n == 0) {
                    repeat(4) { salida.write(0) }
                    continue
                }
                if (c !in 33..117) continue
                grupo[n++] = c - 33
                if (n == 5) {
                    var v = 0L
                    for (d in grupo) v = v * 85 + d
                    for (s in 3 downTo 0) salida.write(((v shr (8 * s)) and 0xFF).toInt())
                    n = 0
                }
            }
            if (n > 1) {
                for (k in n until 5) grupo[k] = 84
                var v = 0L
                for (d in grupo) v = v * 85 + d
                for (s in 3 downTo 4 - (n - 1)) salida.write(((v shr (8 * s)) and 0xFF).toInt())
            }
            return salida.toByteArray()
        }

        internal fun coincide(datos: ByteArray, en: Int, patron: ByteArray): Boolean {
            if (en < 0 || en + patron.size > datos.size) return false
            for (j in patron.indices) if (datos[en + j] != patron[j]) return false
            return true
        }
    }
}
