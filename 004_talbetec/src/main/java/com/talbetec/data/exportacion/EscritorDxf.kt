package com.talbetec.data.exportacion

import com.talbetec.data.GeoPoint
import com.talbetec.data.ProjectedXY
import com.talbetec.data.projectForCrs
import java.nio.charset.Charset
import java.text.Normalizer
import java.util.Locale

/** Escritor DXF ASCII mínimo (AutoCAD R12 / AC1009): cabecera con `$ACADVER`,
 *  `$DWGCODEPAGE` y `$EXTMIN/$EXTMAX`, TABLES `LAYER` (nombre + color ACI aproximado),
 *  y ENTITIES con polilíneas (`POLYLINE`/`VERTEX`/`SEQEND`) y puntos
 *  (`POINT` + `TEXT` con el nombre de la entidad). Las coordenadas se escriben
 *  proyectadas al CRS plano que devuelve `crsPlanoPara`. El archivo se codifica en
 *  Windows-1252 ("ANSI_1252"). */
object EscritorDxf {

    class Resultado(val bytes: ByteArray, val crs: String)

    fun escribir(entidades: List<EntidadExportable>, crs: String): Resultado {
        val crsPlano = crsPlanoPara(entidades, crs)
        // Límites del extent para $EXTMIN/$EXTMAX.
        val todos = entidades.flatMap { e -> e.anillos.flatten().map { escribirXy(crsPlano, it) } }
        /**
         * With no vertices, every extent value falls back to 0.0.
         */
        val minX = todos.minOfOrNull { it.x } ?: 0.0
        val maxX = todos.maxOfOrNull { it.x } ?: 0.0
        val minY = todos.minOfOrNull { it.y } ?: 0.0
        val maxY = todos.maxOfOrNull { it.y } ?: 0.0
        /**
         * Label height scales with the larger extent and is clamped to 0.5–20, so a 6000-unit
         * extent gives 20, 300 gives 1.0, and an empty drawing gives 0.5.
         */
        val altoTexto = (maxOf(maxX - minX, maxY - minY) / 300.0).coerceIn(0.5, 20.0)

        // Un nombre DXF único por capa, en orden de primera aparición.
        val nombresCapa = NombresUnicos(31, ::nombreDeCapa)
        val capas = LinkedHashMap<String, String>() // capa original -> nombre DXF único
        for (e in entidades) capas.getOrPut(e.capa) { nombresCapa.para(e.capa) }

        val out = StringBuilder()
        /**
         * Each DXF group is a code line followed by a value line, both ended with CRLF, and they
         * must stay paired.
         */
        fun g(codigo: Int, valor: String) { out.append(codigo).append('\r').append('\n').append(valor).append('\r').append('\n') }
        fun num(codigo: Int, v: Double) = g(codigo, f(4, v))

        // 1) HEADER: versión, página de código y extensión del dibujo.
        g(0, "SECTION"); g(2, "HEADER")
        g(9, "\$ACADVER"); g(1, "AC1009")
        g(9, "\$DWGCODEPAGE"); g(3, "ANSI_1252")
        g(9, "\$EXTMIN"); num(10, minX); num(20, minY); num(30, 0.0)
        g(9, "\$EXTMAX"); num(10, maxX); num(20, maxY); num(30, 0.0)
        g(0, "ENDSEC")

        // 2) TABLES: una capa por nombre único, con el color ACI aproximado de su primera entidad.
        g(0, "SECTION"); g(2, "TABLES")
        g(0, "TABLE"); g(2, "LAYER"); g(70, capas.size.toString())
        for ((capa, nombre) in capas) {
            // This cannot fail, because every key in capas comes from some entity.
            val colorOriginal = entidades.first { it.capa == capa }.colorHex
            g(0, "LAYER"); g(2, nombre); g(70, "0"); g(62, colorAci(colorOriginal).toString()); g(6, "CONTINUOUS")
        }
        g(0, "ENDTAB"); g(0, "ENDSEC")

        // 3) ENTITIES.
        g(0, "SECTION"); g(2, "ENTITIES")
        for (e in entidades) {
            val capaLimpia = capas.getValue(e.capa)
            if (e.tipo == "Point") {
                // This throws if a Point entity has no puntos.
                val p = e.puntos.first().let { escribirXy(crsPlano, it) }
                g(0, "POINT"); g(8, capaLimpia)
                num(10, p.x); num(20, p.y); num(30, 0.0)
                if (e.nombre.isNotBlank()) {
                    g(0, "TEXT"); g(8, capaLimpia)
                    num(10, p.x + altoTexto * 0.6); num(20, p.y + altoTexto * 0.3); num(30, 0.0)
                    num(40, altoTexto)
                    // A line break inside the value would add a line and break the code/value
                    // pairing.
                    g(1, e.nombre.replace("\r", " ").replace("\n", " "))
                }
            } else {
                for (anillo in e.anillos) {
                    val tipoCerrada = e.tipo == "Polygon"
                    // Polygons are closed with flag 70 = 1, and their vertices come from
                    // abierto(anillo).
                    val vertices = if (tipoCerrada) abierto(anillo) else anillo
                    // Group 66 = 1 means VERTEX entities follow, ended by SEQEND.
                    g(0, "POLYLINE"); g(8, capaLimpia); g(66, "1")
                    // The POLYLINE's own point is a zero placeholder; the geometry comes from the
                    // VERTEX entries.
                    num(10, 0.0); num(20, 0.0); num(30, 0.0)
                    g(70, if (tipoCerrada) "1" else "0") // 1 = cerrada, 0 = abierta
                    for (v in vertices) {
                        val xy = escribirXy(crsPlano, v)
                        g(0, "VERTEX"); g(8, capaLimpia)
                        num(10, xy.x); num(20, xy.y); num(30, 0.0)
                    }
                    g(0, "SEQEND"); g(8, capaLimpia)
                }
            }
        }
        g(0, "ENDSEC")
        g(0, "EOF")

        val charset = Charset.forName("windows-1252")
        /**
         * Characters that Windows-1252 cannot represent are replaced during encoding.
         */
        return Resultado(out.toString().toByteArray(charset), crsPlano)
    }

