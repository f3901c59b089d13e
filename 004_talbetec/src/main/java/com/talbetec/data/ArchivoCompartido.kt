package com.talbetec.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Qué hacer con un archivo compartido.
 *
 *  - [Destino.CAPA]: algo que trae geometría (kml, kmz, geojson, gpx, shp).
 *  - [Destino.COORDENADAS]: una tabla o planilla.
 *  - [Destino.MAPA_GEORREFERENCIADO]: imágenes (tif/pdf).
 *  - [Destino.SHAPEFILE_INCOMPLETO]: una parte de shapefile sin sus compañeros.
 *  - [Destino.NO_RECONOCIDO]: lo demás.
 */
object ArchivoCompartido {

    enum class Destino { CAPA, MAPA_GEORREFERENCIADO, COORDENADAS, SHAPEFILE_INCOMPLETO, NO_RECONOCIDO }

    data class Reconocido(val nombre: String, val destino: Destino)

    /**
     * Reconoce por la extensión y, cuando no alcanza, por los primeros bytes.
     */
    fun reconocer(nombre: String, bytes: ByteArray): Reconocido =
        reconocer(nombre, bytes) { entradasDe(bytes) }

    fun reconocer(nombre: String, bytes: ByteArray, entradasDelZip: () -> List<String>): Reconocido {
        val ext = extension(nombre)
        val limpio = nombre.substringAfterLast('/').substringAfterLast('\\')
            .trim().ifBlank { "archivo" }

        // The extension decides first, whatever the bytes hold. Only "zip" and unlisted extensions
        // go on to be sniffed by content.
        porExtension(ext, limpio)?.let { return it }

        val base = base(nombre)
        return when {
            empiezaCon(bytes, "%PDF") ->
                Reconocido("$base.pdf", Destino.MAPA_GEORREFERENCIADO)
            empiezaCon(bytes, byteArrayOf(0x49, 0x49, 0x2A, 0x00)) ||
                empiezaCon(bytes, byteArrayOf(0x4D, 0x4D, 0x00, 0x2A)) ->
                Reconocido("$base.tif", Destino.MAPA_GEORREFERENCIADO)
            // The entry list is read only when this signature matches. Names are lowercased so
            // that "[Content_Types].xml" matches the lowercase check in reconocerZip.
            empiezaCon(bytes, byteArrayOf(0x50, 0x4B, 0x03, 0x04)) ->
                reconocerZip(base, entradasDelZip().map { it.lowercase() })
            else -> reconocerTexto(base, bytes, ext)
        }
    }

    fun extension(nombre: String): String {
        val limpio = nombre.substringAfterLast('/').substringAfterLast('\\')
        return if ('.' in limpio) limpio.substringAfterLast('.').lowercase() else ""
    }

    /**
     * Lista lo que hay adentro de un zip. Esto es lo que distingue un xlsx
     * (planilla, se lee como coordenadas) de un kmz (capa): de afuera son ZIP
     * idénticos.
     */
    fun entradasDe(zip: InputStream): List<String> = runCatching {
        buildList {
            ZipInputStream(zip).use { z ->
                var entrada = z.nextEntry
                // Listing stops at 2000 entries, so a later .shp or .kml entry goes unseen.
                while (entrada != null && size < 2000) {
                    add(entrada.name)
                    entrada = z.nextEntry
                }
            }
        }
    }.getOrDefault(emptyList())

    private fun entradasDe(bytes: ByteArray): List<String> =
        entradasDe(ByteArrayInputStream(bytes))

    private fun base(nombre: String): String {
        val limpio = nombre.substringAfterLast('/').substringAfterLast('\\')
        val sinExt = if ('.' in limpio) limpio.substringBeforeLast('.') else limpio
        return sinExt.trim().ifBlank { "archivo" }
    }

    private fun porExtension(ext: String, limpio: String): Reconocido? = when (ext) {
        "kml", "kmz", "geojson", "gpx" -> Reconocido(limpio, Destino.CAPA)
        "zip" -> null // depende de lo que trae; por eso va por bytes.
        "csv", "xlsx", "xls", "txt", "dbf" -> Reconocido(limpio, Destino.COORDENADAS)
        "pdf", "tif", "tiff" -> Reconocido(limpio, Destino.MAPA_GEORREFERENCIADO)
        "shp", "shx", "prj", "cpg" ->
            Reconocido(limpio, Destino.SHAPEFILE_INCOMPLETO)
        else -> null // el resto: los bytes deciden.
    }

