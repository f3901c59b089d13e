package com.talbetec.data

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.roundToLong
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Motor de curvas de nivel en Kotlin puro.
 *
 * Genera curvas de nivel (isolíneas) a partir de una matriz de elevaciones usando marching
 * squares con desambiguación de los casos de silla por el valor medio del centro de la celda.
 * Los vértices resultantes están en coordenadas de grilla; se convierten a lat/lon con
 * [webMercatorPixelToLatLon].
 *
 * No usa NADA de Android → testeable en JVM pura.
 *
 * Convenciones:
 *  - Elevaciones en METROS (decodificado Terrarium con [decodeTerrariumElevation]).
 *  - x crece a la DERECHA (columna), y crece HACIA ABAJO (fila).
 */

/** Máximo de niveles por tesela; si el rango/paso pediría más, [contourLevels] devuelve vacío. */
const val MAX_CURVAS_POR_TESELA = 400

/** Cada cuántos niveles una curva es maestra. */
const val CADA_CUANTAS_MAESTRA = 5

/** Tolerancia (en unidades de grilla) para la simplificación de las polilíneas. */
const val TOLERANCIA_SIMPLIFICACION = 0.3

/** Intervalos de curva admitidos, en metros, en orden creciente. */
val INTERVALOS_CURVAS: List<Int> = listOf(5, 10, 20, 50, 100)

/**
 * Decodificación de elevación Terrarium → elevación en METROS.
 * Terrarium: metros = (R*256 + G + B/256) − 32768.
 */
fun decodeTerrariumElevation(r: Int, g: Int, b: Int): Double =
    (r * 256.0 + g + b / 256.0) - 32768.0

/**
 * Niveles de curva (en metros) que pasan DENTRO del rango [minElev, maxElev] a paso [intervalo],
 * anclados a MÚLTIPLOS EXACTOS de [intervalo] (NO a min+k·intervalo). Garantiza que la misma cota
 * absoluta produzca el mismo nivel en cualquier tesela → "pegan" entre teselas contiguas (mismo zoom).
 * Orden creciente. Limitado a [MAX_CURVAS_POR_TESELA]: si el rango/paso pediría más, devuelve vacío.
 */
fun contourLevels(minElev: Double, maxElev: Double, intervalo: Double): List<Double> {
    if (intervalo <= 0.0 || maxElev < minElev) return emptyList()
    // Truncated count of steps. For example, min 100, max 2105, step 5 gives 401, which exceeds
    // the cap, so the result is empty.
    val cuantas = ((maxElev - minElev) / intervalo).toInt()
    if (cuantas > MAX_CURVAS_POR_TESELA) return emptyList()
    // A level equal to minElev is skipped: every corner would be ≥ it, giving case 15 everywhere
    // and no segments. For example, min 100 with step 20 starts at 120.
    val primera = floor(minElev / intervalo) + 1.0   // primer múltiplo de intervalo > minElev
    val niveles = mutableListOf<Double>()
    var n = primera
    // The level is recomputed as n·intervalo instead of being summed, so rounding error does not
    // accumulate. A level equal to maxElev is still included.
    while (n * intervalo <= maxElev) { niveles.add(n * intervalo); n += 1.0 }
    return niveles
}

/** ¿La curva de nivel [nivel] es MAESTRA (cada [CADA_CUANTAS_MAESTRA] niveles)? Convención nivel/intervalo, redondeado por float. */
fun esCurvaMaestra(nivel: Double, intervalo: Double): Boolean {
    if (intervalo <= 0.0) return false
    // For example, 250 m at a 10 m step gives index 25, a master curve; 260 gives 26, which is
    // not. Negative multiples of 5 also give remainder 0.
    val indice = Math.round(nivel / intervalo)   // round guarda contra divisiones con .9999
    return indice % CADA_CUANTAS_MAESTRA == 0L
}

/**
 * Segmentos crudos de la isolínea [nivel] recorriendo la grilla celda a celda (celdas 2×2) con
 * marching squares estándar + desambiguación por el centro (casos 5/10). Cada segmento es un
 * par de [GridPoint] (extremos sobre las aristas de celda, en coords de grilla fraccionarias).
 * Los puntos (0,0)…(w−1,h−1) son vértices de celda; x∈[0,w−1], y∈[0,h−1].
 */
