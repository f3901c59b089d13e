package com.talbetec.data.exportacion

import com.talbetec.data.GeoPoint
import com.talbetec.data.geodesicAreaHa
import com.talbetec.data.geodesicDistanceMeters
import com.talbetec.data.projectForCrs
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToLong

/**
 * Cuadro de rumbos (traverse table) de una feature.
 *
 * Por cada lado de la feature, la distancia y el **rumbo** (orientación con
 * cuadrante + ángulo: "S 35°15'20.0" O"), calculados a partir de la
 * cuadrícula plana en metros.
 *
 * Qué cuadro sale:
 *  - **Polygon** → lados cerrados (último→primero).
 *  - **LineString** → tramos abiertos.
 *  - **Point** → no aplica (sin lados): se omite.
 *
 * No se calcula error de cierre. Se reportan el área de la cuadrícula
 * (con estas mismas coordenadas planas) y la geodésica.
 */
object CuadroDeRumbos {

    /**
     * Un vértice del cuadro. [numero] es 1-based en orden de traza.
     */
    data class Vertice(val numero: Int, val x: Double, val y: Double, val punto: GeoPoint)

    /**
     * Un lado: del vértice [desde] al [hasta] (1-based, el último vuelve al
     * 1.º en polígonos).
     */
    data class Lado(
        val desde: Int,
        val hasta: Int,
        val distanciaCuadriculaM: Double,
        val distanciaGeodesicaM: Double,
        val azimut: Double, // 0..360°, desde el norte, horario
    )

    /** El cuadro completo de una feature en su CRS de cuadrícula. */
    data class Cuadro(
        val entidad: EntidadExportable,
        val crs: String,          // CRS de cuadrícula usado en metros (p. ej. EPSG:32719)
        val vertices: List<Vertice>,
        val lados: List<Lado>,
        val areaGeodesicaHa: Double?,
        val areaCuadriculaHa: Double?,
        val perimetroGeodesicoM: Double, // suma de lados (cerrados para polígono)
        val perimetroCuadriculaM: Double,
    )

    /**
     * Arma el cuadro de cada feature (Point se omite). [crs] es el del
     * proyecto; el CRS plano se deriva con [crsPlanoPara].
     */
    fun cuadros(entidades: List<EntidadExportable>, crs: String): List<Cuadro> {
        /**
         * All features share one plane CRS, so their grid tables are comparable.
         */
        val crsPlano = crsPlanoPara(entidades, crs)
        return entidades
            .filter { it.tipo != "Point" }
            .map { e ->
                val esPoligono = e.tipo == "Polygon"
                val pts = if (esPoligono) abierto(e.puntos) else e.puntos
                val xy = pts.map { projectForCrs(it, crsPlano) }
                val vertices = pts.indices.map { i -> Vertice(i + 1, xy[i].x, xy[i].y, pts[i]) }
                // Polygons get one side per vertex, including the closing side back to vertex 1.
                // Lines get one fewer, and none when there is a single point.
                val ultimo = if (esPoligono) pts.size else pts.size - 1
                val lados = (0 until ultimo).map { i ->
                    val j = (i + 1) % pts.size
                    val dx = xy[j].x - xy[i].x
                    val dy = xy[j].y - xy[i].y
                    // atan2 takes (dx, dy) rather than (dy, dx), so the angle is measured from
                    // grid north clockwise. East, with dx=1 and dy=0, gives 90°.
                    var az = Math.toDegrees(atan2(dx, dy))
                    if (az < 0.0) az += 360.0
                    Lado(
                        desde = i + 1,
                        hasta = j + 1,
                        distanciaCuadriculaM = hypot(dx, dy),
                        distanciaGeodesicaM = geodesicDistanceMeters(pts[i], pts[j]),
                        azimut = az,
                    )
                }
                val areaCuadricula = if (esPoligono) {
                    // Shoelace en coordenadas planas → m² → ha.
                    var s = 0.0
                    for (i in xy.indices) {
                        val j = (i + 1) % xy.size
                        s += xy[i].x * xy[j].y - xy[j].x * xy[i].y
                    }
                    // Dividing by 2 completes the shoelace formula and dividing by 10,000 converts
                    // m² to ha. Taking abs makes the result independent of vertex orientation.
                    abs(s) / 2.0 / 10_000.0
                } else {
                    null
                }
                Cuadro(
                    entidad = e,
                    crs = crsPlano,
                    vertices = vertices,
                    lados = lados,
                    areaGeodesicaHa = if (esPoligono) geodesicAreaHa(pts) else null,
                    areaCuadriculaHa = areaCuadricula,
                    perimetroGeodesicoM = lados.sumOf { it.distanciaGeodesicaM },
                    perimetroCuadriculaM = lados.sumOf { it.distanciaCuadriculaM },
                )
            }
    }

    /**
     * Orientación completa `N/S <ángulo> E/O`, ángulo 0–90° con minutos y
     * segundos. [oeste] elige el rótulo del lado Oeste (`'O'` o `'W'`).
     */
    fun rumbo(azimut: Double, oeste: Char = 'O'): String {
        // The double modulo folds negative or oversized azimuths into 0..360, so -30 becomes 330
        // and prints as N 30° O.
        val a = ((azimut % 360.0) + 360.0) % 360.0
        val lado1: Char
        val angulo: Double
        val lado2: Char
        when {
            a < 90.0 -> {
                lado1 = 'N'; angulo = a; lado2 = 'E'
            }
            a < 180.0 -> {
                lado1 = 'S'; angulo = 180.0 - a; lado2 = 'E'
            }
            a < 270.0 -> {
                lado1 = 'S'; angulo = a - 180.0; lado2 = oeste
            }
            else -> {
                lado1 = 'N'; angulo = 360.0 - a; lado2 = oeste
            }
        }
        return "$lado1 ${gms(angulo)} $lado2"
    }

    /** Grados decimales → `D°MM'SS.S"` (segundos con 1 decimal). */
    fun gms(grados: Double): String {
        // Rounding once to tenths of a second lets 59.96" carry into the minute instead of
        // printing 60.0". For example, 35.2556° becomes 1,269,200 tenths, which prints as
        // 35°15'20.0".
        var totalDecimas = (grados * 36_000.0).roundToLong() // décimas de segundo
        val g = totalDecimas / 36_000
        totalDecimas %= 36_000
        val m = totalDecimas / 600
        val s = (totalDecimas % 600) / 10.0
        // Locale.ROOT keeps the decimal point regardless of the device language.
        return "%d°%02d'%04.1f\"".format(Locale.ROOT, g, m, s)
    }
}
