package com.belleno.escritorio.cartostudio.exportacion

import com.belleno.escritorio.cartostudio.render.FuenteMapa

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.math.MathContext
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.IdentityHashMap
import java.util.Locale
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/**
 * Generador mínimo de PDF 1.7 sobre Java 2D.
 *
 * Escribe el documento a mano:
 *  - cabecera y comentario binario de versión;
 *  - cada objeto en su sitio, indexado por un _xref_ clásico con offsets de 10 cifras;
 *  - flujos de contenido comprimidos con Flate (`/FlateDecode`, vía `DeflaterOutputStream`);
 *  - fuentes Type1 estándar con codificación WinAnsi para los acentos del español;
 *  - imágenes embebidas: ráster comprimido con Flate y, si trae alfa, con su SMask; las
 *    fotos se pasan a JPEG. Nada que no sea Java 2D y `zlib`.
 *
 * Organizado por páginas:
 *
 *  ```
 *  val doc = DocumentoPdf("Título", capasOpcionales = true)
 *  doc.nuevaPagina(210.0, 297.0).cerrar(geo)
 *  doc.nuevaPagina(210.0, 297.0).cerrar(geo)
 *  doc.escribir(FileOutputStream("salida.pdf"))
 *  ```
 *
 * @property titulo Metadato /Title del documento.
 * @property autor Metadato /Author.
 * @property capasOpcionales Si es true, cada grupo se publica como capa **opcional** (OCG) que
 *  el visor puede apagar. Si es false, todo sale como contenido fijo.
 * @property productor Metadato /Producer. Defecto: la aplicación.
 */