fun contourSegments(grid: ElevationGrid, nivel: Double): List<Pair<GridPoint, GridPoint>> {
    val segmentos = mutableListOf<Pair<GridPoint, GridPoint>>()
    for (y in 0 until grid.alto - 1) {
        for (x in 0 until grid.ancho - 1) {
            // Esquinas de la celda 2×2 y máscara de bits (TL=1, TR=2, BR=4, BL=8). Bit set = "≥ nivel".
            val tl = grid[x, y]          // arriba-izquierda
            val tr = grid[x + 1, y]      // arriba-derecha
            val br = grid[x + 1, y + 1]  // abajo-derecha
            val bl = grid[x, y + 1]      // abajo-izquierda
            var caso = 0
            if (tl >= nivel) caso = caso or 1
            if (tr >= nivel) caso = caso or 2
            if (br >= nivel) caso = caso or 4
            if (bl >= nivel) caso = caso or 8
            // Bit set means ≥ nivel, so a corner exactly on the level counts as high.
            if (caso == 0 || caso == 15) continue   // todo abajo o todo arriba: sin borde

            // Lados de la celda y el punto interpolado al valor del nivel sobre cada lado.
            val ladoTop = GridPoint(x + interpolar(nivel, tl, tr), y.toDouble())
            val ladoBottom = GridPoint(x + interpolar(nivel, bl, br), y + 1.0)
            val ladoLeft = GridPoint(x.toDouble(), y + interpolar(nivel, tl, bl))
            val ladoRight = GridPoint(x + 1.0, y + interpolar(nivel, tr, br))

            when (caso) {
                1, 14 -> segmentos += ladoLeft to ladoTop
                2, 13 -> segmentos += ladoTop to ladoRight
                3, 12 -> segmentos += ladoLeft to ladoRight
                4, 11 -> segmentos += ladoRight to ladoBottom
                5, 10 -> {
                    // Ambiguo (punto de silla): se decide con el valor medio del centro de la celda.
                    val centro = (tl + tr + br + bl) / 4.0
                    val centroAlto = centro >= nivel
                    // Caso 5 ≈ diagonal TL/BR altas, TR/BL bajas; caso 10 ≈ el complemento.
                    val altoEnDiagonalPrincipal = caso == 5
                    // Case 5 with a high centre, and case 10 with a low centre, both isolate
                    // corners TR and BL. Otherwise TL and BR are cut off.
                    if (centroAlto == altoEnDiagonalPrincipal) {
                        // El centro se une con la diagonal principal → se aíslan las esquinas TR y BL:
                        // segmentos top–right y left–bottom.
                        segmentos += ladoTop to ladoRight
                        segmentos += ladoLeft to ladoBottom
                    } else {
                        segmentos += ladoLeft to ladoTop
                        segmentos += ladoRight to ladoBottom
                    }
                }
                6, 9 -> segmentos += ladoTop to ladoBottom
                7, 8 -> segmentos += ladoLeft to ladoBottom
            }
        }
    }
    return segmentos
}

/**
 * Une los segmentos sueltos de una isolínea en POLILÍNEAS COMPLETAS: empieza por cualquier
 * segmento no usado y lo extiende caminando extremos compartidos hacia adelante y atrás.
 * Los extremos se comparan por una clave cuantizada, de modo que puntos casi idénticos coinciden.
 */
