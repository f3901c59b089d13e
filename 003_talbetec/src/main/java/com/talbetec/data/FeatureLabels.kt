package com.talbetec.data

import org.json.JSONObject

/**
 * Geometría y colocación del **texto de etiqueta** sobre el mapa.
 *
 * Decide la posición según el **tipo de geometría** de cada entidad: un punto interior para áreas, el
 * **punto medio sobre el recorrido** para líneas y el propio punto para los puntos. También resuelve
 * el texto a mostrar con todas las **fuentes de etiqueta** elegibles (nombre, nombre de capa, el
 * valor de un atributo o un texto fijo), recopila los **atributos** usables como etiqueta y
 * comprueba si las cajas de las etiquetas se solapan.
 */

/** Caracteres máximos antes de recortar una etiqueta. Los nombres cortos (p. ej. "14-114")
 *  no se tocan; los nombres largos se acortan a esta longitud con "…" para no saturar el mapa. */
const val MAX_CARACTERES_ETIQUETA = 22

/** Límite de etiquetas pintadas a la vez: con muchas entidades basta con las principales. */
const val MAX_ETIQUETAS_EN_PANTALLA = 80

/**
 * Campos candidatos a etiqueta agregados sobre todas las entidades: **unión** de las
 * claves de atributos (orden alfabético, sin duplicados). Salta las claves internas (`_accuracyM`,
 * `_method`…) por el guion bajo, `photo_path`, y cualquier JSON de atributos que no parsee.
 */
fun labelFieldsOf(features: List<GeoFeature>): List<String> {
    // The set drops keys repeated across features; the final sort decides the order.
    val campos = linkedSetOf<String>()
    for (feature in features) {
        // One unparseable attributes JSON skips only that feature, not the whole list.
        val attrs = runCatching { JSONObject(feature.attributesJson) }.getOrNull() ?: continue
        val keys = attrs.keys()
        while (keys.hasNext()) {
            val campo = keys.next()
            if (!campo.startsWith("_") && campo != "photo_path") campos.add(campo)
        }
    }
    return campos.sorted()
}

/**
 * Texto a mostrar como etiqueta de [feature] según [source], o null si no hay texto útil.
 * - [LabelSource.NombreDeCapa]: el nombre de la capa (se omite si está en blanco).
 * - [LabelSource.NombreDeEntidad]: el nombre individual de la entidad, recortado.
 * - [LabelSource.Personalizada]: el texto fijo elegido, recortado.
 * - [LabelSource.Atributo]: el valor del campo en el JSON de atributos, si existe y no está vacío.
 * - [LabelSource.Campos]: los valores no vacíos de esos campos, unidos por « · ».
 * - [LabelSource.Ninguna]: null (no se etiqueta nada).
 */
fun labelTextFor(feature: GeoFeature, source: LabelSource): String? = when (source) {
    is LabelSource.Ninguna -> null
    is LabelSource.NombreDeCapa -> feature.groupingName.takeIf { it.isNotBlank() }
    is LabelSource.NombreDeEntidad -> feature.nombre.trim().takeIf { it.isNotBlank() }
    is LabelSource.Personalizada -> source.texto.trim().takeIf { it.isNotBlank() }
    is LabelSource.Atributo -> {
        val attrs = runCatching { JSONObject(feature.attributesJson) }.getOrNull()
        // opt gives null for a missing key; non-string values become their text form.
        val value = attrs?.opt(source.campo)?.toString()
        // A JSON null turns into the text "null", so it is rejected like a blank value.
        value?.trim()?.takeIf { it.isNotBlank() && it != "null" }
    }
    is LabelSource.Campos -> source.campos
        .mapNotNull { labelTextFor(feature, LabelSource.Atributo(it)) }
        .takeIf { it.isNotEmpty() }
        ?.joinToString(" · ")
}

/** Normaliza los espacios de [text] y lo acorta a [maxChars] (con "…" si recorta). */
fun shortenLabel(text: String, maxChars: Int = MAX_CARACTERES_ETIQUETA): String {
    val limpio = text.replace(Regex("\\s+"), " ").trim()
    // Below 2 there is no room for the ellipsis, so at most one character is kept.
    if (maxChars < 2) return limpio.take(1)
    // With 22, a 30-character name becomes 21 characters plus "…", 22 in total.
    return if (limpio.length <= maxChars) limpio else limpio.take(maxChars - 1) + "…"
}

/**
 * Dónde colocar la etiqueta de una entidad según su **tipo de geometría** (leído de [geometryJson]):
 * - **Polígono / MultiPolygon:** un punto interior de la figura.
 * - **Línea / MultiLineString:** el **punto medio a lo largo del recorrido** (por longitudes), que cae
 *   sobre la línea aunque sea curva o tenga varios tramos.
 * - **Punto:** su propio punto.
 *
 * Devuelve null si la geometría no es un GeoJSON válido o no tiene puntos.
 */