class DocumentoPdf(
    private val titulo: String,
    private val autor: String = "",
    private val capasOpcionales: Boolean = true,
    private val productor: String = "Atlas Taller Demo",
) {
    private val cuerpos = ArrayList<ByteArray?>()

    /**
     * Catalog, page tree and resources are reserved first, so they are always objects 1, 2 and 3.
     * Pages can point to them before their bodies are written in escribir.
     */
    private val catalogo = reservar()
    private val arbolDePaginas = reservar()
    private val recursos = reservar()
    private val paginas = ArrayList<Int>()

    /** base PDF → (número de objeto, alias interno). Insertion order = orden del PDF. */
    private val fuentes = LinkedHashMap<String, Pair<Int, String>>()
    private val imagenes = IdentityHashMap<BufferedImage, Pair<Int, String>>()
    private val imagenesFoto = IdentityHashMap<BufferedImage, Pair<Int, String>>()

    /** ("ca" | "CA") + alfa cuantizado → (número, alias). Sin cuantizar se crearían muchos
     *  ExtGState casi idénticos. */
    private val estados = LinkedHashMap<String, Pair<Int, String>>()

    /** nombre → (número del OCG, alias). Una sola capa lógica por nombre aunque se dibuje
     *  en varias páginas. El orden de aparición define el orden de las capas en el visor. */
    private val grupos = LinkedHashMap<String, Pair<Int, String>>()

    /**
     * Object numbers are 1-based, and object 0 stays the free head of the xref. The body of object
     * n lives at index n-1 in cuerpos, and poner keeps that mapping.
     */
    private fun reservar(): Int {
        cuerpos.add(null)
        return cuerpos.size
    }

    private fun poner(n: Int, cuerpo: ByteArray) {
        cuerpos[n - 1] = cuerpo
    }

    private fun poner(n: Int, texto: String) = poner(n, texto.toByteArray(Charsets.ISO_8859_1))

    /// Recursos compartidos ---------------------------------------------------------------

    /** Registra (una sola vez por documento) la fuente indicada y devuelve su alias de
     *  página ("F1", "F2", …). */
    internal fun fuente(f: FuenteMapa): String {
        val base = f.nombrePdf
        return fuentes.getOrPut(base) {
            val n = reservar()
            poner(
                n,
                "<< /Type /Font /Subtype /Type1 /BaseFont /$base " +
                    "/Encoding /WinAnsiEncoding >>",
            )
            // The alias is computed inside getOrPut before the new entry is inserted, so the first
            // font is F1, the second F2, and so on.
            n to "F${fuentes.size + 1}"
        }.second
    }

    /** Registra (una por nivel de opacidad) el estado gráfico que fija el alfa de relleno
     *  (/ca, [relleno] = true) o de trazo (/CA). */
    internal fun estadoAlfa(alfa: Double, relleno: Boolean): String {
        // Alpha is rounded to thousandths before clamping, e.g. 0.12345 gives 0.123 and key
        // "ca0.123". NaN rounds to 0.
        val a = ((Math.round(alfa * 1000) / 1000.0).coerceIn(0.0, 1.0))
        val clave = "${if (relleno) "ca" else "CA"}$a"
        return estados.getOrPut(clave) {
            val n = reservar()
            poner(n, "<< /Type /ExtGState /${if (relleno) "ca" else "CA"} ${num(a)} >>")
            n to "GS${estados.size + 1}"
        }.second
    }

    /** Alias del OCG del [nombre] de capa, o null si el documento es de capas fijas. */
    internal fun grupo(nombre: String): String? {
        // With fixed layers no OCG object is created, and callers receive null.
        if (!capasOpcionales) return null
        return grupos.getOrPut(nombre) {
            val n = reservar()
            poner(n, "<< /Type /OCG /Name ${cadena(nombre)} >>")
            n to "OC${grupos.size + 1}"
        }.second
    }

    /** Incrusta la imagen y devuelve su nombre de recurso: JPEG si [comoFoto], Flate si no. */
    internal fun imagen(img: BufferedImage, comoFoto: Boolean): String {
        val tabla = if (comoFoto) imagenesFoto else imagenes
        // The tables are identity maps, so only the same BufferedImage instance is reused. Equal
        // pixels in another instance are embedded again. The same image used as photo and as
        // raster gives two objects.
        tabla[img]?.let { return it.second }

        val n = reservar()
        val w = img.width
        val h = img.height
        var mascara: Int? = null
        if (img.colorModel.hasAlpha()) {
            var hayAlfa = false
            val alfa = ByteArray(w * h)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    // getRGB returns default sRGB ARGB with alpha in the top byte, so ushr plus
                    // the mask yields 0–255.
                    val a = (img.getRGB(x, y) ushr 24) and 0xFF
                    alfa[y * w + x] = a.toByte()
                    if (a != 255) hayAlfa = true
                }
            }
            // Las imágenes del todo opacas no llevan flujo de máscara.
            if (hayAlfa) {
                // The mask is reserved after n, so the image is object n and its SMask is n+1.
                val m = reservar()
                val datos = comprimir(alfa)
                poner(
                    m,
                    flujo(
                        "/Type /XObject /Subtype /Image /Width $w /Height $h " +
                            "/ColorSpace /DeviceGray /BitsPerComponent 8 " +
                            "/Filter /FlateDecode",
                        datos,
                    ),
                )
                mascara = m
            }
        }
        val smask = if (mascara != null) " /SMask $mascara 0 R" else ""

        if (comoFoto) {
            // Fotografía → JPEG sobre una copia RGB; el alfa, si lo hay, va en la SMask.
            val rgb = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            // The colour channels are copied as they are, without compositing. Transparency comes
            // back only through the SMask.
            for (y in 0 until h) for (x in 0 until w) rgb.setRGB(x, y, img.getRGB(x, y) and 0xFFFFFF)
            val salida = ByteArrayOutputStream()
            val escritor = ImageIO.getImageWritersByFormatName("jpeg").next()
            escritor.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = 0.9f
            }.also { p ->
                ImageIO.createImageOutputStream(salida).use { ios ->
                    escritor.output = ios
                    escritor.write(null, IIOImage(rgb, null, null), p)
                }
            }
            escritor.dispose()
            poner(
                n,
                flujo(
                    "/Type /XObject /Subtype /Image /Width $w /Height $h " +
                        "/ColorSpace /DeviceRGB /BitsPerComponent 8 " +
                        "/Filter /DCTDecode$smask",
                    salida.toByteArray(),
                ),
            )
        } else {
            // Ráster sin pérdida → Flate sobre el color plano.
            val color = ByteArray(w * h * 3)
            var i = 0
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val rgb = img.getRGB(x, y)
                    color[i++] = ((rgb shr 16) and 0xFF).toByte()
                    color[i++] = ((rgb shr 8) and 0xFF).toByte()
                    color[i++] = (rgb and 0xFF).toByte()
                }
            }
            poner(
                n,
                flujo(
                    "/Type /XObject /Subtype /Image /Width $w /Height $h " +
                        "/ColorSpace /DeviceRGB /BitsPerComponent 8 " +
                        "/Filter /FlateDecode$smask",
                    comprimir(color),
                ),
            )
        }
        // Numbering spans both tables and is taken before insertion, so names are Im1, Im2… with
        // no repeats. Masks get no name because only /SMask refers to them.
        val nombre = "Im${imagenes.size + imagenesFoto.size + 1}"
        tabla[img] = n to nombre
        return nombre
    }

    /**
     * Georreferenciación de una página. Se acopla al objeto /Page.
     *
     *  - [viewport]: contenido del arreglo /VP de la página.
     *  - [lgi]: contenido del arreglo /LGIDict de la página.
     */
    class Georreferencia(
        val viewport: String?,
        val lgi: String?,
    )

    /**
     * Una página de [anchoMm] × [altoMm] mm. Se cierra con [cerrar], que vuelca el contenido
     *  comprimido y la entrada /Page correspondiente, en orden.
     */
    inner class PaginaPdf(
        val documento: DocumentoPdf,
        val anchoMm: Double,
        val altoMm: Double,
    ) {
        val superficie = SuperficiePdf(documento, altoMm * PT_POR_MM)

        fun cerrar(geo: Georreferencia? = null) {
            val cuerpo = superficie.terminar()
            // The content stream is reserved before the /Page object, so each page uses two
            // consecutive numbers.
            val contenido = reservar()
            poner(
                contenido,
                flujo("/Filter /FlateDecode", comprimir(cuerpo)),
            )
            val pagina = reservar()
            // Millimetres to points, e.g. 210 × 2.8346… = 595.2756 and 297 mm = 841.8898.
            val w = anchoMm * PT_POR_MM
            val h = altoMm * PT_POR_MM
            val geoExtra = buildString {
                geo?.viewport?.let { append(" /VP [$it]") }
                geo?.lgi?.let { append(" /LGIDict [$it]") }
            }
            poner(
                pagina,
                "<< /Type /Page /Parent $arbolDePaginas 0 R " +
                    "/MediaBox [0 0 ${num(w)} ${num(h)}] " +
                    "/Resources $recursos 0 R " +
                    "/Contents $contenido 0 R$geoExtra >>",
            )
            // Only closed pages enter the page tree, in the order cerrar was called.
            paginas.add(pagina)
        }
    }

    fun nuevaPagina(anchoMm: Double, altoMm: Double): PaginaPdf =
        PaginaPdf(this, anchoMm, altoMm)

    /** Vuelca el documento. El árbol de páginas, los recursos compartidos, el catálogo y la
     *  información se completan aquí, cuando ya se sabe qué hay. */
    fun escribir(salida: OutputStream) {
        // Kids and Count are written here because the page list is only complete now.
        poner(
            arbolDePaginas,
            "<< /Type /Pages /Kids [${paginas.joinToString(" ") { "$it 0 R" }}] " +
                "/Count ${paginas.size} >>",
        )

        // Recursos compartidos por todas las páginas; se escriben al final porque se
        // registran mientras se dibuja.
        poner(
            recursos,
            buildString {
                append("<< /ProcSet [/PDF /Text /ImageB /ImageC]")
                if (fuentes.isNotEmpty()) {
                    append(
                        " /Font << ${
                            fuentes.values.joinToString(" ") {
                                "/${it.second} ${it.first} 0 R"
                            }
                        } >>",
                    )
                }
                // Raster images are listed before photos. Within each group the order follows
                // IdentityHashMap iteration.
                val todas = imagenes.values + imagenesFoto.values
                if (todas.isNotEmpty()) {
                    append(
                        " /XObject << ${
                            todas.joinToString(" ") {
                                "/${it.second} ${it.first} 0 R"
                            }
                        } >>",
                    )
                }
                if (estados.isNotEmpty()) {
                    append(
                        " /ExtGState << ${
                            estados.values.joinToString(" ") {
                                "/${it.second} ${it.first} 0 R"
                            }
                        } >>",
                    )
                }
                if (grupos.isNotEmpty()) {
                    append(
                        " /Properties << ${
                            grupos.values.joinToString(" ") {
                                "/${it.second} ${it.first} 0 R"
                            }
                        } >>",
                    )
                }
                append(" >>")
            },
        )

        // Every OCG is listed in Order and ON, and BaseState is ON, so all layers start visible.
        // /UseOC asks the viewer to open its layers panel.
        val oc = if (grupos.isEmpty()) {
            ""
        } else {
            val refs = grupos.values.joinToString(" ") { "${it.first} 0 R" }
            " /OCProperties << /OCGs [$refs] /D << /Order [$refs] " +
                "/ON [$refs] /BaseState /ON >> >> /PageMode /UseOC"
        }
        poner(catalogo, "<< /Type /Catalog /Pages $arbolDePaginas 0 R$oc >>")

        // The info object is reserved last, so its number follows every other object.
        val info = reservar()
        val fecha = ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
        poner(
            info,
            "<< /Title ${cadena(titulo)} /Author ${cadena(autor)} " +
                "/Creator ${cadena("Atlas Taller Demo")} " +
                "/Producer ${cadena(productor)} /CreationDate (D:$fecha) >>",
        )

        // ── Serialización ────────────────────────────────────────────────
        val cuenta = CuentaDeBytes(salida)
        // ISO_8859_1 turns the four accented characters into four bytes above 127, marking the
        // file as binary.
        cuenta.escribir("%PDF-1.7\n%âãÏÓ\n".toByteArray(Charsets.ISO_8859_1))
        val offsets = LongArray(cuerpos.size)
        cuerpos.forEachIndexed { i, c ->
            offsets[i] = cuenta.posicion
            cuenta.escribir("${i + 1} 0 obj\n".toByteArray(Charsets.ISO_8859_1))
            // A slot that was reserved but never filled is written as the null object. This keeps
            // numbering and offsets contiguous.
            cuenta.escribir(c ?: "null".toByteArray())
            cuenta.escribir("\nendobj\n".toByteArray(Charsets.ISO_8859_1))
        }
        val inicioXref = cuenta.posicion
        cuenta.escribir(
            buildString {
                // The count is one more than cuerpos because it includes free object 0.
                append("xref\n0 ${cuerpos.size + 1}\n")
                append("0000000000 65535 f \n")
                // Each xref entry must be exactly 20 bytes: a 10-digit offset, a space, a 5-digit
                // generation, a space, the type letter, a space and \n.
                for (o in offsets) append(String.format("%010d 00000 n \n", o))
                append(
                    "trailer\n<< /Size ${cuerpos.size + 1} /Root $catalogo 0 R " +
                        "/Info $info 0 R >>\nstartxref\n$inicioXref\n%%EOF\n",
                )
            }.toByteArray(Charsets.ISO_8859_1),
        )
        salida.flush()
    }

    /** Flujo de salida que lleva la cuenta de los bytes escritos, para los offsets del xref. */
    private class CuentaDeBytes(val salida: OutputStream) {
        /**
         * Offsets count only the bytes written through this wrapper, so they are relative to the
         * stream's position when escribir starts.
         */
        var posicion = 0L

        fun escribir(b: ByteArray) {
            salida.write(b)
            posicion += b.size
        }
    }

    public companion object {
        const val PT_POR_MM = 2.834645669291339

        /**
         * Caracteres de Unicode por encima de 255 que WinAnsi sitúa en los códigos 128–159.
         */
        private val ESPECIALES = mapOf(
            '€' to 128, '‚' to 130, 'ƒ' to 131, '„' to 132, '…' to 133, '†' to 134,
            '‡' to 135, 'ˆ' to 136, '‰' to 137, 'Š' to 138, '‹' to 139, 'Œ' to 140,
            'Ž' to 142, '‘' to 145, '’' to 146, '“' to 147, '”' to 148, '•' to 149,
            '–' to 150, '—' to 151, '˜' to 152, '™' to 153, 'š' to 154, '›' to 155,
            'œ' to 156, 'ž' to 158, 'Ÿ' to 159,
        )

        /** Convierte a WinAnsi: ASCII imprimible y Latin-1 van a su propio código, los de
         *  [ESPECIALES] a su sitio en la tabla, saltos y tabuladores a espacio y el resto a
         *  '?'. Algunos símbolos frecuentes se sustituyen antes por texto. */
        fun winAnsi(s: String): ByteArray {
            // Some common symbols are replaced first so they come out as ASCII text rather than
            // '?'.
            val limpio = s.replace("π", "pi").replace("≥", ">=").replace("≤", "<=")
                .replace("≈", "~").replace("→", "->")
            val salida = ByteArrayOutputStream(limpio.length)
            for (c in limpio) {
                val b = when {
                    // Codes 0x80–0x9F are not taken from Latin-1 because WinAnsi puts other glyphs
                    // there. They are reached only through ESPECIALES.
                    c.code in 0x20..0x7E -> c.code
                    c.code in 0xA0..0xFF -> c.code // bloque Latin-1, mismo número en WinAnsi
                    c in ESPECIALES -> ESPECIALES.getValue(c)
                    // Anything unlisted becomes '?'. A character outside the BMP is a surrogate
                    // pair, so it yields two '?'.
                    c != '\n' && c != '\r' && c != '\t' -> '?'.code.toInt()
                    else -> ' '.code.toInt()
                }
                salida.write(b)
            }
            return salida.toByteArray()
        }

        /** Número redondeado a 1/10000, sin ceros de cola; infinito o NaN dan "0". */
        fun num(v: Double): String {
            if (v.isInfinite() || v.isNaN()) return "0"
            val r = Math.round(v * 10000)
            // Whole values print without decimals, e.g. 3.0 gives "3" and -0.00001 gives "0".
            if (r % 10000 == 0L) return (r / 10000).toString()
            // Locale.US keeps the decimal point, e.g. 2.5 gives "2.5000", which is trimmed to
            // "2.5".
            return "%.4f".format(Locale.US, r / 10000.0).trimEnd('0').trimEnd('.')
        }

        /** Número con 17 cifras significativas, sin ceros de cola. */
        fun preciso(v: Double): String = BigDecimal(v).round(MathContext(17))
            .stripTrailingZeros().toPlainString()

        /** Cadena literal PDF en WinAnsi, con barras, paréntesis y saltos escapados. */
        fun cadena(s: String): String = buildString {
            append('(')
            // Backslashes are escaped first, so the backslashes added for parentheses are not
            // doubled.
            winAnsi(s).toString(Charsets.ISO_8859_1)
                .replace("\\", "\\\\")
                .replace("(", "\\(")
                .replace(")", "\\)")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .let(::append)
            append(')')
        }

        /** Objeto flujo: diccionario + bytes. */
        internal fun flujo(dic: String, datos: ByteArray): ByteArray {
            // /Length counts only datos. The newline after "stream" and the one before "endstream"
            // are outside it.
            val cab = "<< $dic /Length ${datos.size} >>\nstream\n".toByteArray(Charsets.ISO_8859_1)
            val pie = "\nendstream".toByteArray(Charsets.ISO_8859_1)
            return cab + datos + pie
        }

        /** Comprime con Deflate a máxima compresión. */
        internal fun comprimir(datos: ByteArray): ByteArray {
            val salida = ByteArrayOutputStream()
            // Closing through use finishes the Deflate stream, and without it the output would be
            // truncated.
            DeflaterOutputStream(salida, Deflater(Deflater.BEST_COMPRESSION)).use { it.write(datos) }
            return salida.toByteArray()
        }
    }
}