    /**
     * Un zip con .shp adentro es un shapefile completo. Un xlsx es un zip de
     * xml con [Content_Types].xml y xl/ adentro. Un kmz trae un .kml.
     */
    private fun reconocerZip(base: String, entradas: List<String>): Reconocido = when {
        // Order matters here. A zip holding both a .shp and a .kml counts as a shapefile.
        entradas.any { it.endsWith(".shp") } ->
            Reconocido("$base.zip", Destino.CAPA)
        entradas.any { it.endsWith(".kml") } -> Reconocido("$base.kmz", Destino.CAPA)
        entradas.any { it == "[content_types].xml" } &&
            entradas.any { it.startsWith("xl/") } ->
            Reconocido("$base.xlsx", Destino.COORDENADAS)
        else -> Reconocido("$base.zip", Destino.NO_RECONOCIDO)
    }

    private fun reconocerTexto(base: String, bytes: ByteArray, ext: String): Reconocido {
        // Only the first 4096 bytes are decoded. A multibyte character cut at that edge decodes as
        // a replacement character.
        val inicio = String(bytes, 0, minOf(bytes.size, 4096), Charsets.UTF_8)
            .trimStart('\uFEFF', ' ', '\n', '\r', '\t')
        val minusculas = inicio.lowercase()
        return when {
            minusculas.startsWith("<") && "<kml" in minusculas -> Reconocido("$base.kml", Destino.CAPA)
            minusculas.startsWith("<") && "<gpx" in minusculas -> Reconocido("$base.gpx", Destino.CAPA)
            // This uses `inicio`, not `minusculas`, so the "type" key is matched case-sensitively.
            inicio.startsWith("{") && "\"type\"" in inicio -> Reconocido("$base.geojson", Destino.CAPA)
            // A .json file with no leading object or "type" key still counts as a layer.
            ext == "json" -> Reconocido("$base.json", Destino.CAPA)
            pareceTabla(inicio) -> Reconocido("$base.csv", Destino.COORDENADAS)
            else -> Reconocido("$base${ext.takeIf { it.isNotBlank() }?.let { ".$it" } ?: ""}", Destino.NO_RECONOCIDO)
        }
    }

    /** Varias líneas que comparten un mismo separador — una tabla, no prosa. */
    private fun pareceTabla(texto: String): Boolean {
        // A NUL character marks binary content, not a table.
        if (texto.any { it == '\u0000' }) return false
        val lineas = texto.lines().filter { it.isNotBlank() }.take(5)
        if (lineas.size < 2) return false
        // At most the first five non-blank lines are checked, and all of them must share one
        // separator. "a,b\n1,2" passes. A single line never passes.
        return listOf(',', ';', '\t').any { sep -> lineas.all { sep in it } }
    }

    private fun empiezaCon(bytes: ByteArray, texto: String): Boolean =
        empiezaCon(bytes, texto.toByteArray(Charsets.US_ASCII))

    private fun empiezaCon(bytes: ByteArray, firma: ByteArray): Boolean =
        bytes.size >= firma.size && firma.indices.all { bytes[it] == firma[it] }

    data class Archivo(val nombre: String, val bytes: ByteArray)

    /**
     * Empaqueta las partes sueltas de un shapefile en un zip. Solo lo que va
     * junto, por nombre base.
     */
    fun agrupar(archivos: List<Archivo>): List<Archivo> {
        val partesShapefile = setOf("shp", "shx", "dbf", "prj", "cpg", "qix", "sbn", "sbx", "qmd", "xml")
        /**
         * Bases are compared lowercased, so "Lote.SHP" and "lote.dbf" join the same group.
         */
        val porBase = archivos.groupBy { base(it.nombre).lowercase() }
        val salida = mutableListOf<Archivo>()
        val yaSalieron = mutableSetOf<Archivo>()
        porBase.forEach { (_, grupo) ->
            val partes = grupo.filter { extension(it.nombre) in partesShapefile }
            // Groups without a .shp are passed through unchanged further down.
            if (partes.any { extension(it.nombre) == "shp" }) {
                val zip = ByteArrayOutputStream()
                ZipOutputStream(zip).use { out ->
                    partes.distinctBy { extension(it.nombre) }.forEach { parte ->
                        out.putNextEntry(ZipEntry(parte.nombre.substringAfterLast('/').substringAfterLast('\\')))
                        out.write(parte.bytes)
                        out.closeEntry()
                    }
                }
                // The zip takes the first part's base with its original casing.
                salida += Archivo("${base(partes.first().nombre)}.zip", zip.toByteArray())
                yaSalieron += partes
            }
        }
        /**
         * Output lists the zips first, then the untouched files in input order.
         */
        salida += archivos.filterNot { it in yaSalieron }
        return salida
    }
}