fun stitchContourSegments(segmentos: List<Pair<GridPoint, GridPoint>>): List<List<GridPoint>> {
    if (segmentos.isEmpty()) return emptyList()

    // Índice de extremos → lista de índices de segmento que tocan ese extremo.
    val porExtremo = HashMap<Long, MutableList<Int>>()
    fun clave(p: GridPoint): Long {
        // Cuantiza el punto a 1/1024 de celda para que los puntos compartidos casi idénticos colisionen.
        val kx = (p.x * 1024.0).roundToLong()
        val ky = (p.y * 1024.0).roundToLong()
        // Keys stay distinct only while ky is within 0..3,999,999, i.e. y below about 3906 grid
        // units. For example, (2.5, 1.25) gives kx 2560, ky 1280, key 10,240,001,280.
        return kx * 4_000_000L + ky
    }
    for ((i, par) in segmentos.withIndex()) {
        val (a, b) = par
        porExtremo.getOrPut(clave(a)) { mutableListOf() }.add(i)
        porExtremo.getOrPut(clave(b)) { mutableListOf() }.add(i)
    }

    val usado = BooleanArray(segmentos.size)
    val lineas = mutableListOf<List<GridPoint>>()

    fun siguiente(desde: GridPoint, excepto: Int): Int? {
        val candidatos = porExtremo[clave(desde)] ?: return null
        return candidatos.firstOrNull { it != excepto && !usado[it] }
    }

    // On a closed ring the forward walk ends back at a, so the first point is repeated at the end.
    // The backward walk then finds every segment at a already used and stops.
    for (inicio in segmentos.indices) {
        if (usado[inicio]) continue
        usado[inicio] = true
        val (a, b) = segmentos[inicio]
        val linea = ArrayDeque<GridPoint>()
        linea.addLast(a); linea.addLast(b)

        // Extender hacia adelante (desde el extremo b).
        var actual = inicio
        var extremo = b
        while (true) {
            val sig = siguiente(extremo, actual) ?: break
            usado[sig] = true
            val (sa, sb) = segmentos[sig]
            // Segments are not oriented, so the far end is whichever endpoint does not match the
            // current one.
            val otro = if (clave(sa) == clave(extremo)) sb else sa
            linea.addLast(otro)
            actual = sig; extremo = otro
        }
        // Extender hacia atrás (desde el extremo a).
        actual = inicio
        extremo = a
        while (true) {
            val sig = siguiente(extremo, actual) ?: break
            usado[sig] = true
            val (sa, sb) = segmentos[sig]
            val otro = if (clave(sa) == clave(extremo)) sb else sa
            linea.addFirst(otro)
            actual = sig; extremo = otro
        }
        lineas.add(linea.toList())
    }
    return lineas
}

/**
 * Simplifica una polilínea en coordenadas de grilla con Ramer-Douglas-Peucker.
 * [tolerancia] en unidades de grilla. Devuelve la polilínea simplificada (conserva los extremos).
 */
fun simplifyContour(puntos: List<GridPoint>, tolerancia: Double): List<GridPoint> {
    // Returns the same list when nothing can be removed.
    if (puntos.size <= 2 || tolerancia <= 0.0) return puntos
    val conservar = BooleanArray(puntos.size)
    conservar[0] = true
    conservar[puntos.size - 1] = true

    // RDP iterativo (evita stack-overflow en líneas largas).
    val pendientes = ArrayDeque<Pair<Int, Int>>()
    pendientes.addLast(0 to puntos.size - 1)
    while (pendientes.isNotEmpty()) {
        val (inicio, fin) = pendientes.removeLast()
        if (fin <= inicio + 1) continue
        val a = puntos[inicio]
        val b = puntos[fin]
        var peor = -1
        var peorDist = 0.0
        val dx = b.x - a.x
        val dy = b.y - a.y
        val longitud = sqrt(dx * dx + dy * dy)
        for (i in inicio + 1 until fin) {
            val p = puntos[i]
            // Zero length happens on closed rings where the first and last points coincide; the
            // distance is then measured to that point.
            val d = if (longitud == 0.0) {
                hypot(p.x - a.x, p.y - a.y)
            } else {
                // Distancia perpendicular del punto a la recta (inicio..fin).
                abs(dy * p.x - dx * p.y + b.x * a.y - b.y * a.x) / longitud
            }
            if (d > peorDist) { peorDist = d; peor = i }
        }
        // peor stays -1 when every interior point lies on the chord, and then the span is dropped.
        if (peor > 0 && peorDist > tolerancia) {
            conservar[peor] = true
            pendientes.addLast(inicio to peor)
            pendientes.addLast(peor to fin)
        }
    }
    return puntos.filterIndexed { i, _ -> conservar[i] }
}

/**
 * Pipeline de UNA tesela: niveles por intervalo → marching squares por nivel → stitch → simplify.
 * Devuelve las curvas en vértices de grilla. Filtra polilíneas degeneradas (<3 vértices).
 * Función pura y testeable sola.
 */
