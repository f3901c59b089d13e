package com.talbetec.data

import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Cuadro de construcción del polígono: convierte el contorno en vértices UTM (V1…Vn)
 * y lados (estación–punto visado) con azimut, rumbo y distancia, superficie y perímetro.
 *
 * - Los polígonos en grados (WGS84/NAD83) o en EPSG:3857 se proyectan a UTM (unidades métricas)
 *   porque superficie, perímetro y azimuts solo son correctos en un plano métrico.
 * - El ORIGEN del cuadro es siempre V1 (la primera estación del contorno).
 *   Recorrido en sentido horario (V1→…→Vn).
 */
object CuadroDeConstruccion {

    data class Vertice(val numero: Int, val x: Double, val y: Double)

    data class Lado(
        val estacion: Int,
        val puntoVisado: Int,
        val azimut: Double,        // 0–360°, horario desde el norte
        val rumbo: String,         // p. ej. "N 24°15'14" E"
        val distancia: Double,
    )

    data class Cuadro(
        val crs: String,
        val cambioAUtm: Boolean,   // true si se cambió del CRS del proyecto a la UTM de la zona
        val vertices: List<Vertice>,
        val lados: List<Lado>,
        val areaM2: Double,
        val perimetroM: Double,
    )

    /** Azimut horario (0–360°, desde el norte) a partir de los deltas este/norte. */
    fun azimut(dx: Double, dy: Double): Double {
        /**
         * The arguments are swapped (east, north), so the angle is measured clockwise from north.
         * For example, dx=1, dy=0 gives 90°.
         */
        val deg = Math.toDegrees(atan2(dx, dy))
        return if (deg < 0) deg + 360.0 else deg
    }

    /** Rumbo en grados-minutos-segundos (N/S, E/O) desde un azimut 0–360°. */
    fun rumbo(azimut: Double): String {
        val total = 360L * 3600
        // Rounding to whole arc-seconds before choosing the quadrant keeps the seconds from
        // reaching 60. The double modulo wraps negatives, and 360° becomes 0. For example,
        // 359.9999° rounds to 1296000″, which wraps to 0 and gives "N 0°00'00" E".
        val az = ((Math.round(azimut * 3600) % total) + total) % total
        val (ns, deg, eo) = when {
            // Exact boundaries fall into the earlier branch: 90° gives "N 90°00'00" E" and 180°
            // gives "S 0°00'00" E".
            az <= 90L * 3600 -> Triple("N", az, "E")
            az <= 180L * 3600 -> Triple("S", 180L * 3600 - az, "E")
            az <= 270L * 3600 -> Triple("S", az - 180L * 3600, "O")
            else -> Triple("N", 360L * 3600 - az, "O")
        }
        val g = deg / 3600
        val m = (deg % 3600) / 60
        val s = deg % 60
        return String.format(Locale.ROOT, "%s %d°%02d'%02d\" %s", ns, g, m, s, eo)
    }

    private fun areaConSigno(xy: List<ProjectedXY>): Double {
        var s = 0.0
        for (i in xy.indices) {
            val a = xy[i]
            val b = xy[(i + 1) % xy.size]
            s += a.x * b.y - b.x * a.y
        }
        // Shoelace formula. With y pointing north, a positive result means counterclockwise. For
        // example, the unit square (0,0),(1,0),(1,1),(0,1) gives +1.
        return s / 2.0
    }

    /** CRS plano para construir el cuadro: el del proyecto si ya es métrico, o la UTM de la zona. */
    internal fun crsPlanoPara(crs: String, puntos: List<GeoPoint>): String {
        // If "EPSG:" is absent, the whole string is parsed, so a bare "4326" is also recognised.
        val epsg = crs.substringAfter("EPSG:", crs).trim().toIntOrNull()
        val esGrados = crs.isBlank() || epsg == 4326 || epsg == 4269 || epsg == 4267 || epsg == 3857
        if (!esGrados) return crs
        // The UTM zone is chosen from the plain mean of latitude and longitude. Callers pass at
        // least 3 points, so the size is never zero.
        val cLat = puntos.sumOf { it.lat } / puntos.size
        val cLon = puntos.sumOf { it.lon } / puntos.size
        return automaticUtmCrs(GeoPoint(cLat, cLon))
    }

