package com.talbetec.data

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lectura de un shapefile ESRI: la geometría del `.shp` (puntos, multipuntos, líneas y
 * polígonos, también sus variantes Z y M) llevada a WGS84 con [ShapefileCrs.toWgs84], y los
 * atributos del `.dbf` decodificados con el juego de caracteres del `.cpg`.
 */
object ShapefileReader {

    /** El juego de caracteres que nombra el `.cpg`; sin `.cpg` o con uno desconocido, ISO-8859-1. */
    fun charsetFromCpg(cpg: String?): Charset {
        val nombre = cpg?.trim()?.takeIf { it.isNotEmpty() } ?: return Charsets.ISO_8859_1
        val codigo = nombre.uppercase().removePrefix("CP").removePrefix("WINDOWS-")
        // Un .cpg suele traer un número de página de códigos ("1252") o un nombre ("UTF-8").
        val candidato = if (codigo.all { it.isDigit() }) "windows-$codigo" else nombre
        return runCatching { Charset.forName(candidato) }.getOrNull()
            ?: runCatching { Charset.forName(nombre) }.getOrDefault(Charsets.ISO_8859_1)
    }

    /** Los registros activos del `.dbf`, cada uno como campo → texto recortado, en orden. */
    fun readDbf(bytes: ByteArray, charset: Charset): List<Map<String, String>> {
        require(DbfTableReader.looksLikeDbf(bytes)) { "El .dbf no es una tabla dBase válida." }
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val registros = b.getInt(4)
        val cabecera = b.getShort(8).toInt() and 0xFFFF
        val largo = b.getShort(10).toInt() and 0xFFFF
        val campos = mutableListOf<Pair<String, Int>>()
        var offset = 32
        while (offset + 32 <= cabecera && bytes[offset] != 0x0D.toByte()) {
            val nombre = String(bytes, offset, 11, Charsets.ISO_8859_1).substringBefore('\u0000').trim()
            campos += nombre to (bytes[offset + 16].toInt() and 0xFF)
            offset += 32
        }
        val filas = mutableListOf<Map<String, String>>()
        for (r in 0 until registros) {
            val inicio = cabecera + r * largo
            if (inicio + largo > bytes.size || bytes[inicio] == 0x1A.toByte()) break
            // Deleted records keep their place so attributes stay aligned with the shapes.
            var pos = inicio + 1
            filas += campos.associate { (nombre, ancho) ->
                val valor = String(bytes, pos, ancho, charset).trim()
                pos += ancho
                nombre to valor
            }
        }
        return filas
    }