fun labelAnchorFor(geometryJson: String): GeoPoint? {
    val geom = runCatching { JSONObject(geometryJson) }.getOrNull() ?: return null
    val points = featureDraftPoints(geometryJson)
    if (points.isEmpty()) return null
    // Unknown geometry types fall back to the first point, like points.
    return when (geom.optString("type").lowercase()) {
        "multilinestring", "linestring" -> puntoMedioDeRecorrido(points)
        // Interior garantizado: el centroide sale fuera en polígonos cóncavos (en forma de
        // U/herradura), y una etiqueta en el vacío no corresponde a ninguna entidad. Si el
        // centroide cae dentro, se conserva; si no, se busca el tramo interior más ancho.
        "polygon", "multipolygon" -> puntoInteriorDePoligono(points)
        "point" -> points.first()
        else -> points.first()
    }
}

/**
 * Punto que **cae dentro** de la figura: parte del centroide del
 * anillo y, si este queda fuera de una figura cóncava, escanea la fila de su latitud y elige el
 * centro del **tramo interior más ancho** de esa fila. Así la etiqueta no cae en el vacío.
 */
fun puntoInteriorDePoligono(puntos: List<GeoPoint>): GeoPoint {
    val centroid = geometryCentroid(puntos)
    if (puntoDentroDePoligono(centroid, puntos)) return centroid
    // Escaneo horizontal a la latitud del centroide: cada pareja de cruces ordenados delimita un
    // tramo interior; me quedo con el más ancho (mejor margen para alojar el texto).
    val cruces = mutableListOf<Double>()
    for (i in puntos.indices) {
        val a = puntos[i]
        // The wrapping index closes the ring with the edge from the last vertex to the first.
        val b = puntos[(i + 1) % puntos.size]
        // The strict comparison on both ends counts a vertex on the scan line once and guarantees
        // a.lat != b.lat before dividing.
        if ((a.lat > centroid.lat) != (b.lat > centroid.lat)) {
            val t = (centroid.lat - a.lat) / (b.lat - a.lat)
            cruces.add(a.lon + t * (b.lon - a.lon))
        }
    }
    cruces.sort()
    var mejorMedio: Double? = null
    var mejorAncho = 0.0
    var i = 0
    // Sorted crossings alternate entering and leaving, so only pairs (0,1), (2,3)… are inside.
    // With 1, 3, 5 and 9, spans 2 and 4 give midpoint 7.
    while (i + 1 < cruces.size) {
        val ancho = cruces[i + 1] - cruces[i]
        if (ancho > mejorAncho) {
            mejorAncho = ancho
            mejorMedio = (cruces[i] + cruces[i + 1]) / 2.0
        }
        i += 2
    }
    // With fewer than two crossings no span exists and the centroid is kept.
    return mejorMedio?.let { GeoPoint(centroid.lat, it) } ?: centroid
}

/** Ray-casting clásico: ¿[punto] queda dentro del anillo [poligono]? */
fun puntoDentroDePoligono(punto: GeoPoint, poligono: List<GeoPoint>): Boolean {
    if (poligono.size < 3) return false
    var dentro = false
    // j trails i, so the first edge runs from the last vertex to the first.
    var j = poligono.size - 1
    for (i in poligono.indices) {
        val a = poligono[i]
        val b = poligono[j]
        if ((a.lat > punto.lat) != (b.lat > punto.lat)) {
            val lonCruce = a.lon + (b.lon - a.lon) * (punto.lat - a.lat) / (b.lat - a.lat)
            // Each crossing to the right toggles the state; an odd count means inside.
            if (punto.lon < lonCruce) dentro = !dentro
        }
        j = i
    }
    return dentro
}

/** Punto medio del recorrido [puntos] según la longitud geodésica acumulada de sus tramos. Con menos
 *  de dos puntos (o distancia nula) cae sobre el primero. */
fun puntoMedioDeRecorrido(puntos: List<GeoPoint>): GeoPoint {
    if (puntos.size < 2) return puntos.first()
    val tramos = puntos.zipWithNext { a, b -> geodesicDistanceMeters(a, b) }
    val total = tramos.sum()
    if (total <= 0.0) return puntos.first()
    // With segments 10 and 30, half is 20: the first is used up and the point lands one third
    // along the second.
    var restante = total / 2.0
    tramos.forEachIndexed { i, longitud ->
        if (restante <= longitud) {
            // Zero-length segments get t = 0 to avoid dividing by zero.
            val t = if (longitud > 0.0) restante / longitud else 0.0
            val a = puntos[i]
            val b = puntos[i + 1]
            return GeoPoint(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)
        }
        restante -= longitud
    }
    // Reached only if rounding leaves the remainder slightly above every segment.
    return puntos.last()
}

/** Dos cajas chocan si sus rectángulos se cruzan, contando [marginPx] de aire entre ellas. */
fun labelBoxesCollide(a: LabelBox, b: LabelBox, marginPx: Float = 4f): Boolean =
    a.left - marginPx < b.right && a.right + marginPx > b.left &&
        a.top - marginPx < b.bottom && a.bottom + marginPx > b.top

/**
 * ¿Cabe una etiqueta con caja [candidata] sin solaparse con ninguna de las ya [colocadas]?
 * Las etiquetas de una entidad que NO entra se omiten (menos ruido, puntos y líneas visibles debajo).
 */
fun labelFits(candidata: LabelBox, colocadas: List<LabelBox>): Boolean =
    colocadas.none { labelBoxesCollide(candidata, it) }
