package com.talbetec.data

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.cos

/**
 * Etiquetas visibles en el mapa: de dónde sale el texto de cada
 * entidad o capa, dónde se ancla y cómo se evita que dos se pisen.
 */

/** Máximo de nombres de capa combinados en una etiqueta de capa única. */
const val MAX_TEXTOS_EN_ETIQUETA_UNICA = 3

/**
 * Largo máximo de UNA etiqueta en pantalla, en caracteres. Lo que pase
 * de ahí se acorta con "…" (ver [shortenLabel]).
 */
const val MAX_CARACTERES_ETIQUETA = 22

/** Cuántas etiquetas dibuja el mapa a la vez. */
const val MAX_ETIQUETAS_EN_PANTALLA = 80

/**
 * Claves de atributo que se ofrecen al elegir qué usar de etiqueta.
 * Unión de las claves de todos los atributos del set, ordenadas,
 * descartando las internas (`_folder`) y la ruta de foto.
 */
fun labelFieldsOf(features: List<GeoFeature>): List<String> {
    val campos = LinkedHashSet<String>()
    for (feature in features) {
        // Features whose attributes are not valid JSON are skipped. Duplicate keys are merged, and
        // the final order is alphabetical.
        val json = runCatching { JSONObject(feature.attributesJson) }.getOrNull() ?: continue
        json.keys().forEach { clave ->
            if (!clave.startsWith("_") && clave != "photo_path") campos.add(clave)
        }
    }
    return campos.sorted()
}

/**
 * El texto que esta entidad muestra como etiqueta, según la fuente
 * (para [LabelSource.NombreDeCapa], siempre el nombre de su agrupación).
 * Valores vacíos o "null" se omiten. `null` = la entidad queda sin etiqueta.
 */
fun labelTextFor(feature: GeoFeature, source: LabelSource): String? {
    // For Campos, each field is resolved like Atributo and blank ones are dropped, so "A", "" and
    // "B" give "A · B". If none are left, the result is null.
    return when (source) {
        is LabelSource.Ninguna -> null
        is LabelSource.NombreDeCapa -> feature.groupingName.takeIf { it.isNotBlank() }
        is LabelSource.NombreDeEntidad ->
            feature.nombre.trim().takeIf { it.isNotBlank() }
        is LabelSource.Personalizada -> source.texto.trim().takeIf { it.isNotBlank() }
        is LabelSource.Atributo ->
            runCatching { JSONObject(feature.attributesJson).opt(source.campo) }
                .getOrNull()
                ?.toString()
                ?.trim()
                ?.takeIf { it.isNotBlank() && it != "null" }
        is LabelSource.Campos -> source.campos
            .mapNotNull { labelTextFor(feature, LabelSource.Atributo(it)) }
            .takeIf { it.isNotEmpty() }
            ?.joinToString(" · ")
    }
}

/**
 * El TEXTO ÚNICO de una capa dados los textos POR ENTIDAD que ella
 * tiene: toma los distintos, sin repetir, y se queda con los primeros
 * [MAX_TEXTOS_EN_ETIQUETA_UNICA] separados por ` · `.
 *
 * - Todos iguales ("TC6") → "TC6".
 * - Varios ("Reserva", "Reserva Norte", "Reserva Sur") → los primeros
 *   combinados.
 * - Ninguno usable → `null`.
 */
fun textoUnicoDeCapa(textos: List<String>): String? {
    val distintos = textos.asSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .toList()
    if (distintos.isEmpty()) return null
    return distintos.take(MAX_TEXTOS_EN_ETIQUETA_UNICA).joinToString(" · ")
}

/**
 * Acorta un texto para DIBUJAR SU etiqueta en el mapa, sin tocar el
 * dato.
 *
 * - Colapsa espacios/saltos de línea a un solo espacio.
 * - Si cabe dentro de [maxChars], lo devuelve tal cual.
 * - Si no, lo corta a [maxChars] - 1 caracteres y agrega "…".
 */
fun shortenLabel(text: String, maxChars: Int = MAX_CARACTERES_ETIQUETA): String {
    val limpio = text.replace(Regex("\\s+"), " ").trim()
    // Below 2 there is no room for the "…", so only the first character is kept.
    if (maxChars < 2) return limpio.take(1)
    // A 25-character text with the default limit becomes 21 characters plus "…", which is 22 in
    // total.
    return if (limpio.length <= maxChars) limpio else limpio.take(maxChars - 1) + "…"
}