    /** Nombre de capa DXF válido: sin acentos, mayúsculas, [A-Z0-9$_-]. */
    fun nombreDeCapa(nombre: String): String {
        val sinAcentos = Normalizer.normalize(nombre, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
        return sinAcentos.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9\$_-]+"), "_").trim('_')
    }

    /** Aproximación al color ACI más cercano por distancia euclídea en RGB contra una paleta
     *  fija de 10 colores ACI (1 rojo, 2 amarillo, 3 verde, 4 cian, 5 azul, 6 magenta,
     *  7 blanco, 8 gris, 30 naranja, 94 verde oscuro). Si el hex no es válido devuelve 7. */
    fun colorAci(hex: String): Int {
        // An 8-digit hex is read as AARRGGBB, and the alpha is dropped.
        val limpio = hex.removePrefix("#").let { if (it.length == 8) it.substring(2) else it }
        val rgb = (limpio.toLongOrNull(16) ?: return 7).toInt()
        val r = (rgb shr 16) and 0xFF
        val g = (rgb shr 8) and 0xFF
        val b = rgb and 0xFF
        val paleta = listOf(
            1 to intArrayOf(255, 0, 0),
            2 to intArrayOf(255, 255, 0),
            3 to intArrayOf(0, 255, 0),
            4 to intArrayOf(0, 255, 255),
            5 to intArrayOf(0, 0, 255),
            6 to intArrayOf(255, 0, 255),
            7 to intArrayOf(255, 255, 255),
            8 to intArrayOf(128, 128, 128),
            30 to intArrayOf(255, 127, 0),
            94 to intArrayOf(0, 127, 0),
        )
        // On equal distance, the first palette entry wins; #808080 maps to 8.
        return paleta.minBy { (_, c) ->
            (c[0] - r) * (c[0] - r) + (c[1] - g) * (c[1] - g) + (c[2] - b) * (c[2] - b)
        }.first
    }

    private fun escribirXy(crsPlano: String, p: GeoPoint): ProjectedXY = projectForCrs(p, crsPlano)
}
