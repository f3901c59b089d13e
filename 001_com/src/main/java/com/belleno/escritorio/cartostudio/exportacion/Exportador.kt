package com.belleno.escritorio.cartostudio.exportacion

import com.belleno.escritorio.cartostudio.composicion.AjustesDeAtlas
import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.FormatoDeExportacion
import com.belleno.escritorio.cartostudio.composicion.SalidaDeAtlas
import com.belleno.escritorio.cartostudio.composicion.Variables
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.render.DibujanteDeMapa
import com.belleno.escritorio.cartostudio.render.DibujanteDePagina
import com.belleno.escritorio.cartostudio.render.SuperficieJava2D
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.writeTextAtomically
import java.io.File
import org.locationtech.jts.geom.Envelope

/**
 * Todo lo que exporta el editor, en un solo sitio.
 *
 * **La pantalla solo elige**; este archivo hace.
 *
 * ## Georreferencia
 *
 * Una hoja **con marco** sale georreferenciada: PDF con el `viewport` de ISO 32000 (y `LGIDict`
 * en GeoPDF si el sistema tiene código OGC), TIFF con GeoTIFF, y las imágenes con su archivo de
 * mundo y su `.prj`.
 *
 * ## Memoria
 *
 * El TIFF se pinta **por bandas**; PNG y JPG se pintan de una vez, y por eso tienen un límite.
 */
object Exportador {

    /** Por encima de esto, una imagen PNG o JPG no se pinta: se pide bajar la resolución o usar TIFF. */
    const val PIXELES_MAXIMOS = 120_000_000L

    // ─── Una hoja ──────────────────────────────────────────────

    /**
     * Exporta una composición en el formato pedido.
     *
     * Devuelve los archivos escritos: con georreferencia, más el archivo de mundo y el `.prj`.
     */
    fun exportar(
        c: Composicion,
        destino: File,
        formato: FormatoDeExportacion = c.exportacion.formato,
        dpi: Int = c.exportacion.dpi,
        progreso: (String) -> Unit = { },
    ): Resultado = exportarHojas(listOf(Hoja(c)), destino, formato, dpi, progreso)

    /** Una hoja de un juego: la composición con el encuadre de esa hoja y su `{{variables}}`. */
    class Hoja(
        val composicion: Composicion,
        val contexto: Variables.Contexto = Variables.Contexto(),
        /** Selección a resaltar en el mapa, si la hoja sale de un juego de atlas. */
        val resaltar: Pair<String, String>? = null,
        val nombre: String = "",
    )

    /**
     * Lo que se escribió. Los avisos viajan aquí: un GeoPDF sin `LGIDict` por un sistema sin código
     * en la norma OGC es algo que **hay que contar**, no esconder.
     */
    data class Resultado(val archivos: List<File>, val avisos: List<String> = emptyList())

    /**
     * El juego de hojas. El PDF las lleva todas; el SVG y las imágenes, solo la primera.
     *
     * Por defecto, [capasEnPdf] y [archivoDeMundo] salen de los ajustes de exportación de la
     * primera hoja.
     */
    fun exportarHojas(
        hojas: List<Hoja>,
        destino: File,
        formato: FormatoDeExportacion,
        dpi: Int,
        progreso: (String) -> Unit = { },
        capasEnPdf: Boolean = hojas.firstOrNull()?.composicion?.exportacion?.capasEnPdf ?: true,
        archivoDeMundo: Boolean = hojas.firstOrNull()?.composicion?.exportacion?.archivoDeMundo ?: true,
    ): Resultado {
        require(hojas.isNotEmpty()) { "No hay nada que exportar" }
        // A bare file name has no parent folder, and then nothing is created.
        destino.parentFile?.mkdirs()

        val avisos = ArrayList<String>()
        // System warnings are taken from the first sheet only.
        hojas.firstOrNull()?.composicion?.let { avisosDeSistemas(it).forEach(avisos::add) }

        return if (formato.esPdf) {
            pdf(hojas, destino, formato, capasEnPdf, progreso, avisos)
            Resultado(listOf(destino), avisos)
        } else if (formato == FormatoDeExportacion.SVG) {
            // Solo la primera hoja: el SVG es un único documento.
            val h = hojas.first()
            val s = SuperficieSvg(h.composicion.pagina.anchoMm, h.composicion.pagina.altoMm, h.composicion.nombre)
            DibujanteDePagina.dibujar(s, h.composicion, DibujanteDeMapa.Opciones(h.resaltar, h.contexto))
            destino.writeTextAtomically(s.documento())
            Resultado(listOf(destino), avisos)
        } else {
            Resultado(imagen(hojas.first(), destino, formato, dpi, archivoDeMundo, avisos), avisos)
        }
    }