/**
 * Punto donde una geometría dibuja SU etiqueta, o `null` si el JSON no
 * se puede leer o no trae puntos.
 *
 * - **Polígonos / multipolígonos:** un punto que CAE DENTRO del
 *   polígono: el centroide de vértices si cae adentro; si no, el centro
 *   del tramo más ancho de la horizontal que pasa por el centroide.
 * - **Recorridos:** el punto del camino a la mitad de su largo real.
 * - **Punto y demás:** el primer punto.
 */
fun labelAnchorFor(geometryJson: String): GeoPoint? {
    val root = runCatching { JSONObject(geometryJson) }.getOrNull() ?: return null
    val points = featureDraftPoints(geometryJson)
    if (points.isEmpty()) return null
    // The type is compared in lower case, and any unknown type uses the first point.
    return when (root.optString("type").lowercase()) {
        "multilinestring", "linestring" -> puntoMedioDeRecorrido(points)
        "polygon", "multipolygon" -> puntoInteriorDePoligono(points)
        "point" -> points.first()
        else -> points.first()
    }
}

/**
 * Punto único donde dibujar la etiqueta de UNA CAPA.
 *
 * Regla: con una sola geometría vale exactamente eso (su punto de
 * etiqueta). Con varias, se promedian puntos con un peso según la
 * geometría de la capa:
 *
 * - todo polígonos → centroides de cada polígono, ponderados por su
 *   área aproximada.
 * - todo recorridos → punto medio de cada recorrido, ponderado por su
 *   largo.
 * - si no → promedio simple de los puntos de etiqueta.
 *
 * Si los pesos suman 0 (o no son finitos), todos pesan lo mismo.
 */
fun centroDeCapa(geometrias: List<String>): GeoPoint? {
    // Geometries with no readable points are dropped here, so every later featureDraftPoints call
    // has at least one point.
    val validas = geometrias.mapNotNull { gj -> labelAnchorFor(gj)?.let { gj } }
    if (validas.isEmpty()) return null
    // With one geometry this returns its own anchor rather than a centroid, so a concave polygon
    // keeps a point that falls inside it.
    if (validas.size == 1) return labelAnchorFor(validas.first())
    val tipos = validas.map {
        // An unreadable type becomes "", which sends the layer to the equal-weight branch.
        runCatching { JSONObject(it).optString("type").lowercase() }.getOrDefault("")
    }
    val pesados = when {
        tipos.all { it == "polygon" || it == "multipolygon" } -> validas.map { gj ->
            val pts = featureDraftPoints(gj)
            geometryCentroid(pts) to areaAproximada(pts)
        }
        tipos.all { it == "linestring" || it == "multilinestring" } -> validas.map { gj ->
            val pts = featureDraftPoints(gj)
            val lados = pts.zipWithNext { a, b -> geodesicDistanceMeters(a, b) }
            puntoMedioDeRecorrido(pts) to lados.sum()
        }
        // Mezcla o puntos: cada punto de etiqueta pesa lo mismo.
        else -> validas.mapNotNull { gj -> labelAnchorFor(gj)?.let { it to 1.0 } }
    }
    val total = pesados.sumOf { it.second }
    // If every weight is zero (for example, polygons with no area), infinite or NaN, all weights
    // become 1.0, so the divisor below is never zero and the result is a plain average.
    val ponderados = if (total > 0.0 && !total.isInfinite() && !total.isNaN()) pesados
    else pesados.map { (c, _) -> c to 1.0 }
    val peso = ponderados.sumOf { it.second }
    return GeoPoint(
        lat = ponderados.sumOf { (c, w) -> c.lat * w } / peso,
        lon = ponderados.sumOf { (c, w) -> c.lon * w } / peso,
    )
}

/** Área aproximada (grados², con corrección por coseno) — solo comparaciones. */
fun areaAproximada(anillo: List<GeoPoint>): Double {
    // Fewer than three points have no area, so they carry zero weight in centroDeCapa.
    if (anillo.size < 3) return 0.0
    val latMedia = anillo.sumOf { it.lat } / anillo.size
    val k = cos(Math.toRadians(latMedia))
    var suma = 0.0
    for (i in anillo.indices) {
        val a = anillo[i]
        val b = anillo[(i + 1) % anillo.size]
        // This is the shoelace formula with longitude scaled by cos(mean latitude), and the modulo
        // closes the ring. At latitude 60° a 1°×1° square gives 0.5.
        suma += a.lon * k * b.lat - b.lon * k * a.lat
    }
    return abs(suma) / 2.0
}