fun buildContours(grid: ElevationGrid, intervalo: Double): List<ContourLine> {
    val niveles = contourLevels(grid.minimo().toDouble(), grid.maximo().toDouble(), intervalo)
    val out = mutableListOf<ContourLine>()
    for (nivel in niveles) {
        val master = esCurvaMaestra(nivel, intervalo)
        val polilineas = stitchContourSegments(contourSegments(grid, nivel))
        for (puntos in polilineas) {
            // Two vertices are a single isolated segment.
            if (puntos.size < 3) continue   // descarta polilíneas de 1-2 vértices
            out.add(ContourLine(nivel, simplifyContour(puntos, TOLERANCIA_SIMPLIFICACION), master))
        }
    }
    return out
}

/** Coordenada Y de Mercator (en radianes) para una [latitud], limitada al rango válido de Web Mercator. */
fun mercatorY(latitud: Double): Double {
    // Beyond ±85.05112878° the Web Mercator map stops being square and tan grows without bound
    // toward the poles.
    val limitada = latitud.coerceIn(-85.05112878, 85.05112878)
    val rad = Math.toRadians(limitada)
    return ln(tan(PI / 4 + rad / 2.0))
}

/**
 * Píxel global Web Mercator a un [zoom] → lat/lon:
 * lon = px/(2^z·tamaño)·360 − 180, lat = atan(sinh(π − 2π·py/(2^z·tamaño))).
 */
fun webMercatorPixelToLatLon(px: Double, py: Double, zoom: Int, tamanoTesela: Int = 256): GeoPoint {
    // zoom must stay small enough for the shift to fit in a Long. For example, z 12 with 256 px
    // gives 1,048,576 global pixels.
    val n = tamanoTesela.toDouble() * (1L shl zoom)   // 2^z · tamaño = píxeles globales al zoom
    val lon = px / n * 360.0 - 180.0
    val y = PI - 2.0 * PI * py / n
    val lat = Math.toDegrees(atan(sinh(y)))
    return GeoPoint(lat, lon)
}

/** Metros por píxel de mosaico a una [latitud] y [zoom]: circunferencia ecuatorial × cos(lat) / (tamañoTesela × 2^z). 256 px/tesela. */
fun metersPerPixelAt(zoom: Int, latitud: Double, tamanoTesela: Int = 256): Double {
    val circunferencia = 40_075_016.68557849   // metros (WGS84 ecuatorial)
    // For example, z 12 at latitude 0 gives about 38.2 m per pixel.
    return circunferencia * cos(Math.toRadians(latitud)) / (tamanoTesela * (1L shl zoom))
}

/**
 * Intervalo EFECTIVO para un intervalo pedido en ([zoomFuente], [latitud]): el primero de
 * [INTERVALOS_CURVAS] que sea ≥ max(pedido, mínimo por resolución). Regla de piso por mpp:
 * mpp ≤6→5 m, ≤12→10, ≤25→20, ≤60→50, más→100.
 */
fun intervaloEfectivo(intervaloPedido: Int, zoomFuente: Int, latitud: Double): Int {
    val mpp = metersPerPixelAt(zoomFuente, latitud)
    val minimoPorZoom = when {
        mpp <= 6.0 -> 5
        mpp <= 12.0 -> 10
        mpp <= 25.0 -> 20
        mpp <= 60.0 -> 50
        else -> 100
    }
    // For example, a 10 m request at about 38 m/px is raised to the 50 m floor.
    val pedido = maxOf(intervaloPedido, minimoPorZoom)
    // Si el pedido excede la tabla, usar el último (100).
    return INTERVALOS_CURVAS.firstOrNull { it >= pedido } ?: INTERVALOS_CURVAS.last()
}

// --- Internos ---

/** Interpola linealmente la posición t∈[0,1] donde un valor v1→v2 (cruce de borde) alcanza [nivel]. */
private fun interpolar(nivel: Double, v1: Float, v2: Float): Double {
    val d = (v2 - v1).toDouble()
    // Only matters for sides the level does not cross, whose point is computed but never used.
    if (d == 0.0) return 0.5
    return ((nivel - v1) / d).coerceIn(0.0, 1.0)
}