    // ─── Varias capas, un sistema: la regla única ──────────────

    /**
     * Los sistemas de referencia de las capas que **se verán**, agrupados. Más de uno → el aviso.
     */
    fun avisosDeSistemas(c: Composicion): List<String> {
        val sistemas = c.capas.filter { c.seVe(it) }
            .mapNotNull { Biblioteca.capa(it.capaId) }
            .map { (it.crsDeOrigen.ifBlank { "?" }) to it.nombre }
            .groupBy({ it.first }, { it.second })
        // Layers with a blank system are grouped under "?", so they count as one more system.
        if (sistemas.size <= 1) return emptyList()
        val destino = c.marcoPrincipal?.sistema ?: "?"
        return listOf(Idiomas.conValores("Las capas venían en sistemas distintos (%s). Todas se dibujan en %s sin modificar sus datos.", sistemas.keys.joinToString(", "), destino))
    }

    // ─── PDF: todas las hojas, en un archivo ───────────────────

    private fun pdf(
        hojas: List<Hoja>,
        destino: File,
        formato: FormatoDeExportacion,
        capas: Boolean,
        progreso: (String) -> Unit,
        avisos: MutableList<String>,
    ) {
        val primera = hojas.first().composicion
        // A blank title falls back to the composition name, resolved with the first sheet's
        // variables.
        val titulo = Variables.resolver(primera.variables["titulo"].takeUnless { it.isNullOrBlank() } ?: primera.nombre, primera)

        val doc = DocumentoPdf(titulo, primera.variables["autor"].orEmpty(), capas, "BelleNo Desktop 0.59.2")

        hojas.forEachIndexed { i, h ->
            progreso("Página ${i + 1} de ${hojas.size}")
            val c = h.composicion
            val hoja = doc.nuevaPagina(c.pagina.anchoMm, c.pagina.altoMm)
            DibujanteDePagina.dibujar(hoja.superficie, c, DibujanteDeMapa.Opciones(h.resaltar, h.contexto))
            val geo = if (formato.georreferenciado) {
                c.marcoPrincipal?.let { m ->
                    val g = Georreferencia(m, c.pagina.altoMm)
                    val lgi = if (formato == FormatoDeExportacion.GEOPDF) g.lgiDict() else null
                    if (formato == FormatoDeExportacion.GEOPDF && lgi == null)
                        avisos.add("El sistema ${g.sistema.codigo} no tiene código en la norma OGC: el GeoPDF lleva solo la georreferencia ISO 32000, que es la que leen QGIS, ArcGIS y Avenza.")
                    DocumentoPdf.Georreferencia(g.viewportIso(), lgi)
                }
            } else null
            // A null georeference leaves the page without a `viewport`.
            hoja.cerrar(geo)
        }

        // Tmp + rename: un PDF a medio escribir no llega a sustituir al destino.
        val tmp = File(destino.parentFile, ".${destino.name}.tmp")
        tmp.outputStream().use { doc.escribir(it) }
        // The destination is deleted before the rename because `renameTo` may fail if the target
        // exists. If the rename still fails, the file is copied and the temporary file is removed.
        if (destino.exists()) destino.delete()
        if (!tmp.renameTo(destino)) {
            tmp.copyTo(destino, overwrite = true)
            tmp.delete()
        }
    }

    // ─── Imagen: una hoja, por bandas ──────────────────────────