/** Punto del recorrido a la mitad de su largo total. */
fun puntoMedioDeRecorrido(puntos: List<GeoPoint>): GeoPoint {
    if (puntos.size < 2) return puntos.first()
    val lados = puntos
        .zipWithNext { a, b -> geodesicDistanceMeters(a, b) }
    val largoTotal = lados.sum()
    // When all the points coincide, the total length is 0.
    if (largoTotal <= 0.0) return puntos.first()
    var restante = largoTotal / 2.0
    for (i in lados.indices) {
        val largo = lados[i]
        if (restante <= largo) {
            // A zero-length side gives f = 0, which avoids 0/0. With sides of 3 and 1, the
            // remainder of 2 falls in the first side, so f = 2/3.
            val f = if (largo <= 0.0) 0.0 else restante / largo
            val a = puntos[i]
            val b = puntos[i + 1]
            return GeoPoint(
                lat = a.lat + (b.lat - a.lat) * f,
                lon = a.lon + (b.lon - a.lon) * f,
            )
        }
        restante -= largo
    }
    // This is reached only when rounding leaves the remainder just past the last side.
    return puntos.last()
}

/**
 * Punto QUE CAE DENTRO del polígono, en este orden:
 * 1) centroide de vértices si cae adentro (caso normal);
 * 2) si cae afuera (polígono en L o en U / cóncavo), el centro del
 *    segmento MÁS ANCHO por donde el barrido horizontal con ese mismo
 *    centroide corta los bordes;
 * 3) si el barrido no da intervalos, el propio centroide.
 */
fun puntoInteriorDePoligono(puntos: List<GeoPoint>): GeoPoint {
    val centroide = geometryCentroid(puntos)
    if (puntoDentroDePoligono(centroide, puntos)) return centroide

    // Barrido horizontal: intersecciones del borde con la paralela al
    // centroide; sus pares dan los intervalos "adentro" (regla par-impar,
    // válida para polígonos cóncavos simples).
    val cortes = mutableListOf<Double>()
    for (i in puntos.indices) {
        val a = puntos[i]
        val b = puntos[(i + 1) % puntos.size]
        // The strict comparison on both ends counts a vertex that lies exactly on the line only
        // once and skips horizontal edges, so the division on the next line never divides by zero.
        if ((a.lat > centroide.lat) != (b.lat > centroide.lat)) {
            val t = (centroide.lat - a.lat) / (b.lat - a.lat)
            cortes.add(a.lon + t * (b.lon - a.lon))
        }
    }
    cortes.sort()
    var mejor: Pair<Double, Double>? = null
    var anchoMejor = 0.0
    var i = 0
    // Sorted cuts are paired as (0,1), (2,3) and so on, and each pair is an inside interval. With
    // cuts 0, 2, 5 and 9 the intervals are [0,2] and [5,9], so the widest one gives a longitude of
    // 7.
    while (i + 1 < cortes.size) {
        val ancho = cortes[i + 1] - cortes[i]
        if (ancho > anchoMejor) {
            anchoMejor = ancho
            mejor = cortes[i] to cortes[i + 1]
        }
        i += 2
    }
    val intervalo = mejor
    if (intervalo != null) {
        return GeoPoint(
            lat = centroide.lat,
            lon = (intervalo.first + intervalo.second) / 2.0,
        )
    }
    return centroide
}

/** ¿El punto cae dentro del anillo? Rayo horizontal (regla par-impar). */
fun puntoDentroDePoligono(punto: GeoPoint, poligono: List<GeoPoint>): Boolean {
    // A ring with fewer than three points never contains the point.
    if (poligono.size < 3) return false
    var dentro = false
    // j starts at the last vertex so the edge that closes the ring is tested too.
    var j = poligono.size - 1
    for (i in poligono.indices) {
        val a = poligono[i]
        val b = poligono[j]
        if ((a.lat > punto.lat) != (b.lat > punto.lat)) {
            val x = (b.lon - a.lon) * (punto.lat - a.lat) / (b.lat - a.lat) + a.lon
            if (punto.lon < x) dentro = !dentro
        }
        j = i
    }
    return dentro
}

/** ¿Las dos cajas se pisan (con [marginPx] de respiro alrededor)? */
fun labelBoxesCollide(a: LabelBox, b: LabelBox, marginPx: Float = 4f): Boolean =
    a.left - marginPx < b.right && a.right + marginPx > b.left &&
        a.top - marginPx < b.bottom && a.bottom + marginPx > b.top

/** ¿La caja candidata entra libre (sin pisar ninguna ya colocada)? */
fun labelFits(candidata: LabelBox, colocadas: List<LabelBox>): Boolean =
    colocadas.none { labelBoxesCollide(candidata, it) }