    /**
     * Construye el cuadro desde el contorno (lista de vértices; opcionalmente repite el
     * primero al final). Devuelve null si hay menos de 3 vértices válidos.
     */
    fun calcular(puntos: List<GeoPoint>, crsDelProyecto: String): Cuadro? {
        var pts = puntos
        while (pts.size >= 2 && pts.first() == pts.last()) pts = pts.dropLast(1)
        // Consecutive repeated points are removed so that no side has zero length.
        pts = pts.filterIndexed { i, p -> i == 0 || p != pts[i - 1] }
        // Fewer than 3 points cannot form a polygon, so later steps never see empty or degenerate
        // input.
        if (pts.size < 3) return null

        val crsPlano = crsPlanoPara(crsDelProyecto, pts)
        val cambio = crsPlano != crsDelProyecto
        var xy = pts.map { projectForCrs(it, crsPlano) }

        // Orden horario (y-norte): si el área con signo es positiva (antihorario), se invierte.
        if (areaConSigno(xy) > 0) xy = listOf(xy.first()) + xy.drop(1).reversed()

        val vertices = xy.mapIndexed { i, p -> Vertice(i + 1, p.x, p.y) }
        val lados = vertices.indices.map { i ->
            val a = vertices[i]
            val b = vertices[(i + 1) % vertices.size]
            val dx = b.x - a.x
            val dy = b.y - a.y
            val az = azimut(dx, dy)
            Lado(a.numero, b.numero, az, rumbo(az), hypot(dx, dy))
        }
        return Cuadro(
            crs = crsPlano,
            cambioAUtm = cambio,
            vertices = vertices,
            lados = lados,
            areaM2 = abs(areaConSigno(xy)),
            perimetroM = lados.sumOf { it.distancia },
        )
    }

    /** Texto tabular para compartir. */
    fun texto(c: Cuadro): String = buildString {
        appendLine(String.format(Locale.ROOT, "%-9s %-16s %11s %4s %14s %14s", "EST-PV", "RUMBO", "DISTANCIA", "V", "X (ESTE)", "Y (NORTE)"))
        c.vertices.first().let { v ->
            appendLine(String.format(Locale.ROOT, "%-9s %-16s %11s %4d %14.3f %14.3f", "", "", "", v.numero, v.x, v.y))
        }
        c.lados.forEach { l ->
            val v = c.vertices.first { it.numero == l.puntoVisado }
            appendLine(String.format(Locale.ROOT, "%-9s %-16s %11.3f %4d %14.3f %14.3f", "${l.estacion}-${l.puntoVisado}", l.rumbo, l.distancia, v.numero, v.x, v.y))
        }
    }

    /** CSV para planillas (separador ';', decimal '.', una fila por lado). */
    fun csv(c: Cuadro): String = buildString {
        appendLine("EST;PV;RUMBO;AZIMUT;DISTANCIA_M;V;X;Y")
        c.lados.forEach { l ->
            val v = c.vertices.first { it.numero == l.puntoVisado }
            appendLine(String.format(Locale.ROOT, "%d;%d;%s;%.4f;%.3f;%d;%.3f;%.3f", l.estacion, l.puntoVisado, l.rumbo, l.azimut, l.distancia, v.numero, v.x, v.y))
        }
        appendLine(String.format(Locale.ROOT, "SUPERFICIE_M2;%.3f", c.areaM2))
        appendLine(String.format(Locale.ROOT, "PERIMETRO_M;%.3f", c.perimetroM))
        append("SISTEMA;${c.crs}")
        appendLine()
    }
}