    /** Pinta una banda de la hoja. El MISMO dibujante que el PDF y el SVG: no hay pintura aparte. */
    fun pintar(h: Hoja, ppm: Double, desde: Int = 0, hasta: Int = (h.composicion.pagina.altoMm * ppm).toInt()): java.awt.image.BufferedImage {
        val c = h.composicion
        val ancho = (c.pagina.anchoMm * ppm).toInt().coerceAtLeast(1)
        // Both sides are at least 1 pixel because `BufferedImage` rejects a zero width or height.
        val img = java.awt.image.BufferedImage(ancho, (hasta - desde).coerceAtLeast(1), java.awt.image.BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = java.awt.Color.WHITE
        g.fillRect(0, 0, img.width, img.height)
        // The translate is applied before the scale, so `desde` and `hasta` are pixel rows, not
        // millimetres. At 300 dpi (about 11.81 px/mm), the band from row 1000 to row 2000 draws
        // the page from about 84.7 mm to 169.3 mm.
        g.translate(0, -desde)
        g.scale(ppm, ppm)
        DibujanteDePagina.dibujar(SuperficieJava2D(g, ppm), c, DibujanteDeMapa.Opciones(h.resaltar, h.contexto))
        g.dispose()
        return img
    }

    private fun imagen(h: Hoja, destino: File, formato: FormatoDeExportacion, dpi: Int, mundo: Boolean, avisos: MutableList<String>): List<File> {
        val c = h.composicion
        // This is pixels per millimetre: 300 dpi / 25.4 ≈ 11.81.
        val ppm = dpi / 25.4
        val ancho = (c.pagina.anchoMm * ppm).toInt()
        val alto = (c.pagina.altoMm * ppm).toInt()
        val archivos = mutableListOf(destino)
        val geo = c.marcoPrincipal?.let { Georreferencia(it, c.pagina.altoMm) }

        when (formato) {
            FormatoDeExportacion.TIFF, FormatoDeExportacion.GEOTIFF -> {
                val tiff = if (formato == FormatoDeExportacion.GEOTIFF && geo != null)
                    EscritorTiff.Geo(geo.sistema, geo.afinDeImagen(ppm)) else null
                // The TIFF writer asks for bands by pixel row, and each band is painted
                // separately.
                EscritorTiff.escribir(destino, ancho, alto, dpi.toDouble(), { d, hh -> pintar(h, ppm, d, hh) }, tiff)
            }
            else -> {
                // PNG y JPG se pintan de una vez: por eso el límite de píxeles.
                if (ancho.toLong() * alto > PIXELES_MAXIMOS)
                    throw IllegalArgumentException(
                        "A $dpi ppp la hoja mide $ancho × $alto píxeles y no cabe en una imagen ${formato.nombre}. " +
                        "Baja la resolución o exporta en TIFF, que se escribe por partes.")
                val img = pintar(h, ppm)
                // Atómico: un PNG a medio escribir es un archivo que no abre nadie y no avisa.
                val tmp = File(destino.parentFile, ".${destino.name}.tmp")
                if (formato == FormatoDeExportacion.JPG) {
                    val w = javax.imageio.ImageIO.getImageWritersByFormatName("jpeg").next()
                    val p = w.defaultWriteParam
                    p.compressionMode = javax.imageio.ImageWriteParam.MODE_EXPLICIT
                    // JPEG quality is kept between 0.3 and 1.
                    p.compressionQuality = c.exportacion.calidadJpeg.toFloat().coerceIn(0.3f, 1f)
                    javax.imageio.ImageIO.createImageOutputStream(tmp).use { ios ->
                        w.output = ios; w.write(null, javax.imageio.IIOImage(img, null, null), p)
                    }
                    w.dispose()
                } else {
                    javax.imageio.ImageIO.write(img, "png", tmp)
                }
                if (destino.exists()) destino.delete()
                if (!tmp.renameTo(destino)) { tmp.copyTo(destino, overwrite = true); tmp.delete() }
            }
        }

        // El archivo de mundo y el .prj: un raster sin ellos sabe qué tamaño tiene y ningún SIG dónde cae.
        if (mundo && geo != null && formato != FormatoDeExportacion.SVG) {
            val ext = when (formato) { FormatoDeExportacion.JPG -> "jgw"; FormatoDeExportacion.PNG -> "pgw"; else -> "tfw" }
            // A GeoTIFF carries its georeference inside the file, so it gets no world file. It
            // still gets the `.prj`.
            if (formato != FormatoDeExportacion.GEOTIFF) {
                val w = File(destino.parentFile, "${destino.nameWithoutExtension}.$ext")
                w.writeTextAtomically(geo.archivoDeMundo(ppm))
                archivos.add(w)
            }
            val prj = File(destino.parentFile, "${destino.nameWithoutExtension}.prj")
            prj.writeTextAtomically(geo.sistema.wktEsri)
            archivos.add(prj)
        }

        // This note is added only when no other warning was collected and the sheet has no map
        // frame.
        if (avisos.isEmpty() && geo == null)
            avisos.add("La hoja no tiene marco de mapa: la imagen no lleva georreferencia.")
        return archivos
    }

    // ─── Atlas: el juego de hojas, salga como salga ────────────

    /** Las hojas del atlas, con su nombre y su encuadre. */
    fun hojasDeAtlas(c: Composicion, atlas: AjustesDeAtlas): List<Hoja> {
        val capa = Biblioteca.capa(atlas.capaIndice) ?: throw IllegalArgumentException("La capa índice del atlas ya no está en la biblioteca.")
        val marco = c.marcoPrincipal ?: throw IllegalArgumentException("El atlas necesita un marco de mapa en la composición.")
        val vista = VistaDeMarco(marco)
        val geoms = GeometriasEnCache.de(capa, vista.sistema).geometrias
        val atribs = GeometriasEnCache.atributos(capa)
        // Only features with a geometry in the frame's system become sheets. The indices are
        // positions in `elementos`, so `geoms[i]` and `atribs[i]` stay aligned.
        var idx = capa.elementos.indices.filter { geoms[it] != null }
        // Sin orden, las hojas saldrían en el orden del archivo, que no es el del campo. Y mezcla
        // números con texto: un campo de códigos con "2", "10" y "ZA-1" no ordena igual de las dos formas.
        if (atlas.campoOrden.isNotBlank()) {
            val orden: (Int, Int) -> Int = { a, b -> ordenMixto(capa, atribs, atlas.campoOrden, a, b) }
            idx = idx.sortedWith(Comparator { i, j -> orden(i, j) })
        }

        return idx.mapIndexed { k, i ->
            val f = capa.elementos[i]
            // The envelope is copied because `expandBy` changes it in place, and
            // `envelopeInternal` belongs to the geometry itself.
            val env = Envelope(geoms[i]!!.envelopeInternal)
            // The margin is a fraction of the larger side, applied on every side. A 1000 × 400
            // extent with a margin of 0.1 grows by 100 on each side, to 1200 × 600.
            env.expandBy(maxOf(env.width, env.height) * atlas.margen)
            // El marco se encuadra en la extensión del elemento, con su margen.
            var encuadre = VistaDeMarco.encuadrar(marco, env, 0.0)
            // A fixed scale replaces only the computed scale and keeps the rest of the framing.
            if (atlas.escalaFija > 0.0) encuadre = encuadre.copy(escala = atlas.escalaFija)
            val nombre = nombreDe(capa, atribs, i, atlas.campoNombre)
            Hoja(
                composicion = c.con(encuadre),
                contexto = Variables.Contexto(pagina = k + 1, totalPaginas = idx.size, elemento = f, nombreDelElemento = nombre, capaDelElemento = capa),
                resaltar = if (atlas.resaltar) capa.id to f.id else null,
                nombre = nombre,
            )
        }
    }

    /**
     * El orden de un juego de hojas: si los dos valores son números, se comparan como números; si
     * solo uno lo es, va primero; si ninguno, como texto en minúsculas.
     *
     * Así `"2"` va antes que `"10"`, y los códigos con letras (`KF-1`, `RO-2500-…`) conservan el
     * orden textual.
     */
    internal fun ordenMixto(capa: CapaCarto, atributos: List<Map<String, String>>, campo: String, a: Int, b: Int): Int {
        val va = Simbologia.valorDe(capa.elementos[a], atributos[a], campo)
        val vb = Simbologia.valorDe(capa.elementos[b], atributos[b], campo)
        val na = Simbologia.numero(va)
        val nb = Simbologia.numero(vb)
        return when {
            // Numbers are compared as numbers only when both values are numbers. A number against
            // text always goes first, so the order stays consistent.
            na != null && nb != null -> na.compareTo(nb)
            na != null -> -1
            nb != null -> 1
            else -> va.lowercase().compareTo(vb.lowercase())
        }
    }

    private fun nombreDe(capa: CapaCarto, atributos: List<Map<String, String>>, i: Int, campo: String): String {
        val f = capa.elementos[i]
        val v = if (campo.isNotBlank()) Simbologia.valorDe(f, atributos[i], campo) else ""
        // The fallback order is the field value, then the feature name, then the layer name with
        // its position in the file (not its sheet number).
        return v.ifBlank { f.nombre }.ifBlank { "${capa.nombre} ${i + 1}" }
    }

    /** Exporta el juego de hojas. Un PDF atómico, o un fichero por hoja con las variables ya resueltas. */
    fun exportarAtlas(c: Composicion, atlas: AjustesDeAtlas, destino: File, formato: FormatoDeExportacion, dpi: Int, progreso: (String) -> Unit = { }): Resultado {
        val hojas = hojasDeAtlas(c, atlas)
        require(hojas.isNotEmpty()) { "La capa índice no tiene elementos con geometría." }

        if (atlas.salida == SalidaDeAtlas.UN_PDF) {
            // When the destination is a folder, the file takes the cleaned name of the index
            // layer.
            val archivo = if (destino.isDirectory) File(destino, "${limpio(Biblioteca.capa(atlas.capaIndice)?.nombre ?: "atlas")}.pdf") else destino
            // A single-PDF atlas is always written as PDF, whatever other format was asked for.
            val f = if (formato.esPdf) formato else FormatoDeExportacion.PDF
            return exportarHojas(hojas, archivo, f, dpi, progreso)
        }

        // Fichero por hoja: `destino` es la carpeta.
        val carpeta = if (destino.isDirectory) destino else if (destino.name.contains('.')) destino.parentFile else destino
        carpeta.mkdirs()
        val capa = Biblioteca.capa(atlas.capaIndice)?.nombre ?: "atlas"
        // There are always at least three digits, so names sort the same in the folder listing.
        // With 1500 sheets, sheet 7 becomes "0007".
        val digitos = maxOf(3, hojas.size.toString().length)

        val archivos = mutableListOf<File>()
        val avisos = mutableListOf<String>()
        val usados = mutableSetOf<String>()

        hojas.forEachIndexed { k, h ->
            progreso("Mapa ${k + 1} de ${hojas.size}: ${h.nombre}")
            // Cleaning runs after substitution, so slashes or colons from attribute values cannot
            // reach the path.
            val base = limpio(atlas.patron
                .replace("{{capa}}", capa)
                .replace("{{n}}", (k + 1).toString().padStart(digitos, '0'))  // {{n}} = nº de hoja, con ceros: ordena igual en la carpeta
                .replace("{{nombre}}", h.nombre))
                .ifBlank { "mapa_${k + 1}" }
            // Dos hojas con el mismo nombre sobreescribirían la primera sin decir nada.
            var nombre = base
            var n = 2
            // Names are compared in lower case because two names that differ only in case are the
            // same file on a case-insensitive file system. The first clash becomes `base_2`, the
            // next `base_3`, and so on. For example, "norte" twice gives "norte" and "norte_2".
            while (!usados.add(nombre.lowercase())) nombre = "${base}_${n++}"

            // Per-PDF output keeps any PDF variant that was asked for, such as GeoPDF, and
            // otherwise uses plain PDF. Image output falls back to PNG when the format is not an
            // image.
            val f = if (atlas.salida == SalidaDeAtlas.PDFS) FormatoDeExportacion.PDF.takeIf { !formato.esPdf } ?: formato
                else formato.takeIf { it.esImagen } ?: FormatoDeExportacion.PNG
            val r = exportarHojas(listOf(h), File(carpeta, "$nombre.${f.extension}"), f, dpi)
            archivos.addAll(r.archivos)
            avisos.addAll(r.avisos)
        }
        // Each sheet repeats the same system warnings, so duplicates are removed.
        return Resultado(archivos, avisos.distinct())
    }

    /** Un nombre de fichero que sirve en cualquier sistema. */
    fun limpio(s: String): String = s.trim().replace(Regex("[\\\\/:*?\"<>|]+"), "_").replace(Regex("\\s+"), "_").take(120)
}