    /**
     * Las entidades del `.shp` en WGS84. El atributo de cada registro sale de [attrs] en el mismo
     * orden; un registro sin atributos queda con `{}`. En la [lecturaCompleta] cada registro da una
     * entidad: cada anillo horario abre un polígono, los antihorarios que lo siguen son sus huecos y
     * varias partes dan un Multi*. Si no, las líneas de varias partes dan una entidad por parte; los
     * polígonos, una por anillo exterior (los huecos no se conservan), y los multipuntos, una por punto.
     */
    fun readShp(
        shp: ByteArray,
        attrs: List<Map<String, String>>,
        projectId: String,
        layerName: String,
        sourceCrs: String,
        lecturaCompleta: Boolean,
    ): List<GeoFeature> {
        require(shp.size >= 100) { "El .shp está incompleto: faltan los 100 bytes de cabecera." }
        val big = ByteBuffer.wrap(shp).order(ByteOrder.BIG_ENDIAN)
        val little = ByteBuffer.wrap(shp).order(ByteOrder.LITTLE_ENDIAN)
        require(big.getInt(0) == 9994) { "El archivo no es un .shp (código de archivo distinto de 9994)." }
        val salida = mutableListOf<GeoFeature>()
        val capaId = "shp-" + java.util.UUID.randomUUID().toString()
        var offset = 100
        var indice = 0
        while (offset + 12 <= shp.size) {
            val largo = big.getInt(offset + 4) * 2
            val c = offset + 8
            require(c + largo <= shp.size) { "Registro ${indice + 1} del .shp truncado." }
            val atributos = JSONObject(attrs.getOrNull(indice) ?: emptyMap<String, String>()).toString()
            val nombre = attrs.getOrNull(indice)?.let { a ->
                a.entries.firstOrNull { it.key.equals("NOMBRE", true) || it.key.equals("NAME", true) }?.value
            }.orEmpty().ifBlank { "$layerName ${indice + 1}" }
            // Los huecos (anillos antihorarios) restan su área.
            fun entidad(tipo: String, geometria: String, partes: List<List<GeoPoint>>) = GeoFeature(
                projectId = projectId, tipo = tipo, nombre = nombre, geometryJson = geometria,
                areaHa = if (tipo == "poligono") partes.sumOf { if (esHorario(it)) geodesicAreaHa(it) else -geodesicAreaHa(it) } else null,
                longitudKm = if (tipo == "linea") partes.sumOf(::lineLengthMeters) / 1000.0 else null,
                attributesJson = atributos, layerId = capaId, layerName = layerName,
            )
            fun punto(p: Int) = ShapefileCrs.toWgs84(little.getDouble(p), little.getDouble(p + 8), sourceCrs)
            when (little.getInt(c)) {
                0 -> Unit
                1, 11, 21 -> punto(c + 4).let { salida += entidad("punto", pointGeometryJson(it), listOf(listOf(it))) }
                8, 18, 28 -> {
                    val n = little.getInt(c + 36)
                    val puntos = (0 until n).map { punto(c + 40 + 16 * it) }
                    if (lecturaCompleta && n > 1) salida += entidad("punto", geometriaJson("MultiPoint", linea(puntos)), listOf(puntos))
                    else for (p in puntos) salida += entidad("punto", pointGeometryJson(p), listOf(listOf(p)))
                }
                3, 13, 23, 5, 15, 25 -> {
                    val poligono = little.getInt(c) % 10 == 5
                    val partes = little.getInt(c + 36)
                    val total = little.getInt(c + 40)
                    val inicios = (0 until partes).map { little.getInt(c + 44 + 4 * it) } + total
                    val base = c + 44 + 4 * partes
                    val anillos = (0 until partes).map { k -> (inicios[k] until inicios[k + 1]).map { punto(base + 16 * it) } }
                    if (lecturaCompleta) {
                        if (!poligono) {
                            val lineas = anillos.filter { it.size >= 2 }
                            if (lineas.size == 1) salida += entidad("linea", lineGeometryJson(lineas[0]), lineas)
                            else if (lineas.size > 1) salida += entidad("linea", geometriaJson("MultiLineString", JSONArray(lineas.map(::linea))), lineas)
                        } else {
                            val poligonos = mutableListOf<MutableList<List<GeoPoint>>>()
                            for (a in anillos.filter { it.size >= 4 }) if (esHorario(a)) poligonos += mutableListOf(a) else poligonos.lastOrNull()?.add(a)
                            val coordenadas = poligonos.map { p -> JSONArray(p.map(::linea)) }
                            if (coordenadas.size == 1) salida += entidad("poligono", geometriaJson("Polygon", coordenadas[0]), poligonos[0])
                            else if (coordenadas.size > 1) salida += entidad("poligono", geometriaJson("MultiPolygon", JSONArray(coordenadas)), poligonos.flatten())
                        }
                    } else for (puntos in anillos) {
                        if (!poligono) {
                            if (puntos.size >= 2) salida += entidad("linea", lineGeometryJson(puntos), listOf(puntos))
                        } else if (puntos.size >= 4 && esHorario(puntos)) {
                            salida += entidad("poligono", polygonGeometryJson(puntos), listOf(puntos))
                        }
                    }
                }
                else -> throw IllegalArgumentException("Tipo de geometría ${little.getInt(c)} no soportado en el registro ${indice + 1}.")
            }
            offset = c + largo
            indice++
        }
        return salida
    }

    private fun coordenada(p: GeoPoint) = JSONArray().put(p.lon).put(p.lat)
    private fun linea(puntos: List<GeoPoint>) = JSONArray(puntos.map(::coordenada))
    private fun geometriaJson(tipo: String, coordenadas: JSONArray) =
        JSONObject().put("type", tipo).put("coordinates", coordenadas).toString()

    /** En un shapefile los anillos exteriores van en el sentido de las agujas del reloj. */
    private fun esHorario(anillo: List<GeoPoint>): Boolean =
        anillo.zipWithNext().sumOf { (a, b) -> (b.lon - a.lon) * (b.lat + a.lat) } > 0.0
}
